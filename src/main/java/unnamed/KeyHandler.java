/*
 * Callback contract: a periodic update, plus press and repeat events carrying a key code.
 */
package unnamed;

public abstract interface KeyHandler
{
  public abstract void update();

  public abstract void keyPressed(int keyCode);

  public abstract void keyRepeated(int keyCode);
}
