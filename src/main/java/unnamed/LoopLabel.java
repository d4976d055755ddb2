package unnamed;

/**
 * A loop label: the jumps of a loop's break or continue side refer to it by identity.
 */
final class LoopLabel {

  int loopIndex;

  int start;

  int end;

  private String keyword;

  LoopLabel(int loopIndex, int start, int end, String keyword) {
    this.loopIndex = loopIndex;
    this.start = start;
    this.end = end;
    this.keyword = keyword;
  }

  final boolean isActive(int index) {
    return index >= start && index <= end;
  }

  final boolean hasKeyword(String kw) {
    return keyword.equals(kw);
  }

  public final String toString() {
    return "label" + loopIndex;
  }
}
