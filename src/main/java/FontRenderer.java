/*
 * Draws text with a bitmap font in which all glyphs sit side by side in one image strip. Each
 * character is drawn by clipping to its cell and then drawing the whole strip shifted left by that
 * glyph's offset. The constructor loads the strip, builds the offsets from the width table, and
 * turns the text resource into numbered lines of glyph indices, so drawLine can render them
 * without searching. drawText and measure look each character up in m_iLetters on every call, and
 * wrap inserts newlines using measure. drawLine with index -1 draws a letter picker grid and its
 * pulsing cursor box, which is driven by the public m_iCurX and m_iCurY fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer
{
    private byte[]      m_pcData                = null;
    /**
     * Filled by the constructor; drawLine and measureLine index it directly, so they need a line
     * number between 1 and the stored line count.
     */
    private byte[][]    m_pacLines              = null;
    private int         m_iLineCount            = 0;
    /**
     * Width of the last anchored string. drawText resets it to 0 first, but drawLine sets it only
     * when anchor is non-zero, so after an unanchored drawLine it still holds an older value.
     */
    private int         m_iLastW                = 0;
    /**
     * Any character not in the font, including space, advances the pen by half of this, 4 pixels,
     * when it is positive.
     */
    private int         m_iSpaceWidth           = 8;
    private int         LINE_HEIGHT             = 13;
    private int         m_iLetterCount;
    /**
     * Added to the pen before each glyph, so with -1 neighbouring glyphs overlap by one pixel
     * column and each glyph advances its width minus 1.
     */
    private int         m_iLetterSpacing        = -1;

    public  int         m_iCurX;
    public  int         m_iCurY;

    /**
     * Line count of the last wrap result: it starts at 1 and counts each inserted break.
     */
    private int         m_iLineNumm;

    /**
     * Character set of the font: a character's position here is its glyph index, and m_iLetterW
     * must hold one width per character in the same order.
     */
    private String      m_iLetters              = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00DCabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00FC.!?:%#,=<{}|_'-()/;\u00bf\u00AA\u00C1\u00E0\u00E3\u00C7\u00E7\u00C9\u00E9\u00EA\u00EC\u00ED\u00EE\u00BA\u00D3\u00F3\u00F5\u00F9\u00FA\u00FB\u00C0\u00E1\u00E8\u00C3\u00D5";

    private byte[]      m_iLetterW              = {8,5,7,7,7,7,7,7,7,7,8,8,9,9,8,8,8,9,4,7,9,7,10,9,9,9,9,9,8,8,8,7,11,9,8,8,8,9,9,7,7,6,8,7,6,7,7,4,6,7,4,10,7,7,8,7,6,6,5,7,6,9,6,8,7,7,7,7,3,4,6,3,10,8,3,7,9,9,10,9,8,3,7,4,4,5,3,6,6,8,7,7,9,6,8,7,7,4,4,4,5,9,7,7,7,7,7,8,7,7,8,9};
    /**
     * Left edge of each glyph in the strip, the running sum of the earlier widths: '0' is at 0,
     * '1' at 8 and '2' at 13.
     */
    private int[]       m_iLetterOffsets;
    private Image       m_pFontImg;

    /**
     * Grey level of the cursor box, stepped by m_iPulseSpeed on each grid draw.
     */
    private int         m_iPulseCounter         = 0;
    private int         m_iPulseSpeed           = 64;

    /**
     * Grid layout for drawLine(-1): left margin, columns per row, and the glyph index range
     * [m_iGridStart, m_iGridEnd) placed in the cells; 10 to 36 covers 'A' to 'Z' in m_iLetters.
     */
    public  int         m_iGridLeft             = 8;
    public  int         m_iGridColumns          = 10;
    public  int         m_iGridStart            = 10;
    public  int         m_iGridEnd              = 36;

    public FontRenderer() throws Exception
    {
        // A failed load is swallowed and leaves the image null, so construction still succeeds.
        try
        { m_pFontImg = ResourceLoader.loadImage("font"); }
        catch(Exception e){}


        m_iLetterCount = m_iLetters.length();
        m_iLetterOffsets = new int[m_iLetterW.length];

        int iCurrentOffset = 0;

        for(int l=0; l<m_iLetterCount; l++)
        { m_iLetterOffsets[l] = iCurrentOffset; iCurrentOffset += m_iLetterW[l] ; }

        // If the resource is missing, readFile returns null and reading its length below throws
        // out of the constructor.
        m_pcData = ResourceLoader.readFile("text");

        int a = 0,s = 0;

        int iIniSize = m_pcData.length;

        // Count the CR LF terminated lines of the text resource
        for(a = 0,s = 0; a<iIniSize; a++)
        {
            // A CR counts as one line, and the byte after it, taken as LF, is skipped; bytes after
            // the last CR are never stored as a line.
            if(m_pcData[a] == 13)
            { a++; m_iLineCount++;}
        }

        // Lines are stored from index 1 on
        m_pacLines = new byte[m_iLineCount + 1][];
        m_iLineCount = 0;

        for(a = 0,s = 0; a<iIniSize; a++)
        {
            if(m_pcData[a] == 13)
            {
                // The line runs from s up to the CR and is decoded with the platform default
                // charset; s then jumps past the CR and LF to the next line's first byte.
                String sLine =new String(m_pcData, s, (a-s)) ;
                m_iLineCount ++;
                m_pacLines[m_iLineCount] = encode(sLine);
                s = a+2;
                a++;
            }
        }
        // The raw bytes are dropped once encoded, and only the index lines are kept.
        m_pcData = null;
    }

    public int getLineHeight()
    { return LINE_HEIGHT; }

    /**
     * Converts each character to its glyph index by linear search in m_iLetters. Characters not in
     * the set, such as space, become -1, which drawLine and measureLine treat as a gap; the output
     * has the same length as the text.
     */
    private byte[] encode(String text)
    {
        int c,l;
        int    slen = text.length();
        byte[] out = new byte[slen];
        for(c = 0; c<slen; c++)
        {
            l = -1;
            char cc = text.charAt(c);
            do l++; while(l < m_iLetterCount && cc != m_iLetters.charAt(l));
            if(l < m_iLetterCount)
            { out[c] = (byte)l; }
            else
            {
                if(false & cc != ' ')
                { System.out.println("Undefined char used from font (loading). Char " + cc + " code " + (int)cc); }

                out[c] = -1;
            }
        }

        return out;
    }

    /**
     * Draws a string from (x, y); a '\n' moves down one LINE_HEIGHT and back to x. A non-zero
     * limit wraps the text to that width and then ignores anchor. Otherwise anchor bit 0x01 shifts
     * x left by half the measured width and bit 0x08 by the full width, the values of
     * Graphics.HCENTER and Graphics.RIGHT; for example, a width of 40 with anchor 1 starts at x -
     * 20. The clip is left on the last glyph drawn.
     */
    public void drawText(Graphics g, String text, int x, int y, int limit, int anchor)
    {
        int    l,o,ix,iy;
        char    cc;
        m_iLastW = 0;
        if(limit != 0)
        { text = wrap(text,limit); }
        else if(anchor != 0)
        {
            m_iLastW = measure(text);
            if((anchor & 0x01)==1)x-= m_iLastW >>1;
            if((anchor & 0x08)==8)x-= m_iLastW;
        }
        l = text.length();

        ix = x; iy = y;

        for(int c = 0; c<l; c++)
        {
            o = -1;
            if(text.charAt(c)!='\n')
            {
                cc = text.charAt(c);
                do o++; while(o < m_iLetterCount && cc != m_iLetters.charAt(o));
                if(o < m_iLetterCount)
                {
                    int drawX = ix + m_iLetterSpacing;
                    int ox = m_iLetterOffsets[o];
                    // Glyphs starting outside -8..127 are not drawn but still advance the pen, so
                    // later glyphs stay in place.
                    if(drawX >= -8 && drawX < 128)
                    {
                        // Clipping to the glyph's cell means that drawing the whole strip at drawX
                        // - ox shows only this glyph.
                        g.setClip(drawX, iy, m_iLetterW[o], LINE_HEIGHT);
                        g.drawImage(m_pFontImg, drawX - ox, iy, Graphics.LEFT|Graphics.TOP);
                    }

                    ix = drawX + m_iLetterW[o] ;
                }
                else
                {
                    if (m_iSpaceWidth > 0)
                    { ix += m_iSpaceWidth >> 1; }
                    else
                    { ix += 6; }
                }
            } else {
                iy += LINE_HEIGHT ;
                ix = x;
                o++;
            }
        }
    }

    /**
     * Glyph at the cursor cell, counted from m_iGridStart: with 10 columns, m_iCurX 3 and m_iCurY
     * 1 give index 13, which is glyph 23.
     */
    public char getCursorChar()
    { return m_iLetters.charAt(m_iGridStart + getCursorIndex()); }

    public int getCursorIndex()
    {
        return m_iCurX + m_iCurY*m_iGridColumns;
    }

    public int getLastWidth()
    {
        return m_iLastW;
    }

    /**
     * Draws stored line index from (x, y) with the same anchor bits as drawText; limit is not
     * used. Drawing stops once the pen passes x 128, and glyphs starting left of -8 are skipped.
     * Index 0 draws nothing, and -1 draws the letter grid at y.
     */
    public void drawLine(Graphics g, int index, int x, int y, int limit, int anchor)
    {
        int c,l,o,ix,iy;

        if(index > 0)
        {
            if(anchor != 0)
            {
                m_iLastW = measureLine(index);
                if((anchor & 0x01)==1)x-= m_iLastW >>1;
                if((anchor & 0x08)==8)x-= m_iLastW;
            }

            l = m_pacLines[index].length;

            ix = x; iy = y;

            for(c = 0; c<l; c++)
            {
                if(m_pacLines[index][c] != -1)
                {
                    int drawX = ix + this.m_iLetterSpacing;
                    int ox = m_iLetterOffsets[m_pacLines[index][c]];
                    if(drawX >= -8)
                    {
                        g.setClip(drawX,iy,m_iLetterW[m_pacLines[index][c]],LINE_HEIGHT);
                        g.drawImage(m_pFontImg, drawX-ox,iy, Graphics.LEFT|Graphics.TOP);
                    }

                    ix = drawX + m_iLetterW[m_pacLines[index][c]];
                }
                else
                {
                    if (m_iSpaceWidth > 0)
                    { ix += m_iSpaceWidth >> 1; }
                    else
                    { ix += 6; }
                }
                if(ix > 128) return;
            }
        }
        else
        {
            switch(index)
            {
            /**
             * TEXT GRID
             */
                case -1:
                {
                    /**
                     * DRAW LETTERS
                     */

                    int boxSize  = (128 - (m_iGridLeft << 1)) / m_iGridColumns;
                    // Cells are (128 - 2*8) / 10 = 11 pixels wide, and initialX, 8 + 5 = 13, is
                    // the centre of column 0, so glyphs are centred at 13 + 11*column.
                    int letter   = m_iGridStart;
                    int initialX = m_iGridLeft + (boxSize>>1);
                    // Three rows of m_iGridColumns cells take glyphs in order until m_iGridEnd.
                    // With 26 glyphs and 10 columns the last row holds 6, which leaves columns 6
                    // to 9 free.
                    for(iy = 0; iy < 3; iy++)
                    {
                        for(ix = 0; ix < m_iGridColumns; ix++)
                        {
                            if(letter < m_iGridEnd)
                            {
                                int tempWidth = m_iLetterW[letter] ;
                                o = m_iLetterOffsets[letter];
                                int drawX = initialX + ix * boxSize - (tempWidth >>1);
                                int drawY = y + iy*LINE_HEIGHT;
                                g.setClip(drawX,drawY,tempWidth,LINE_HEIGHT);
                                g.drawImage(m_pFontImg, drawX - o,drawY,Graphics.LEFT|Graphics.TOP);
                                letter++;
                            }
                        }
                    }

                    c = 0;
                    // Four fixed glyph indices, drawn in the free columns 6 to 9 of the bottom
                    // row.
                    int[] aSpecialLetters = new int[]{80,77,79,78};

                    for(ix=6; ix<m_iGridColumns; ix++)
                    {
                        int tempWidth = m_iLetterW[aSpecialLetters[c]] ;
                        o = m_iLetterOffsets[aSpecialLetters[c]];
                        int drawX = initialX + ix * boxSize - (tempWidth >>1);
                        int drawY = y + 2*LINE_HEIGHT;
                        g.setClip(drawX,drawY,tempWidth,LINE_HEIGHT);
                        g.drawImage(m_pFontImg, drawX - o ,drawY,Graphics.LEFT|Graphics.TOP);
                        c++;
                    }

                    /**
                     * BOX COORDINATE CHECKING
                     */
                    if(m_iCurX<0)
                    {
                        // Adding once only repairs values down to -m_iGridColumns, so the cursor
                        // is expected to move one cell at a time; for example, -1 becomes 9.
                        m_iCurX += m_iGridColumns;
                    }

                    m_iCurX%=m_iGridColumns;

                    // The row wraps into 0..2 in both branches.
                    if(m_iCurX < 7)
                    {
                        if(m_iCurY < 0)
                        {
                            m_iCurY += 3;
                        }
                        m_iCurY%=3;
                    }
                    else
                    {
                        if(m_iCurY < 0)
                        {
                            m_iCurY += 3;
                        }
                        m_iCurY%=3;
                    }

                    // The clip is widened to the whole 128 by 128 area so the box is not cut by
                    // the last glyph's clip.
                    g.setClip(0,0,128,128);

                    /**
                         * Adjust pulse
                         */
                        this.m_iPulseCounter += m_iPulseSpeed;
                        // Trace with speed 64 from 0: 64, 128, then 192 reverses the speed, then
                        // 128, 64, and 0 reverses it again, so the grey stays within 0..192.
                        if(m_iPulseCounter>=256-m_iPulseSpeed || m_iPulseCounter<=0)
                        {
                            m_iPulseSpeed *=-1;
                        }

                    /**
                     * Draw box
                     */

                    g.setColor((this.m_iPulseCounter<<16) + (this.m_iPulseCounter<<8) + this.m_iPulseCounter);
                    // The pulse level is repeated in red, green and blue, giving grey. The box x
                    // equals 7 + 11*m_iCurX, so the box for column 0 spans 7 to 18 around the
                    // glyph centred at 13.
                    g.drawRect(initialX - m_iGridLeft + m_iCurX*boxSize +2, y + m_iCurY*LINE_HEIGHT+1, boxSize, LINE_HEIGHT - 2);

                    } break;
                }
            }
        }

    /**
     * Width of a string as drawText advances it: spacing plus width for each known glyph, and
     * m_iSpaceWidth >> 1 for anything else, including '\n'. Example: "AB" gives (8-1) + (8-1) =
     * 14.
     */
    private int measure(String text)
    {
        int        l,t=0,o;

        l = text.length();


        for(int c = 0; c<l; c++)
        {
            o = -1;
            char cc = text.charAt(c);
            do o++; while(o < m_iLetterCount && cc!=m_iLetters.charAt(o));
            if(o < m_iLetterCount)
            { t+= this.m_iLetterSpacing + m_iLetterW[o]; }
            else
            {
                t+=m_iSpaceWidth>>1;
            }
        }
        return t;
    }

    /**
     * Same sum as measure, taken over a stored line's glyph indices, so no lookup is needed.
     */
    public int measureLine(int lineNumber)
    {
        int        l,t=0,o;
        l = m_pacLines[lineNumber].length;


        for(int c = 0; c<l; c++)
        {
            o = m_pacLines[lineNumber][c];
            if(o!=-1)
            { t+= m_iLetterSpacing + m_iLetterW[o]; }
            else
            {
                t+=m_iSpaceWidth>>1;
            }
        }
        return t;
    }

    /**
     * While the rest of the text is wider than width, finds the shortest prefix whose width
     * reaches width, then moves the break back to the last space or newline before it. The
     * remainder is trimmed, which drops the break space. With no earlier space the break falls
     * after that prefix, mid-word, so that line reaches or passes width.
     */
    public String wrap(String text,int width)
    {
        String out = "";
        int i,splitpoint,cut;
        this.m_iLineNumm = 1;

        while(measure(text) > width)
        {
            i = 0;
            splitpoint = i;
            do
            {
                i++; splitpoint = i;
            }
            while(measure(text.substring(0,i)) < width);

            // Step back to the last space or line break, else cut mid-word
            i--;
            while(i!= 0 && (text.charAt(i) != ' ') && text.charAt(i) != '\n')i--;
            // A separator found at position 0 also falls back to splitpoint.
            cut = (i==0)?splitpoint:i;
            out += text.substring(0,cut)+'\n';
            text = text.substring(cut).trim();
            m_iLineNumm++;
        }
        return out+text;
    }
}
