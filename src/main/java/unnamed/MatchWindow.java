/*
 * Holds counters for a window of given capacity; it starts empty, with lastIndex -1.
 */
package unnamed;

final class MatchWindow
{
  int capacity;
  int start;
  int count;
  int lastIndex;
  int extra;

  MatchWindow(int capacity)
  {
    this.capacity = capacity;
    count = 0;
    lastIndex = -1;
  }
}
