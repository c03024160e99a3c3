/*
 * Callback that Button2.notifyListeners invokes with the pressed button.
 */
package app.ui.widget;

public interface ButtonListener {
  public void onPressed(Button2 button);
}
