package unnamed;

/**
 * Actions of the file list: PagedListScreen calls them for select, delete, back and refresh.
 */
public interface FileBrowserCallback {
    void select();

    /** Returns true only when the item really went, so the list may drop its row. */
    boolean delete(int index);

    void back();

    void fresh();
}
