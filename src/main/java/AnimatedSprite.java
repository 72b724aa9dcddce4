/*
 * Plays frame-sequence animations for a fixed number of independent slots that share the same
 * sprite sheets and sequence table. The constructor loads each sheet and a mirrored copy, checks
 * that it divides into equal cells, and numbers all cells in one global range across the sheets.
 * setSequences must supply the table before setSequence picks a sequence for a slot. Each draw
 * call advances that slot's frame from the wall clock, maps the global frame number to a sheet and
 * cell, and draws that cell through a clip rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class AnimatedSprite {
  /**
   * Each entry holds the length of one pass in units of 100 ms, then the pass count (0 loops
   * forever), then the global frame numbers in playing order.
   */
  private byte[][] sequences = null;

  int slotCount;
  private int[] currentSequence;
  private int[] sequenceLength;
  private int[] frameIndex;
  private int[] frameDelay;
  private int[] loopCount;
  private byte[] currentImage;
  private int[] anchorX;
  private int[] anchorY;
  private long[] lastTime;
  private int[] loopsDone;

  private int[] frameWidths;
  private int[] frameHeights;
  private Image[] images;
  private Image[] mirroredImages;
  private byte[] columns;
  /**
   * Cumulative last global frame number of each sheet, so sheets of 4 and 6 cells give {3, 9}.
   * Stored as bytes, so the total cell count has to stay within 128.
   */
  private byte[] lastFrame;

  AnimatedSprite(String imageNames[], int[] frameWidths_, int[] frameHeights_, int slotCount_) {
    if (imageNames.length != frameWidths_.length || imageNames.length != frameHeights_.length) {
      throw new IllegalArgumentException("" +
                                         "C:/Projekte/bogorscastle2/repos-bogorscastle/src/Sprite.java(54) " +
                                         ": Sprite definition error: number of frame widths and heights must equal the number of images");
    }
    Image tempImage;
    frameWidths = frameWidths_;
    frameHeights = frameHeights_;
    images = new Image[imageNames.length];
    columns = new byte[imageNames.length];
    mirroredImages = new Image[imageNames.length];
    lastFrame = new byte[imageNames.length];
    int sum = 0;

    for (int i = 0; i < imageNames.length; ++i) {
      tempImage = BogorsCastle.loadImage("/" + imageNames[i]);
      images[i] = tempImage;

      try {
        // If the mirrored sheet fails to load, it is made by mirroring the plain sheet.
        mirroredImages[i] = BogorsCastle.loadImage("m_" + imageNames[i]);
      } catch (RuntimeException ex) {
        mirroredImages[i] = Image.createImage(images[i], 0, 0, images[i].getWidth(), images[i].getHeight(), Sprite.TRANS_MIRROR);
      }

      if (tempImage.getWidth() < 1 || tempImage.getHeight() < 1) {
        throw new IllegalArgumentException("" +
                                           "C:/Projekte/bogorscastle2/repos-bogorscastle/src/Sprite.java(88) " +
                                           ": Image width of image " + imageNames[i] + " has zero dimension");
      }

      if (tempImage.getWidth() % frameWidths[i] != 0) {
        throw new IllegalArgumentException("" +
                                           "C:/Projekte/bogorscastle2/repos-bogorscastle/src/Sprite.java(93) " +
                                           ": Image width of image " + imageNames[i] + "(" + tempImage.getWidth() + "," + frameWidths[i] + ") not a multiple of frame width");
      }

      if (tempImage.getHeight() % frameHeights[i] != 0) {
        throw new IllegalArgumentException("" +
                                           "C:/Projekte/bogorscastle2/repos-bogorscastle/src/Sprite.java(99) " +
                                           ": Image height of image " + imageNames[i] + "(" + tempImage.getHeight() + "," + frameHeights[i] + ") not a multiple of frame height");
      }
      // Cells are numbered row by row, and this column count later turns a frame number into its x
      // and y.
      columns[i] = (byte) (tempImage.getWidth() / frameWidths[i]);
      sum += (tempImage.getWidth() / frameWidths[i]) *
          (tempImage.getHeight() / frameHeights[i]);
      lastFrame[i] = (byte) (sum - 1);
    }
    slotCount = slotCount_;
    currentSequence = new int[slotCount];
    sequenceLength = new int[slotCount];
    frameIndex = new int[slotCount];
    frameDelay = new int[slotCount];
    loopCount = new int[slotCount];
    currentImage = new byte[slotCount];
    anchorX = new int[slotCount];
    anchorY = new int[slotCount];
    lastTime = new long[slotCount];
    loopsDone = new int[slotCount];

    for (int i = 0; i < slotCount; ++i) {
      currentSequence[i] = -1;
      sequenceLength[i] = 0;
      frameIndex[i] = -1;
      frameDelay[i] = 0;
      loopCount[i] = 0;
      currentImage[i] = 0;
      lastTime[i] = 0;
      loopsDone[i] = 0;
      anchorX[i] = frameWidths[currentImage[i]] / 2;
      anchorY[i] = frameHeights[currentImage[i]];
    }
    sequences = null;
  }

  public final void setSequences(byte[][] val) {
    sequences = val;
  }

  public final int getSequence(int slot) {
    return currentSequence[slot];
  }

  public final int getFrame(int slot) {
    return frameIndex[slot];
  }

  /**
   * A pass count of 0 means endless, so such a sequence never reports finished.
   */
  public final boolean isFinished(int slot) {
    return (loopCount[slot] != 0) && (loopsDone[slot] >= loopCount[slot]);
  }

  /**
   * Choosing the sequence already playing does nothing, so this can be called every tick without
   * restarting the animation. A new index resets the timer, the pass count and the frame, so the
   * next draw starts at the first frame; -1 makes draw paint nothing.
   */
  public final void setSequence(int index,
                                int slot) {
    if (currentSequence[slot] != index) {
      currentSequence[slot] = index;
      if (currentSequence[slot] >= 0) {

        // Example: the entry {6, 2, 0, 1, 2} gives 600 ms per pass, two passes and three frames.
        frameDelay[slot] = sequences[currentSequence[slot]][0] * 100;
        loopCount[slot] = sequences[currentSequence[slot]][1];
        sequenceLength[slot] = sequences[currentSequence[slot]].length - 2;
      }

      lastTime[slot] = 0;
      loopsDone[slot] = 0;
      frameIndex[slot] = 0;
    }
  }

  public final void draw(Graphics g,
                         int x, int y,
                         int scrollX, int scrollY,
                         boolean mirror,
                         int slot) {
    x -= scrollX;
    y -= scrollY;
    if (currentSequence[slot] == -1) {
      return;
    }

    long currentTime = System.currentTimeMillis();

    if (loopCount[slot] == 0 || loopsDone[slot] < loopCount[slot]) {
      if (frameDelay[slot] > 0) {
        // A zero timestamp marks a fresh sequence, so the first draw only starts the clock and
        // shows frame 0.
        if (lastTime[slot] == 0) {
          lastTime[slot] = currentTime;
          frameIndex[slot] = 0;
        } else {
          // Each frame gets an equal share of the pass: with 600 ms and three frames, the frame
          // steps once more than 200 ms have gone by since the last step.
          if ((int) (currentTime - lastTime[slot]) >
              frameDelay[slot] / sequenceLength[slot]) {
            if (++frameIndex[slot] >= sequenceLength[slot]) {
              ++loopsDone[slot];
              // After the final pass, the index steps back to the last frame so the sprite holds
              // there; otherwise it wraps to 0.
              if (loopCount[slot] != 0 && loopsDone[slot] >= loopCount[slot]) {
                --frameIndex[slot];
              } else {
                frameIndex[slot] = 0;
              }
            }
            lastTime[slot] = currentTime;
          }
        }
      }
    }

    // The first two bytes are the header, hence the offset of 2.
    int frame = sequences[currentSequence[slot]][frameIndex[slot] + 2];
    // determine correct image to draw
    currentImage[slot] = 0;

    // Walks the sheets until the frame falls within a sheet's cumulative range, then makes it
    // local to that sheet. With lastFrame {3, 9}, global frame 5 lands in sheet 1 and becomes 5 -
    // 4 = 1.
    for (int n = 0; n < lastFrame.length; ++n) {
      if (frame <= lastFrame[n]) {
        if (currentImage[slot] >= 1) {
          frame -= (lastFrame[n - 1] + 1);
        }
        break;
      } else {
        ++currentImage[slot];
      }
    }

    anchorX[slot] = frameWidths[currentImage[slot]] / 2;
    // The anchor is the cell's horizontal centre, and the cell's bottom edge lands 3 pixels below
    // y.
    anchorY[slot] = frameHeights[currentImage[slot]] - 3;
    // The mirrored sheet is flipped as a whole, so its columns run in reverse and its rows do not.
    // In a 4-column sheet, column 1 sits at 4 - 1 - 1 = 2.
    int imageX = mirror ?
                 (columns[currentImage[slot]] - 1 -
                  frame % columns[currentImage[slot]]) *
                 frameWidths[currentImage[slot]] :
                 frame % columns[currentImage[slot]] *
                 frameWidths[currentImage[slot]];
    int imageY = frame / columns[currentImage[slot]] *
                 frameHeights[currentImage[slot]];
    // The clip is the cell's place on screen; the whole sheet is then drawn shifted back by the
    // cell's offset, so only that cell shows.
    g.setClip(x - anchorX[slot], y - anchorY[slot],
              frameWidths[currentImage[slot]],
              frameHeights[currentImage[slot]]);

    // restrict drawing to the visible play area
    if ( (y - anchorY[slot]) < 0) {
      g.clipRect(0, 0, 176, 182);
    }

    // clipRect only narrows the clip, so the cell is further cut to this fixed rectangle at the
    // screen origin.
    g.clipRect(0, 0, 176, 165);

    if (mirror) {
      g.drawImage(mirroredImages[currentImage[slot]],
                  x - anchorX[slot] - imageX,
                  y - anchorY[slot] - imageY,
                  0);
    } else {
      g.drawImage(images[currentImage[slot]],
                  x - anchorX[slot] - imageX,
                  y - anchorY[slot] - imageY,
                  0);
    }
  }
}
