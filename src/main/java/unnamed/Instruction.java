package unnamed;

/**
 * A Java statement built from the raw instructions.
 */
abstract class Instruction extends ClauseArray {

  int statementCount = 1;

  public int lineCount() {
    return statementCount;
  }

  int childCount() {
    return 1;
  }

  Instruction childAt(int i) {
    return this;
  }
}
