/*
 * Models a rectangular on-screen key with inclusive bounds, a numeric code and the listeners to
 * tell when it is pressed. Touch or pointer code hit-tests with contains, and notifyListeners
 * hands the button itself to each registered ButtonListener in the order they were added.
 */
package app.ui.widget;

import java.util.Vector;

public class Button2 {
  private final int left, top, right, bottom, centerX, centerY;

  private final int code;

  private final Vector<ButtonListener> listeners;

  public Button2(final int left, final int top, final int right, final int bottom, final int code) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    // Integer division rounds the centre down. For example, left 3 and right 33 give 3 + 30 / 2 =
    // 18.
    centerX = (left + (right - left) / 2);
    centerY = (top + (bottom - top) / 2);
    this.code = code;
    listeners = new Vector<ButtonListener>(1, 1);
  }

  public int getCode() {
    return code;
  }

  public void addListener(final ButtonListener listener) {
    listeners.addElement(listener);
  }

  public boolean contains(final int x, final int y) {
    // All four edges count as inside, so the button spans right - left + 1 pixels across.
    return x >= left && x <= right && y >= top && y <= bottom;
  }

  public int getLeft() {
    return left;
  }

  public int getRight() {
    return right;
  }

  public int getCenterX() {
    return centerX;
  }

  public int getTop() {
    return top;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof Button2)) return false;
    final Button2 b = (Button2) o;
    // Only geometry and code are compared, so two buttons with different listeners can still be
    // equal.
    return b.getLeft() == left && b.getTop() == top && b.getRight() == right && b.getBottom() == bottom
        && b.getCode() == code;
  }

  public int getBottom() {
    return bottom;
  }

  public int getCenterY() {
    return centerY;
  }

  public void notifyListeners() {
    // A listener added twice is called twice for one press.
    for (int pos = 0; pos < listeners.size(); pos++)
      listeners.elementAt(pos).onPressed(this);
  }

  @Override
  public String toString() {
    return "Button " + code;
  }
}
