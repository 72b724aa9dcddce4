/*
 * Checks level rules on the running level 1 that Handset.startGame opens once for the whole class.
 * The private shapeOffset is called by reflection, and the drawing order is read from the private
 * sortedDepth after frames have run. AnimatedSprite and ProgressBar are built standalone and drawn
 * into off-screen images. Changes to the level's fields are made on the event thread, so they land
 * between frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the game: surfaces, drawing order, sprite animation and the HP gauge. */
public class LevelRulesTest {
    static Level level;

    @BeforeClass
    public static void startGame() throws Exception {
        level = Handset.startGame();
    }

    /**
     * Calls the private shapeOffset with a position inside one tile and a shape number, boxing the
     * ints for Handset.call. For example, shape 0 at y 250 gives 1000 - 250 = 750, while shape 2
     * gives y itself, 250.
     */
    static int surface(int x, int y, int shape) throws Exception {
        return (Integer) Handset.call(level, "shapeOffset", x, y, shape);
    }

    @Test
    public void shapeOffsetGivesTheHeightOfEachSurface() throws Exception {
        // ramps 0-3 rise towards -y, -x, +y and +x
        assertEquals(750, surface(500, 250, 0));
        assertEquals(750, surface(250, 500, 1));
        assertEquals(250, surface(500, 250, 2));
        assertEquals(250, surface(250, 500, 3));
        // corner ramps, kept within the tile
        assertEquals(700, surface(500, 200, 8));
        assertEquals(999, surface(100, 200, 9));
        assertEquals(1, surface(800, 200, 12));
        assertEquals(200, surface(300, 900, 15));
        // every other shape is flat, at the top of its layer
        assertEquals(999, surface(300, 300, 4));
        assertEquals(999, surface(300, 300, 16));
    }

    /** Where the given object (0 the hero, 1 the first item) stands in the drawing order. */
    static int drawnAt(int object) throws Exception {
        int[][] depth = (int[][]) Handset.get(level, "sortedDepth");
        // Only rows 1 to length - 2 are searched, and column 0 of each row holds the object
        // number.
        for (int i = 1; i < depth.length - 1; i++) {
            if (depth[i][0] == object) {
                return i;
            }
        }
        throw new AssertionError("object " + object + " is not drawn");
    }

    @Test
    public void anItemInTheHerosCellIsDrawnBeforeHimOnlyWhenFurtherBack() throws Exception {
        // the sword lies at (2,10): y 10500
        Handset.onEventThread(() -> {
            ((byte[]) Handset.get(level, "itemState"))[0] = 2;
            // The hero is put in the sword's cell, 100 in front of it in y, after itemState[0] has
            // been set to 2.
            Handset.set(level, "heroX", 2600);
            Handset.set(level, "heroY", 10400);
        });
        // The pause lets several frames run, so sortedDepth is rebuilt from the new position
        // before it is read.
        Thread.sleep(300);
        assertTrue(drawnAt(1) < drawnAt(0));
        // At y 10700 the hero's y is now larger than the sword's 10500, so the order must flip.
        Handset.onEventThread(() -> Handset.set(level, "heroY", 10700));
        Thread.sleep(300);
        assertTrue(drawnAt(0) < drawnAt(1));
    }

    @Test
    public void spriteFramesShareTheDurationAndAFiniteLoopStopsOnItsLastFrame() throws Exception {
        AnimatedSprite sprite = new AnimatedSprite(new String[] {"hero1.png", "hero2.png"}, new int[] {19, 23},
                new int[] {30, 30}, 1);
        // The two sequences differ only in their second byte, and sequence 0 is the one expected
        // to finish.
        sprite.setSequences(new byte[][] {{10, 1, 7, 8}, {10, 0, 7, 8}});
        Graphics g = Image.createImage(176, 182).getGraphics();
        int[] finite = {0, 0, 1, 1};
        int[] endless = {0, 0, 1, 0};
        for (int sequence = 0; sequence < 2; sequence++) {
            int[] frames = sequence == 0 ? finite : endless;
            sprite.setSequence(sequence, 0);
            sprite.draw(g, 88, 91, 0, 0, false, 0);
            // The first draw above starts the clock, and frames are checked at 0, 200, 700 and
            // 1300 ms. Both sequences show frame 0 until 200 and frame 1 at 700; at 1300 the
            // finite one stays on 1 while the endless one is back on 0.
            long[] waits = {200, 500, 600};
            for (int step = 0; step < waits.length; step++) {
                assertEquals(frames[step], sprite.getFrame(0));
                Thread.sleep(waits[step]);
                sprite.draw(g, 88, 91, 0, 0, sequence == 1, 0);
            }
            assertEquals(frames[3], sprite.getFrame(0));
            assertEquals(sequence == 0, sprite.isFinished(0));
        }
    }

    @Test
    public void progressBarFillsItsShareOfTheInnerWidthFromItsSide() {
        Image image = Image.createImage(60, 5);
        int[] row = new int[60];
        for (int direction = 0; direction < 2; direction++) {
            ProgressBar bar = new ProgressBar("", 0, 0, 52, 5, direction, 0xff0000, 0x00ff00, 0x0000ff);
            bar.setFillPercent(33);
            bar.paint(image.getGraphics());
            // Row 2 is the middle of the 5-pixel-high bar, and the mask drops the alpha byte.
            image.getRGB(row, 0, 60, 0, 2, 60, 1);
            assertEquals(0x0000ff, row[0] & 0xffffff);
            // 17 of the 50 inner pixels, on the left or on the right
            int firstFilled = direction == 0 ? 1 : 34;
            assertEquals(0xff0000, row[firstFilled] & 0xffffff);
            assertEquals(0xff0000, row[firstFilled + 16] & 0xffffff);
            assertEquals(0x00ff00, row[direction == 0 ? 18 : 33] & 0xffffff);
            // Values over 100 are clamped, so 150 is kept as 100.
            bar.setFillPercent(150);
            assertEquals(100, bar.fillPercent);
        }
    }
}
