/*
 * Runs the game's full-screen canvas: it shows itself on creation, repaints in a loop on its own
 * thread, paces frames at 33 ms and turns key events into per-frame key states. Key callbacks only
 * set bits in pressedKeys and releasedKeys; pollKeys, called once per frame, folds those bits into
 * keyStates and clears them, so game code reads stable states through isKeyDown and isKeyHeld.
 * Painting and pausing are handed to ComboGame, and while the canvas is hidden paint draws
 * nothing. Key state is static, so all instances share it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable
{	 
    public static MIDlet midlet;
    public boolean  isRunning;
    public static int frameCount;
    public static int pressedKeys;
    public static int releasedKeys;
    /**
     * One entry per key index 0..22: 0 up, 6 newly pressed (bits 2 and 4), 4 held.
     */
    public static int[] keyStates; 
    public static boolean  visible;
    public long lastFrameTime;
    /**
     * Scheduled time of the next frame, advanced 33 ms at a time by updateTime.
     */
    public long nextFrameTime;
    public long currentTime;
    /**
     * Counts 0..29 and wraps, one step per frame.
     */
    public static int  frameTick;
    public static int[] skipKey;

    // key indices as returned by mapKeyCode: 0-9 digits, 15 up, 16 down, 17 left, 18 right, 19 fire
    public static final int[] bottomRowKeys =
    {
        7,
        8,
        9,
        16
    };
	
    /**
     * The row and column groups pair up as opposites in pollKeys, which clears one group when its
     * opposite is newly pressed.
     */
    public static final int[] topRowKeys =
    {
    	1,
    	2,
    	3,
    	15
    };
	
    public static final int[] leftColumnKeys =
    {
        1,
        4,
        7,
        17
    };
	
    public static final int[] rightColumnKeys =
    {
    	3,
    	6,
    	9,
    	18
    };

    public static final int[] centerKeys =
    {
        5, 19
    };

    static
    {
        // In mapKeyCode's numbering these are the indices of code -7, the star key and digit 0.
        skipKey = new int[]
        {
            13, 10, 0
        };
    }
    

    public GameCanvas(MIDlet obj) 
    {
       midlet = obj; 
       // 23 entries, matching the highest index 22 from mapKeyCode and the bits used in the two
       // masks.
       keyStates = new int[23]; 
       visible = true;
       Display.getDisplay(midlet).setCurrent(this);
    }
	
    public final void pause()
    {
         // Pausing takes the same path as the system hiding the canvas.
         hideNotify();
    }

    public static final void clearKeys(int[] keys)
    {
        for (int i = 0; i < keys.length; i++)
            keyStates[keys[i]] = 0; 
    }
	
	
    public static final int mapKeyCode(int keyCode) 
    {
       switch (keyCode) 
       { 
           case KEY_NUM0:
               return 0;
           case KEY_NUM1:
               return 1;
           case KEY_NUM2:
               return 2;
           case KEY_NUM3:
               return 3;
           case KEY_NUM4:
               return 4;
           case KEY_NUM5:
               return 5;
           case KEY_NUM6:
               return 6;
           case KEY_NUM7:
               return 7;
           case KEY_NUM8:
               return 8;
           case KEY_NUM9:
               return 9;
           case KEY_STAR:
	       return 10;		
           case KEY_POUND:
	       return 11;		
           // Negative codes are the device's navigation and soft keys; unmapped codes give -1,
           // which the key handlers ignore.
           case -1:
	       return 15;		
           case -2:
	       return 16;		
           case -3:
	       return 17;		
           case -4:
               return 18;		
           case -5:
               return 19;                
           case -6:
              return 12;                
           case -7:
              return 13;                
           case -8:
              return 20;                
           case -10:
              return 14;                
           case -50:
              return 21;                
           case -11:
              return 22;                
           default: 
               return -1;		
       }
    }

    protected final void hideNotify() 
    {
        System.gc();
        visible = false;
        // In phase 3 the game is paused and the row and column key states are reset, so none
        // appears held after the canvas returns.
        if(ComboGame.nextPhase== 3 )
        {
           ComboGame.pauseGame();
           clearKeys( bottomRowKeys );
           clearKeys( topRowKeys );
           clearKeys( rightColumnKeys );
           clearKeys( leftColumnKeys );
        }
    }
	
    public static final boolean isKeyHeld(int keyId) 
    { 
        // Bit 4 stays set for as long as the key is down, including its first frame.
        if ((keyStates[keyId] & 4) != 0)
            return true;
        return false;
    }
	
    public static final boolean isKeyDown(int keyId) 
    {
        // Bit 2 is set only in the first frame after a press.
        if ((keyStates[keyId] & 2) != 0)
            return true;
        return false;
    }

    public static final boolean anyKeyPressed(int[] keys)
    {
        for( int i = 0; i < keys.length; i++ )
            if ((keyStates[keys[i]] & 2) != 0)
                return true;
        return false;
    }

    protected final synchronized void keyPressed(int keyId) 
    {
        // Runs on the event thread and only records the press in a mask, leaving keyStates
        // unchanged until pollKeys applies it.
        int key = mapKeyCode(keyId);
        if( key != -1 )
            pressedKeys|=(0x1<<key);
    }

    protected final synchronized void keyReleased(int keyId) 
    {
        int key = mapKeyCode(keyId);
        if( key != -1 )
            releasedKeys |= (0x1 << key); 
    }
	
    public final void paint(Graphics graphics) 
    {
        if( !visible )		// if application is paused
            return;
        if(ComboGame.nextPhase== 3 )
        {
	    ComboGame.paintFrame(graphics);
	    return;
        }
	ComboGame.paintFrame(graphics);
    }
	
    public final void repaintNow() 
    {
       try 
       {
           // serviceRepaints blocks until the pending paint has run, so the frame is drawn before
           // this returns.
           repaint();
	       serviceRepaints(); 
       }
       catch ( Exception ex ) 
       {
          ex.printStackTrace(); 
       }
    }

    public static final void resetClip(Graphics gc)
    {
       // A fixed 176 by 208 clip at the origin, not the canvas's reported size.
       gc.setClip(0, 0, 176, 208 );
    }

    public final void run()
    {
       isRunning = true;
       // Repaints back to back until isRunning is cleared elsewhere; each pass waits for its paint
       // to finish.
       while( isRunning )
       {
          repaint();
	      serviceRepaints();
       }
    }
    
    protected final void showNotify()   
    {
        visible = true;
    }

    protected static final void pollKeys() 
    {
        int keyMask = 0x1; 
        // Locks Incadia.canvas; when that is this canvas, the synchronized key handlers cannot
        // change the masks mid-update.
        synchronized (Incadia.canvas)
        {
            for (int i = 0; i < keyStates.length; i++) 
            { 
                // A release wins over a press in the same frame, so a tap within one frame is
                // lost. Otherwise bit 2 drops to plain 4, and a new press on a key not already
                // held becomes 6: press gives 6, next frame 4, release 0.
                if ((releasedKeys & keyMask) != 0)
                   keyStates[i] = 0; 
                else 
                { 
                   if ((keyStates[i]&2) != 0) 
                      keyStates[i] = 4; 
                   if ((pressedKeys & keyMask)  != 0 && (keyStates[i]&4) == 0 )
                      keyStates[i] = 6; 
                } 
                keyMask = keyMask << 1; 
            }          
            releasedKeys = 0;
            pressedKeys = 0;
        }
        // Opposite groups cancel: if both rows are pressed in one frame, top is checked first and
        // clears bottom, so the bottom check finds nothing and top wins; left beats right the same
        // way.
        if (anyKeyPressed(topRowKeys))
            clearKeys(bottomRowKeys);
        if (anyKeyPressed(bottomRowKeys))
            clearKeys(topRowKeys);
        if (anyKeyPressed(leftColumnKeys))
            clearKeys(rightColumnKeys);
        if (anyKeyPressed(rightColumnKeys))
            clearKeys(leftColumnKeys);
    }

    public final void updateTime()
    {
        // lastFrameTime keeps the previous call's time.
        lastFrameTime = currentTime;
        currentTime = System.currentTimeMillis();
        try
        {
           if (nextFrameTime > currentTime)
           {
               // wait needs this object's monitor, hence the synchronized block.
               synchronized (this)
               {
                  wait(nextFrameTime - currentTime);
                  // When ahead, the schedule moves by exactly 33 ms, holding a steady rate.
                  nextFrameTime += 33;
               }
           }
           else
           {
              // When late, the schedule restarts from now instead of catching up with a burst of
              // short frames.
              nextFrameTime = currentTime + 33;
              Thread.yield();
           }
        }
        catch (InterruptedException exc)
        {
        }
        frameTick++;
        frameCount++;
        if( frameTick==30 )
            frameTick=0;		
    }
}
