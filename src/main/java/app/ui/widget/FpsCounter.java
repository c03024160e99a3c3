package app.ui.widget;

/**
 * Keeps the last capacity frame intervals, in milliseconds, in a ring, so capacity must be
 * positive.
 */
public class FpsCounter {
  private long lastTime = 0;
  private int index = 0, capacity = 0, count = 0;
  private int[] samples;

  public FpsCounter(final int capacity) {
    this.capacity = capacity;
    samples = new int[capacity];
  }

  public synchronized void markStart() {
    lastTime = System.currentTimeMillis();
  }

  /**
   * Integer mean of the stored intervals, or 0 when there are none.
   */
  public synchronized int average() {
    int sum = 0;
    for (int i = 0; i < count; i++) {
      sum += samples[i];
    }
    if (sum == 0 || count == 0)
      return 0;
    else
      return sum / count;
  }

  public synchronized void recordFrame() {
    final long last = lastTime;
    lastTime = System.currentTimeMillis();
    // With no earlier timestamp only the time is stored, so the first frame after construction
    // adds no sample and is not counted.
    if (last > 0) {
      if (count < capacity)
        count++;
      samples[index] = (int) (lastTime - last);
      index = (index + 1) % capacity;
    }
  }
}
