import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class BogorsCastle extends MIDlet {

	
	boolean firstRun = true;
	
	// Instance of this class.
	public static BogorsCastle instance;
	public static Display display;

	public static int score;
	public static byte heroLevel;
	public static int health;
	public static int maxHealth;
	public static int attack;
	public static int defence;
	public static boolean hasSword;
	public static boolean hasShield;
	public static int keyCount;
	public static int levelSpanX = 0, levelSpanY = 0;

	// Shared variables
	public static Random random = new Random(System.currentTimeMillis());
	public static StateMachine stateMachine;
	public static boolean soundEnabled = true;
	public static int currentTrack = -1;

	public static String playerName = null;
	public static Hashtable resourceOffsets = new Hashtable();
	public static Class resourceClass;
	public static int levelCount;
	
	public static long lastTick;
    public static byte lives;

    // Players for the sound effects (WAV) and music tracks (MIDI)
    private static Player players[] = new Player[7];

    // Image object for the ABC-Image
    public static Image alphabetImage = null;
 
    static {
		// The alphabet image is loaded when the class is initialised. If loading fails,
		// initialisation ends with a bare RuntimeException.
		System.gc();
		try {
			alphabetImage = loadImage("/alphabet.png");
		} catch (Exception e) {
			throw new RuntimeException();
		}
    }
    protected String messageText = null;
    
    // Horizontal center of the message box on screen.
    protected int messageCenterX = 0;
    
    // Show box until system ticker reaches this value.
    protected long messageUntil = 0;
    /**
     * These are per-glyph x offsets into alphabetImage, taken from the "abc_posx" resource.
     * Indices 0-9 are digits and 10 is every other character.
     */
    static byte[] glyphOffsets;
	public static final void doNothing() {
		
	}
    
	public BogorsCastle() {
        instance = this;
        display = Display.getDisplay(this);
	}

    final protected void startApp() {
        if(firstRun) {
            loadResources();
            stateMachine = new StateMachine();
            stateMachine.switchState("Intro");
            firstRun = false;
        }
        else {
            // coming back from another app, resume game
            if(stateMachine.getCurrentState().getName().equals("Level")) {
                // can only resume when on level
                Level level = (Level)stateMachine.findState("Level");
                level.resume();
            }
        }
    }

    final protected void pauseApp() {
        if(stateMachine.getCurrentState().getName().equals("Level")) {
            // can only pause when on level
            Level level = (Level)stateMachine.findState("Level");
            level.pause();
        }
    }

    final protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
   }

	/**
	 * This builds an index of stream.dat. Each entry is a zero-terminated name, a 16-bit dimension
	 * count, one 16-bit size per dimension, and then a payload whose length is the product of the
	 * sizes.
	 */
	public static final void loadResources() {

		try {
			BogorsCastle.resourceClass = Class.forName("BogorsCastle");
			InputStream stream = resourceClass.getResourceAsStream("stream.dat");
			int fileOffset = 0;
			while (true) {
				String name = "";

				// read the zero-terminated entry name
				while (true) {
					int extend = stream.read();
					char extendChar = (char) (extend & 255);
					// The zero terminator is counted too, so fileOffset always equals the number
					// of bytes read so far.
					fileOffset++;

					// The stream may end only between entries. An end inside a name is an error.
					if (extend == -1) {
						if (name.length() > 0)
							throw new RuntimeException();
						break;
					}

					if (extendChar == 0)
						break;
					name += extendChar;
				}

				// An empty name ends the index. It comes from the end of the stream or from a zero
				// byte where a name should start.
				if (name.length() == 0)
					break;

				int[] dimensions = readSizes(stream);

				// Sizes {3, 40} give a payload of 120 bytes, and an entry with no sizes gives 1.
				int result = 1;
				for (int i = 0; i < dimensions.length; i++)
					// payload size is the product of all dimensions
					result *= dimensions[i];

				// The header is the count plus one 2-byte field per dimension, so sizes {3, 40}
				// give (2+1)*2 = 6 bytes.
				int headerSize = (dimensions.length + 1) * 2;
				fileOffset += headerSize;
				
				// The stored offset points at the size header, not the payload, because readEntry
				// reads the sizes again.
				resourceOffsets.put(name, new Integer(fileOffset - headerSize));
				skipBytes(stream, result);
				fileOffset += result;
			}
			stream.close();
		} catch (IOException me) {
			throw new IllegalArgumentException();
		} catch (ClassNotFoundException me) {
			throw new RuntimeException();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception ends audio loading silently, and every slot after the failing one stays
		// null.
		try {
            // Slots 0-3 hold "0.wav" to "3.wav", and slots 4-6 hold "/mm_s_4.mid" to
            // "/mm_s_6.mid".
            for( int i=0 ; i<4 ; i++ ) { // loading the WAVs for sound playback
                String fileName = i + ".wav";
                InputStream stream = resourceClass.getResourceAsStream(fileName);
                players[i] = Manager.createPlayer(stream, "audio/x-wav");
                // players stay stopped until playMusic starts them
                players[i].stop();
            }
            for( int i=4 ; i<7 ; i++ ) { // loading the MIDIs for music playback
                String fileName = "/mm_s_" + i + ".mid";
                InputStream stream = resourceClass.getResourceAsStream(fileName);
                players[i] = Manager.createPlayer(stream, "audio/midi");
                // players stay stopped until playMusic starts them
                players[i].stop();
            }
        } catch(Exception e) {
        }
        
		// The first byte of the "level" entry is the number of levels.
		levelCount = ((byte[]) loadResource("level"))[0];
		glyphOffsets = (byte[]) loadResource("abc_posx");
	}
	
    //Will create a padded string based on the given number.
    //Every string will be at least 4 digits long. Additional 0's will be filled
    //in if necessary.
    static final String toPaddedString(int paddingVal) {
        String padding = "";
        if (paddingVal < 10) {
            padding = "000";
        } else if (paddingVal < 100) {
            padding = "00";
        } else if (paddingVal < 1000) {
            padding = "0";
        }
        return padding + String.valueOf(paddingVal);
    }

    /**
     * This draws digits only, in 6-pixel cells of 5-pixel-high glyphs. A newline moves down 6
     * pixels and back to x, and every other character uses glyph 10.
     */
    public static final void drawText(String text, Graphics g, int x, int y) {
		int cursorX = x;
		int cursorY = y;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				cursorY += 6;
				cursorX = x;
			} else {
				// manual clipping
				int clipStartX = cursorX;
				int clipStartY = cursorY;
				int clipWidth = 6;
				int clipHeight = 5;
				int index = ch;
		
				if (index < '0') index = 10;
				else if (index > '9') index = 10;
				else index -= '0';
				
				// is clip height valid, i.e. does it intersect the visible canvas area?
				if (clipStartY < 0) {
					// The part above the screen is cut off, so y = -2 leaves a clip 3 pixels high
					// that starts at 0.
					clipHeight += clipStartY;
					clipStartY = 0;
				}
				
				// is clip width valid, i.e. does it intersect the visible canvas area?
				if (clipStartX < 0) {
					clipWidth += cursorX;
					clipStartX = 0;
				}
				// do clip only if valid parameters
				if ((clipHeight > 0) && (clipWidth > 0)) {
					g.setClip(clipStartX, clipStartY, clipWidth, clipHeight);
					// The image is shifted left by the glyph's offset so that only that glyph
					// shows through the clip.
					g.drawImage(alphabetImage, cursorX - glyphOffsets[index], cursorY, Graphics.TOP
							| Graphics.LEFT);
				}
				
				cursorX += 6;
			}
		}	
		// reset clipping
		g.setClip(0, 0, 176, 182);
	}

	/**
	 * The name must have been indexed by loadResources. Each call opens stream.dat again and skips
	 * to the entry's size header.
	 */
	public static final Object loadResource(String name) {

		try {	
			InputStream stream = resourceClass.getResourceAsStream("stream.dat");
			// A name that is not in the index gives null here, which ends in a
			// NullPointerException.
			skipBytes(stream, ((Integer) BogorsCastle.resourceOffsets.get(name)).intValue());

			Object result = readEntry(stream);
			stream.close();
			return result;
		} catch (IOException ex) {
			throw new RuntimeException();
		}
	}

    // skip may pass fewer bytes than asked, so it is called again until it passes none
    private static void skipBytes(InputStream stream, long count) throws IOException {
        for (long skipped = 1; count > 0 && skipped > 0; count -= skipped)
            skipped = stream.skip(count);
    }

    private static int[] readSizes(InputStream stream) {
        try {
            // Sizes are big-endian 16-bit values, so bytes 0x01 0x02 give 258.
            int layerDimensions = (stream.read() * 256) + stream.read();
            int[] dimensions = new int[layerDimensions];
            for (int counter = 0; counter < layerDimensions; counter++)
                dimensions[counter] = (stream.read() * 256) + stream.read();
            return dimensions;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * This reads one row whose length is the last size. read may return fewer bytes than asked, so
     * it loops until the row is full.
     */
    private static byte[] readBytes(int[] dimensions, InputStream stream) {
        byte[] result;

		 try {
			 result = new byte[dimensions[dimensions.length - 1]];

			 for(int offset = 0; offset < result.length; ){
				
				int counter = stream.read(result, offset, result.length - offset);
				if(counter != -1) offset += counter;
				else{
					throw new RuntimeException("C:/Projekte/bogorscastle2/repos-bogorscastle/src/BogorsCastle.java(533) : Read past stream end, position:" + offset);
				}

			 }

		 } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return result;
    }
    // Returns a 2D-array matrix
    private static byte[][] readByteRows(int[] sizes, InputStream stream) {
        // the second-to-last size is the number of rows
        byte[][] result = new byte[sizes[sizes.length - 2]][];
        // Every row has the length of the last size, so the matrix is rectangular.
        for (int i = 0; i < result.length; ++i) {
            result[i] = readBytes(sizes, stream);
        }
        return result;
    }
		
	private static byte[][][] readByteCube(int[] dimensions, InputStream stream) {
        // The number of planes is the third-to-last size. Sizes {2, 3, 4} give 2 planes of 3 rows
        // of 4 bytes.
        byte[][][] result = new byte[dimensions[dimensions.length - 3]][][];
        for (int i = 0; i < result.length; ++i)
            result[i] = readByteRows(dimensions, stream);
        return result;
    }

    /**
     * One, two or three sizes give byte[], byte[][] or byte[][][]. Any other count returns null
     * after the sizes have been read.
     */
    public static final Object readEntry(InputStream stream) {
        Object result = null;

        int[] dimensions = readSizes(stream);

        if (dimensions.length == 1)
            result = readBytes(dimensions, stream);

        if (dimensions.length == 2)
            result = readByteRows(dimensions, stream);

        if (dimensions.length == 3)
            result = readByteCube(dimensions, stream);

        return result;
    }

    /**
     * Will be invoked if a background music should be played back.
     * Can be muted using the sound armed flag.
     *
     * @param fileID The ID of the audio file to be played back.
     * @param repeat Decide how often the music should be repeated.
     */
    public static synchronized final void playMusic(int fileID, int repeat) {
        // When sound is off nothing happens, and currentTrack is not updated either.
        if(soundEnabled) {
            // The previous track is stopped and deallocated only when a different track or -1 is
            // requested.
            if(fileID != BogorsCastle.currentTrack && BogorsCastle.currentTrack != -1) {
                try {
                    players[BogorsCastle.currentTrack].stop();
                    players[BogorsCastle.currentTrack].deallocate();
                }
                catch(Exception e) {
                    //no process
                }
            }
            // A fileID of -1 only stops the old track. This if covers the whole if/else that
            // follows.
            if(fileID != -1 && players[fileID] != null)
            if((players[fileID].getState() == Player.STARTED
            && fileID == BogorsCastle.currentTrack)) {
                // no need to open the same song again.
            }
            else {
                try {
                    // The repeat value goes to the player's loop count, where -1 in the media API
                    // means endless looping.
                    players[fileID].setLoopCount(repeat);
                    players[fileID].start();
                }
                catch(Exception e) {
                    //no process
                }
            }
            // This also runs for -1, which leaves no track marked as playing.
            BogorsCastle.currentTrack = fileID;
        }
    }

    final static Image loadImage(String rsc) {
		// Image.createImage needs an absolute resource path.
		if (!rsc.startsWith("/")) {
			rsc = "/" + rsc;
		}
		try {
			return Image.createImage(rsc);
		} catch (IOException iox) {
			throw new RuntimeException();
		}
	}
    
    /**
     * Will show a message box with the given value.
     *
     * @param message  The message to show.
     * @param centerX  X center position of the box.
     * @param duration Duration in mSec.
     */
	public final void showMessage(String message, int centerX, long duration) {
        messageCenterX = centerX;
        // The end time is an absolute clock value in milliseconds.
        messageUntil = System.currentTimeMillis() + duration;
        messageText = message;
    }

	/**
	 * Draws pending message box to screen.
	 */
	public final void drawMessage(Graphics g) {
        // The box disappears by itself once the time has passed, and the text is never cleared.
        if((System.currentTimeMillis() < messageUntil) && (messageText != null)) {
            drawMessageBox(g, messageText, messageCenterX);
        }
    }

	/**
	 * Draws a message box to the canvas (at the top of the screen)
	 * @param g - Graphics object to draw to
	 * @param str - the message to show
	 * @param centerX - horizontal center of the message box
	 */
	protected final void drawMessageBox(Graphics g, String str, int centerX) {
        // calculate width and height of box
        // horizontal inner spacing
        final int BORDER = 3;
        // vertical inner spacing
        int PADDING = 3;
        Font fontCurrent = g.getFont();

        int actualStart = 0, newlinePos = 0, maxWidth = 0, lines = 0;
        // Measuring stops after 10 lines.
        while ((newlinePos != -1) && (lines < 10)) {
            // look for newline starting from last newline position
            newlinePos = str.indexOf('\n', actualStart);
            
            int length;
            if (newlinePos == -1) {
                // end of a line not found -> end of string
                length = fontCurrent.substringWidth(str, actualStart, str.length() - actualStart);
            } else {
            	// end of line found
                length = fontCurrent.substringWidth(str, actualStart, newlinePos - actualStart);
            }
            // check if length of actual line is greater than actual textbox size
            if (length > maxWidth) {
                maxWidth = length;
            }
            // set startpoint in string for next line
            actualStart = newlinePos;
            // advance position one position after the newline char
            actualStart++;
            lines++;
        }
        // calculate height and width of text box
        int boxHeight = lines * fontCurrent.getHeight() + (2 * PADDING);
        int boxWidth = maxWidth + (2 * BORDER);
        // x position of box
        int startX = centerX - (boxWidth / 2);
        // The box is kept inside the 176-pixel width: a 100-pixel box centred at 150 starts at 100
        // and is moved to 75.
        if (startX + boxWidth >= 176)
            startX = 176 - boxWidth - 1;
        // A box wider than the screen starts at 0.
        if (startX < 0) {
            // message box too wide for center alignment,
            // so set x to the leftmost position
            startX = 0;
        }
        // y position of box
        int startY = 0;
        // The full-screen clip is restored because drawText and drawLevel can leave a smaller one.
        g.setClip(0, 0, 176, 182);
        // now draw the box
        g.setColor(208, 226, 250);
        g.fillRoundRect(startX, startY, boxWidth, boxHeight, 2, 2);
        g.setColor(0, 0, 0);
        g.drawRoundRect(startX, startY, boxWidth, boxHeight, 2, 2);

        // finally draw the string into the box
        actualStart = 0; newlinePos = 0;
        int actualY = 0;
        while(newlinePos != -1) {
            // look for newline starting from last newline position
            newlinePos = str.indexOf('\n', actualStart);
            if (newlinePos == -1) {
                // end of a line not found -> end of string
                g.drawString(str.substring(actualStart), startX + BORDER, actualY + startY + PADDING + 2
                                , Graphics.TOP | Graphics.LEFT);
            } else {
                // end of line found
                g.drawString(str.substring(actualStart, newlinePos), startX
                        + BORDER, actualY + startY + PADDING + 2, Graphics.TOP | Graphics.LEFT);
            }
            // advance position one position after the newline char
            actualStart = newlinePos;
            actualStart++;
            actualY += fontCurrent.getHeight();
        }
    }

    Image[] tileImages;
    static byte[][][] levelData;
    byte[][] renderOrder;
    byte[] levelDimension;
    byte[][] spriteTable;
    byte[][] tileIndexes;
    int cellCount;
    int[][][] screenPositions;
    int[][] tileSteps;
    int slotSize;
    int cullMarginX;
    int cullMinY;
    int cullMaxY;
    
    /**
     * levelDimension holds the two grid sizes in [0] and [1] and the layer count in [2]. Resource
     * names carry levelNumber, and each layer is one "level_data" entry.
     */
    final byte[][][] loadLevel(String[] rscNames, 
    							int[][] tileSteps, 
    							byte[][] spriteTable, 
    							int levelNumber) {
        this.levelDimension = (byte[])BogorsCastle.loadResource("level_dimension" + levelNumber);
        this.levelData = new byte[levelDimension[2]][][];
        for (int i = 0; i < levelDimension[2]; i++) {
            levelData[i] = (byte[][])BogorsCastle.loadResource("level_data" + levelNumber + "_" + i);
        }
        this.renderOrder = (byte[][])BogorsCastle.loadResource("rendering_order" + levelNumber);
        this.spriteTable = spriteTable;

        this.tileIndexes = (byte[][])BogorsCastle.loadResource("tile_indexes");
        this.cellCount = this.levelDimension[0] * this.levelDimension[1];
        // The grid has one more position than cells in each direction, so every cell corner has a
        // screen position.
        this.screenPositions = new int[this.levelDimension[0] + 1][][];
        this.tileSteps = tileSteps;
        // This is integer division, so 3 images give 5. An empty rscNames throws
        // ArithmeticException.
        this.slotSize = 16 / rscNames.length;
        
        for (int i = 0; i <= this.levelDimension[0]; i++) {
            this.screenPositions[i] = new int[this.levelDimension[1] + 1][];
            for (int j = 0; j <= this.levelDimension[1]; j++) {
                this.screenPositions[i][j] = new int[2];
                // Screen x adds one step vector per grid axis. Screen y is measured upward from
                // 182: with steps {8, 4} and {8, -4}, cell (1, 1) lies at x 16, y 182.
                this.screenPositions[i][j][0] = i * this.tileSteps[0][0] + j * this.tileSteps[1][0];
                this.screenPositions[i][j][1] = 182 - (i * this.tileSteps[0][1] + j * this.tileSteps[1][1]);
            } 
        }
        
        // A tile may start this far left of the screen and still reach into it.
        this.cullMarginX = this.tileSteps[0][0] + this.tileSteps[1][0];
        
        BogorsCastle.levelSpanX = this.levelDimension[0] * this.tileSteps[0][0] + this.levelDimension[1] * this.tileSteps[1][0];
        BogorsCastle.levelSpanY = (-this.levelDimension[0]) * this.tileSteps[0][1] + this.levelDimension[1] * this.tileSteps[1][1] + this.levelDimension[2] * this.tileSteps[2][1];

        this.cullMinY = 0 - this.tileSteps[2][1];
        // The vertical culling range extends the 165-pixel playfield by one layer height and one
        // cell's step.
        this.cullMaxY = 165 + this.tileSteps[2][1] + this.tileSteps[1][1] + (-this.tileSteps[0][1]);
        
        this.tileImages = new Image[rscNames.length];
       
        for (int i = 0; i < rscNames.length; i++) {
            tileImages[i] = BogorsCastle.loadImage(rscNames[i]);
        }
        return this.levelData;
    }

	/**
	 * yMarks holds pairs of an object mark and the last rendering-order index drawn before it.
	 * Mark 0 only gives the starting order, so the loop starts at 1.
	 */
	final void drawLevel(Graphics g, int startX, int startY, int[][] yMarks, 
									AnimatedSprite heroSprite,
									AnimatedSprite itemSprite, 
									AnimatedSprite enemySprite,
									byte[] activeList, 
									int heroX, int heroY, 
									boolean heroMirrored, 
									int[] enemyX, int[] enemyY, 
									boolean[] enemyMirrored, byte[] enemyStatus, 
									int[] itemX, int[] itemY, byte[] itemStatus) {
		
		int markCount = 0;
        int rowCount = 0;

        BOUND:
        for (int mark = 1; mark < yMarks.length ; mark++) {
            markCount++;
            // These are the cells after the previous mark's last order, up to and including this
            // mark's.
            for (int order = yMarks[mark - 1][1] + 1; order <= yMarks[mark][1]; order++) {
                rowCount++;
                for (int layer = 0; layer < levelDimension[2]; layer++) {
                    byte[] cellPos = renderOrder[order];

                    // tile byte of this layer at the cell given by the rendering order
                    int tile = levelData[layer][cellPos[1]][cellPos[0]];
                    // is any part of the tile visible on the map?
                    if ((tile & 0xe0) > 0) {
                        // get the index of the level tile
                        int tileIndex = (tile & 31) - 1;

                        // Position including Camera-offset
                        int screenX = screenPositions[cellPos[0]][cellPos[1]][0] - startX;
                        int screenY = screenPositions[cellPos[0]][cellPos[1]][1] - layer * tileSteps[2][1] - startY;
                        
                        if( (screenX >= -this.cullMarginX) 
                        	&& (screenX <= 176)  
                            && (screenY >= this.cullMinY) 
                            && (screenY <= this.cullMaxY)) {
                            
                            // ground-layer tiles of these types are clipped to the playfield
                            if( (layer == 0) && ((tileIndex >= 4 && tileIndex <= 7) 
                            	|| (tileIndex >= 12 && tileIndex <= 15) 
                            	|| (tileIndex >= 17 && tileIndex <= 19))) {
                                g.setClip(0, 0, 176, 165); 
                            }

                            // first tile part
                            if((tile & 32) > 0) {
                                int x2 = screenX;
                                int y2 = screenY;
                                
                                byte sprite = this.tileIndexes[tileIndex][0];
                                if( sprite >= 0 ) {
                                    // spriteTable rows hold [0] the image, [1] and [2] the source
                                    // offset, [3] and [4] the width and height, and [5] and [6]
                                    // the anchor offset.
                                    int clipX = x2 - this.spriteTable[sprite][5];
                                    int clipY = y2 - this.spriteTable[sprite][6];
                                    g.setClip(clipX, 
                                    		  clipY, 
                                    		  this.spriteTable[sprite][3],
                                    		  this.spriteTable[sprite][4]);
                                    // additional clip to the playfield
                                    g.clipRect(0, 0, 176, 165);
                                    // render the tile image
                                    g.drawImage(this.tileImages[this.spriteTable[sprite][0]], 
                                    	clipX - this.spriteTable[sprite][1],
                                    	clipY - this.spriteTable[sprite][2], 
                                    	20);
                                }
                            }

                           // second tile part, shifted by one x step
                           if( (tile & 64) > 0) {
                        	   int x2 = screenX + this.tileSteps[0][0];
                                int y2 = screenY - this.tileSteps[0][1];
                                // a negative sprite index means nothing to draw
                                byte sprite = this.tileIndexes[tileIndex][1];
                                if( sprite >= 0 ) {
                                    int clipX = x2 - this.spriteTable[sprite][5];
                                    int clipY = y2 - this.spriteTable[sprite][6];
                                	g.setClip(clipX, 
                                            clipY, 
                                            this.spriteTable[sprite][3], 
                                            this.spriteTable[sprite][4]);
                                    // additional clip to the playfield
                                    g.clipRect(0, 0, 176, 165);
                                    // render the tile image
                                    g.drawImage(this.tileImages[this.spriteTable[sprite][0]], 
                                    	clipX - this.spriteTable[sprite][1],
                                        clipY - this.spriteTable[sprite][2], 
                                        20);
                                }
                            }

                            // third tile part, raised by one layer height
                            if ((tile & 128) > 0) {
                                int x2 = screenX;
                                int y2 = screenY - this.tileSteps[2][1];
                                byte sprite = this.tileIndexes[tileIndex][2];
                                if (sprite >= 0) {
                                    int clipX = x2 - this.spriteTable[sprite][5];
                                    int clipY = y2 - this.spriteTable[sprite][6];
                                	g.setClip(clipX, clipY, this.spriteTable[sprite][3], this.spriteTable[sprite][4]);
                                    
                                    // additional clip to the playfield
                                    g.clipRect(0, 0, 176, 165);
                                    
                                    g.drawImage(this.tileImages[this.spriteTable[sprite][0]], clipX - this.spriteTable[sprite][1],
                                        clipY - this.spriteTable[sprite][2], 20);
                                }
                            }
                        }
                    }
                }
            }
            // reset clip
            g.setClip( 0, 0, 176, 165);
			
            // -1 ends drawing, and later marks are skipped.
            if(yMarks[mark][0] == -1) 
            	break BOUND;
            
            // 0 marks the hero's place in the drawing order. Any other value is an object index
            // plus 1.
            if(yMarks[mark][0]!= 0){
                // object index: items first, then active enemies
                int index = yMarks[mark][0] - 1;
               
                // draw only objects near the visible area
                final short PHONE_WIDTH = 176;
                
                // Items take the first object indices, and enemies follow through
                // activeList.
                if(index < itemStatus.length) {
                    if( ( itemX[index] - startX > -25) 
                    		&& (itemX[index] - startX < PHONE_WIDTH + 25) 
                    		&& (itemY[index] - startY > -10) 
                    		&& (itemY[index] - startY < 215) 
                    		&& (itemStatus[index] == 1)) {
                        // Only items with status 1 are drawn, while enemies are drawn for
                        // any status except 1.
                        itemSprite.draw(g, itemX[index], itemY[index], 
                        				 startX, startY, false, index);
                    }
                }
                else {
                   byte enemy = activeList[index - itemStatus.length];
                   if ((enemyX[enemy] - startX > -25) 
                      && (enemyX[enemy] - startX < PHONE_WIDTH + 25) 
                      && (enemyY[enemy] - startY > -10) 
                      && (enemyY[enemy] - startY < 215)
                      && ( enemyStatus[enemy] != 1 )) {
                        // enemy sprites are drawn with a small offset
                        enemySprite.draw(g, enemyX[enemy] - 3, enemyY[enemy]+2, 
                        		startX, startY, enemyMirrored[enemy], enemy);
                   }
               }
              
            }

            else {
    			// Display the hero.
                heroSprite.draw(g, heroX, heroY, startX, 
                				startY, heroMirrored, 0);

                // sword overlay drawn on sprite slot 2
                if( hasSword ) {
                     // is it attack sequence?
                     if( heroSprite.getSequence(0) == 9 ) {
                         // Sword overlays use sprite slot 2. Their sequence and offset depend
                         // on the hero's current frame, mirrored by heroMirrored.
                         switch( heroSprite.getFrame(0) ) {
                         case 0: // first attack frame
                         	 heroSprite.setSequence(15, 0x02);
                             if( heroMirrored ) 
                            	 heroSprite.draw(g, heroX+4, heroY-5, 
                            			 startX, startY, heroMirrored, 0x02);
                             else 
                            	 heroSprite.draw(g, heroX-1, heroY-5, 
                                     startX, startY, heroMirrored, 0x02);
                             break;
                         case 1: // second attack frame
                             heroSprite.setSequence(16, 0x02);
                             if( heroMirrored ) heroSprite.draw(g, heroX-16, heroY-7, 
                                     startX, startY, heroMirrored, 0x02);
                             else heroSprite.draw(g, heroX+15, heroY-6, 
                                     startX, startY, heroMirrored, 0x02);
                             break;
                         }
                     } else if( heroSprite.getSequence(0) == 10 ) {
                         switch( heroSprite.getFrame(0) ) {
                         case 0: // first attack frame, facing the other way
                              heroSprite.setSequence(13, 0x02);
                             heroSprite.draw(g, heroX+1, heroY-25, 
                                     startX, startY, heroMirrored, 0x02);
                             break;
                         case 1: // second attack frame
                              heroSprite.setSequence(14, 0x02);
                            if( heroMirrored ) heroSprite.draw(g, heroX-18, heroY+1, 
                                     startX, startY, heroMirrored, 0x02);
                            else heroSprite.draw(g, heroX+18, heroY+2, 
                                     startX, startY, heroMirrored, 0x02);
                             break;
                         }
                     } else {
                         // draw the current overlay sequence
                         switch( heroSprite.getSequence(0x02) ) {
                         case 11:
                             if( heroMirrored ) heroSprite.draw(g, heroX-14, heroY+4, 
                                     startX, startY, heroMirrored, 0x02);
                            else heroSprite.draw(g, heroX+15, heroY+4, 
                                     startX, startY, heroMirrored, 0x02);
                             break;
                         case 12:
                             if( heroMirrored ) heroSprite.draw(g, heroX-11, heroY-2, 
                                     startX, startY, heroMirrored, 0x02);
                             else heroSprite.draw(g, heroX+11, heroY-1, 
                                     startX, startY, heroMirrored, 0x02);
                             break;
                         }
                     }
                } //hasSword

            }
        } //BOUND

    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
   
}
