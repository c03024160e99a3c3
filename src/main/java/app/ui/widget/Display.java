/*
 * Decodes hex-encoded screen frames into a pixel buffer whose size and format depend on the
 * computer type. For computer 15, each pixel is written at a mirrored position within its
 * 128-pixel row. For 2, 12 and 17, pixels go straight into the buffer with set bits drawn black.
 * For 1 and 11, the frame is laid out column by column. Each load then updates the FpsCounter, so
 * its average reflects the intervals between delta or column-layout frames. Callers read the frame
 * through getPixels, which returns the same array that later loads overwrite.
 */
package app.ui.widget;

import app.emu.HexUtil;

/**
 * Pixel buffer of opaque ARGB colours whose size follows the computer type. Any other type leaves
 * width and height 0 and the buffer empty.
 */
public class Display {
  /**
   * With capacity 10, average() covers at most the 10 most recent frame intervals, in
   * milliseconds.
   */
  private FpsCounter frameCounter = new FpsCounter(10);

  private final int[] pixels;
  private final int computer;
  private int width, height;

  public Display(final int computer) {
    this.computer = computer;
    switch (computer) {
      // 122 by 32 gives a buffer of 3904 pixels.
      case 1, 11 -> {
        width = 122;
        height = 32;
      }
      case 15 -> {
        width = 128;
        height = 64;
      }
      case 2, 12, 17 -> {
        width = 240;
        height = 128;
      }
    }
    // For example, 240 by 128 gives 30720 entries.
    pixels = new int[width * height];
  }

  public int getComputer() {
    return computer;
  }

  /**
   * data holds hex text, two characters per byte. For computers 15, 2, 12 and 17, command 96
   * means the first byte picks full-frame (0) or delta (1) decoding, and otherwise full-frame is
   * used.
   * Decoding fills from the last pixel backwards and stops when the data or the buffer runs out.
   * Pixels not reached keep their old colour.
   */
  public void loadScreen(final char[] data, final int command) {
    // index1 walks the pixel buffer downwards, and index2 is the character position in data.
    int mode = 0, index1, index2, value, count;

    switch (computer) {
      case 15:
        if (command == 96) {
          // The first byte is the mode, so pixel data starts at character 2.
          mode = HexUtil.parseHexShort(data, 0, 2);
          index2 = 2;
        } else
          index2 = 0;
        // Rows of 128 pixels are written mirrored
        if (mode == 0) {
          // For a 128 by 64 screen, decoding starts at pixel 8191.
          for (index1 = pixels.length - 1; index1 >= 0; ) {
            // At least two characters must remain for a byte. A single trailing character is
            // ignored.
            if (index2 + 1 < data.length) {
              value = HexUtil.parseHexShort(data, index2, 2);
              index2 += 2;
            } else
              break;
            switch (value) {
              // Escape-sequence
              // 0 indicates black pixels
              case 0:
                // A run of count bytes covers 8 * count pixels. For example, count 3 paints 24
                // pixels.
                count = HexUtil.parseHexShort(data, index2, 2);
                index2 += 2;
                for (int index = 0; index < 8 * count; index++, index1--) {
                  if (index1 < 0)
                    return;
                  // index1 - index1 % 128 is the row start, and 128 - index1 % 128 - 1 is the
                  // mirrored column. Pixel 130 therefore lands at 128 + 125 = 253, and pixel 8191
                  // lands at 8064.
                  pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFF000000;
                }
                break;
              // Escape-sequence
              // 255 indicates white pixels
              case 255:
                count = HexUtil.parseHexShort(data, index2, 2);
                index2 += 2;
                for (int index = 0; index < 8 * count; index++, index1--) {
                  if (index1 < 0)
                    return;
                  pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFFFFFFFF;
                }
                break;
              default:
                // Bits go from most significant to least, so bit 7 fills the highest remaining
                // pixel and a set bit is white.
                for (int index = 7; index >= 0; index--, index1--) {
                  if (index1 < 0)
                    return;
                  if ((value >> index & 1) == 1)
                    pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFFFFFFFF;
                  else
                    pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFF000000;
                }
                break;
            }
          }
        } else if (mode == 1) {
          // Delta frames use a different rule: a 0 byte starts a two-byte code, and any other byte
          // is eight literal pixels.
          for (index1 = pixels.length - 1; index1 >= 0; ) {
            if (index2 + 1 < data.length) {
              value = HexUtil.parseHexShort(data, index2, 2);
              index2 += 2;
            } else
              break;
            if (value == 0) {
              count = HexUtil.parseHexShort(data, index2, 2);
              index2 += 2;
              // Count 0 stands for a literal zero byte. A nonzero count skips 8 * count pixels,
              // for example 2 skips 16, and a skip past pixel 0 ends the loop at its condition.
              if (count == 0) {
                for (int index = 7; index >= 0; ) {
                  if (index1 < 0)
                    return;
                  // value is 0 in this branch, so every tested bit is clear and each pass paints
                  // one black pixel, eight in all.
                  int bits = value >> index;
                  if ((bits & 1) == 1) {
                    pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFFFFFFFF;
                    index1--;
                  } else if ((bits & 1) == 0) {
                    pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFF000000;
                    index1--;
                  }
                  index--;
                }
              } else
                // Skip unchanged pixels
                index1 -= 8 * count;
            } else {
              // The byte is decoded as in full-frame mode.
              for (int index = 7; index >= 0; index--, index1--) {
                if (index1 < 0)
                  return;
                if ((value >> index & 1) == 1)
                  pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFFFFFFFF;
                else
                  pixels[index1 - index1 % 128 + 128 - index1 % 128 - 1] = 0xFF000000;
              }
            }
          }
        }
        break;
      // The stream format matches computer 15, but pixels are written at index1 itself, with no
      // row mirroring.
      case 2, 12, 17:
        if (command == 96) {
          mode = HexUtil.parseHexShort(data, 0, 2);
          index2 = 2;
        } else
          index2 = 0;

        if (mode == 0) {
          // For 240 by 128, decoding starts at pixel 30719.
          for (index1 = pixels.length - 1; index1 >= 0; ) {
            if (index2 + 1 < data.length) {
              value = HexUtil.parseHexShort(data, index2, 2);
              index2 += 2;
            } else
              break;
            // Colours are inverted for these computers, so a set bit is black.
            switch (value) {
              // Escape-sequence
              // 0 indicates white pixels
              case 0:
                // The run covers 8 * count pixels, and here a 0 escape paints white.
                count = HexUtil.parseHexShort(data, index2, 2);
                index2 += 2;
                for (int index = 0; index < 8 * count; index++, index1--) {
                  if (index1 < 0)
                    return;
                  pixels[index1] = 0xFFFFFFFF;
                }
                break;
              // Escape-sequence
              // 255 indicates black pixels
              case 255:
                count = HexUtil.parseHexShort(data, index2, 2);
                index2 += 2;
                for (int index = 0; index < 8 * count; index++, index1--) {
                  if (index1 < 0)
                    return;
                  pixels[index1] = 0xFF000000;
                }
                break;
              default:
                for (int index = 7; index >= 0; index--, index1--) {
                  if (index1 < 0)
                    return;
                  if ((value >> index & 1) == 1)
                    pixels[index1] = 0xFF000000;
                  else
                    pixels[index1] = 0xFFFFFFFF;
                }
                break;
            }
          }
        } else if (mode == 1) {
          for (index1 = pixels.length - 1; index1 >= 0; ) {
            if (index2 + 1 < data.length) {
              value = HexUtil.parseHexShort(data, index2, 2);
              index2 += 2;
            } else
              break;
            if (value == 0) {
              count = HexUtil.parseHexShort(data, index2, 2);
              index2 += 2;
              // Here a literal zero byte paints eight white pixels, because set bits mean black
              // for these computers.
              if (count == 0) {
                for (int index = 7; index >= 0; ) {
                  if (index1 < 0)
                    return;
                  int bits = value >> index;
                  if ((bits & 1) == 1) {
                    pixels[index1] = 0xFF000000;
                    index1--;
                  } else if ((bits & 1) == 0) {
                    pixels[index1] = 0xFFFFFFFF;
                    index1--;
                  }
                  index--;
                }
              } else
                // Skip unchanged pixels
                index1 -= 8 * count;
            } else {
              // The literal byte is decoded as in full-frame mode for these computers.
              for (int index = 7; index >= 0; index--, index1--) {
                if (index1 < 0)
                  return;
                if ((value >> index & 1) == 1)
                  pixels[index1] = 0xFF000000;
                else
                  pixels[index1] = 0xFFFFFFFF;
              }
            }
          }
        }
        break;
      case 1, 11:
        // One bit per pixel and two hex characters per byte means 3904 pixels need 3904 / 4 = 976
        // characters, which is 488 bytes.
        int hexLength = pixels.length / 4;
        int x = 0, y = 0;

        // Pixels are stored column by column
        for (int pos = 0; pos < hexLength; pos += 2) {
          // pos counts characters, so it advances by 2 per byte.
          value = HexUtil.parseHexShort(data, pos, 2);
          for (int bit = 0; bit < 8; bit++) {
            if (x * y >= pixels.length)
              return;
            // Bits are taken from least significant upwards, and a set bit is black.
            if ((value >> bit & 1) == 1)
              pixels[frameOffset(x, y)] = 0xFF000000;
            else
              pixels[frameOffset(x, y)] = 0xFFFFFFFF;
            y++;
            // Each column holds 32 rows, or four bytes. After the 32nd pixel, x moves to column 1
            // and y returns to 0.
            if (y >= height) {
              x++;
              y = 0;
            }
          }
        }
        break;
      default:
        break;
    }
    // Delta frames and computers 1 and 11 add an interval sample, while full frames only restart
    // timing.
    if (mode == 1 || computer == 11 || computer == 1)
      frameCounter.recordFrame();
    else
      frameCounter.markStart();
  }

  private int frameOffset(final int column, final int row) {
    // Row-major index. For example, column 5, row 2 at width 122 gives 249.
    return width * row + column;
  }

  /**
   * @return the height
   */
  public int getHeight() {
    return height;
  }

  /**
   * @return the frameCounter
   */
  public FpsCounter getFrameCounter() {
    // Returns the counter that loadScreen updates, not a snapshot of it.
    return frameCounter;
  }

  /**
   * @return the pixels
   */
  public int[] getPixels() {
    // This is the buffer itself, so a later loadScreen changes what holders of this array see.
    return pixels;
  }

  /**
   * @return the width
   */
  public int getWidth() {
    return width;
  }
}
