package unnamed;

/**
 * A Java statement built from the raw instructions.
 */
abstract class Statement extends Node {

  int statementCount = 1;

  public int lineCount() {
    return statementCount;
  }

  int childCount() {
    return 1;
  }

  Statement childAt(int i) {
    return this;
  }
}
