/*
 * Abstract keypad holding two button lists, main buttons and extra keys. Main buttons are
 * hit-tested after dividing by scale. Extra keys are hit-tested after subtracting the layout
 * offset and dividing by both scale and baseScale. init must run first: it creates the lists, has
 * the subclass build buttons and metrics, then adds the default extra keys and special buttons.
 * setScale recomputes displayScale and reruns updateMetrics. selectNext moves a keyboard selection
 * by direction, preferring buttons in the same row or column.
 */
package app.ui.widget;

import app.storage.SettingsBase;
import java.util.Vector;

public abstract class Keypad {
  protected Vector<Button2> buttons, extraButtons;
  /**
   * scale maps layout to view. displayScale is scale * baseScale, possibly floored, and sizes the
   * button region.
   */
  protected float scale = 1.0f, displayScale = 1.0f, baseScale = 1.0f;
  protected final int layoutType, layoutVariant;
  private Button2 selected;

  private boolean selectionActive = false;

  public Keypad(final int layoutType, final int layoutVariant, final int mode) {
    this.layoutType = layoutType;
    this.layoutVariant = layoutVariant;
  }

  private final static double distance(final Button2 b, final Button2 b2) {
    // Euclidean distance between centres. For the small-screen extra keys 64 and 65, the centres
    // (18, 57) and (49, 57) are 31 apart.
    return Math.sqrt((b.getCenterX() - b2.getCenterX()) * (b.getCenterX() - b2.getCenterX()) + (b.getCenterY() - b2.getCenterY()) * (b.getCenterY() - b2.getCenterY()));
  }

  public abstract int getBaseWidth();

  public Button2 findButtonAt(int x, int y) {
    // View pixels become layout units. For example, scale 2 turns x 100 into 50. Main buttons are
    // checked first and the first match in list order wins.
    final int scaledX = (int) (x / scale);
    final int scaledY = (int) (y / scale);
    for (int pos = 0; pos < buttons.size(); pos++)
      if (buttons.elementAt(pos).contains(scaledX, scaledY))
        return buttons.elementAt(pos);
    // For example, an offset of 10, scale 2, baseScale 1.5 and x 100 give 90 / 2 / 1.5 = 30.
    final int extraX = (int) ((x - getOffsetX()) / scale / baseScale);
    final int extraY = (int) ((y - getOffsetY()) / scale / baseScale);
    for (int pos = 0; pos < extraButtons.size(); pos++)
      if (extraButtons.elementAt(pos).contains(extraX, extraY))
        return extraButtons.elementAt(pos);
    return null;
  }

  public void setScale(final float scale) {
    this.scale = scale;
    this.displayScale = scale * baseScale;

    // Unless scale_screen is set, displayScale is floored to a whole number of at least 1, so 2.7
    // becomes 2 and 0.5 becomes 1.
    if (!SettingsBase.getBoolean("scale_screen"))
      this.displayScale = Math.max(1, (float) Math.floor(displayScale));

    updateMetrics();
  }

  public void selectNext(int type) {
    // With no selection, the first button is picked without moving, so buttons must not be empty.
    if (selected == null)
      selected = buttons.elementAt(0);
    else {
      Button2 found = null;
      for (int pos = 0; pos < buttons.size(); pos++) {
        final Button2 b = buttons.elementAt(pos);
        // Direction codes are 1 up, 2 down, 3 left and 4 right. Any other code leaves found null.
        switch (type) {
          case 3: // left
            // Candidates must lie strictly left. A same-row button beats any off-row one, even a
            // nearer one, and closer wins within each group. From (49, 57), the button at (18, 57)
            // beats one at (40, 70), although the latter is only about 15.8 away.
            if (selected.getCenterX() > b.getCenterX())
              if (found == null)
                found = b;
              else if (b.getCenterY() == selected.getCenterY()) {
                if (found.getCenterY() != selected.getCenterY() || distance(selected, b) < distance(selected, found))
                  found = b;
              } else if (distance(selected, b) < distance(selected, found) && found.getCenterY() != selected.getCenterY())
                found = b;

            break;
          case 4: // right
            if (selected.getCenterX() < b.getCenterX())
              if (found == null)
                found = b;
              else if (b.getCenterY() == selected.getCenterY()) {
                if (found.getCenterY() != selected.getCenterY() || distance(selected, b) < distance(selected, found))
                  found = b;
              } else if (distance(selected, b) < distance(selected, found) && found.getCenterY() != selected.getCenterY())
                found = b;

            break;
          case 1: // up
            // Up and down apply the same rule with columns, comparing centreX instead of centreY.
            if (selected.getCenterY() > b.getCenterY())
              if (found == null)
                found = b;
              else if (b.getCenterX() == selected.getCenterX()) {
                if (found.getCenterX() != selected.getCenterX() || distance(selected, b) < distance(selected, found))
                  found = b;
              } else if (distance(selected, b) < distance(selected, found) && found.getCenterX() != selected.getCenterX())
                found = b;

            break;
          case 2: // down
            if (selected.getCenterY() < b.getCenterY())
              if (found == null)
                found = b;
              else if (b.getCenterX() == selected.getCenterX()) {
                if (found.getCenterX() != selected.getCenterX() || distance(selected, b) < distance(selected, found))
                  found = b;
              } else if (distance(selected, b) < distance(selected, found) && found.getCenterX() != selected.getCenterX())
                found = b;

            break;
        }
      }
      // With no button in that direction, the selection stays put.
      if (found != null)
        selected = found;
    }
    // Selection is marked active even when nothing moved.
    selectionActive = true;
  }

  public void setSelected(final Button2 button) {
    selected = button;
  }

  public void addListener(final ButtonListener listener) {
    // Each call registers the listener on every main and extra button, so calling it twice doubles
    // each notification.
    for (int pos = 0; pos < buttons.size(); pos++)
      buttons.elementAt(pos).addListener(listener);
    for (int pos = 0; pos < extraButtons.size(); pos++)
      extraButtons.elementAt(pos).addListener(listener);
  }

  public void setSelectionActive(final boolean active) {
    selectionActive = active;
  }

  public abstract int getBaseHeight();

  public int getWidth() {
    return (int) (getBaseWidth() * scale);
  }

  public int getHeight() {
    return (int) (getBaseHeight() * scale);
  }

  public int getButtonWidth() {
    // Sized by displayScale rather than scale, so with scale_screen off it uses the floored
    // factor.
    return (int) (getUnscaledButtonWidth() * displayScale);
  }

  public int getButtonHeight() {
    return (int) (getUnscaledButtonHeight() * displayScale);
  }

  protected abstract int getLayoutX();

  protected abstract int getLayoutY();

  public int getUnscaledButtonWidth() {
    // These sizes are Display's height and width for the same type, swapped. Type 15 gives 64 by
    // 128 for a 128 by 64 screen.
    return switch (layoutType) {
      case 1, 11 -> 32;
      case 15 -> 64;
      default -> 128;
    };
  }

  public int getUnscaledButtonHeight() {
    return switch (layoutType) {
      case 1, 11 -> 122;
      case 15 -> 128;
      default -> 240;
    };
  }

  public int getOffsetX() {
    // The X offset uses button height because of that swap. For example, layout X 100, scale 1 and
    // type 15 give 100 - 128 / 2 = 36.
    return (int) ((getLayoutX() * scale) - (getButtonHeight() / 2));
  }

  public int getOffsetY() {
    return (int) ((getLayoutY() * scale) - (getButtonWidth() / 2));
  }

  public Button2 getSelected() {
    // The first button is chosen lazily, so buttons must be non-empty.
    if (selected == null)
      selected = buttons.elementAt(0);
    return selected;
  }

  public void init() {
    // The lists exist only after init, so hit-testing, addListener or selection before init throws
    // NullPointerException.
    buttons = new Vector<Button2>(10, 5);
    extraButtons = new Vector<Button2>(6, 1);
    createButtons();
    // Metrics are computed after createButtons but before the default and special buttons are
    // added.
    updateMetrics();
    addDefaultButtons();
    addSpecialButtons();
    buttons.trimToSize();
  }

  protected abstract void addSpecialButtons();

  protected void addDefaultButtons() {
    // Extended keys
    switch (layoutType) {
      case 1, 11, 15 -> {
        // Small screens get four 30-pixel keys, codes 64 to 67, at rows 50 to 64. Others get six
        // keys, codes 64 to 69, at rows 104 to 128.
        extraButtons.addElement(new Button2(3, 50, 33, 64, 64));
        extraButtons.addElement(new Button2(34, 50, 64, 64, 65));
        extraButtons.addElement(new Button2(65, 50, 95, 64, 66));
        extraButtons.addElement(new Button2(96, 50, 125, 64, 67));
      }
      default -> {
        extraButtons.addElement(new Button2(3, 104, 41, 128, 64));
        extraButtons.addElement(new Button2(42, 104, 80, 128, 65));
        extraButtons.addElement(new Button2(81, 104, 119, 128, 66));
        extraButtons.addElement(new Button2(120, 104, 158, 128, 67));
        extraButtons.addElement(new Button2(159, 104, 197, 128, 68));
        extraButtons.addElement(new Button2(198, 104, 236, 128, 69));
      }
    }
  }

  protected abstract void createButtons();

  protected abstract void updateMetrics();

  public boolean isSelectionActive() {
    return selectionActive;
  }
}
