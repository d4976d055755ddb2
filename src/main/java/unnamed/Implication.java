package unnamed;

final class Implication extends Jump {

  /**
   * A Jump that always prints "continue", plus a label when markTarget set one.
   */
  Implication(int position, Watcher dest) {

    super(position, dest, "continue");
  }

}
