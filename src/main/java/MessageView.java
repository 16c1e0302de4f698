/*
 * Draws the game's message screens from static state: a scrolling item menu that can show a tile
 * row per item, a text box under a title, a bordered frame, and a self-scrolling text page, plus
 * standalone helpers for arrows, tiled and bevelled borders and a gradient. Each show method first
 * wipes the shared fields with clearState, then records the area and mode and sets
 * GameCanvas2.dirty; setItem or setMessage then fills the items or pages, and paint dispatches on
 * mode each frame before clearing GameCanvas2.visible. The body of each view except the
 * self-scrolling page is drawn only while GameCanvas2.visible is true. Text is split into pages of
 * wrapped lines by wrapParagraphs, using the current font and line width. When
 * GameCanvas2.caseValue is 1, the arguments of showProgress, showText and setMessage are also
 * copied into the public saved fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.TextResources;

public final class MessageView {
    
    // copies of the last frame and text settings, kept while GameCanvas2.caseValue is 1
    public static boolean saved = false;
    public static int savedX = 0;
    public static int savedY = 0;
    public static int savedWidth = 0;
    public static int savedHeight = 0;
    public static int savedPadding = 0;
    public static int savedGap = 0;
    public static int savedColor = 0;
    /**
     * Set only by showText, while saved is set only by showProgress; setMessage updates savedText
     * under the same caseValue test but raises neither flag.
     */
    public static boolean hasSaved = false;
    public static boolean savedLargeFont = false;
    public static boolean savedCentered = false;
    public static String savedText = null;
    
    public static boolean tiledOverflow = false;
    
    // mode
    private static final int MODE_UNKNOWN = 0;
    private static final int MODE_LIST = 1;
    private static final int MODE_TEXT = 2;
    private static final int MODE_PROGRESS = 3;
    // scrolling and paging
    private static final int MODE_PAGINATION = 4;
    
    // image
    private static Image headerImage = null;
    
    // title lines
    private static String[] headerLines = null;
    // color array reference
    private static int[] colors = null;
    
    // mode
    private static int mode = -1;
    // alignment
    private static int alignment = 0;
    /**
     * True only after setMessage produced more than one page; it gates page turning in scroll and
     * the page arrows in drawBody.
     */
    private static boolean scrollable = false;
    
    // the current page
    private static int scrollIndex = 0;
    
    // for drawArrow
    private static Image arrowImage = null;
    /**
     * Drawn by drawList as blinking markers on both sides of the tile row when the selection is
     * hidden.
     */
    public static Image cursorImage = null;
    /**
     * Set by setMessage when the text fits one page and by scroll when the last page is shown;
     * drawBody then draws the end cell instead of the down arrow.
     */
    private static boolean reachedEnd = false;
    /**
     * Number of filled list items; drawList reads entries 0 to itemCount-1 of itemLines and
     * itemFlags.
     */
    private static int itemCount = 0;
    /**
     * Copied from GameCanvas2.cursor by scroll; drawList highlights this item and scrolls to keep
     * it in view.
     */
    private static int selectedIndex = 0;
    
    // start time of the title and pagination animations
    private static long animStart = 0;
    
    // item attributes
    private static Image itemImage = null;
    /**
     * One wrapped label per list item, sized by the count given to showMenu; itemFlags holds the
     * matching flag.
     */
    private static String[][] itemLines = null;
    private static int[] itemFlags = null;
    
    /**
     * These grow to the tallest image passed to setItem and to a fixed 14-pixel width; they set
     * the row height in drawList and the size of one frame cut from itemImage.
     */
    private static int itemImageHeight = 0;
    private static int itemImageWidth = 0;
    
    /**
     * Pages of wrapped lines from wrapParagraphs; drawBody and drawPaged draw only
     * pageLines[scrollIndex], so it must be filled before paint, by setMessage or showText.
     */
    private static String[][] pageLines = null;
    
    /**
     * Usable text width set by setLayout; it stays -1 for menus, whose labels wrap to areaWidth
     * instead.
     */
    private static int lineWidth = -1;
    
    /**
     * Drawing rectangle of the current view, -1 until a show method sets it; drawList may move
     * areaY down and shrink areaHeight while painting.
     */
    private static int areaX = -1;
    private static int areaY = -1;
    private static int areaWidth = -1;
    private static int areaHeight = -1;
    
    private static int borderStyle = -1;
    /**
     * A value of -1 makes drawBody and drawPaged use colors[1].
     */
    private static int textColor = -1;
    public static Font largeFont = null;
    public static Font smallFont = null;
    
    /**
     * True when setHeader got a null title, so the header is the image alone; showTitled and
     * drawList then keep their areas below the image's height.
     */
    private static boolean headerIsImage = false;
    /**
     * scrollY is the pixel top of the first line drawn by drawPaged; maxScroll is how many lines
     * the longest page exceeds the area by, and is zero or negative when the text fits.
     */
    private static int scrollY = 0;
    private static int maxScroll = 0;
    
    private static boolean useLargeFont = false;
    /**
     * Set by drawPaged when a scroll step leaves scrollY unchanged, meaning the text has stopped;
     * it starts the two-second wait before the text restarts.
     */
    public static boolean scrollRewind = false;
    /**
     * When false, drawList draws no highlight and no arrows, and shows the blinking cursor images
     * beside the tile row instead.
     */
    private static boolean selectionVisible = true;
    
    /**
     * Must run before any show or set method, since wrapping measures with largeFont and smallFont
     * and all drawing indexes into colors; the caller's array is kept by reference, so later
     * changes to it show on screen.
     */
    public static void init(int[] colors) {
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MessageView.colors = colors;
        arrowImage = TextResources.loadImage(0);
        // cursor image
        cursorImage = TextResources.loadImage(18);
        GameCanvas2.dirty = true;
    }
    
    /**
     * MODE_UNKNOWN, left by clearState and refresh, draws nothing. Clearing GameCanvas2.visible
     * afterwards makes the next paint skip the parts guarded by that flag unless it is raised
     * again.
     */
    public static void paint(Graphics g) {
        switch (mode) {
            case MODE_LIST :
                // A failure while drawing the list is printed and swallowed rather than thrown out
                // of paint.
                try {
                    drawList(g);
                } catch (Exception e) {
                    System.out.println("draw.drawScreenWithMenu:"+e);
                }
                break;
                
            case MODE_TEXT :
                drawText(g);
                break;
                
            case MODE_PROGRESS :
                drawFrame(g);
                break;
                
            case MODE_PAGINATION :
                drawPaged(g);
                break;
        }
        
        GameCanvas2.visible = false;
    }
    
    /**
     * Starts a list of up to itemCount entries; width or height -1 means the full screen size, and
     * the width is cut so the box ends at the screen's right edge, e.g. x 20 with width -1 on a
     * 176-pixel screen gives 156. Entries are added afterwards with setItem, and selectionVisible
     * is applied last because clearState resets it to true.
     */
    public static void showMenu(int itemCount, Image image, String title, int alignment, int x, int y, int width, int height, boolean selectionVisible) {
        // items are filled in afterwards by setItem
        MessageView.itemCount = 0;
        
        clearState();
        
        // self-owned arrays
        itemLines = new String[itemCount][];
        itemFlags = new int[itemCount];
        
        // set area (draw bounding box)
        areaX = x;
        areaY = y;
        areaWidth = width;
        if (width == -1) areaWidth = GameMIDlet.screenWidth;
        areaWidth = Math.min(areaWidth, GameMIDlet.screenWidth-areaX);
        
        areaHeight = height;
        if (height == -1) areaHeight = GameMIDlet.screenHeight;
        
        // mode,alignment
        mode = MODE_LIST;
        MessageView.alignment = alignment;
        
        // Image, titlestring
        setHeader(image, title);
        
        // Restarts the title line animation in drawHeader from its first line.
        animStart = 0;
        
        GameCanvas2.dirty = true;
        
        MessageView.selectionVisible = selectionVisible;
    }
    
    // Set title and body scrolling
    public static void showTitled(Image image, String title, int alignment, int x, int offsetTop, int width, int height) {
        // The body pages come from a following setMessage call, which relies on the lineWidth and
        // areaHeight set here.
        clearState();
        
        // mode
        mode = MODE_TEXT;
        
        // Image, titlestring
        setHeader(image, title);
        
        // Keeps the box below an image-only header: with an image 40 high, an offsetTop of 10
        // becomes 40. A header with a title does not move it.
        offsetTop = Math.max(MessageView.headerIsImage && MessageView.headerImage != null ? MessageView.headerImage.getHeight() : 0, offsetTop);
        
        if (height == -1)
            height = GameMIDlet.screenHeight;
        // The height is then capped at the space below offsetTop less an eighth of the height: on
        // a 208-pixel screen with offsetTop 40 and height -1 this gives min(208-40-26, 208) = 142.
        if (width == -1)
            width = GameMIDlet.screenWidth;
        
        // Rectangle
        setLayout (x, offsetTop, width, Math.min (GameMIDlet.screenHeight-offsetTop- (height>>3),height), 255, alignment);
        GameCanvas2.dirty = true;
    }
    
    /**
     * The frame's text also comes from setMessage. padding and gap are passed on as borderStyle
     * and alignment, so a padding of 0 leaves out the filled box and a gap equal to
     * Graphics.HCENTER centres the lines.
     */
    public static void showProgress(int x, int y, int width, int height, int padding, int gap, int color) {
        clearState();
        
        // mode
        mode = MODE_PROGRESS;
        
        // set area (draw holding box)
        setLayout(x, y, width, height, padding, gap);
        
        // color
        textColor = color;
        GameCanvas2.dirty = true;
        
        // clearState, which ran above, cleared saved under this same condition, so saved is true
        // afterwards only if this branch ran.
        if (GameCanvas2.caseValue == 1) {
            MessageView.savedX = x;
            MessageView.savedY = y;
            MessageView.savedWidth = width;
            MessageView.savedHeight = height;
            MessageView.savedPadding = padding;
            MessageView.savedGap = gap;
            MessageView.savedColor = color;
            MessageView.saved = true;
        }
    }
    
    /**
     * Unlike the other views, the whole body is wrapped here at once with no line limit, so pages
     * split only at \p markers, and drawPaged scrolls the lines by pixels instead of turning
     * pages.
     */
    public static void showText(String body, int offsetX, int offsetY, int pageWidth, int pageHeight, int textColor, boolean large, boolean center) {
        clearState();
        
        // mode
        mode = MODE_PAGINATION;
        
        // Border 0 and alignment 0; drawPaged ignores both and always draws left-aligned at areaX.
        setLayout(offsetX, offsetY, pageWidth, pageHeight, 0 ,0);
        
        MessageView.textColor = textColor;
        
        // set font
        
        useLargeFont = large;
        Font font;
        if (large) {
            font = largeFont;
        } else {
            font = smallFont;
        }
        
        GameCanvas2.dirty = true;
        
        if (GameCanvas2.caseValue == 1) {
            savedText = body;
            savedX = offsetX;
            savedY = offsetY;
            savedWidth = pageWidth;
            savedHeight = pageHeight;
            savedColor = textColor;
            savedLargeFont = large;
            hasSaved = true;
            savedCentered = center;
        }
        // Centred text starts just below the area and scrolls in from the bottom; otherwise the
        // first line starts a quarter of the area down, e.g. areaY 40 with height 120 gives 70.
        scrollY = center ? areaY+areaHeight : areaY+ (areaHeight>>2);
        // fill pageLines with all the lines of text
        pageLines = wrapParagraphs(body, -1, lineWidth, font);
        
        // find the longest page
        int max = 0;
        for (int i = 0; i < pageLines.length; i++) {
            if (pageLines[i].length > max) max = pageLines[i].length;
        }
        // 20 lines of a 12-pixel font in a 120-pixel area give 20 - 10 = 10 lines to scroll past.
        maxScroll = max - areaHeight / font.getHeight();
        // animStart doubles as the timer for drawPaged's rewind wait and is shared with the title
        // animation.
        animStart  = 0;
    }
    
    /**
     * Drops every view, so paint draws nothing until a show method runs again.
     */
    public static void refresh() {
        clearState();
        GameCanvas2.dirty = true;
    }
    
    /**
     * Only acts while a list is shown. Indexes are expected in ascending order from 0: each call
     * past the current count raises itemCount by one, so calls for 0, 1, 2 give 3 items, while a
     * first call for index 5 gives 1. Labels wrap to the full areaWidth in the small font.
     */
    public static void setItem(int index, Image image, String label, int flags) {
        if (mode != MODE_LIST) return;
        
        // The width is fixed at 14 pixels per frame rather than taken from the image; drawList
        // cuts frames of this width out of itemImage.
        if (image != null) {
            // widen the item to fit the image
            itemImageWidth = Math.max(itemImageWidth, 14);
            itemImageHeight = Math.max(itemImageHeight, image.getHeight());
        }
        if (index+1 > itemCount) {
            itemCount += 1;
        }
        // One image is kept for all items, and each call replaces it, a null image included;
        // drawList draws tiles only while it is non-null.
        itemImage = image;
        itemLines[index] = wrapLines(label, areaWidth, smallFont);
        itemFlags[index] = flags;
    }
    
    /**
     * Must follow showTitled or showProgress, which set areaHeight and lineWidth. A page closes
     * after areaHeight divided by the small font height lines, e.g. 10 lines for 120 pixels and a
     * 12-pixel font, or at a \p marker. One page marks the end as reached at once; more pages
     * enable scrolling from page 0.
     */
    public static void setMessage(String message) {
        pageLines = wrapParagraphs(message, areaHeight/smallFont.getHeight(), lineWidth, smallFont);
        if (pageLines.length > 1) {
            scrollable = true;
            scrollIndex = 0;
        } else {
            reachedEnd = true;
        }
        GameCanvas2.dirty = true;
        
        if (GameCanvas2.caseValue == 1)
            savedText = message;
    }
    
    /**
     * dir is added to the page index, so -1 and 1 step back and forward, and larger values jump
     * and are clamped.
     */
    public static void scroll(int dir) {
        if (scrollable) {
            scrollIndex += dir;
            
            // clamp to [ 0, last page ]
            scrollIndex = Math.max(0, scrollIndex);
            scrollIndex = Math.min(pageLines.length - 1, scrollIndex);
            
            // this will be set when we are on the last page
            reachedEnd = scrollIndex == pageLines.length - 1;
        }
        GameCanvas2.dirty = true;
        
        // The list selection follows GameCanvas2.cursor only through this call.
        selectedIndex = GameCanvas2.cursor;
    }
    
    /**
     * True once the last page has been shown, or at once when the message fit on one page.
     */
    public static boolean isAtEnd() {
        return reachedEnd;
    }
    
    /**
     * A null title makes the header image-only with one empty line; otherwise the title wraps in
     * the large font to seven eighths of the screen, e.g. 154 pixels on a 176-pixel screen, and
     * drawHeader animates it when that yields several lines.
     */
    private static void setHeader(Image image, String title) {
        headerImage = image;
        headerIsImage = false;
        if (title == null) {
            headerLines = new String[] { "" };
            headerIsImage = true;
        } else
            headerLines = wrapLines(title, GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3), largeFont);
        GameCanvas2.dirty = true;
        
    }
    /**
     * lineWidth leaves a sixteenth of the area as margin, e.g. 150 of a 160-pixel area; drawBody
     * indents by the same sixteenth.
     */
    private static void setLayout(int ax, int ay, int awidth, int aheight, int borderType, int align) {
        // set area (draw holding box)
        areaX = ax;
        areaY = ay;
        areaWidth = awidth;
        areaHeight = aheight;
        borderStyle = borderType;
        alignment = align;
        // clamp width so as to fit within screen
        areaWidth = Math.min(areaWidth, GameMIDlet.screenWidth-areaX);
        
        lineWidth= areaWidth- (areaWidth>>4);
    }
    
    /**
     * Leaves animStart, fonts, colors and the saved values alone, apart from clearing the two
     * saved flags when GameCanvas2.caseValue is 1.
     */
    private static void clearState() {
        // Selection is reset to visible here, so showMenu must set its own value after calling
        // this.
        selectionVisible = true;
        mode = MODE_UNKNOWN;
        headerImage = null;
        headerLines = null;
        reachedEnd = false;
        scrollIndex = 0;
        selectedIndex = 0;
        itemCount = 0;
        itemImage = null;
        itemLines = null;
        itemFlags = null;
        itemImageHeight = 0;
        itemImageWidth = 0;
        pageLines = null;
        lineWidth = -1;
        
        // reset area
        areaX = -1;
        areaY = -1;
        areaWidth = -1;
        areaHeight = -1;
        borderStyle = -1;
        textColor = -1;
        
        scrollable = false;
        
        scrollY = 0;
        maxScroll = 0;
        useLargeFont = false;
        scrollRewind = false;
        if (GameCanvas2.caseValue == 1) {
            saved = false;
            hasSaved = false;
        }
    }
    
    /**
     * Draws the title, then, only when GameCanvas2.visible is set, the items scrolled so the
     * selected one keeps up to half the visible rows above it, the up and down arrows and the side
     * cursors.
     */
    private static void drawList(Graphics g) {
        // draw title
        try {
            drawHeader(g);
        } catch (Exception e) {
            System.out.println("drawScreenTitle:"+e);
        }
        
        if (GameCanvas2.visible) {
            // Each row is at least one small-font line and at least 2 pixels taller than the
            // tallest item image; a label of n lines takes the row height plus n-1 further font
            // lines.
            int itemHeight = Math.max(smallFont.getHeight(), itemImageHeight + 2);
            g.setFont(smallFont);
            // offset
            int x = areaX + 8;
            // checking alignment Left/Center
            if (alignment == Graphics.HCENTER) {
                x = areaX + (areaWidth >> 1);
            }
            
            // These adjustments write back to areaY and areaHeight, so they persist into later
            // paints. The list starts no higher than a quarter of the screen, e.g. 52 on a
            // 208-pixel screen.
            areaY = Math.max(areaY, GameMIDlet.screenHeight>> 2);
            // keep the list below a title image
            if (headerIsImage && (headerImage != null)) {
                areaY = Math.max(areaY, headerImage.getHeight());
            }
            // Leaves a quarter of the height free below the list: areaY 52 and height 208 on a
            // 208-pixel screen give min(208-(52+52), 208) = 104. The next paint gives min(130,
            // 104) = 104, so the value settles after the first paint.
            areaHeight = Math.min (GameMIDlet.screenHeight- (areaY+ (areaHeight>>2)), areaHeight);
            
            // With 104 pixels and 14-pixel rows this gives 7 visible rows, and the next line
            // allows 3 rows above the selected one.
            int visibleItems = areaHeight / itemHeight;
            int above = (visibleItems-1) >> 1;
            
            // top of the list
            int top = areaY + (areaHeight - (visibleItems * itemHeight) >> 1);
            int totalHeight =top;
            
            int offsetTop = itemHeight;
            boolean drawUp = false;
            boolean drawDown = false;
            int y = 0;
            int positionX =0;
            int positionRight=0;
            
            int totalLines = 0;
            
            // find the offset of the selected item and the total height
            for (int i = 0; i < itemCount; i++) {
                String[] lines = itemLines[i];
                // offsetTop becomes the pixel offset of the selected item within the list, keeping
                // its start value of one row if selectedIndex is not below itemCount; y ends as
                // the full content height.
                if (i == selectedIndex) offsetTop = y;
                
                if (i < selectedIndex) totalLines += lines.length;
                
                y += itemHeight+smallFont.getHeight()* (lines.length-1);
            }
            
            // scroll so that the selected item stays in view
            y = totalHeight - Math.max (0, Math.min (offsetTop-above*itemHeight, y-visibleItems*itemHeight));
            
            // The start y computed above is top minus a scroll offset held between 0 and the
            // content height less the visible rows. Ten one-line items of 14 pixels with item 6
            // selected give min(84-42, 140-98) = 42, so drawing starts at 55-42 = 13 and item 6
            // lands at 97.
            for (int item = 0; item < itemCount; item++) {
                String[] lines = itemLines[item];
                
                // The bar spans the screen width less 8 pixels each side and all lines of the
                // item; in phase 1 it is black instead of colors[7].
                if (item == selectedIndex && selectionVisible) {
                    // fill highlighted color
                    g.setColor(colors[7]);
                    if( GameMIDlet.getInstance().phase==1 ) {
                        g.setColor(0);
                        g.fillRect(8,           /* xpos*/
                        y,           /* ypos*/
                        GameMIDlet.screenWidth-16,          /* width*/
                        itemHeight+ (smallFont.getHeight()*(lines.length-1)));/* height*/
                    } else
                        g.fillRect(8,           /* xpos*/
                        y,           /* ypos*/
                        GameMIDlet.screenWidth - 16,          /* width*/
                        itemHeight+ (smallFont.getHeight()*(lines.length-1)));/* height*/
                }
                
                // fill color of characters
                if (itemFlags[item] == 2) {
                    g.setColor(colors[6]);
                    
                } else {
                    g.setColor(colors[3]);
                    if( GameMIDlet.getInstance().phase==1 ) g.setColor(0x000000);
                    
                    if (item == selectedIndex) {
                        g.setColor(colors[8]);
                        if( GameMIDlet.getInstance().phase==1 ) g.setColor(0xffffff);
                    }
                }
                
                // With alignment 0 each line is drawn from areaX + 8; with Graphics.HCENTER lines
                // are centred on the middle of the area.
                int textAlign = Graphics.TOP | Graphics.HCENTER;
                if (alignment == 0) {
                    textAlign = Graphics.TOP | Graphics.LEFT;
                }
                
                // show lines separately within item
                for (int l = 0; l < lines.length; l++) {
                    // Only lines lying fully inside the rows are drawn; a hidden line of an item
                    // before the selected one asks for the up arrow, any other hidden line for the
                    // down arrow.
                    if (y >= top && (y+itemHeight) <= top+areaHeight) {
                        // On screen 1 with an item image set, a line whose text equals one of
                        // MahjongMenu.menuLabels is shown as that label's row of tiles, and any
                        // other line draws nothing.
                        if (itemImage != null && GameCanvas2.currentScreen == 1) {
                            // check if the item is one of the special items
                            int specialItemIndex = -1;
                            for (int i0 = 0; i0 < MahjongMenu.menuLabels.length; i0++) {
                                if (lines[l].equals(MahjongMenu.menuLabels[i0])) {
                                    specialItemIndex = i0;
                                    break;
                                }
                            }
                            
                            if (specialItemIndex != -1) {
                                // draw the item's tiles centered on the screen
                                int gap = 3;
                                // The row is centred: n tiles of width w with 3-pixel gaps need
                                // n*w + 3*(n-1) pixels, so 3 tiles of 20 on a 176-pixel screen
                                // start at (176-66)>>1 = 55 and positionRight becomes 121.
                                int tileX = (GameMIDlet.screenWidth-(((MahjongMenu.tileGroups[specialItemIndex].length*MahjongMenu.images[1].getWidth())+ ((MahjongMenu.tileGroups[specialItemIndex].length-1)*gap)))>>1);
                                positionX=tileX;
                                positionRight=positionX+(((MahjongMenu.tileGroups[specialItemIndex].length*MahjongMenu.images[1].getWidth())+ ((MahjongMenu.tileGroups[specialItemIndex].length-1)*gap)));
                                
                                for (int i0 = 0; i0 < MahjongMenu.tileGroups[specialItemIndex].length; i0++) {
                                    
                                    if (GameCanvas2.currentScreen == 1) {
                                        
                                        // Each tile first draws the MahjongMenu.images[1] backing
                                        // 3 pixels left and 6 pixels up, clipped to that image's
                                        // own size.
                                        g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
                                        g.clipRect(tileX-3,y-6,MahjongMenu.images[1].getWidth(),MahjongMenu.images[1].getHeight());
                                        g.drawImage(MahjongMenu.images[1], (tileX-3), y-6, Graphics.LEFT | Graphics.TOP);
                                    }
                                    
                                    g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
                                    // The face comes from itemImage as a strip of 14-pixel frames:
                                    // shifting it left by the group's value times itemImageWidth
                                    // under a one-frame clip shows that frame, e.g. value 4 shows
                                    // pixels 56 to 69.
                                    g.clipRect(tileX,y,itemImageWidth,itemImageHeight);
                                    
                                    g.drawImage(itemImage,tileX-(MahjongMenu.tileGroups[specialItemIndex][i0]*itemImageWidth),y,Graphics.LEFT | Graphics.TOP);
                                    tileX += MahjongMenu.images[1].getWidth()+gap;
                                }
                            }
                        }
                        else {
                            // outlined text
                            g.setColor (0x2280b8);
                            // Four copies one pixel left, up, right and down in the fixed blue
                            // form an outline, and the line is drawn last on top in colors[8].
                            g.drawString (lines[l], x-1, y, textAlign);
                            g.drawString (lines[l], x, y - 1, textAlign);
                            g.drawString (lines[l], x+1, y, textAlign);
                            g.drawString (lines[l], x, y+1, textAlign);
                            
                            g.setColor(colors[8]);
                            g.drawString (lines[l], x, y, textAlign);
                        }
                    } else if (item < selectedIndex) {
                        drawUp = true;
                    } else {
                        drawDown = true;
                    }
                    
                    // add in the height of a line, except after the last one
                    if (l < lines.length - 1) y += smallFont.getHeight();
                }
                // An item advances by a full row after its last line, matching the heights summed
                // in the first pass.
                y += itemHeight;    // move down a space
            }
            
            // check for drawUp and drawDown, draw arrows respectively
            if (drawUp && selectionVisible) {
                // Arrows sit 12 pixels above and just below the rows area; both are left out when
                // the selection is hidden.
                drawArrow(g, areaX+ areaWidth / 2 - 6, areaY-12, true);
            }
            
            if (drawDown && selectionVisible) {
                drawScrollArrow(g, areaX+ areaWidth / 2 - 6, areaY+areaHeight, false);
            }
            
            // Requests another frame on every list paint, which keeps the blinking cursors moving.
            GameCanvas2.dirty=true;
            
            // blinking cursor images at both sides of the tiles
            if (!selectionVisible) {
                // positionX and positionRight hold the edges of the last tile row drawn this
                // frame, or 0 when none was; the cursors sit 8 pixels left and 3 pixels right of
                // it, dropping one pixel during every other 128-millisecond span.
                positionX=positionX-cursorImage.getWidth()-8;
                int cursorY=areaY+3+ ((int) (System.currentTimeMillis() >>7) %2);
                g.setClip(positionX,cursorY,cursorImage.getWidth(),cursorImage.getHeight());
                g.drawImage(cursorImage,positionX,cursorY,Graphics.LEFT | Graphics.TOP);
            }
            
            if (!selectionVisible) {
                positionRight+=3;
                int positionY=areaY+3+ ((int) (System.currentTimeMillis() >>7) %2);
                g.setClip(positionRight,positionY,cursorImage.getWidth(),cursorImage.getHeight());
                g.drawImage(cursorImage,positionRight,positionY,Graphics.LEFT | Graphics.TOP);
            }
        }
    }
    
    /**
     * Passes false for the arrow flag, so a finished message shows no end cell, only the up and
     * down arrows.
     */
    private static void drawText(Graphics g) {
        // draw title
        drawHeader(g);
        
        if (GameCanvas2.visible) {
            drawBody(g, false, true);
        }
        
    }
    
    // draw a frame
    private static void drawFrame(Graphics g) {
        if (GameCanvas2.visible) {
            // work out the boundary of the area
            int right = areaX + (areaWidth);
            int bottom = areaY + (areaHeight);
            g.setClip(areaX, areaY, right, bottom);
            // draw a simple border
            if (borderStyle != 0) {
                // A nonzero borderStyle, which is the padding given to showProgress, fills the
                // area in colors[5] and outlines it in colors[9].
                g.setColor(colors[5]);
                g.fillRect(areaX, areaY, areaWidth, areaHeight);
                
                g.setColor(colors[9]);
                g.drawLine(areaX, areaY, right, areaY);
                g.drawLine(right, areaY, right, bottom);
                g.drawLine(areaX, bottom, right, bottom);
                g.drawLine(areaX, areaY, areaX, bottom);
            }
            
            //Body
            drawBody(g, true, true);
        }
    }
    
    /**
     * Draws the current page at scrollY, then advances the scroll; unlike the other views it draws
     * whether or not GameCanvas2.visible is set.
     */
    private static void drawPaged(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        
        int left = areaX;
        int right = areaX + areaWidth;
        int top = areaY;
        int bottom = areaY + areaHeight;
        Font font;
        
        if (useLargeFont)
            font = largeFont;
        else
            font = smallFont;
        
        int lineHeight = font.getHeight();
        int x = areaX;
        
        
        // set colour
        if (textColor == -1)
            g.setColor(colors[1]);
        else
            g.setColor(textColor);
        
        // set font
        g.setFont(font);
        
        // start at the current scroll position
        int y = scrollY;
        
        // setClip receives the right and bottom edges as width and height, and the clipRect that
        // follows narrows the clip to the area itself.
        g.setClip(left,top,right,bottom);
        
        // set crop range
        g.clipRect(left,top,areaWidth,areaHeight);
        
        // Lines below the area are still drawn but fall outside the clip.
        for (int i = 0; i < pageLines[scrollIndex].length; i++) {
            
            g.drawString(pageLines[scrollIndex][i],x, y, Graphics.LEFT | Graphics.TOP);
            
            y += lineHeight;    // move down a line
        }
        
        // restart the scroll two seconds after it stopped
        if (!savedCentered && scrollRewind && scrollY < areaY) {
            // The wait starts on the first paint after stopping and ends once 2000 milliseconds
            // have passed since then.
            if (animStart == 0)
                animStart = System.currentTimeMillis();
            
            if (System.currentTimeMillis()-animStart > 2000) {
                // Back to the uncentered start used by showText. The check above reads
                // savedCentered, which showText updates only when GameCanvas2.caseValue is 1, and since
                // scrollY goes below areaY only when maxScroll is positive, text that fits never
                // rewinds.
                scrollY = areaY+ (areaHeight>>2);
                scrollRewind = false;
                animStart = 0;
            }
        }
        
        // Steps happen only while bit 5 of Mahjong.animTick is clear, so the text moves during 32
        // ticks and rests for the next 32.
        if (((Mahjong.animTick >>5)%2) == 0) {
            
            int tmp = scrollY;
            // With maxScroll above 0 the text climbs 2 pixels per step until its top reaches areaY
            // - maxScroll*lineHeight, e.g. 40 - 10*12 = -80, so the last line ends at the area's
            // bottom; otherwise it only slides up to areaY. An odd distance overshoots by a pixel
            // and the next step snaps back to the limit.
            if (maxScroll > 0) if (scrollY > -(maxScroll*lineHeight - areaY)) scrollY = scrollY -2;
            else scrollY = -(maxScroll*lineHeight - areaY);
            else if (scrollY > areaY) scrollY = scrollY -2;
            else scrollY = areaY;
            // A step that leaves scrollY unchanged marks the text as stopped; during resting ticks
            // the flag keeps its last value.
            if (tmp == scrollY) scrollRewind = true;
            else scrollRewind = false;
            
            
        }
        
    }
    
    /**
     * In phases 1 and 2 the screen is instead cleared to white when GameCanvas2.visible is set,
     * and in phase 2 headerImage is drawn centred above the message and areaY moves to the image's
     * bottom edge.
     */
    private static void drawHeader(Graphics g) {
       if( GameMIDlet.getInstance().phase==2 || GameMIDlet.getInstance().phase==1 ) {
            if (GameCanvas2.visible) {
                g.setColor(0xffffff);
                g.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
                
                if( GameMIDlet.getInstance().phase==2 ) {
                    textColor=0x000000;
                    // Needs pageLines and headerImage set. Centres against the screen height less
                    // 20 pixels, raised by half the small font height times the number of pages,
                    // e.g. a 208-pixel screen, 12-pixel font and one page give 94 - 6 = 88.
                    int startY=((GameMIDlet.screenHeight-20)>>1)-((smallFont.getHeight()*pageLines.length)>>1);
                    
                    g.drawImage(headerImage,GameMIDlet.screenWidth>>1,startY, Graphics.HCENTER | Graphics.VCENTER);
                    areaY = startY + (headerImage.getHeight()>>1);
                }

            }
       } else {
    
        // The title top sits one large-font line down, and that value is also the left margin
        // unless an image is drawn, which moves it to 26.
        int titleY = largeFont.getHeight();
        int titleX = titleY;
        int startY=0;
        if (headerImage != null) {
            // An image-only header is centred 5 pixels from the top; an image beside a title goes
            // in the top-left corner at 1,1.
            if (headerIsImage)
                g.drawImage(headerImage, (GameMIDlet.screenWidth/2)- (headerImage.getWidth()/2), 5, Graphics.LEFT | Graphics.TOP);
            else {
                
                g.drawImage(headerImage, 1, 1, Graphics.LEFT | Graphics.TOP);
            }
            titleX = 26;
        }
        
        if (headerLines != null) {
            g.setColor(colors[0]);
            g.setFont(largeFont);
            if (headerLines.length > 1) {
                // cycle through the title lines, scrolling each one up
                if (animStart == 0) animStart = System.currentTimeMillis();
                int index = (int) (System.currentTimeMillis() - animStart) % (1500 * headerLines.length + 500);
                
                int line = index/1500;
                int slide=index%1500;
                if (line >= headerLines.length) {
                    line = -1;
                } else
                    slide = slide- 1000;
                // The band is 30 pixels tall and spans the screen width less 27 pixels from
                // titleX; the caller's clip is saved and restored around it.
                int stringHeight = 30;
                int bandWidth = GameMIDlet.screenWidth-27;
                
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();
                
                g.setClip(titleX, startY, bandWidth, stringHeight);
                String s = null;
                if (line >= 0)
                    s = headerLines[line];
                if (slide < 0) {
                    if (s != null)
                        g.drawString(s, titleX, startY+titleY, Graphics.LEFT | Graphics.TOP);
                } else {
                    String s1 = null;
                    if (line+1 < headerLines.length)
                        s1 = headerLines[line+1];
                    // Maps 0 to 500 ms onto 0 to 30 pixels, e.g. 200 ms gives 12, so the old line
                    // rises out of the band while the next follows one band height below.
                    slide = stringHeight*slide / 500;
                    
                    if (s != null)
                        g.drawString(s, titleX, startY+titleY-slide, Graphics.LEFT | Graphics.TOP);
                    if (s1 != null)
                        g.drawString(s1, titleX, startY+titleY+stringHeight-slide, Graphics.LEFT | Graphics.TOP);
                    
                    // While a line slides, the next frame is requested and GameCanvas2.visible is
                    // raised, so the caller also draws its body in this same frame.
                    GameCanvas2.dirty = true;
                    GameCanvas2.visible = true;
                    
                }
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            } else {
                // A single title line is centred on the screen without animation.
                g.drawString(headerLines[0], GameMIDlet.screenWidth>> 1, startY+titleY, Graphics.TOP|Graphics.HCENTER);
            }
            
        }
            
        }
    }
    
    /**
     * Draws pageLines[scrollIndex] inset a sixteenth of the area from its left and top, or centred
     * when alignment is Graphics.HCENTER, then an up arrow when an earlier page exists and a down
     * arrow while more pages follow; with arrow true, a reached end draws the end cell instead.
     */
    public static void drawBody(Graphics g, boolean arrow, boolean smallText) {
        Font font;
        if (smallText)
            font = smallFont;
        else
            font = largeFont;
        int left = areaX;
        int right = areaX + areaWidth;
        int top = areaY;
        int bottom = areaY + areaHeight;
        int lineHeight = font.getHeight();
        
        int centerX = areaX+ (areaWidth>>1);
        
        int x = left+ (areaWidth>>4);
        int y = top+ (areaHeight>>4);
        
        if (textColor == -1)
            g.setColor(colors[1]);
        else
            g.setColor(textColor);
        
        g.setFont(font);
        g.setClip(left, top, right, bottom);
        
        for (int i = 0; i < pageLines[scrollIndex].length; i++) {
            
            if (alignment == Graphics.HCENTER) {
                g.drawString(pageLines[scrollIndex][i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(pageLines[scrollIndex][i], x, y, Graphics.LEFT | Graphics.TOP);
            }
            y += lineHeight;
        }
        
        if (scrollable) {
            // check for up scroll
            if (scrollIndex > 0) {
                drawArrow(g, centerX - 6, top - 12, false);
            }
        }
        
        
        if (reachedEnd) {
            if (arrow) drawScrollArrow(g, centerX - 6, bottom, true);
        } else if (scrollable) {
            drawScrollArrow(g, centerX - 6, bottom, false);
        }
        
        // The clip returns to the whole screen so later drawing in the frame is not cut to the
        // area.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    /**
     * arrowImage is a strip of 13 by 12 cells; shifting it 13 pixels left under a one-cell clip
     * shows its second cell. The clip stays on the cell unless resetClip is true.
     */
    public static void drawArrow(Graphics g, int left, int top, boolean resetClip) {
        // clip the arrow's image by width,height
        g.setClip(left, top, 13, 12);
        
        g.drawImage(arrowImage, left-13, top, Graphics.TOP | Graphics.LEFT);
        if (resetClip) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }
    
    /**
     * half shows the third cell by shifting 26 pixels, and otherwise the first cell; the clip
     * always returns to the full screen.
     */
    public static void drawScrollArrow(Graphics g, int left, int top, boolean half) {
        if (half) {
            
            int cellLeft = left-26;
            
            // clip the arrow's image by width,height
            g.setClip(left, top, 13, 12);
            
            g.drawImage(arrowImage, cellLeft, top, Graphics.TOP | Graphics.LEFT);
            
        } else {
            g.setClip (left, top, 13, 12);
            
            g.drawImage(arrowImage, left, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    // the image holds a 3x3 grid of corner, edge and middle pieces
    public static void drawTiledBorder(Graphics g, int x, int y, int width, int height, Image image) {
        tiledOverflow = false;
        
        int newX = 0, newY = 0;
        int myX = x, myY = y;
        // myP is one grid piece, a third of the image width; the box is walked in pieces of myP,
        // or of the box size when that is smaller, in which case the clip shows only half a piece.
        int myP = image.getWidth()/3;
        int myW = myP < width ? myP : width, myH = myP < height ? myP : height;
        
        // Rows run while a full piece still fits above the bottom row: the first row uses grid row
        // 0, later rows row 1, and within a row the first piece uses column 0, later ones column
        // 1, and a column 2 piece ends flush with x+width. A 24-pixel image and a 40 by 24 box
        // give rows at y and y+8, pieces at x to x+24 and the right piece at x+32.
        while (myY < y+height-myH) {
            newY = myY == y ? 0 : 1;
            while (myX < x+width-myW) {
                newX = myX == x ? 0 : 1;
                g.setClip(myX, myY, myW < myP ? myW/2 : myW,  myH < myP ? myH/2 : myH);
                g.drawImage(image, myX-newX*myP, myY-newY*myP, Graphics.TOP | Graphics.LEFT);
                myX += myW;
            }
            g.setClip(x+width-myW, myY, myW < myP ? myW/2 : myW, myH < myP ? myH/2 : myH);
            g.drawImage(image, x+width-myW-2*myP, myY-newY*myP, Graphics.TOP | Graphics.LEFT);
            myY += myH;
            myX = x;
        }
        // The bottom row uses grid row 2, here at y+16, and the bottom-right corner ends it.
        while (myX < x+width-myW) {
            newX = myX == x ? 0 : 1;
            g.setClip(myX, y+height-myH, myW, myH);
            g.drawImage(image, myX-newX*myP, y+height-myH-2*myP, Graphics.TOP | Graphics.LEFT);
            myX += myW;
        }
        g.setClip(x+width-myW, y+height-myH, myW, myH);
        g.drawImage(image, x+width-myW-2*myP, y+height-myH-2*myP, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws four corner brackets around the box, each a black outer stroke of 5 pixels with a
     * white stroke just inside; on alternate spans the box shrinks by one pixel on each side,
     * making the brackets pulse.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int width, int height) {
        int newX = x+1, newY = y+1;
        int newWidth = width-2, newHeight = height-2;
        // pulse the box every 128 ms
        if (((System.currentTimeMillis()>>7)%2) == 0) {
            x = newX;
            y = newY;
            width = newWidth;
            height = newHeight;
        }
        
        // The clip is widened to the whole screen because the brackets lie one pixel outside the
        // box.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        
        int bevel = 5;
        // top left corner
        newX = x - 1;
        newY = y - 1;
        g.setColor(0);
        g.fillRect(newX + 1, newY, bevel, 1); // bar
        g.fillRect(newX, newY + 1, 1, bevel); // side bar
        
        g.setColor(0xffffff);
        g.fillRect(newX + 1, newY + 1, bevel - 1, 1); // bar
        g.fillRect(newX + 1, newY + 1, 1, bevel - 1); // side bar
        
        
        // bottom left corner
        newX = x - 1;
        newY = y + height;
        g.setColor(0);
        g.fillRect(newX, newY - bevel, 1, bevel); // side bar
        g.fillRect(newX + 1, newY, bevel, 1); // bar
        
        g.setColor(0xffffff);
        g.fillRect(newX + 1, newY - bevel, 1, bevel - 1); // side bar
        g.fillRect(newX + 1, newY - 1, bevel - 1 , 1); // bar
        
        // top right corner
        newX = x + width;
        newY = y - 1;
        g.setColor(0);
        g.fillRect(newX - bevel, newY, bevel, 1); // bar
        g.fillRect(newX, newY + 1, 1, bevel);  // side bar
        
        g.setColor(0xffffff);
        g.fillRect(newX - bevel, newY + 1, bevel - 1, 1); // bar
        g.fillRect(newX - 1, newY + 1, 1, bevel - 1); // side bar
        
        // bottom right corner
        newX = x + width;
        newY = y + height;
        g.setColor(0);
        g.fillRect(newX - bevel, newY, bevel, 1); // bar
        g.fillRect(newX, newY - bevel, 1, bevel);  // side bar
        
        g.setColor(0xffffff);
        g.fillRect(newX - bevel, newY - 1, bevel, 1); // bar
        g.fillRect(newX - 1, newY - bevel, 1, bevel); // side bar
    }
    
    /**
     * Fills bands from the bottom up, each one step closer to the end colour. Band height is a
     * sixth of the screen, plus one once the screen is taller than 48 pixels, e.g. 35 for 208,
     * which puts band 6 at y 210, below such a screen.
     */
    public static void drawGradientBackground(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int steps = 6;
        int height = GameMIDlet.screenHeight / (steps);
        int overMargin = 4;
        if ((steps*8) < GameMIDlet.screenHeight) height += 1;
        
        // Each channel's step is its difference over 10 steps, with & 0xff applied to the
        // difference: red (0xff - 0xa0) / 10 = 9, green (0xff - 0xe4) / 10 = 2, blue 0.
        int myStartColor = 0xffff01;
        int myEndColor = 0xa0e401;
        
        // work out color increment values
        int redInc = ((myStartColor >> 16)-(myEndColor >> 16) & 0xff) / (steps+overMargin);
        int greenInc = ((myStartColor >> 8)-(myEndColor >> 8) & 0xff) / (steps+overMargin);
        int blueInc = ((myStartColor)-(myEndColor) & 0xff) / (steps+overMargin);
        int total = steps+overMargin;
        for (int i = total; i >= 0; i--) {
            // Only i from 6 down to 0 is drawn, so r runs from 4 to 10: band 6 gets red 255-36 =
            // 219 and green 255-8 = 247, and band 0 at the top, with r 10, gets the end colour.
            if (i <= steps) {
                int r = total-i;
                if (r >= (steps+overMargin)) {
                    // past the last step: use the end color
                    g.setColor(myEndColor);
                } else {
                    // a colour between startColor and endColor
                    g.setColor( (((myStartColor >> 16 & 0xff)-r*redInc) << 16) + (((myStartColor >> 8&0xff)-r*greenInc) << 8) + ((myStartColor & 0xff) - r*blueInc)  );
                }
                
                if ( (total-i) < overMargin ) {
                    g.fillRect(0,  i * height, GameMIDlet.screenWidth, height * (total-i) / overMargin );
                } else {
                    g.fillRect(0, i * height, GameMIDlet.screenWidth, height);
                }
            }
        }
    }
    
    /**
     * Wraps without a line limit and returns the first page only, so any text after the first \p
     * marker is dropped.
     */
    public static String[] wrapLines(String p, int width, Font font) {
        return wrapParagraphs(p, -1, width, font)[0];
    }
    
    // Splits text into pages of wrapped lines; "\\n" ends a line, "\\p" ends a page.
    public static String[][] wrapParagraphs(String p, int maxLines, int width, Font fontFace) {
        // Each pass of the loop emits one line: it finds the next marker, takes space-separated
        // words while they stay strictly narrower than width, and ends the line at the last
        // fitting space, at the marker, or, when not even one word fits, at the last character
        // that fits. maxLines above 0 also closes a page after that many lines; -1 closes pages
        // only at markers.
        int paraLen = p.length();
        // Counts the lines added to the page being filled, not pages.
        int pageNum = 0;
        int currWidth = 0;
        // Collects finished pages, each a Vector of line strings, in order.
        Vector temp = new Vector();
        Vector pageItem = null;
        int pointer = 0;
        int token = 0;
        int newline = 0;
        int paragraph = 0;
        String text;
        
        do {
            int tokenWidth = 0;
            boolean pageBreak = false;
            boolean paraEnd = false;
            boolean handleOverflow = false;
            int endPointer = paraLen;
            
            if (pageItem == null) {
                if (maxLines > 0) {
                    pageItem = new Vector(maxLines);
                } else {
                    pageItem = new Vector();
                }
                pageNum = 0;
            }
            
            // find the next line and page markers
            if (newline <= pointer) {
                // newline and paragraph cache the next marker positions and are searched again
                // only once pointer has passed them.
                newline = p.indexOf("\\n", pointer);
                if (newline == -1) newline = paraLen;
            }
            if (paragraph <= pointer) {
                paragraph = p.indexOf("\\p", pointer);
                if (paragraph == -1) paragraph = paraLen;
            }
            
            int firstTerminator = 0;
            int lastTerminator = 0;
            int nextPointer;
            // The nearer marker bounds this line; \p also ends the page, and each marker is
            // skipped by its two-character length. With neither ahead the line may run to the end
            // of the text.
            if (paragraph < newline) {
                firstTerminator = pointer;
                lastTerminator = paragraph;
                nextPointer = paragraph+"\\p".length();
                pageBreak = true;
                paraEnd = true;
            } else if (newline < paragraph) {
                firstTerminator = pointer;
                lastTerminator = newline;
                nextPointer = newline+"\\n".length();
                paraEnd = true;
            } else {
                firstTerminator = pointer;
                lastTerminator = paraLen;
                nextPointer = paraLen;
            }
            
            // compute the width of the first token..
            token = p.indexOf(' ', firstTerminator);
            
            // is it the last token in the p?
            if (token == -1) token = paraLen;
            
            // The first candidate break is the first space or the bound, whichever comes first;
            // widths are measured from pointer plus currWidth, which is 0 at the start of every
            // line.
            int test = Math.min(token, lastTerminator);
            
            int testWidth = currWidth+fontFace.substringWidth(p, pointer, test-pointer);
            
            // take words while they fit within the width
            token = -1;
            
            // token ends as the last accepted break, or stays -1 when even the first word is too
            // wide.
            while ((testWidth < width) && (test != -1) ) {
                token = test;
                
                // we're at the end: break
                if (token == lastTerminator) break;
                
                // find the next word end
                test = p.indexOf(' ', test+1);
                
                // no more spaces, test the rest
                if ( (test > lastTerminator) || (test == -1) ) test = lastTerminator;
                
                testWidth = currWidth+fontFace.substringWidth(p, pointer, test-pointer);
            }
            
            // not even the first word fits
            if (token == -1) {
                handleOverflow = true;
            } else if (token < lastTerminator) {
                // The line stopped at a space before the bound, so the next line starts after that
                // space and a \p further on does not close this page yet. With room for "one two"
                // only, "one two three" yields "one two" and resumes at "three".
                lastTerminator = token;
                nextPointer = token+1;
                paraEnd = true;
                pageBreak = false;
            }
            
            tokenWidth = currWidth+fontFace.substringWidth(p, pointer, lastTerminator-pointer);
            text = p.substring(pointer, lastTerminator);
            
            // Grows the piece one character at a time while it stays narrower than width, then
            // resumes the next line at the first character that did not fit, measuring up to the
            // end of the whole text.
            if (handleOverflow) {
                // break the word at the last character that fits
                nextPointer = pointer;
                
                while (true) {
                    nextPointer++;
                    String check = p.substring(pointer, nextPointer);
                    
                    if (fontFace.stringWidth(check) < width) {
                        text = check;
                        if (nextPointer < paraLen) continue;
                    } else {
                        nextPointer--;
                    }
                    paraEnd = true;
                    break;
                }
            }
            
            currWidth = tokenWidth;
            
            // check page break or end of line
            if (paraEnd) {
                // an empty line that ends a page, as in "\\n\\p", is not kept
                if (!pageBreak || text.length() > 0) {
                    pageItem.addElement(text);
                }
                text = null;
                pageNum++;
                currWidth = 0;
                // A line that fills the page to maxLines closes it.
                if (maxLines > 0 && pageNum >= maxLines) pageBreak = true;
            }
            
            
            
            if (pageBreak && maxLines > 0 && pageNum == 1) { // keep pages of a single line open
                pageBreak = false;
            }
            
            
            // A closed page is stored and a fresh Vector starts on the next pass. With maxLines 1,
            // the one-line rule above delays the break to the second line, so pages hold two
            // lines.
            if (pageBreak) {
                temp.addElement(pageItem);
                pageItem = null;
            }
            
            pointer = nextPointer;
            
        }  while (pointer < paraLen);
        
        // Text that fit without reaching a marker is still pending, so it joins the open page here
        // before that page is stored. With ample width, "ab cd\pef" gives the pages ["ab cd"] and
        // ["ef"].
        if (pageItem != null) {
            if (text != null) {
                pageItem.addElement(text);
                text = null;
            }
            temp.addElement(pageItem);
            pageItem = null;
            
        }
        
        // The Vectors are copied into arrays, one String[] per page, keeping their order.
        String[][] output = new String[temp.size()][];
        
        for (int i = 0; i < temp.size(); i++) {
            Vector v = (Vector) temp.elementAt(i);
            
            int len = v.size();
            output[i] = new String[len];
            for (int j = 0; j < len; j++) {
                output[i][j] = (String) v.elementAt(j);
            }
            
        }
        
        return output;
    }
    
}
