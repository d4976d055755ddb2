/*
 * Browses device record storage in two levels, with the store field telling which level is
 * showing. With no store chosen it lists store names. Choosing a name lists that store's records.
 * Choosing a record loads its bytes into a HexEditor that has this screen as its callback. The
 * editor's setData then writes the bytes back under the remembered record id and relists.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * RMS browser: lists the record stores, then the records of one; a record opens in the hex editor,
 * which hands the edited bytes back through setData.
 */
public final class DataScreen extends PagedListScreen implements FileBrowserCallback {
    /**
     * Null while store names are listed; otherwise the store whose records are shown.
     */
    private String store;
    /**
     * Set by select before the editor opens; setData writes to this id, so it must still name the
     * edited record.
     */
    private int recordId;

    public DataScreen() {
        super(new ListPage("Записи RMS"), null);
        listener = this;
        numberColumn = 2;
        fresh();
    }

    public final void fresh() {
        setFocus(false);
        // Row 1 is always the ".." entry inserted next, which select treats as going up a level.
        row = cursor = 1;
        insertItem("..", 2);
        try {
            if (store == null) {
                String[] names = RecordStore.listRecordStores();
                for (int i = 0; names != null && i < names.length; i++)
                    insertItem(names[i], 5);
                setTitle("Записи RMS");
            } else {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                // Ids run from 1 to getNextRecordID() - 1. Ids of deleted records throw and the
                // empty catch skips them, so ids 1 and 3 with 2 deleted give two rows.
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    try {
                        insertItem(id + " (" + rs.getRecordSize(id) + " Б)", 0);
                    } catch (Exception e) {
                    }
                }
                rs.closeRecordStore();
                setTitle(store);
            }
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
        }
        chen.MidletHost.show.repaint();
    }

    public final void select() {
        if (cursor == 1) {
            back();
            return;
        }
        String item = getItem(cursor - 1);
        if (store == null) {
            store = item;
            fresh();
            return;
        }
        // Recovers the id from row text such as "7 (120 Б)" by taking everything before the first
        // space.
        recordId = Integer.parseInt(item.substring(0, item.indexOf(' ')));
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(recordId);
            rs.closeRecordStore();
            HexEditor editor = new HexEditor(store + "/" + recordId, this, true);
            // A null record is passed on as an empty range of length 0.
            editor.setData(data, 0, data == null ? 0 : data.length);
            // Routes canvas input to the editor; edited bytes come back through setData.
            MessageCanvas.listener = editor;
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
        }
    }

    /** Writes the edited record back. */
    public final void setData(byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
        }
        // Relisting refreshes the shown sizes after the write, or after an error.
        fresh();
    }

    public final boolean delete(int index) {
        try {
            if (store == null) {
                RecordStore.deleteRecordStore(getItem(index));
            } else {
                String item = getItem(index);
                RecordStore rs = RecordStore.openRecordStore(store, false);
                rs.deleteRecord(Integer.parseInt(item.substring(0, item.indexOf(' '))));
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
            // False leaves the row in the list after the error is shown.
            return false;
        }
    }

    public final void back() {
        if (store != null) {
            store = null;
            fresh();
        } else {
            // At the store-name level, back hands input to the file browser.
            MessageCanvas.listener = chen.MidletHost.browser;
            chen.MidletHost.show.repaint();
        }
    }
}
