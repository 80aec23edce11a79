/*
 * Static engine for a phone game that loads every resource, keeps saved settings and scores, runs
 * a table-driven menu and plays sounds. loadAll runs once at start and its order matters: locale
 * text, then the packed resource index (which loadFont reads from), then defaults, saved records
 * and sound players, while the load-progress counter in ComboGame rises. Menus are rows of
 * screenData: setScreen selects a row, updateMenu moves the highlight and fires an entry through
 * applyScriptOp and onAction, and drawMenu paints the row. Sounds go through a small queue:
 * playSound sets queuedSound and updateEffects starts the player on the next update.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Engine
{
    /**
     * Set from imageNames.length in the static block below, so the images array always has one
     * slot per name.
     */
    public static final int imageCount;


    /**
     * The position of each name is its index in images[]: board is 0, logo 5, infosheet 10,
     * buttons 11 and softkey 12, matching the indices that the drawing methods use.
     */
    public static final String[] imageNames = 
    {
            "board",    "tiles16x16_1", "tiles16x16_2", "tiles16x16_3", "tiles16x16_4",
            "logo",     "hat",
            "sparks",   "dust",         "explosion",    "infosheet",    "buttons",
            "softkey",  "token",        "token_small_bright", "token_small_dull"
    };

    static 
    {
        imageCount = imageNames.length;
    };

    static String wrappedText = "";
    public static BitmapFont font;

    public static Image fontImage;
    public static Image[] images;



    /**
     * One row per screen id. Element 1 is the screen type: 200 for a menu of buttons, 201 for a
     * text page. In a menu row the elements from 2 onward are pairs of a texts[] index for the
     * label and an operation. In a 201 row, element 2 is the texts[] index of the page text.
     */
    public static final short[][] screenData;
    
    static 
    {
        // Example: row 0 pairs label 1 with operation 8 (open screen 8) and label 5 with operation
        // 103 (an onAction code). Row 7 gives label 14 three times, and drawMenu adds a level
        // number to it.
        screenData  = new short[][]
        {
                {0,     200, 1,     8,      2,      1,      55,     10,     5,     103,    },
                {2,     200, 7,     109,                                               },
                {4,     201, 10,                                                       },
                {3,     200, 71,    18,     16,     15,     17,     16,          57,     17,    },
                {7,     201, 7,                                                        },
                {8,     201, 8,                                                        },
                {9,     200, 6,     108,    2,      1,      5,      103,                },
                {1000,  200, 13,    102,    14,     102,    14,     102,    14,     102,   },
                {15,    200, 16,    9,      17,     102,    57,     14,                 },
                {53,    200, 18,    7,      19,     7,      20,     7,      87,     7,     },
                {55,    200, 3,     3,      4,      2,      56,     13,                 },
                {56,    201, 56,                                                       },
                {56,    201, 56,                                                        },
                {56,    200, 16,    11,     17,     12,                                },
                {57,    200, 58,    102,    59,     102,    60,     102,    61,     102,  62,     102,   },
                {16,    201, 68,                                                        },
                {17,    201, 69,                                                        },
                {57,    201, 70,                                                         },
                {71,    201, 72,                                                         },
                {74,    201, 75,                                                         }
        } ;
    }


    /**
     * Tried in order by loadImage; the board image used is the first of these files found in the
     * jar.
     */
    public static final String[] boardNames = 
    {
            "board_de",
            "board_en",
            "board_es",
            "board_fr",
            "board_it",
            "board_nl",
            "board_pt"
    };

    /**
     * Drops the images, the resource index and the number image so they can be garbage collected;
     * loadIndex and the image loaders must run again before anything is drawn.
     */
    public static void unload()
    {
        clearImages();
        clearTables();
        clearNumberImage();
    }

    /**
     * Text files tried in order by findResource; the first one in the jar fixes the language of
     * texts[].
     */
    public static final String[] textFiles;
    public static String[] texts;

    /**
     * Copies of the progress bytes kept in the record store; loadRecords fills them and pushes
     * them into ComboGame.
     */
    public static int savedArtifactCount;
    public static int savedUnlocked1;
    public static int savedUnlocked3;
    public static int savedUnlocked4;
    public static int savedUnlocked2;

    /**
     * Size in bytes of each "/binN" file; an entry that crosses this boundary continues at offset
     * 0 of the next bin.
     */
    private static int chunkSize;
    /**
     * Index within the current screenData row of the highlighted operation; kept equal to 3 + 2 *
     * selectedItem, or -1 on a text page.
     */
    public static short selectionIndex;
    /**
     * Row of screenData in use; change it through setScreen so that screenType and the selection
     * stay consistent.
     */
    public static short screenId;
    /**
     * Parallel arrays filled by loadIndex, one slot per entry: the bin file number, the byte
     * offset in that bin and the size.
     */
    private static int[] entryBins;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static int entryCount;

    /**
     * Zero-based number of the highlighted button, or -1 on a text page; it is compared against
     * the isSelected argument of drawButton.
     */
    public static short selectedItem;
    /**
     * Depth of the menu path: applyScriptOp adds one for each screen it opens, and a value above 0
     * enables the back key and the right-hand banner.
     */
    public static short menuDepth;
    /**
     * Width passed to wrapText by setScreen; resetScreen sets it to 90.
     */
    public static short wrapWidth;


    public static final String[] soundFiles;
    /**
     * Sound moved into queuedSound after the queued one has been started; -1 means none.
     */
    public static int nextSound;
    /**
     * 0 plays sound and 1 mutes it; onAction 109 flips it with 1 - soundOff, and it is saved as
     * one byte.
     */
    public static int soundOff;

    /**
     * Index into sounds of the sound to start on the next updateEffects call; -1 means the queue
     * is free and playSound may fill it.
     */
    public static int queuedSound;



  

     static 
     {
             textFiles = new String[]{
                   "tx_de", "tx_en", "tx_es", "tx_fr", 
                   "tx_it", "tx_nl", "tx_pt"
           };

             // Indices here match soundTypes and sounds; playSound takes one of these indices.
             soundFiles = new String[]
             {
                     "clear.mid", "speedup.mid",  "title.mid", "levelcomplete.mid",
                     "rotate.wav", "thud.wav", "trap.wav" 
             };
     }
     
     
     static 
     {
         // 0 marks a MIDI file and 1 a WAV file, one value for each soundFiles entry in the same
         // order.
         soundTypes =  new byte[]{0, 0, 0, 0, 1, 1, 1};
         
         }



    /**
     * Assigned in the static block above; the declaration has no initializer, so that value stays.
     */
    public static byte[] soundTypes;

    public static int savedTokenCount;
    public static short screenType;
    public static int hintsEnabled;
    /**
     * Runs menu operations from 100 to 199. Codes 104 to 107 do nothing. The others start a level,
     * leave or resume play, or flip a setting and save it at once.
     */
    public static final void onAction(int operation)
    {
        switch(operation)
        {
            case 107:
            	break;

            case 106:
            	break;

            case 102:
            {
                // Menu item n starts level 5n, and item 0 starts level 1. Example: item 2 gives
                // level 10 and sets levelRewarded, because 10 > 1.
                int levelIndex = selectedItem * 5;
                ComboGame.levelRewarded = false;
                ComboGame.resetLayout();
                if(levelIndex == 0) 
                {
                    levelIndex = 1;
                }

                if(levelIndex > 1) 
                {
                    ComboGame.levelRewarded = true;
                }

                // On screen 14 the level is simply item + 1. levelRewarded has already been set
                // from the item * 5 value above.
                if(screenId == 14) 
                {
                    levelIndex = 1 + selectedItem;
                }

                ComboGame.level = (byte) levelIndex;
                ComboGame.loopRunning = false;
                ComboGame.setPhase(3, 3, false);
                saveRecords();
                break;
            }

            case 103:
                // Screen 6 is the screen the back key opens while ComboGame.paused is set; there
                // this code restarts the game instead of ending it.
                if(screenId == 6) 
                {
                    ComboGame.restartGame();

                } else 
                {
                    ComboGame.loopRunning = false;
                    ComboGame.gameActive = false;
                }
            	break;

            case 109:
                // Flips between 0 and 1. Turning sound off also stops every player and clears the
                // queue.
                soundOff = 1 - soundOff;
                if(soundOff == 1) 
                {
                    stopSounds();
                }
                saveRecords();
                break;

            case 110:
                hintsEnabled = 1 - hintsEnabled;
                saveRecords();
                break;

            case 108:
                ComboGame.resumeGame();
                break;

            case 112:
                ComboGame.loopRunning = false;
            	break;

            case 111:
                ComboGame.loopRunning = false;
                ComboGame.setPhase(3, 3, false);
                break;

            case 113:
                ComboGame.resumeGame();
                ComboGame.loopRunning = false;
                break;

            case 104:
            	break;
            case 105:
            	break;
        }
	}

    /**
     * Fills a small triangle with lines two pixels longer each step. Orientation 0 widens downward
     * from (cx, cy + 2), 1 narrows downward from cy - size, 2 widens to the right and 3 narrows to
     * the right. Example: size 4 in orientation 0 draws rows of 1, 3 and 5 pixels. Any other
     * orientation draws nothing.
     */
    public static void drawArrow(Graphics graphics, int orientation, int size, int cx, int cy, int color) {
        graphics.setColor(color);
        switch(orientation) {
            // Row k starts at cx - k and ends at cx + k, so the shape is centred on the first cx.
            case 0: {
                int y = cy + 2;
                for(int i = 0; i <= size; i += 2) {
                    graphics.drawLine(cx, y, cx + i, y);
                    cx--;
                    y++;
                }
                break;
            }
            // Row k spans startX + k to startX + size - k, so the rows shrink toward the centre as
            // y grows.
            case 1: {
                int startX = cx - (size >> 1);
                int y = cy - size;
                for(int i = size; i >= 0; i -= 2) {
                    graphics.drawLine(startX, y, startX + i, y);
                    startX++;
                    y++;
                }
                break;
            }
            // Column k spans startY - k to startY + k, so the columns grow as x increases.
            case 2: {
                int startY = cy + (size >> 1);
                for(int i = 0; i <= size; i += 2) {
                    graphics.drawLine(cx, startY, cx, startY + i);
                    cx++;
                    startY--;
                }
                break;
            }
            // Column k runs from cy + k to cy + size - k, so the columns shrink toward the middle.
            case 3:
                for(int i = size; i >= 0; i -= 2) {
                    graphics.drawLine(cx, cy, cx, cy + i);
                    cx++;
                    cy++;
                }
                break;
        }
    }

    /**
     * Paints the current screen. Screens 11 and 12 list the score tables, menu rows (type 200)
     * draw one button per label/operation pair, and text pages (type 201) draw wrapped text on the
     * info sheet. The soft-key banners are drawn last.
     */
    public static void drawMenu(Graphics graphics)
	{
        // Screen 19 is drawn without the board background.
        if(screenId != 19) 
        {
            drawBackground(graphics);
        }

        int padding;
        int buttonWidth;
        int buttonHeight;
        padding = 0;
        buttonWidth = 0;
        buttonHeight = 0;

        // Each score is centred at x 64 as "- score -", 12 pixels below the one before it,
        // starting at y 42.
        if(screenId == 11) 
        {
            graphics.drawImage(images[10], 8, 16, 0);
            font.drawString(graphics, texts[56], 64 - font.stringWidth(texts[56]) / 2, 24, 0);
            GameCanvas.resetClip(graphics);
            for(int i = 0; i < ComboGame.highScores.length; i++) 
            {
                font.drawString(graphics, new StringBuffer().append("- ").append(ComboGame.highScores[i]).append(" -").toString(), 64 - font.stringWidth(new StringBuffer().append("- ").append(ComboGame.highScores[i]).append(" -").toString()) / 2, 42 + i * 12, 0);
            }

        } else if(screenId == 12) 
        {
            graphics.drawImage(images[10], 8, 16, 0);
            font.drawString(graphics, texts[56], 64 - font.stringWidth(texts[56]) / 2, 24, 0);
            GameCanvas.resetClip(graphics);
            for(int i = 0; i < ComboGame.timedHighScores.length; i++) 
            {
                font.drawString(graphics, new StringBuffer().append("- ").append(ComboGame.timedHighScores[i]).append(" -").toString(), 64 - font.stringWidth(new StringBuffer().append("- ").append(ComboGame.timedHighScores[i]).append(" -").toString()) / 2, 42 + i * 12, 0);
            }

        }
        else if(screenData[screenId][1] != 201) 
        {
            // A row of length L holds (L - 2) / 2 pairs. The loop bound L / 2 - 1 is the same
            // count, and button i sits at y 58 + 26 * i.
            for(int i = 0; i < screenData[screenId].length / 2 - 1; i++) 
            {
                short entry = screenData[screenId][2 + (i << 1)];
                // On screen 7 the level buttons read "label 5i". A button is enabled only when i
                // is within the unlock stage of the current difficulty; otherwise it is passed
                // 2000 and drawn greyed.
                if(screenId == 7) 
                {
                    if(entry == 14) 
                    {
                        // Only one of these four tests can match, since difficulty holds a single
                        // value.
                        if(ComboGame.difficulty == 1) 
                        {
                            if(i <= ComboGame.unlockStage1) 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, i);
                            } else 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, 2000);
                            }
                        }
                        if(ComboGame.difficulty == 2) 
                        {
                            if(i <= ComboGame.unlockStage2) 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, i);
                            } else 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, 2000);
                            }
                        }
                        if(ComboGame.difficulty == 3) 
                        {
                            if(i <= ComboGame.unlockStage3) 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, i);
                            } else 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, 2000);
                            }
                        }
                        if(ComboGame.difficulty == 4) 
                        {
                            if(i <= ComboGame.unlockStage4) 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, i);
                            } else 
                            {
                                drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" ").append(i * 5).toString(), 2, 58 + 26 * i, 2000);
                            }
                        }
                    } else 
                    {
                        drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                    }

                } else if(screenId == 14) 
                {
                    // On screen 14, labels 58 to 62 are enabled only for the first artifactCount
                    // items.
                    if(entry >= 58 && entry <= 62) 
                    {
                        if(i <= ComboGame.artifactCount - 1) 
                        {
                            drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                        } else 
                        {
                            drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, 2000);
                        }
                    }

                } else if(screenId == 3) 
                {
                    drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                } else if(screenId == 9) 
                {
                    drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                    // The button for label 87 is drawn a second time, now greyed unless tokenCount
                    // is at least 5. updateMenu uses the same limit.
                    if(entry == 87) 
                    {
                        if(ComboGame.tokenCount >= 5) 
                        {
                            drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                        } else 
                        {
                            drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, 2000);
                        }
                    }
                } else if(entry == 57) 
                {
                    // Label 57 is greyed until at least one artifact exists. This matches the
                    // limit updateMenu applies on screen 8.
                    if(ComboGame.artifactCount > 0) 
                    {
                        drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                    } else 
                    {
                        drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, 2000);
                    }
                } else if(entry == 7) 
                {
                    // Label 7 shows the current sound setting as a suffix.
                    if(soundOff == 0) 
                    {
                        drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" On").toString(), 2, 58 + 26 * i, i);
                    } else 
                    {
                        drawButton(graphics, new StringBuffer().append("").append(texts[entry]).append(" Off").toString(), 2, 58 + 26 * i, i);
                    }
                } else 
                {
                    drawButton(graphics, new StringBuffer().append("").append(texts[entry]).toString(), 2, 58 + 26 * i, i);
                }
            }

        } else 
        {
            int textOffsetY;
            // Screen 2 starts its text 52 pixels down; other text pages start at 24.
            if(screenId == 2) 
            {
                textOffsetY = 52;
            } else 
            {
                textOffsetY = 24;
            }
            graphics.drawImage(images[10], 8, 16, 0);
            // The text is wrapped again on every frame at a width of 104 and kept in wrappedText.
            wrappedText = wrapText(texts[screenData[screenId][2]], font, 104);
            font.drawCenteredLines(graphics, wrappedText, 64, textOffsetY, 104, 0, 168);
        }
        GameCanvas.resetClip(graphics);
        // The drawButton calls leave a clip set, so the clip is reset first. The right-hand banner
        // (text 89) appears only when there is a screen to go back to.
        if(menuDepth > 0 && screenId != 19) 
        {
            drawBanner(graphics, texts[89], 128, 192, 48);
        }
        // The left-hand banner shows text 91 on menus and text 90 on text pages.
        if(screenType == 200) 
        {
            drawBanner(graphics, texts[91], 0, 192, 48);
        } else 
        {
            drawBanner(graphics, texts[90], 0, 192, 48);
        }
        // Screen 19 gets one fixed button. The value 1000 makes drawButton draw it highlighted
        // whatever selectedItem holds.
        if(screenId == 19) 
        {
            drawButton(graphics, texts[6], 12, 148, 1000);
        }
    }

	public static void drawBackground(Graphics graphics) 
	{
        graphics.drawImage(images[0], 0, 0, 0);
        graphics.drawImage(images[5], 5, 5, 0);
    }



    /**
     * images[11] is a strip of three 24-pixel button states. A clip of 80 by 24 at x 26 shows one
     * of them: offset 0 when isSelected equals selectedItem or is 1000, 48 when it is 2000
     * (disabled), and 24 otherwise. The label is centred at x 66, the middle of the clip.
     */
    public static void drawButton(Graphics graphics, String label, int x, int y, int isSelected) {
        int offsetY = 24;
        if(isSelected == selectedItem || isSelected == 1000) 
        {
            offsetY = 0;
        } 

        if(isSelected == 2000) 
        {
            offsetY = 48;
        } 

        // The clip stays set after this returns; callers reset it before drawing outside the
        // button.
        graphics.setClip(26, y, 80, 24);
        graphics.drawImage(images[11], 26, y - offsetY, 0);
        font.drawString(graphics, label, 66 - font.stringWidth(label) / 2, y + 6, 0);
    }



    /**
     * Returns a value from min to max - 1, or min when the two are equal.
     */
    public static final int random(int min, int max) 
    {
        if(max - min == 0) 
        {
            return min;
        }
        // The remainder can be negative, so abs maps it into 0 to max - min - 1. Example:
        // random(3, 7) takes nextInt % 4 in -3..3, which becomes 0..3 and then 3..6.
        return Math.abs(random.nextInt() % (max - min)) + min;
    }
    

    /**
     * The font picture comes out of the packed bin files, so loadIndex must have run before this.
     */
    public static final void loadFont()
	{
        byte[] data    = loadBytes("incadiafont.png");
        fontImage = Image.createImage(data, 0, data.length);
        font=new BitmapFont("incadiafont.fnt", fontImage);
    }

    /**
     * Returns to the root screen 0 with no back history.
     */
    public static final void resetScreen()
	{
        setScreen((short) 0);
        menuDepth       = 0;
        wrapWidth = 90;
    }


    public static Random random;
    static 
    {
        random = new Random();

    }

    /**
     * Tries "/name.png" for each candidate and returns the first image that loads. A failed load
     * throws and is ignored, and the result is null if none loads.
     */
    public static final Image loadImage(String[] candidateNames)
	{
        Image image;
        String path;
        image = null;
        path = null;
        for(int i = 0; i < candidateNames.length; i++)
		{
            path = new StringBuffer().append("/").append(candidateNames[i]).append(".png").toString();
            
            try 
            {
                image = Image.createImage(path);
                
            } catch(Exception error) {}
            if(image != null)
			{
                return image;
            }
        }

        return image;
    }

    /**
     * Returns the first candidate name that exists as a jar resource, or null. The probe stream is
     * closed at once.
     */
    public static final String findResource(String[] candidateNames)
	{
        InputStream stream;
        stream = null;
        for(int i = 0; i < candidateNames.length; i++) 
        {
            stream = null;
            try 
            {
                // The Class of the String is used only to reach getResourceAsStream; the leading
                // "/" makes the path absolute.
                stream = candidateNames[i].getClass().getResourceAsStream(new StringBuffer().append("/").append(candidateNames[i]).toString());
            } catch(Exception error) 
            {
                System.out.println(new StringBuffer().append("Not found : ").append(candidateNames[i]).toString());
            }
            if(stream != null)
			{
                System.out.println(new StringBuffer().append("Found ok : ").append(candidateNames[i]).toString());
                try 
                {
                    stream.close();
                } catch(Exception error) {}
                return candidateNames[i];
            }
        }
        return null;
    }

    public static final void clearImages()
	{
        images = null;
    }

    /**
     * Only creates empty slots; loadImages fills them later.
     */
    public static final void allocImages()
	{
        ComboGame.loadProgress++;
        
        images    = new Image[imageCount];
        ComboGame.loadProgress++;
    }

    /**
     * Each step adds 15 to the load bar. resetSettings runs before loadRecords, so the defaults
     * stay when no record exists, and saveRecords then makes sure a record is stored.
     */
    public static final void loadAll()
	{
        loadLocaleText();
        System.out.println(" d1");
        advanceLoadBar(15);
        loadIndex(  "/res-head.bin");
        System.out.println(" d2");
        advanceLoadBar(15);
        loadFont();
        System.out.println(" d3");
        advanceLoadBar(15);
        resetSettings();
        System.out.println(" d4");
        advanceLoadBar(15);
        loadRecords();
        System.out.println(" d5");
        advanceLoadBar(15);
        saveRecords();
        System.out.println(" d6");
        advanceLoadBar(15);
        loadNumberImage();
        System.out.println(" d7");
        advanceLoadBar(15);
        allocImages();
        System.out.println(" d8");
        advanceLoadBar(15);
        loadSounds();
        System.out.println(" d9999999999999");
    }


    /**
     * Loads images[startIndex] up to but not including images[endIndex]. Any image that fails to
     * load is left null.
     */
    public static final void loadImages(int startIndex, int endIndex) 
    {
        for(int i = startIndex; i < endIndex; i++) 
        {
            try {
                // The board is the one image picked by locale, through the boardNames fallback
                // list.
                if(imageNames[i].compareTo("board") == 0)
				{
                    images[i] = loadImage(boardNames);
                } else 
                {
                    images[i] = Image.createImage(new StringBuffer().append("/").append(imageNames[i]).append(".png").toString());
                }
            } catch(Exception error) {}
        }
    }

    /**
     * Adds one to the load progress per step but stops at 176, so the bar can never overflow.
     */
    private static final void advanceLoadBar(int steps) {
        for(int i = 0; i < steps; i++) {
            if(ComboGame.loadProgress < 176)
			{
                ComboGame.loadProgress++;
            } else
			{
                System.out.println("Load bar full");
            }
        }
    }

    // Inserts '|' line breaks so that no line is wider than maxWidth.
    public static final String wrapText(String text, BitmapFont font, int maxWidth) {
        StringBuffer sb;
        int charIdx;
        int lineStart;
        // The '|' added here ends the last line. Example: at 10 pixels a character and maxWidth
        // 50, "ab cd ef" becomes "ab|cd|ef||".
        sb  = new StringBuffer(text);
        sb.append('|');
        int splitPos;
        splitPos = 0;
        charIdx =0;
        // Each pass ends one line. splitPos ends on the '|' that closes it, so the next line
        // starts just after that character.
        for(lineStart = 0; lineStart < sb.length(); lineStart = splitPos) 
        {
            while(true) 
            {
                // Inside a word, only an existing '|' can end the line.
                if((charIdx < sb.length()) && (sb.charAt(charIdx) != ' ')) 
                {
                    // an existing break ends the line if the text before it fits
                    if(sb.charAt(charIdx) == '|' && font.substringWidth(sb.toString(), lineStart, charIdx - lineStart) < maxWidth)
					{
                        splitPos = charIdx;
                        break;
                    }
                } else 
                {
                    // at a space or the end: break at the last space that still fit
                    if((font.substringWidth(sb.toString(), lineStart, charIdx - lineStart) >= maxWidth) || (charIdx >= sb.length())) 
                    {
                        // The last space that still fit is turned into the break. Text beyond the
                        // width is then measured again as the start of the next line.
                        sb.setCharAt(splitPos, '|');
                        break;
                    }
                    // Remembers this space as the latest place where the line can still break.
                    splitPos = charIdx;
                }
                charIdx++;
            }
            splitPos++;
            charIdx    = splitPos;
        }
        // A second '|' closes the text, so the result ends in "||".
        sb.append('|');
        return sb.toString();
    }


    /**
     * Fills texts[0..91] with tokens from one text file and leaves texts[92] null. It returns
     * false if any exception occurs; the strings read before the failure are kept.
     */
    private static final boolean loadStrings(String resourcePath) 
    {
        InputStream in = null;
        texts    = new String[93];
        boolean allLoaded   = true;
        try
		{
            in = resourcePath.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePath).toString());
            // The first two bytes of the file come before the first token and are skipped.
            in.skip(2);
            if(in == null)
			{
                allLoaded = false;
            } else 
            {
                for(int i = 0; i < 92; i++) 
                {
                    texts[i] = readToken(in);
                }
                in.close();
                System.gc();
            }
        } catch(Exception error) 
        {
            allLoaded = false;
            if(in != null) 
            {
                try 
                {
                    in.close();
                } catch(Exception error2) {}
            }
        }

        return allLoaded;
    }

    public static final void loadLocaleText()
	{
        String resourceName;
        resourceName  = null;
        // findResource gives null when no language file exists in the jar, and loadStrings then
        // reports failure through its catch.
        resourceName =  findResource(textFiles);
        loadStrings(resourceName);
    }
    
	
    /**
     * Reads one byte per character up to a CR, then drops the one byte that follows (the LF of a
     * CR LF ending).
     */
    public static final String readLine(InputStream in) throws Exception
	{
        int charValue;
        String line;
        line = "";
        
		while((charValue = in.read()) != 13)
		{
            line = new StringBuffer().append(line).append((char) charValue).toString();
        }
        in.skip(1);
        
		return line;
    }

    // Reads one 16-bit little-endian string, ending at NUL, tab or a line break.
    private static final String readToken(InputStream in) throws Exception
	{
        int charCode;
        String str;
        str    = "";
        
        // Each character is built from two bytes with the low byte first. Example: the bytes 0x41
        // 0x00 give 'A'.
        while((charCode = in.read() | (in.read() << 8)) != 0 && charCode != 9 && charCode != 10 && charCode != 13) 
        {
            str = new StringBuffer().append(str).append((char) charCode).toString();
        }
        
        // Drops the next 16-bit unit, so a CR LF pair ends one token and the next read starts on
        // the following line.
        in.skip(2);
        
        return str;
		
    }

    /**
     * Draws the softkey image at (x, y) and centres the text over the first width pixels.
     */
    public static final void drawBanner(Graphics graphics, String text, int x, int y, int width) {
        graphics.drawImage(images[12], x, y, 0);
        font.drawString(graphics, text, x + width / 2 - font.stringWidth(text) / 2, y + 2, 0);
    }

    /**
     * Handles one frame of menu input. Up and down move the highlight by one pair in the screen
     * row, with screen-specific limits. Confirm runs a special case or the highlighted operation.
     * Back (key code 13) climbs toward the root.
     */
    public static final void updateMenu() 
    {
        // Moving up is allowed only past the first item, whose operation sits at index 3.
        if(GameCanvas.anyKeyPressed(GameCanvas.topRowKeys)) 
        {
            if(selectionIndex > 3) 
            {
                selectionIndex -= 2;
                selectedItem--;
            }

        } else if(GameCanvas.anyKeyPressed(GameCanvas.bottomRowKeys) && selectionIndex < screenData[screenId].length - 2) 
        {
            // Down stops at the highest unlocked level for the current difficulty, the same limit
            // drawMenu uses to grey buttons.
            if(screenId == 7) 
            {
                if((ComboGame.difficulty == 1) && (selectedItem < ComboGame.unlockStage1)) 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }

                if((ComboGame.difficulty == 2) && (selectedItem < ComboGame.unlockStage2)) 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }

                if((ComboGame.difficulty == 3) && (selectedItem < ComboGame.unlockStage3)) 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }

                if((ComboGame.difficulty == 4) && (selectedItem < ComboGame.unlockStage4)) 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }

            } else if(screenId == 14) 
            {
                if(selectedItem < ComboGame.artifactCount - 1) 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }

            } else if(screenId == 9) 
            {
                // Items 0 to 2 are always reachable. Going past item 2, to label 87, needs at
                // least 5 tokens.
                if((selectedItem < 2) || (ComboGame.tokenCount >= 5)) 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }

            } else if(screenId == 8)
			{
                // With no artifacts only items 0 and 1 are reachable, so item 2 (label 57, drawn
                // greyed) cannot be selected.
                if(ComboGame.artifactCount == 0) 
                {
                    if(selectedItem == 0) 
                    {
                        selectionIndex += 2;
                        selectedItem++;
                    }
                } else 
                {
                    selectionIndex += 2;
                    selectedItem++;
                }
            } else 
            {
                selectionIndex += 2;
                selectedItem++;
            }
        }

        // Key code 12 has the same effect as the centre keys.
        if(GameCanvas.anyKeyPressed(GameCanvas.centerKeys) || GameCanvas.isKeyDown(12)) 
        {
            switch(screenId) 
            {
                case 2: 
                    menuDepth = 1;
                    setScreen((short) 10);
                    break;

                case 8:
                    // The mode is the item number, except that every item from 2 up gives mode 2.
                    if(selectedItem == 0) 
                    {
                        ComboGame.mode = 0;
                    } else if(selectedItem == 1) 
                    {
                        ComboGame.mode = 1;
                    } else {
                        ComboGame.mode = 2;
                    }
                    applyScriptOp(selectionIndex);
                    break;

                case 9:
                    // Items 0 to 3 give difficulty 1 to 4.
                    ComboGame.difficulty = (byte) (selectedItem + 1);
                    applyScriptOp(selectionIndex);
                    break;

                case 11:
                case 12:
                    menuDepth = 2;
                    setScreen(  (short) 13);
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                    menuDepth = 2;
                    setScreen( (short) 3);
                    break;

                case 19:
                    ComboGame.resumeGame();
                    break;

                default:
                    applyScriptOp(selectionIndex);
                    break;
            }
        }

        // Back works only when there is history, or on screen 7. On screen 7 it skips straight to
        // the root.
        if(GameCanvas.isKeyDown(13) && (menuDepth > 0 || screenId == 7)) {
            switch(screenId) 
            {
                case 1:
                case 7:
                case 8:
                case 10:
                    // A paused game returns to screen 6 rather than to the root menu.
                    if(ComboGame.paused)
					{
                        menuDepth = 0;
                        setScreen( (short) 6);
                    } else 
                    {
                        menuDepth = 0;
                        setScreen( (short) 0);
                    }
                    break;

                case 2:
                case 3:
                case 13:
                    menuDepth = 1;
                    setScreen( (short) 10);
                    break;

                case 9:
                case 14:
                    menuDepth = 1;
                    setScreen( (short) 8);
                    break;

                case 11:
                case 12:
                    menuDepth = 2;
                    setScreen( (short) 13);
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                    menuDepth = 2;
                    setScreen( (short) 3);
                    break;
            }
        }
    }
    
    
    
    private static Image numberImage;

    public static final void clearNumberImage()
	{
        numberImage = null;
    }

    /**
     * Loads "/num.png". If createImage throws, numberImage stays null and the two size calls below
     * throw to the caller.
     */
    public static final void loadNumberImage()
	{
        try
		{
            numberImage = Image.createImage("/num.png");
        } catch(Exception error) {}

        numberImage.getWidth();
        numberImage.getHeight();
        
    }

    // Values 0..99 open a screen, 100..199 run an action.
    public static final void applyScriptOp(int index) {
        short operation;
        // index must be a selectionIndex that holds an operation. Example: on screen 0, index 3
        // holds 8, which opens screen 8 with depth 1.
        operation = screenData[screenId][index];

        // setScreen runs first and resets the selection, and only then is the depth raised.
        if((operation >= 0) && (operation < 100)) {
            setScreen(operation);
            menuDepth++;
        }

        // Values of 200 and above, such as the type markers, do nothing.
        if((operation >= 100) && (operation < 200) ) {
            onAction(operation);
        }
    }

    /**
     * Open "/binN" stream shared by openEntry and loadBytes; it is null between loads.
     */
    private static InputStream resourceStream;

    /**
     * Closes the current bin stream and clears it, so the next openEntry starts from a fresh
     * stream.
     */
    public static final void closeStream() throws Exception
	{
        if(resourceStream != null)
		{
            resourceStream.close();
            resourceStream = null;
        }
        System.gc();
    }

    /**
     * Drops the resource index. openEntry would fail until loadIndex runs again.
     */
    public static final void clearTables()
	{
        indexNames = null;
        entrySizes = null;
        entryBins = null;
        entryOffsets = null;
    }

    private static String[] indexNames;
    
    /**
     * Linear search by exact name. Returns the first matching index, or -1 if none matches.
     */
    private static final int findEntry(String name)
	{
        String entryName;
        for(int i = 0; i < entryCount; i++)
		{
            entryName = indexNames[i];
            if(entryName != null && name.equals(entryName))
			{
                return i;
            }
        }
        return -1;
    }

    /**
     * Number of the bin file open at the moment, moved forward when an entry crosses into the next
     * bin.
     */
    private static int binIndex;
    /**
     * Byte position in the current bin where reading began; it limits the first read to chunkSize
     * - chunkOffset bytes.
     */
    private static int chunkOffset;

    /**
     * Reads a whole index entry into a new array, crossing bin files when needed. Any exception is
     * swallowed. An unknown name returns null, because openEntry throws before the array exists.
     */
    public static final byte[] loadBytes(String name)
	{
        int remainingBytes;
        byte[] data = null;
        int position;

        
        try 
        {
            // openEntry positions resourceStream at the start of the entry and gives its size.
            data    = new byte[openEntry(name)];
            position = 0;

            int totalBytes = data.length;

            // Example: chunkSize 1000, offset 900, size 250. First read up to 100 bytes here, then
            // 150 from offset 0 of the next bin.
            remainingBytes    = (totalBytes <= (chunkSize - chunkOffset)
	
                    ? totalBytes
	
                            : (chunkSize - chunkOffset));
            boolean moreChunks;
            moreChunks    = true;
            while(moreChunks)
			{
                int bytesRead;
                // read may return fewer bytes than asked, so the loop goes on until this bin's
                // share has arrived.
                bytesRead    = resourceStream.read(data, position, remainingBytes);
                position += bytesRead;
                remainingBytes -= bytesRead;
                totalBytes -= bytesRead;
                // This bin's share is done, so its stream is closed before the next bin is opened.
                if(remainingBytes <= 0) 
				{
                    closeStream();
                    if(totalBytes > 0) 
					{
                        // the entry continues in the next bin file
                        binIndex++;
                        resourceStream    = GameCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/bin").append(binIndex).toString());
                        chunkOffset = 0;
                        // Later bins start at offset 0 and give at most chunkSize bytes each.
                        remainingBytes = (totalBytes < chunkSize
							
									? totalBytes
                                : chunkSize);
                    } else 
					{
                        moreChunks = false;
                    }
                }
            }
        } catch(Exception error) {}
        

        return data;
	
	
    }

    /**
     * Reads the index file. It holds chunkSize and the entry count, then for each entry a name
     * line followed by size, bin and offset, all CR LF text lines. Any exception is swallowed and
     * the loaded part is kept.
     */
    public static final void loadIndex(String resourcePath)
	{
        InputStream stream;
        try
		{
            
            ComboGame.loadProgress++;
            stream = null;
            stream = GameCanvas.midlet.getClass().getResourceAsStream(resourcePath);
            if(stream != null)
			{
                // The index arrays are sized from this count, and every later lookup loops to
                // entryCount.
                chunkSize = readInt(stream);
                entryCount   = readInt(stream);
                indexNames  = new String[entryCount];
                entrySizes  = new int[entryCount];
                entryBins  = new int[entryCount];
                entryOffsets = new int[entryCount];
                for(int i = 0; i < entryCount; i++)
				{
                    indexNames[i]  = readLine(stream);
                    entrySizes[i]  = readInt(stream);
                    entryBins[i]  = readInt(stream);
                    entryOffsets[i] = readInt(stream);
                    ComboGame.loadProgress++;
                }
				
				
                stream.close();
				
			
                
            }
            System.gc();
        } catch(Exception error) {}
        
    }

    /**
     * Reads a decimal number up to CR. Example: "512" goes 5, 51, 512. No sign is handled.
     */
    private static final int readInt(InputStream stream) throws Exception
	{
        int charCode;
        int intValue;
		intValue = 0;
		
        while((charCode = stream.read()) != 13) 
		{
            // Subtracting 48 turns an ASCII digit into its value.
            intValue = (intValue * 10 + charCode) - 48;
        }
        // Drops the LF after the CR.
        stream.read();
        
        return intValue;
    }

    private static int currentEntry;
    
    /**
     * Opens the bin that holds the entry, skips byte by byte to its offset and records binIndex
     * and chunkOffset for loadBytes. Returns the entry size.
     */
    public static final int openEntry(String name) throws Exception
	{
		// If the name is missing this gives -1, and the array reads below throw.
		currentEntry  = findEntry(name);
        resourceStream = GameCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/bin").append(entryBins[currentEntry]).toString());
        
        binIndex = entryBins[currentEntry];
        if(resourceStream != null)
		{
            for(int i = 0; i < entryOffsets[currentEntry]; i++) 
			{
                resourceStream.read();
            }
            chunkOffset = entryOffsets[currentEntry];
        }
		 
        return entrySizes[currentEntry];
    }

    /**
     * Default settings, used when the record store holds no record.
     */
    public static final void resetSettings()
	{
        soundOff = 0;
        hintsEnabled = 1;
        savedUnlocked1 = 0;
        savedUnlocked2 = 0;
        savedUnlocked3 = 0;
        savedUnlocked4 = 0;
        savedArtifactCount  = 0;
        savedTokenCount = 0;
        ComboGame.initScoreTables();
    }

    /**
     * Reads record 1 of the "Inc" store, which is created if it does not exist. The layout is 8
     * single bytes followed by 4-byte big-endian scores. An empty store leaves the defaults and
     * still returns true.
     */
    public static final boolean loadRecords()
	{
        int recordCount;
        byte[] data;
        RecordStore store;
        // 88 bytes: 8 setting bytes plus 80 score bytes. The two score tables may therefore hold
        // at most 20 values together.
        data    = new byte[88];
        store = null;
        try
		{
            store = RecordStore.openRecordStore("Inc", true);
            recordCount = store.getNumRecords();
        } catch(Exception error) {
            return false;
        }

        if(recordCount != 0)
		{
            try 
            {
                store.getRecord(1, data, 0);
            } catch(Exception error2) 
            {
                return false;
            }

            int dataOffset;
            dataOffset    = 0;
            // These bytes are in the same order saveRecords writes them.
            soundOff  = data[dataOffset++];
            savedUnlocked1  = data[dataOffset++];
            savedUnlocked2  = data[dataOffset++];
            savedUnlocked3  = data[dataOffset++];
            savedUnlocked4  = data[dataOffset++];
            savedArtifactCount  = data[dataOffset++];
            hintsEnabled = data[dataOffset++];
            savedTokenCount = data[dataOffset++];

            // The saved progress is pushed into ComboGame at once.
            ComboGame.unlockStage1 = (byte) savedUnlocked1;
            ComboGame.unlockStage2 = (byte) savedUnlocked2;
            ComboGame.unlockStage3 = (byte) savedUnlocked3;
            ComboGame.unlockStage4 = (byte) savedUnlocked4;
            ComboGame.artifactCount = (byte) savedArtifactCount;
            ComboGame.tokenCount = (byte) savedTokenCount;

            for(int i = 0; i < ComboGame.highScores.length; i++)
			{
                int value;
                // The high byte keeps its sign and the other three are masked to 0..255. Example:
                // 00 00 01 2C gives 300.
                value= data[dataOffset++] << 24;
                value    = value | (data[dataOffset++] << 16 & 0xff0000);
                value    = value | (data[dataOffset++] << 8 & 0xff00);
                ComboGame.highScores[i] = value | (data[dataOffset++] & 0xff);
            }

            for(int i = 0; i < ComboGame.timedHighScores.length; i++)
			{
                int value;
                value = data[dataOffset++] << 24;
                value = value | (data[dataOffset++] << 16 & 0xff0000);
                value = value | (data[dataOffset++] << 8 & 0xff00);
                ComboGame.timedHighScores[i] = value | (data[dataOffset++] & 0xff);
            }

        }

        try 
        {
            if(store != null)
			{
                store.closeRecordStore();
            }
        } catch(Exception error) {
            return false;
        }

        return true;
    }

	/**
	 * Writes the full 88-byte layout read by loadRecords. Returns false if the store cannot be
	 * opened or written; the store is closed in every case.
	 */
	public static final boolean saveRecords()
	{
        byte[] data;
		RecordStore store;
		int recordCount;
		
        data = new byte[88];
        int writeOffset;
		
        writeOffset    = 0;
        data[writeOffset++] = (byte) soundOff;
        data[writeOffset++] = ComboGame.unlockStage1;
        data[writeOffset++] = ComboGame.unlockStage2;
        data[writeOffset++] = ComboGame.unlockStage3;
        data[writeOffset++] = ComboGame.unlockStage4;
        data[writeOffset++] = ComboGame.artifactCount;
        data[writeOffset++] = (byte) hintsEnabled;
        data[writeOffset++] = ComboGame.tokenCount;
        
		// Each score is split into 4 bytes, most significant first.
		for(int i = 0; i < ComboGame.highScores.length; i++) 
		{
            data[writeOffset++] = (byte) (ComboGame.highScores[i] >> 24 & 0xff);
            data[writeOffset++] = (byte) (ComboGame.highScores[i] >> 16 & 0xff);
            data[writeOffset++] = (byte) (ComboGame.highScores[i] >> 8 & 0xff);
            data[writeOffset++] = (byte) (ComboGame.highScores[i] & 0xff);
			
        }
		
        for(int i = 0; i < ComboGame.timedHighScores.length; i++) 
		{
            data[writeOffset++] = (byte) (ComboGame.timedHighScores[i] >> 24 & 0xff);
            data[writeOffset++] = (byte) (ComboGame.timedHighScores[i] >> 16 & 0xff);
            data[writeOffset++] = (byte) (ComboGame.timedHighScores[i] >> 8 & 0xff);
            data[writeOffset++] = (byte) (ComboGame.timedHighScores[i] & 0xff);
        }
        store = null;
        try 
        {
            recordCount = (store = RecordStore.openRecordStore("Inc", true)).getNumRecords();
			// With exactly one record it is overwritten. Otherwise a new record is added.
			if (recordCount == 1) 
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
		
        } catch(Exception error) {
            return false;
        } finally 
        {
            if(store != null) 
            {
                try 
                {
                    store.closeRecordStore();
                } catch(Exception error3) {}
            }
        }

        return true;
    }

    /**
     * Moves to a screen. A text page has no highlight (-1). A menu highlights its first item,
     * whose operation is at index 3.
     */
    public static final void setScreen(short screen)
	{
        screenId = screen;
        screenType = screenData[screenId][1];
        // Text pages need texts and font already loaded for this wrapText call.
        if(screenType == 201) 
        {
            wrapText(texts[screenData[ screenId] [2]], font, wrapWidth);
            selectionIndex = -1;
            selectedItem = -1;
        } else
		{
            selectionIndex = 3;
            selectedItem = 0;
        }
    }

    /**
     * Sets the player volume when it offers a VolumeControl. Any exception is ignored, including
     * the one from a null player.
     */
    public static void setVolume(Player player, int level)
	{
        try 
        {
            VolumeControl vc;
            if((vc    = (VolumeControl) player.getControl("VolumeControl")) != null)
			{
                vc.setLevel(level);
            }
        } catch(Exception error) {}
    }

    /**
     * Starts the queued sound, rebuilding every player first if its slot is empty. Then nextSound
     * moves into the queue and nextSound is cleared.
     */
    public static final void updateEffects() 
	{
        if(queuedSound != -1)
		{
            try
		{
                if(sounds[queuedSound] == null) 
				{
                    loadSounds();
                }
                sounds[queuedSound].start();
            } catch(Exception error) {}

            // This also runs when start fails, so a failing sound does not block the queue.
            queuedSound = nextSound;
            nextSound = -1;
        }
    }

    public static Player[] sounds;

    /**
     * Closes any old players and creates one player for each sound file. A file that fails to load
     * leaves its slot null.
     */
    public static final void loadSounds()
	{
        InputStream in = null;
        System.out.println("Load Sounds");
        for(int i = 0; sounds != null && i < sounds.length; i++)
		{
            try 
			{
                sounds[i].close();
            } catch(Exception error) {}
        }
        sounds = new  Player[soundFiles.length];

        for(int i = 0; i < soundFiles.length; i++)
		{
            // The type chooses the MIME type used to create the player.
            byte type       = soundTypes[i];

            if(type == 1)
			{
                System.out.println("load wav");
                try 
                {
                    in = soundFiles.getClass().getResourceAsStream(new StringBuffer().append("/").append(soundFiles[i]).toString());
                    sounds[i] =  Manager.createPlayer(in, "audio/x-wav");
                    sounds[i].realize();


                    System.out.println("Sound loaded wav");
                } catch(Exception error) {
                    System.out.println("Sound not loaded wav");
                }
            } else if(type == 0)
			{
                System.out.println("load mid");
                try 
                {
                    in = soundFiles.getClass().getResourceAsStream(new StringBuffer().append("/").append(soundFiles[i]).toString());
                    sounds[i] = Manager.createPlayer(in, "audio/midi");
                    sounds[i].realize();
                    System.out.println("Sound loaded mid");
                } catch(Exception e) {
                    System.out.println("Sound notloaded mid");
                }
            }

            // A null slot makes setVolume throw inside its own catch, so the loop goes on.
            setVolume(sounds[i], 100);
        }
    }

    /**
     * Ignored when sound is off or a sound is already waiting, so the first request wins until
     * updateEffects clears the slot.
     */
    public static final void playSound(int type)
	{
        if((soundOff == 0) && queuedSound == -1) 
		{
            queuedSound = type;
        }
    }

    /**
     * Stops every player, ignoring errors, and empties both queue slots.
     */
    public static final void stopSounds() 
	{
        if(sounds != null)
		{
            for(int i = 0; i < sounds.length; i++) 
			{
                try 
				{
                    sounds[i].stop();
                } catch(Exception error) {}
            }
        }

        queuedSound = -1;
        nextSound = -1;
    }

    
}
