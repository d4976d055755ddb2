package unnamed;

final class ContinueJump extends Jump {

  /**
   * A Jump that always prints "continue", plus a label when containsLabel set one.
   */
  ContinueJump(int position, LoopLabel dest) {

    super(position, dest, "continue");
  }

}
