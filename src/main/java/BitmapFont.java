/*
 * Renders text from one glyph atlas image, using metrics parsed once from a comma-separated data
 * file. The constructor reads a header (one skipped token, line height, spacing) and then one
 * record per glyph: character, atlas x, atlas y and advance. These fill three 256-entry tables
 * indexed by character code. Drawing clips to each glyph's cell and blits the whole atlas shifted
 * so that cell lands at the pen, and widths come from the same advances plus a one-pixel gap per
 * glyph. The multi-line methods split text on '|' and step down by lineHeight per line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont 
{
    /**
     * Scratch copy of the caller's clip, saved at the start of drawString and restored after each
     * glyph; static, so shared by all fonts.
     */
    private static int clipHeight;
    private static int clipWidth;
    private static int clipX;
    private static int clipY;
    /**
     * Parse buffer, static and so shared by every instance; the constructor releases it when
     * parsing ends.
     */
    public static byte[] fontData;

    /**
     * Index of the next unread byte in fontData; readToken moves it past each delimiter.
     */
    public static int dataPos;
    public Image glyphImage;
    public int imageWidth; 
    public int lineHeight; 
    public int spacing; 
    /**
     * Per-character metrics indexed by char code; characters at or above 256 are drawn and
     * measured as a space.
     */
    public int[] glyphAdvance = new int[256]; 
    public int[] glyphOffsetX = new int[256]; 
    public int[] glyphOffsetY = new int[256];
    /**
     * Shared scratch for the character examined by the splitting and measuring loops.
     */
    private static char currentChar;

    public BitmapFont(String dataName, Image image) 
    {
       fontData = Engine.loadBytes(dataName); 
       dataPos = 0; 

       glyphImage = image;

       // The first header token is read and discarded; the next two give line height and spacing.
       readToken(); 
       imageWidth = image.getWidth(); 
   
       lineHeight = readInt();
       spacing = readInt();


       String glyphDescriptor; 
       int glyphChar; 
       while (dataPos < fontData.length) 
       // a glyph descriptor
       { 
	        glyphDescriptor=readToken();
	 	    // Only the token's first character is used as the index, so it must be below 256 or
	 	    // the table stores throw; a ",," pair comes back from readToken as "," so the comma
	 	    // glyph can be described.
	 	    glyphChar=glyphDescriptor.charAt(0); 
		    glyphOffsetX[glyphChar] = readInt(); 
		    glyphOffsetY[glyphChar] = readInt(); 
		    glyphAdvance[glyphChar] = readInt(); 
 	   }

       // The space glyph is not read from the data: it takes a strip spacing columns wide ending
       // one pixel before the atlas's right edge, with advance equal to spacing.
       glyphOffsetX[' '] = imageWidth - spacing - 1;
       glyphOffsetY[' '] = 0;
       glyphAdvance[' '] = spacing;
       // Dropping the buffer lets the collector reclaim it; from here on the metrics live only in
       // the tables.
       fontData = null;
       System.gc();

    }

    // all the lines and  centered
    public final int drawCenteredLines(Graphics graphics, String str, int x, int y, int w, int top, int bottom) 
    {
       int lineStart = 0;
       int lineEnd = 0;
       int len = str.length();
       for(int i = 0; i < len; i++)
       {
            currentChar = str.charAt(i);

            // A line ends at a '|' (excluded) or at the last character (included); lineStart takes
            // the old lineEnd, which is the current line's start. Trace "AB|C": at i=2 "AB" is
            // drawn and both markers move to 3; at i=3 "C" is drawn from 3 to 4.
            if( i == len - 1 && currentChar != '|' )
            {
                lineStart = lineEnd;
                lineEnd = i + 1;
                currentChar = ' ';
            }
            else if( currentChar == '|' )
            {
                lineStart = lineEnd;
                lineEnd = i;
                currentChar = ' ';
            }
			
            if ( currentChar >= 256 )
                currentChar = ' ';
			

            // Equal markers mean an empty line, as between "||"; it is neither drawn nor given
            // vertical space.
            if (lineStart != lineEnd) 
            {
                // Lines outside top..bottom still move y down but are not drawn; each line is
                // centred by starting half its measured width left of x, and steps down lineHeight
                // pixels.
                if ( y >= top && y <= (bottom-(getLineAdvance()+2)) )
                   drawString(graphics, str.substring(lineStart, lineEnd), x - (stringWidth(str.substring(lineStart, lineEnd)) >> 1), y, 0);
                y += getLineAdvance()+2;
                lineStart = lineEnd = i + 1;
            }
       }
       // Returns the y below the last line, so more text can be stacked after it.
       return y;
    }

    /**
     * Same splitting, range check and spacing as drawCenteredLines, but every line starts at x.
     */
    public final int drawParagraph(Graphics graphics, String str, int x, int y, int w, int top, int bottom) 
    {
       int lineStart = 0;
       int lineEnd = 0;
       for(int i = 0, len = str.length(); i < len; i++) 
       {
            currentChar = str.charAt(i);			
            if( currentChar == '|' || i == len - 1 )
            {
                lineStart = lineEnd;
                lineEnd = currentChar == '|' ? i : i + 1;
                currentChar = ' ';
            }
			
            if ( currentChar >= 256 )
                currentChar = ' ';
			

            if (lineStart != lineEnd) 
            {
                if ( y >= top && y <= (bottom-(getLineAdvance()+2)) )
                    drawString(graphics, str.substring(lineStart, lineEnd), x, y, 0);
                y += getLineAdvance()+2;
                lineStart = lineEnd = i + 1;
            }
       }
       return y;
    }
	
    public final int drawString(Graphics graphics, String str, int x, int y, int w) 
    {
        clipX= graphics.getClipX();
        clipY= graphics.getClipY();
        clipWidth= graphics.getClipWidth();
        clipHeight= graphics.getClipHeight();
	
        // Text starting below the clip area draws nothing and returns -1 instead of a width.
        if( y > (clipY+clipHeight)  )
             return -1;
        char c;
        int initialX=x;
        // Stops once the pen passes the clip's right edge, so glyphs beyond it are never drawn.
        for(int i = 0, len = str.length(); i < len&&x<=(clipX+clipWidth); i++) 
        {
            c = str.charAt(i);
            if ( c >= 256 ) 
                c = ' ';
            // leading spaces take no room
            if( c == ' ' && x == initialX )
            {
                // Subtracting the advance cancels the increment below, so the pen stays put and
                // every space before the first glyph is skipped.
                x -= glyphAdvance[c] + 1;
            }
            else if( y < 0 )
            {		
                // Above the top edge the cell clip starts at row 0 with its height reduced by the
                // part above, leaving only visible rows.
                graphics.clipRect(x,0,glyphAdvance[c],lineHeight+y);
                graphics.drawImage(glyphImage, x - glyphOffsetX[c], y - glyphOffsetY[c], Graphics.LEFT | Graphics.TOP);
            }
            else
            {		
                // clipRect intersects with the current clip, so the atlas blit shows only this
                // glyph's cell, shifted by its offsets to land at (x, y).
                graphics.clipRect(x,y,glyphAdvance[c],lineHeight);
                graphics.drawImage(glyphImage, x - glyphOffsetX[c], y - glyphOffsetY[c], Graphics.LEFT | Graphics.TOP);
            }	
            // Restored after each glyph because clipRect can only shrink the clip.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            x += glyphAdvance[c] + 1;
        } 
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Width covered, counting a one-pixel gap after each glyph.
        return x-initialX;
    }
	
    public final int getLineAdvance() 
    {
       // Callers add 2 back, so the line pitch they use equals lineHeight.
       return lineHeight - 2; 
    } 

    public final int getHalfWidth(String str) 
    {
	    return stringWidth(str) / 2; 
    }	
	
    private final int readInt() 
    {
       return Integer.parseInt(readToken()); 
    } 
	
    private final String readToken() 
    {
       // A doubled comma is a token holding a comma itself rather than an empty field.
       if (fontData[dataPos] == ',' && fontData[dataPos + 1] == ',') 
       {
           dataPos += 2;
           return ",";
       } 

       int tokenEnd = dataPos;
       while (tokenEnd < fontData.length && fontData[tokenEnd] != ',' && fontData[tokenEnd] != '\n') 
          tokenEnd++; 
		
       // Tokens end at a comma or newline; trimming removes surrounding spaces and a carriage
       // return.
       String token =(new String(fontData, dataPos, tokenEnd - dataPos)).trim();
		
       // Skips the delimiter too, so the next call starts on the following token.
       dataPos = tokenEnd + 1; 
       return token; 
    } 

    public final int stringWidth(String str) 
    {
	int width=0;
	int len = str.length();

	for( int i=0; i<len; i++ )
	{
            currentChar = str.charAt(i);
            if ( currentChar >= 256 ) 
               currentChar = ' ';
			
	    // Each character adds its advance plus one gap pixel; with advances 5 and 6, "AB" measures
	    // 13.
	    width+=(glyphAdvance[currentChar]+1);
      	}
	
	return width;
    }
	

    public final int substringWidth(String str, int init, int len) 
    {
	    // Measures len characters starting at init.
	    return stringWidth(str.substring(init, (init+len) ));
    }
}
