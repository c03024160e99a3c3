/*
 * Serializable record of public item fields, ordered by time and then by number. Sort 100 and
 * above counts as extended.
 */
package app.ui.widget;

import java.io.Serializable;

public class ItemInfo implements Serializable, Comparable<ItemInfo> {
  public int number, sort, type, computer, mode, level, revision, extra, variant;
  public long time;

  @Override
  public int compareTo(final ItemInfo item) {
    // Explicit comparisons avoid subtracting longs. Equal times fall through to number, and a
    // match on both gives 0.
    if (time < item.time) return -1;
    else if (time > item.time) return 1;

    if (number < item.number) return -1;
    else if (number > item.number) return 1;

    return 0;
  }

  public boolean isExtended() {
    return sort >= 100;
  }

  public boolean isSpecialFor(final int command) {
    // Holds only for sort 13 at revision 2 or later, and only for command 96.
    return sort == 13 && revision >= 2 && command == 96;
  }

  @Override
  public String toString() {
    return "Number: " + number + ", Sort: " + sort + ", Type: " + type + ", Computer: " + computer;
  }
}
