package app.ui.widget;

import java.util.Vector;

/**
 * Rectangular hit area with an event code. Its listeners run only when notifyListeners is called.
 */
public class Button2 {
  private final int code, left, right, bottom, centerX, centerY;

  private final int code2;

  private final Vector<ButtonListener> listeners;

  public Button2(final int left, final int top, final int right, final int bottom, final int code2) {
    // Field code keeps the left edge and field left keeps the top edge, and the getters read them
    // back that way.
    this.code = left;
    this.left = top;
    this.right = right;
    this.bottom = bottom;
    // Integer division truncates, so left 3 and right 33 give centre 18.
    centerX = (left + (right - left) / 2);
    centerY = (top + (bottom - top) / 2);
    this.code2 = code2;
    listeners = new Vector<ButtonListener>(1, 1);
  }

  public int getCode() {
    return code2;
  }

  public void addListener(final ButtonListener listener) {
    listeners.addElement(listener);
  }

  /**
   * All four edges are inclusive.
   */
  public boolean contains(final int x, final int y) {
    return x >= code && x <= right && y >= left && y <= bottom;
  }

  public int getLeft() {
    return code;
  }

  public int getRight() {
    return right;
  }

  public int getCenterX() {
    return centerX;
  }

  public int getTop() {
    return left;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof Button2)) return false;
    final Button2 b = (Button2) o;
    return b.getLeft() == code && b.getTop() == left && b.getRight() == right && b.getBottom() == bottom
        && b.getCode() == code2;
  }

  public int getBottom() {
    return bottom;
  }

  public int getCenterY() {
    return centerY;
  }

  public void notifyListeners() {
    for (int pos = 0; pos < listeners.size(); pos++)
      listeners.elementAt(pos).onPressed(this);
  }

  @Override
  public String toString() {
    return "Button " + code2;
  }
}
