/*
 * Holds a numbered, labelled range with a hint; end is start plus size, one past the last
 * position.
 */
package unnamed;

public final class Span
{
 public int index;
 public int start;
 public int end; 
 public String label;
 public String hint;
 
 public Span(int start, int size, int index, String label, String hint)
 {
  this.start = start;
  this.index = index;
  this.end = start + size;
  this.label = label;
  this.hint = hint;
 }
}
