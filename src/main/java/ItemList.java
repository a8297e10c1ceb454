/*
 * Lays out, scrolls, paints and handles keys for a list of labelled items, shown either as
 * single-line selectable rows (layoutMode 0) or as word-wrapped text scrolled line by line
 * (layoutMode 1). setupItems sizes the per-item arrays and applies a style, setItem fills slots,
 * and layout or layoutWithOffset then computes every item box into itemLayout and picks a
 * viewport; reset, tick and paint run afterwards, frame by frame. handleKey moves the selection,
 * steps option values or starts scrolling, and queues at most one event, which the next tick hands
 * back as a two-int array of result and command or key. The static font sets and scroll templates
 * must be assigned before setupItems, and the static wrapContext carries a font set into wrapText,
 * which clears it after each call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList
{
    /**
     * Templates for the upper and lower scroll indicators; setupItems takes a copy() of each, so
     * both must be non-null before any list is set up.
     */
    public static AnimationPlayer primaryScrollFactory;
    public static AnimationPlayer secondaryScrollFactory;
    /**
     * Per-list indicator players whose sequence index tick and canScrollUp/canScrollDown consult:
     * sequence 1 is played once after a selection step in mode 0, sequence 2 loops while mode 1
     * scrolls toward that side, and sequence 0 is used otherwise.
     */
    private AnimationPlayer primaryScrollBar;
    private AnimationPlayer secondaryScrollBar;
    /**
     * Pixels reserved above (itemGap) and below (bottomGap) the items when indicators are shown;
     * each indicator is centred at half of its gap.
     */
    static int itemGap;
    static int bottomGap;
    /**
     * 0 means no scrolling, 1 makes tick increase scrollOffset and 2 decrease it; only mode 1 key
     * presses set it to a non-zero value.
     */
    int scrollDirection;
    private int scrollOffset;
    /**
     * Milliseconds not yet turned into whole pixels of scroll; tick keeps the remainder so slow
     * frames still add up.
     */
    private int scrollAccumulator;
    /**
     * 0 right after a press, 1 once tick has scrolled, 2 when the release came before any tick;
     * this lets a short tap still scroll for one tick before stopping.
     */
    private int scrollPhase;
    /**
     * Bottom edge of the last item box, in list coordinates; layout leaves the old value in place
     * when itemCount is 0.
     */
    int contentHeight;
    private int indicatorX;
    private int secondaryIndicatorY;
    private int primaryIndicatorY;
    /**
     * Working ticker state for updateTicker; tick loads it from either the saved title copy or the
     * selected-item copy and writes it back, so both tickers can share the one routine.
     */
    private int tickerTimer;
    private int tickerOffset;
    private int tickerDirection;
    /**
     * Shared font sets handed to every list by setupItems; a font set is passed to AnimationPlayer
     * for measuring and drawing.
     */
    static Object[] headerFontSet;
    static Object[] itemFontSet;
    static Object[] defaultFontSet;
    private Object[] headerFonts;
    /**
     * Holds the text height of headerFonts, which layout uses as the base of titleHeight and
     * paintLabel as the title line height.
     */
    private int headerWidth;
    private Object[] itemFonts;
    /**
     * Text height of itemFonts; in mode 1 each wrapped line takes this plus 1 pixel.
     */
    int itemFontHeight;
    private Object[] defaultFonts;
    private int defaultFontHeight;
    /**
     * Set just before wrapText, which reads element 0 as a Font and element 2 as a boolean[] and
     * then sets this back to null.
     */
    static Object[] wrapContext;
    /**
     * Optional per-item font sets used in mode 0; a null array or null entry falls back to
     * defaultFonts, and any entry can enlarge the common rowHeight.
     */
    Object[][] itemFontOverrides;
    int styleId;
    private boolean showBackground;
    boolean bordered;
    boolean headerBelow;
    private boolean headerHighlight;
    /**
     * Start and end colours of the vertical background gradient; equal values give a flat fill.
     */
    private int backgroundStart;
    private int backgroundEnd;
    /**
     * Start and end colours of the title bar gradient, used when headerHighlight is set.
     */
    private int highlightStart;
    private int highlightEnd;
    private int selectionColor;
    /**
     * When the content fits, still reserves indicator space if at least three rows or lines fit in
     * the indicator layout.
     */
    private boolean autoScroll;
    private int insetX;
    private int insetY;
    private int screenWidth;
    private int screenHeight;
    private int fontHeight;
    /**
     * 0 for single-line selectable rows, 1 for wrapped text scrolled by pixel; most branches test
     * exactly these two values.
     */
    int layoutMode;
    private int offsetX;
    private int offsetY;
    int viewWidth;
    int viewHeight;
    int itemCount;
    /**
     * Set by handleKey when it records an event and cleared by tick when it returns pendingEvent;
     * while set, further key input is ignored.
     */
    private boolean eventPending;
    private final int[] pendingEvent = new int[2];
    /**
     * Two soft key ids, -1 when unused; entry 0 activates the selection and entry 1 is reported
     * back as a plain key event.
     */
    final int[] softKeyIndices = new int[2];
    private boolean hasTitle;
    private int titleAlign;
    /**
     * Title ticker state kept apart from the item ticker; reset puts a 2000 ms wait on the timer
     * before the title starts moving.
     */
    private int savedTitleTickerOffset;
    private int savedTitleTickerDirection;
    private int savedTitleTickerTimer;
    private String title;
    /**
     * Title text as lines; layout builds it from title and, on a full layout, clears title so
     * later layouts reuse these lines.
     */
    private String[] titleLines;
    private int titleX;
    private int titleHeight;
    /**
     * Title width plus 8 pixels of padding, clipped so it never exceeds the title area; 0 when
     * there are no lines.
     */
    int titleTextWidth;
    private int contentInsetX;
    /**
     * Y of the first item row relative to the list's top edge, after the title, insets, indicator
     * gap and centring are applied.
     */
    private int contentTop;
    int contentWidth;
    /**
     * Height available for items; content taller than this is scrolled.
     */
    int viewportHeight;
    /**
     * Bit 1 centres and bit 4 right-aligns items horizontally; bit 2 centres and bit 8
     * bottom-aligns them when the content is shorter than the viewport.
     */
    private int itemAlign;
    /**
     * Per-slot item type, -1 for an empty slot; only types 0 and 5 can be selected, and type 5
     * also carries a list of option strings.
     */
    private int[] itemTypes;
    /**
     * Four ints per item at index i << 2: x within the content area, y from the top of the
     * content, width and height.
     */
    int[] itemLayout;
    /**
     * Mode 1 only: how many leading lines of an item paintLabel draws with the item's indent;
     * layout sets every entry to 0.
     */
    private int[] itemExtraOffsets;
    private int[] itemWidths;
    private int[] itemIndents;
    private String[] itemLabels;
    /**
     * Lines each label was split into; mode 0 keeps one line per item, mode 1 the output of
     * wrapText.
     */
    String[][] itemWrappedLines;
    /**
     * Index of the focused item, or -1 when nothing is selectable.
     */
    int selectedIndex;
    /**
     * A flag of 1 blocks activation, option changes and soft key 0 for that item.
     */
    private int[] itemFlags;
    /**
     * Value reported in pendingEvent[1] when the item is activated.
     */
    private int[] itemCommands;
    /**
     * How many whole mode 0 rows fit in the viewport; focusItem uses it to place the selected row.
     */
    private int pageItems;
    /**
     * Common height of every non-empty mode 0 row, from the tallest font in use plus 6 pixels.
     */
    int rowHeight;
    private int itemTickerOffset;
    private int itemTickerDirection;
    private int itemTickerTimer;
    /**
     * Type 5 column widths: text is the widest option plus 8 padding, icon is set to 0 by layout;
     * allocated only when mode 0 has a type 5 item.
     */
    private int[] itemTextWidths;
    private int[] itemIconWidths;
    /**
     * Current option per item, the option count it wraps at, and the option strings; these are
     * filled outside this class and must match in length.
     */
    int[] itemOptionIndex;
    int[] itemOptionCounts;
    String[][] itemOptions;
    /**
     * Per-item durations alternating visible and hidden, in the same units as tick's elapsed time;
     * null means the item never blinks.
     */
    int[][] itemBlinkPatterns;
    /**
     * Running time for the blink patterns, masked to 28 bits in tick so it stays non-negative when
     * it wraps.
     */
    private int blinkTimer;
    public int sceneId;
    
    /**
     * Must run before setItem and layout: it allocates the per-slot arrays for count items, clears
     * selection and scrolling, and passes the third argument to both item and title alignment.
     */
    public final void setupItems(final int layoutMode, final int count, final int titleAlign) {
        this.layoutMode = layoutMode;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.scrollDirection = 0;
        this.itemAlign = titleAlign;
        this.scrollAccumulator = 0;
        this.titleAlign = titleAlign;
        this.itemTypes = new int[count];
        for (int i = 0; i < count; ++i) {
            // Empty slots stay -1 so setItem does not call removeItem for them and the selection
            // search skips them.
            this.itemTypes[i] = -1;
        }
        this.itemLabels = new String[count];
        this.itemWrappedLines = new String[count][];
        this.itemCommands = new int[count];
        this.itemFlags = new int[count];
        // Each list animates its own copies, so the static templates must already be set here.
        this.primaryScrollBar = ItemList.primaryScrollFactory.copy();
        this.secondaryScrollBar = ItemList.secondaryScrollFactory.copy();
        this.itemCount = count;
        this.savedTitleTickerDirection = 1;
        this.hasTitle = false;
        this.itemTickerDirection = 1;
        this.softKeyIndices[0] = -1;
        this.softKeyIndices[1] = -1;
        // Starts from the shared font sets; a later setFonts call can replace any of the three.
        this.setFonts(ItemList.headerFontSet, ItemList.itemFontSet, ItemList.defaultFontSet);
        // Style 3 is the default; a later setStyle call overrides it.
        this.setStyle(3);
        // Screen metrics are cached here; layout uses them to keep the viewport at least one font
        // height above the bottom of the screen.
        this.screenWidth = GameScreen.getScreenWidth();
        this.screenHeight = GameScreen.getScreenHeight();
        this.fontHeight = GameScreen.getFontHeight();
    }
    
    /**
     * Sets the drawing flags for styles 1 to 5; an unknown id leaves them as they were but still
     * records the id and recomputes the insets. Styles 2 and 5 keep whatever colours were set
     * before, and style 2 also keeps the previous headerHighlight.
     */
    public final void setStyle(final int styleId) {
        switch (styleId) {
            case 1: {
                this.showBackground = true;
                this.backgroundEnd = (this.backgroundStart = 16777215);
                this.headerBelow = false;
                this.headerHighlight = false;
                this.selectionColor = 9486550;
                this.bordered = false;
                this.autoScroll = true;
                break;
            }
            case 2: {
                this.showBackground = false;
                this.headerBelow = true;
                this.selectionColor = 16776960;
                this.bordered = false;
                this.autoScroll = true;
                break;
            }
            case 3: {
                this.showBackground = true;
                this.backgroundStart = 1122304;
                this.backgroundEnd = 5595920;
                this.headerBelow = false;
                this.headerHighlight = true;
                this.highlightStart = 16776769;
                this.highlightEnd = 16688896;
                this.selectionColor = 16776960;
                this.bordered = false;
                this.autoScroll = true;
                break;
            }
            case 4: {
                this.showBackground = true;
                this.backgroundStart = 1122304;
                this.backgroundEnd = 5595920;
                this.headerBelow = true;
                this.headerHighlight = true;
                this.highlightStart = 16776769;
                this.highlightEnd = 16688896;
                this.selectionColor = 16776960;
                this.bordered = true;
                this.autoScroll = false;
                break;
            }
            case 5: {
                this.showBackground = false;
                this.headerBelow = false;
                this.headerHighlight = true;
                this.selectionColor = 16776960;
                this.bordered = false;
                this.autoScroll = false;
                break;
            }
        }
        // A bordered list gets only 1 pixel of inset, because layout already removes 8 pixels for
        // the frame.
        if (this.bordered) {
            this.insetY = (this.insetX = 1);
        }
        else {
            this.insetY = (this.insetX = 4);
        }
        this.styleId = styleId;
    }
    
    /**
     * The image only decides hasTitle and is not kept; the text becomes titleLines on the next
     * layout, so layout must run before the new title shows.
     */
    public final void setTitle(final String title, final Image image, final int titleAlign) {
        this.hasTitle = (title != null || image != null);
        this.title = title;
        this.titleAlign = titleAlign;
    }
    
    /**
     * Index must be below the count given to setupItems; replacing an occupied slot first runs
     * removeItem, which may move the selection.
     */
    public final void setItem(final int index, final int type, final String label, final int command) {
        if (this.itemTypes[index] != -1) {
            this.removeItem(index);
        }
        this.itemTypes[index] = type;
        this.itemCommands[index] = command;
        this.itemLabels[index] = label;
    }
    
    /**
     * Moves the selection off a removed item: it takes the next selectable slot, but if that
     * search wrapped to a lower index it takes the previous one instead. For example, with items 0
     * to 4 selectable and 4 selected, next gives 0, which is below 4, so the selection becomes 3.
     */
    private void removeItem(final int index) {
        if (this.itemTypes[index] != -1 && this.selectedIndex == index) {
            if ((this.selectedIndex = this.nextSelectable(index)) < index) {
                this.selectedIndex = this.prevSelectable(index);
            }
        }
        this.itemLabels[index] = null;
        this.itemWrappedLines[index] = null;
        this.itemTypes[index] = -1;
        // itemOptions is allocated outside this class and may still be null.
        if (this.itemOptions != null) {
            this.itemOptions[index] = null;
        }
    }
    
    /**
     * A null argument keeps the current set; each new set also refreshes its cached text height.
     */
    public final void setFonts(final Object[] headerFonts, final Object[] itemFonts, final Object[] defaultFonts) {
        if (headerFonts != null) {
            this.headerFonts = headerFonts;
            this.headerWidth = AnimationPlayer.getTextHeight(this.headerFonts);
        }
        if (itemFonts != null) {
            this.itemFonts = itemFonts;
            this.itemFontHeight = AnimationPlayer.getTextHeight(this.itemFonts);
        }
        if (defaultFonts != null) {
            this.defaultFonts = defaultFonts;
            this.defaultFontHeight = AnimationPlayer.getTextHeight(this.defaultFonts);
        }
    }
    
    /**
     * Computes the title box, every item box and the viewport for a list of the given size. With
     * measureOnly set it only measures: labels and the title string are kept, and selection and
     * page data are left as they were.
     */
    final void layout(int width, int height, final boolean measureOnly) {
        // The frame drawn by paintAt uses 4 pixels on each side.
        if (this.bordered) {
            width -= 8;
            height -= 8;
        }
        this.viewWidth = width;
        this.viewHeight = height;
        this.contentInsetX = this.insetX;
        this.contentWidth = width - (this.insetX << 1);
        if (this.hasTitle) {
            // Title height is the header text height plus 6 pixels, with a negative height treated
            // as 0.
            this.titleHeight = this.headerWidth;
            this.titleHeight = (Math.max(this.titleHeight, 0) + 6);
            int usedWidth = 0;
            // A title drawn below the list's top edge spans the whole screen width instead of the
            // list width.
            final int titleAreaWidth = this.headerBelow ? this.screenWidth : this.viewWidth;
            boolean hasLines = false;
            int maxLineWidth = 0;
            if (this.title != null) {
                this.titleLines = new String[] { this.title };
            }
            if (this.titleLines != null) {
                for (int i = 0; i < this.titleLines.length; ++i) {
                    maxLineWidth = Math.max(maxLineWidth, AnimationPlayer.stringWidth(this.headerFonts, this.titleLines[i]));
                }
                hasLines = true;
                if (!measureOnly) {
                    this.title = null;
                }
            }
            if (hasLines) {
                // Width is clipped to the area less 8 and then padded by 8; a 150 pixel title in a
                // 120 pixel area gets min(150, 112) + 8 = 120.
                this.titleTextWidth = Math.min(maxLineWidth, titleAreaWidth - 8) + 8;
                usedWidth += this.titleTextWidth;
            }
            else {
                this.titleTextWidth = 0;
            }
            this.titleX = 0;
            // Bit 1 centres and bit 4 right-aligns the title; a 60 pixel title in a 120 pixel area
            // gets titleX 30 when centred.
            if ((this.titleAlign & 0x1) != 0x0) {
                this.titleX = titleAreaWidth - usedWidth >> 1;
            }
            else if ((this.titleAlign & 0x4) != 0x0) {
                this.titleX = titleAreaWidth - usedWidth;
            }
        }
        else {
            this.titleHeight = 0;
        }
        int top;
        if (this.hasTitle) {
            top = this.titleHeight;
            if (this.headerBelow) {
                top += this.insetY;
            }
        }
        else {
            top = this.insetY;
        }
        this.contentTop = top;
        // Item space without indicators, capped so it ends one font height above the screen
        // bottom. With height 200, top 20, insetY 4, screen 220 and font 16: min(176, 184) = 176.
        final int plainHeight = Math.min(height - this.contentTop - this.insetY, this.screenHeight - this.fontHeight - this.contentTop);
        // Item space when indicators are shown: bottomGap and itemGap are both taken out of the
        // height, and the screen cap still applies.
        final int indicatorHeight = Math.min(height - this.insetY - ItemList.bottomGap, this.screenHeight - this.fontHeight) - this.contentTop - ItemList.itemGap;
        boolean hasOptions = false;
        if (this.layoutMode == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                hasOptions = (hasOptions || this.itemTypes[i] == 5);
            }
        }
        // Per-item arrays are rebuilt on every layout, so earlier boxes are discarded.
        this.itemLayout = new int[this.itemCount << 2];
        this.itemIndents = new int[this.itemCount];
        this.itemWidths = new int[this.itemCount];
        if (this.layoutMode == 1) {
            this.itemExtraOffsets = new int[this.itemCount];
        }
        if (hasOptions) {
            this.itemIconWidths = new int[this.itemCount];
            this.itemTextWidths = new int[this.itemCount];
        }
        // All mode 0 rows share one height: the default font height plus 6, raised to the tallest
        // override font plus 6.
        if (this.layoutMode == 0) {
            this.rowHeight = Math.max(0, this.defaultFontHeight + 6);
            if (this.itemFontOverrides != null) {
                for (int i = 0; i < this.itemCount; ++i) {
                    if (this.itemFontOverrides[i] != null) {
                        this.rowHeight = Math.max(this.rowHeight, AnimationPlayer.getTextHeight(this.itemFontOverrides[i]) + 6);
                    }
                }
            }
        }
        for (int i = 0; i < this.itemCount; ++i) {
            final Object[] fonts = this.fontFor(i);
            final int textHeight = AnimationPlayer.getTextHeight(fonts);
            this.itemIndents[i] = 0;
            int usedWidth = 0;
            // A type 5 item reserves a column as wide as its widest option plus 8 (0 with no
            // options); the label then gets only the width that is left.
            if (this.itemTypes[i] == 5) {
                this.itemIconWidths[i] = 0;
                int optionWidth = 0;
                if (this.itemOptions[i] != null) {
                    for (int k = 0; k < this.itemOptions[i].length; ++k) {
                        final String option = this.itemOptions[i][k];
                        if (option != null) {
                            optionWidth = Math.max(optionWidth, AnimationPlayer.stringWidth(fonts, option));
                        }
                    }
                    optionWidth += 8;
                }
                this.itemTextWidths[i] = optionWidth;
                usedWidth = optionWidth;
            }
            if (this.layoutMode == 1) {
                this.itemExtraOffsets[i] = 0;
            }
            // A label already consumed by an earlier full layout is null, so its wrapped lines
            // from last time are reused.
            String[] wrappedLines = this.itemWrappedLines[i];
            final String label;
            if ((label = this.itemLabels[i]) != null) {
                // Mode 0 keeps the label as a single line; in the other branch layoutMode is not
                // 0, so wrapContext receives itemFonts and the text wraps to the content width
                // less padding and any option column.
                if (this.layoutMode == 0) {
                    wrappedLines = new String[] { label };
                }
                else {
                    ItemList.wrapContext = ((this.layoutMode == 0) ? fonts : this.itemFonts);
                    wrappedLines = wrapText(label, this.contentWidth - 8 - usedWidth, 0, 0);
                }
            }
            int itemHeight;
            if (wrappedLines != null) {
                Object[] lineFonts = this.itemFonts;
                if (this.layoutMode == 0) {
                    lineFonts = fonts;
                }
                int maxWidth = 0;
                for (int k = 0; k < wrappedLines.length; ++k) {
                    maxWidth = Math.max(maxWidth, AnimationPlayer.stringWidth(lineFonts, wrappedLines[k]));
                }
                // The label is clipped to the width left over; with contentWidth 112, a 40 pixel
                // option column and 90 pixels of text it gets min(90, 64) = 64, so itemWidths is
                // 72 and usedWidth becomes 112.
                final int clippedWidth = Math.min(maxWidth, this.contentWidth - usedWidth - 8);
                this.itemWidths[i] = clippedWidth + 8;
                usedWidth += this.itemWidths[i];
                if (this.layoutMode == 0) {
                    itemHeight = textHeight + 6;
                }
                else {
                    // Mode 1 items are one text line plus 1 pixel for each wrapped line.
                    itemHeight = this.itemFontHeight * wrappedLines.length + 1 * wrappedLines.length;
                }
                itemHeight = Math.max(0, itemHeight);
                if (!measureOnly) {
                    this.itemLabels[i] = null;
                }
                this.itemWrappedLines[i] = wrappedLines;
            }
            else {
                itemHeight = 0;
            }
            // After a full layout a type 5 row spans the whole content width, so its option column
            // lines up with the right edge.
            if (!measureOnly && this.itemTypes[i] == 5) {
                usedWidth = this.contentWidth;
            }
            // Non-empty mode 0 rows all take the common rowHeight; empty slots keep height 0.
            if (this.layoutMode == 0 && itemHeight > 0) {
                itemHeight = this.rowHeight;
            }
            this.itemLayout[(i << 2) + 2] = usedWidth;
            this.itemLayout[(i << 2) + 3] = itemHeight;
        }
        // Left-aligned items keep x = 0 from the new array; bit 1 centres each box and bit 4 moves
        // it to the right edge.
        for (int i = 0; i < this.itemCount; ++i) {
            if ((this.itemAlign & 0x1) != 0x0) {
                this.itemLayout[i << 2] = this.contentWidth - this.itemLayout[(i << 2) + 2] >> 1;
            }
            else if ((this.itemAlign & 0x4) != 0x0) {
                this.itemLayout[i << 2] = this.contentWidth - this.itemLayout[(i << 2) + 2];
            }
        }
        // A second pass makes room for the scroll indicators above and below the items.
        boolean withIndicators = false;
        do {
            // The indicator pass shifts the items down by itemGap and puts the indicators at the
            // middle of the gaps above and below the viewport.
            if (withIndicators) {
                this.contentTop = top + ItemList.itemGap;
                this.viewportHeight = indicatorHeight;
                this.indicatorX = this.viewWidth >> 1;
                this.primaryIndicatorY = this.contentTop - ItemList.itemGap + (ItemList.itemGap >> 1);
                this.secondaryIndicatorY = this.contentTop + this.viewportHeight + (ItemList.bottomGap >> 1);
            }
            else {
                this.viewportHeight = plainHeight;
            }
            // Mode 1 pads the viewport by 3 pixels top and bottom, and a full layout trims it to
            // whole lines, centring the remainder. A 100 pixel viewport with 13 pixel lines keeps
            // 91 and moves the top down by 9 >> 1 = 4.
            if (this.layoutMode == 1) {
                this.contentTop += 3;
                this.viewportHeight -= 6;
                if (!measureOnly) {
                    boolean anyLines = false;
                    int k = this.itemCount;
                    while (--k >= 0) {
                        anyLines = (anyLines || this.itemWrappedLines[k] != null);
                    }
                    if (anyLines) {
                        final int lineHeight = this.itemFontHeight + 1;
                        this.contentTop += this.viewportHeight % lineHeight >> 1;
                        this.viewportHeight = this.viewportHeight / lineHeight * lineHeight;
                    }
                }
            }
            int itemY = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                this.itemLayout[(i << 2) + 1] = itemY;
                itemY += this.itemLayout[(i << 2) + 3];
                if (this.layoutMode == 1 && itemY != 0) {
                    // Mode 1 rounds each item's end up to a whole line, so the next item starts on
                    // a line boundary; with 13 pixel lines a running y of 30 becomes 39.
                    itemY = ((itemY - 1) / (this.itemFontHeight + 1) + 1) * (this.itemFontHeight + 1);
                }
            }
            if (this.itemCount > 0) {
                this.contentHeight = this.itemLayout[(this.itemCount - 1 << 2) + 1] + this.itemLayout[(this.itemCount - 1 << 2) + 3];
            }
            // The loop runs once without indicators and repeats once with them if the content
            // overflows or autoScroll finds room for at least three rows or lines; the second pass
            // always ends it.
            if (withIndicators) {
                withIndicators = false;
            }
            else if (this.contentHeight > this.viewportHeight) {
                withIndicators = true;
            }
            else if (this.autoScroll) {
                if (this.layoutMode == 0 && indicatorHeight / this.rowHeight >= 3) {
                    withIndicators = true;
                }
                else if (this.layoutMode == 1 && indicatorHeight / (this.itemFontHeight + 1) >= 3) {
                    withIndicators = true;
                }
            }
        } while (withIndicators);
        if (measureOnly) {
            return;
        }
        // Leftover space below the last whole row is split above and below when scrolling; a 100
        // pixel viewport with 22 pixel rows gives pageItems 4 and moves the top down by 6.
        if (this.layoutMode == 0) {
            this.pageItems = this.viewportHeight / this.rowHeight;
            if (this.viewportHeight < this.contentHeight) {
                this.contentTop += this.viewportHeight - this.pageItems * this.rowHeight >> 1;
            }
        }
        // Normalises the selection to the nearest selectable item at or before it, wrapping
        // backward: with only items 2 and 5 selectable out of 6, a selection of 3 becomes 2 and a
        // selection of 0 becomes 5.
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }
        this.selectedIndex = this.nextSelectable(this.selectedIndex);
        if (this.selectedIndex != -1) {
            this.selectedIndex = this.prevSelectable(this.selectedIndex);
        }
        // Scroll restarts at the top, and focusItem then scrolls the selected row into view.
        this.scrollOffset = 0;
        if (this.selectedIndex != -1) {
            this.focusItem(this.selectedIndex);
        }
    }
    
    /**
     * Lays the list out for the given size and stores the position that paint later draws it at.
     */
    public final void layoutWithOffset(final int x, final int y, final int width, final int height) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.layout(width, height, false);
        this.offsetX = x;
        this.offsetY = y;
    }
    
    /**
     * Restarts per-frame state: the soft keys are set again by resetState, the title ticker waits
     * 2000 ms before moving, and both indicators go back to sequence 0.
     */
    public final void reset() {
        this.resetState();
        this.scrollDirection = 0;
        this.savedTitleTickerTimer = 2000;
        this.savedTitleTickerOffset = 0;
        this.blinkTimer = 0;
        this.primaryScrollBar.play(0, -1, true);
        this.secondaryScrollBar.play(0, -1, true);
    }
    
    /**
     * Advances blinking, scrolling, tickers and indicator animations by elapsed time, and returns
     * the event queued by handleKey once, or null when there is none. The returned array is the
     * same object each time and is overwritten by the next event.
     */
    public final int[] tick(final int elapsed) {
        this.blinkTimer = (this.blinkTimer + elapsed & 0xFFFFFFF);
        if (this.scrollDirection != 0 && this.contentHeight > this.viewportHeight) {
            // Scroll speed is one text line (font height plus 1) per 300 ms. With a 12 pixel font
            // and 100 ms elapsed, step is 100 * 13 / 300 = 4 pixels and the accumulator keeps 100
            // - 92 = 8 ms.
            this.scrollAccumulator += elapsed;
            final int step = this.scrollAccumulator * (this.itemFontHeight + 1) / 300;
            this.scrollAccumulator -= step * 300 / (this.itemFontHeight + 1);
            if (this.scrollDirection == 2) {
                this.scrollOffset -= step;
            }
            else if (this.scrollDirection == 1) {
                this.scrollOffset += step;
            }
            // A release already seen before this tick ends scrolling after this one step;
            // otherwise phase 1 tells the release handler to stop it directly.
            if (this.scrollPhase == 2) {
                this.scrollDirection = 0;
            }
            else {
                this.scrollPhase = 1;
            }
            // Keeps the offset within 0 and the last position where the viewport is still full of
            // content.
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewportHeight);
        }
        if (this.hasTitle) {
            // The title ticker state is swapped into the shared working fields and saved back, so
            // it does not disturb the item ticker.
            final String[] titleLines = this.titleLines;
            if (titleLines != null) {
                this.tickerTimer = this.savedTitleTickerTimer;
                this.tickerOffset = this.savedTitleTickerOffset;
                this.tickerDirection = this.savedTitleTickerDirection;
                this.updateTicker(elapsed, AnimationPlayer.stringWidth(this.headerFonts, titleLines[0]), this.titleTextWidth - 8);
                this.savedTitleTickerOffset = this.tickerOffset;
                this.savedTitleTickerDirection = this.tickerDirection;
                this.savedTitleTickerTimer = this.tickerTimer;
            }
        }
        // Only the selected item's first line scrolls sideways; other items stay still.
        for (int i = 0; i < this.itemCount; ++i) {
            if (i == this.selectedIndex && this.itemWrappedLines[i] != null) {
                this.tickerTimer = this.itemTickerTimer;
                final String[] wrappedLines;
                if ((wrappedLines = this.itemWrappedLines[i]) != null) {
                    this.tickerOffset = this.itemTickerOffset;
                    this.tickerDirection = this.itemTickerDirection;
                    this.updateTicker(elapsed, AnimationPlayer.stringWidth(this.fontFor(i), wrappedLines[0]), this.itemWidths[i] - 8);
                    this.itemTickerOffset = this.tickerOffset;
                    this.itemTickerDirection = this.tickerDirection;
                }
                this.itemTickerTimer = this.tickerTimer;
            }
        }
        // Indicator animations advance by at most 90 ms per tick, so one long frame does not skip
        // most of a sequence.
        final int min = Math.min(elapsed, 90);
        this.primaryScrollBar.advance(min);
        this.secondaryScrollBar.advance(min);
        // In mode 1 the indicator on the side being scrolled loops sequence 2 and the other shows
        // 0; in mode 0 a finished one-shot sequence drops back to 0.
        if (this.layoutMode == 1) {
            final int primarySequence = (this.scrollDirection == 2) ? 2 : 0;
            if (primarySequence != this.primaryScrollBar.getSequenceIndex()) {
                this.primaryScrollBar.play(primarySequence, -1, true);
            }
            final int secondarySequence = (this.scrollDirection == 1) ? 2 : 0;
            if (secondarySequence != this.secondaryScrollBar.getSequenceIndex()) {
                this.secondaryScrollBar.play(secondarySequence, -1, true);
            }
        }
        else {
            if (this.primaryScrollBar.isFinished()) {
                this.primaryScrollBar.play(0, -1, true);
            }
            if (this.secondaryScrollBar.isFinished()) {
                this.secondaryScrollBar.play(0, -1, true);
            }
        }
        if (!this.eventPending) {
            return null;
        }
        this.eventPending = false;
        return this.pendingEvent;
    }
    
    /**
     * Also true while the step animation (sequence 1) plays, so the arrow stays visible for the
     * whole animation even after the list reaches its top.
     */
    private boolean canScrollUp() {
        return this.contentHeight > this.viewportHeight && (this.scrollOffset > 0 || this.primaryScrollBar.getSequenceIndex() == 1);
    }
    
    private boolean canScrollDown() {
        return this.contentHeight > this.viewportHeight && (this.scrollOffset + this.viewportHeight < this.contentHeight || this.secondaryScrollBar.getSequenceIndex() == 1);
    }
    
    /**
     * Draws background, title bar, frame, title, the visible items and the indicators with the
     * list's top-left corner at x, y, and restores the caller's clip at the end.
     */
    public final void paintAt(final Graphics graphics, int x, int y) {
        if (this.bordered) {
            x += 4;
            y += 4;
        }
        // The caller's clip is kept so the indicators can be drawn outside the item clip and the
        // clip can be restored at the end.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int headerX = 0;
        int headerY = 0;
        int headerAreaWidth = 0;
        int headerHeight = 0;
        int boxX = x;
        int boxY = y;
        int boxWidth = this.viewWidth;
        int boxHeight = this.viewHeight;
        if (this.hasTitle) {
            // A title shown below the list's top edge is drawn from the screen origin across the
            // full screen width.
            if (this.headerBelow) {
                headerX = 0;
                headerY = 0;
                headerAreaWidth = this.screenWidth;
            }
            else {
                headerX = x;
                headerY = y;
                headerAreaWidth = this.viewWidth;
            }
            headerHeight = this.titleHeight;
        }
        // The background gradient is filled in bands of 3 rows over the whole list box.
        if (this.showBackground) {
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            fillGradient(graphics, boxX, boxY, boxWidth, boxHeight, this.backgroundStart, this.backgroundEnd, 3);
        }
        if (this.hasTitle && this.headerHighlight) {
            graphics.setClip(headerX, headerY, headerAreaWidth, headerHeight);
            // For sceneId 659854 the title gradient is skipped, but the item box still shrinks
            // below the header.
            if (this.sceneId != 659854) {
                fillGradient(graphics, headerX, headerY, headerAreaWidth, headerHeight, this.highlightStart, this.highlightEnd, 2);
            }
            boxY += headerHeight;
            boxHeight -= headerHeight;
        }
        // The frame box is moved back up over a highlighted header drawn inside the list, then
        // grown by 4 pixels on each side to cover the padding layout took out.
        if (this.bordered) {
            if (!this.headerBelow && this.headerHighlight) {
                boxY -= headerHeight;
                boxHeight += headerHeight;
            }
            boxX -= 4;
            boxY -= 4;
            boxWidth += 8;
            boxHeight += 8;
            final int savedClipX = graphics.getClipX();
            final int savedClipY = graphics.getClipY();
            final int savedClipWidth = graphics.getClipWidth();
            final int savedClipHeight = graphics.getClipHeight();
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(255);
            graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
            graphics.drawRect(boxX + 3, boxY + 3, boxWidth - 7, boxHeight - 7);
            graphics.setColor(this.backgroundStart);
            // The third of the four rings is drawn in the background start colour, between the
            // rings drawn in colour 255.
            graphics.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        int listY = y;
        // Index -2 tells paintLabel to draw the title lines with the header fonts and the title
        // ticker.
        if (this.hasTitle) {
            final int textX = headerX + this.titleX;
            graphics.setClip(textX, headerY, headerAreaWidth, this.titleHeight);
            this.paintLabel(graphics, -2, textX, headerY, this.titleTextWidth, headerHeight);
            listY += this.titleHeight;
        }
        graphics.setClip(x, listY, this.viewWidth, this.viewHeight - this.titleHeight);
        // When all items fit, bits 2 and 8 of itemAlign centre them in the viewport or push them
        // to its bottom.
        if (this.contentHeight < this.viewportHeight) {
            if ((this.itemAlign & 0x2) != 0x0) {
                y += this.viewportHeight - this.contentHeight >> 1;
            }
            else if ((this.itemAlign & 0x8) != 0x0) {
                y += this.viewportHeight - this.contentHeight;
            }
        }
        // Mode 0 draws only rows that lie fully inside the viewport, so a partly scrolled row is
        // left out.
        if (this.layoutMode == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                final int itemX = x + this.contentInsetX + this.itemLayout[i << 2];
                final int itemY = this.itemLayout[(i << 2) + 1] - this.scrollOffset;
                final int itemWidth = this.itemLayout[(i << 2) + 2];
                final int itemHeight = this.itemLayout[(i << 2) + 3];
                if (itemY >= 0 && itemY + itemHeight <= this.viewportHeight) {
                    final int screenY = itemY + (y + this.contentTop);
                    graphics.setClip(x + this.contentInsetX, y + this.contentTop, this.contentWidth, this.viewportHeight);
                    this.paintItem(graphics, i, itemX, screenY, itemWidth, itemHeight, x);
                }
            }
        }
        else if (this.layoutMode == 1) {
            for (int i = 0; i < this.itemCount; ++i) {
                final int itemX = this.contentInsetX + this.itemLayout[i << 2];
                final int itemY = this.contentTop + this.itemLayout[(i << 2) + 1] - this.scrollOffset;
                final int itemWidth = this.itemLayout[(i << 2) + 2];
                final int itemHeight = this.itemLayout[(i << 2) + 3];
                if (itemY + itemHeight >= this.contentTop && itemY < this.contentTop + this.viewportHeight) {
                    graphics.setClip(x + this.contentInsetX, y + this.contentTop, this.contentWidth, this.viewportHeight);
                    this.paintItem(graphics, i, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }
        // Each indicator is centred on its stored point, then shifted by the animation's origin,
        // and is drawn with the caller's clip because it sits in the gaps outside the viewport.
        if (this.canScrollUp()) {
            final int centerX = x + this.indicatorX;
            final int centerY = y + this.primaryIndicatorY;
            final int left = centerX - (this.primaryScrollBar.getWidth() >> 1);
            final int top = centerY - (this.primaryScrollBar.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            this.primaryScrollBar.draw(graphics, left + this.primaryScrollBar.getOriginX(), top + this.primaryScrollBar.getOriginY());
        }
        if (this.canScrollDown()) {
            final int centerX = x + this.indicatorX;
            final int centerY = y + this.secondaryIndicatorY;
            final int left = centerX - (this.secondaryScrollBar.getWidth() >> 1);
            final int top = centerY - (this.secondaryScrollBar.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            this.secondaryScrollBar.draw(graphics, left + this.secondaryScrollBar.getOriginX(), top + this.secondaryScrollBar.getOriginY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws at the position stored by layoutWithOffset.
     */
    public final void paint(final Graphics graphics) {
        this.paintAt(graphics, this.offsetX, this.offsetY);
    }
    
    /**
     * Turns input into selection changes or one queued event. Action 0 handles the mapped keys 2,
     * 4, 5, 6 and 8, action 1 ends a mode 1 scroll, and action 3 matches the key against the soft
     * key ids. An event is recorded as result 1 with the selected item's command, or result 0 with
     * a key.
     */
    public final void handleKey(int key, final int action) {
        int result = -1;
        if (!this.eventPending) {
            switch (action) {
                case 0: {
                    final int mapKey = GameScreen.mapKey(key);
                    // On an enabled type 5 row, keys 4 and 6 step the option and wrap around: with
                    // 3 options, going back from 0 gives (-1 + 3) % 3 = 2. An event is queued only
                    // if the value changed.
                    if (this.layoutMode == 0 && this.selectedIndex != -1 && this.itemTypes[this.selectedIndex] == 5 && this.itemFlags[this.selectedIndex] != 1) {
                        final int previousOption = this.itemOptionIndex[this.selectedIndex];
                        if (mapKey == Canvas.KEY_NUM4) {
                            --this.itemOptionIndex[this.selectedIndex];
                        }
                        else if (mapKey == Canvas.KEY_NUM6) {
                            ++this.itemOptionIndex[this.selectedIndex];
                        }
                        this.itemOptionIndex[this.selectedIndex] = (this.itemOptionIndex[this.selectedIndex] + this.itemOptionCounts[this.selectedIndex]) % this.itemOptionCounts[this.selectedIndex];
                        if (this.itemOptionIndex[this.selectedIndex] != previousOption) {
                            result = 1;
                        }
                    }
                    // In mode 0 key 5 activates an enabled type 0 row or steps a type 5 row
                    // forward; in mode 1 it reports soft key 0 when one is set.
                    if (mapKey == Canvas.KEY_NUM5) {
                        if (this.layoutMode == 0) {
                            if (this.selectedIndex != -1) {
                                if (this.itemFlags[this.selectedIndex] != 1) {
                                    if (this.itemTypes[this.selectedIndex] == 0) {
                                        result = 1;
                                    }
                                    else if (this.itemTypes[this.selectedIndex] == 5) {
                                        this.itemOptionIndex[this.selectedIndex] = (this.itemOptionIndex[this.selectedIndex] + 1) % this.itemOptionCounts[this.selectedIndex];
                                        result = 1;
                                    }
                                }
                            }
                        }
                        else if (this.softKeyIndices[0] != -1) {
                            result = 0;
                            key = this.softKeyIndices[0];
                        }
                    }
                    else if (mapKey == Canvas.KEY_NUM2) {
                        if (this.layoutMode == 0) {
                            final int prevSelectable = this.prevSelectable(this.selectedIndex);
                            if (prevSelectable != -1) {
                                this.focusItem(prevSelectable);
                                if (this.canScrollUp()) {
                                    this.primaryScrollBar.play(1, 1, true);
                                }
                                this.resetState();
                            }
                        }
                        else if (this.layoutMode == 1) {
                            this.scrollDirection = 2;
                            this.scrollPhase = 0;
                        }
                    }
                    else if (mapKey == Canvas.KEY_NUM8) {
                        if (this.layoutMode == 0) {
                            final int nextSelectable = this.nextSelectable(this.selectedIndex);
                            if (nextSelectable != -1) {
                                this.focusItem(nextSelectable);
                                if (this.canScrollDown()) {
                                    this.secondaryScrollBar.play(1, 1, true);
                                }
                                this.resetState();
                            }
                        }
                        else if (this.layoutMode == 1) {
                            this.scrollDirection = 1;
                            this.scrollPhase = 0;
                        }
                    }
                    break;
                }
                // On release, a scroll that has already moved stops now; otherwise phase 2 lets
                // tick scroll once more before it stops.
                case 1: {
                    if (this.scrollPhase == 1) {
                        this.scrollDirection = 0;
                        break;
                    }
                    this.scrollPhase = 2;
                    break;
                }
                // In mode 1 any soft key is reported back as a key event; in mode 0 soft key 1 is
                // reported as a key and soft key 0 activates an enabled selection. When both ids
                // match, the activation wins.
                case 3: {
                    if (this.layoutMode != 0) {
                        result = 0;
                        break;
                    }
                    if (key == this.softKeyIndices[1]) {
                        result = 0;
                    }
                    if (this.selectedIndex != -1 && this.itemFlags[this.selectedIndex] != 1 && key == this.softKeyIndices[0]) {
                        if (this.itemTypes[this.selectedIndex] == 5) {
                            this.itemOptionIndex[this.selectedIndex] = (this.itemOptionIndex[this.selectedIndex] + 1) % this.itemOptionCounts[this.selectedIndex];
                        }
                        result = 1;
                    }
                    break;
                }
            }
        }
        // pendingEvent[0] is the result and [1] holds the item command for result 1 or the key for
        // result 0.
        if (result != -1) {
            this.eventPending = true;
            this.pendingEvent[0] = result;
            if (result == 1) {
                this.pendingEvent[1] = this.itemCommands[this.selectedIndex];
            }
            else {
                this.pendingEvent[1] = key;
            }
        }
    }
    
    /**
     * Selects the first selectable item at or after index, wrapping, and resets the item ticker.
     * The scroll is computed from the row of index as passed and clamped to the first and last
     * page, so the row lands near the middle. With 5 rows per page, row 7 of 10 gives a first row
     * of 5.
     */
    public final void focusItem(final int index) {
        this.selectedIndex = this.nextSelectable(index - 1);
        if (this.selectedIndex == -1) {
            return;
        }
        this.itemTickerTimer = 0;
        this.itemTickerOffset = 0;
        this.itemTickerDirection = 0;
        if (this.contentHeight > this.viewportHeight) {
            final int firstRow = this.scrollOffset / this.rowHeight;
            final int totalRows = this.contentHeight / this.rowHeight;
            final int itemRow = this.itemLayout[(index << 2) + 1] / this.rowHeight;
            this.scrollOffset = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (this.pageItems >> 1)), itemRow - (this.pageItems - 1 >> 1)), 0), totalRows - this.pageItems) * this.rowHeight;
        }
        else {
            this.scrollOffset = 0;
        }
        this.itemTickerDirection = 0;
        this.itemTickerOffset = 0;
    }
    
    /**
     * Fills the rectangle with a vertical gradient in bands of step rows, each band coloured by
     * linear interpolation at its first row; the last band is shortened to fit. With height 10 and
     * step 3 the bands start at rows 0, 3, 6 and 9, and the last one is a single row.
     */
    public static void fillGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor, int step) {
        if (fromColor != toColor) {
            final int red = fromColor >> 16 & 0xFF;
            final int green = fromColor >> 8 & 0xFF;
            final int blue = fromColor & 0xFF;
            final int redDelta = (toColor >> 16 & 0xFF) - red;
            final int greenDelta = (toColor >> 8 & 0xFF) - green;
            final int blueDelta = (toColor & 0xFF) - blue;
            for (int row = 0; row < height; row += step) {
                if (row + step > height) {
                    step = height - row;
                }
                // Each channel moves from the start value to the end value across height - 1 rows,
                // so the last row reaches toColor exactly.
                graphics.setColor(red + row * redDelta / (height - 1), green + row * greenDelta / (height - 1), blue + row * blueDelta / (height - 1));
                graphics.fillRect(x, y + row, width, step);
            }
        }
        else {
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
        }
    }
    
    /**
     * A per-item override font set wins over defaultFonts.
     */
    private Object[] fontFor(final int index) {
        if (this.itemFontOverrides != null && this.itemFontOverrides[index] != null) {
            return this.itemFontOverrides[index];
        }
        return this.defaultFonts;
    }
    
    // Moves the ticker one pixel per 40 ms back and forth, overshooting both ends by 25 steps as a pause.
    private void updateTicker(final int elapsed, final int textWidth, final int visibleWidth) {
        int range;
        if ((range = textWidth - visibleWidth) <= 0) {
            this.tickerOffset = 0;
            return;
        }
        range += 25;
        this.tickerTimer -= elapsed;
        while (this.tickerTimer < 0) {
            if (this.tickerDirection == 1) {
                ++this.tickerOffset;
            }
            else {
                --this.tickerOffset;
            }
            if (this.tickerOffset > range) {
                this.tickerOffset = range;
                this.tickerDirection = 0;
            }
            else if (this.tickerOffset < -25) {
                this.tickerOffset = -25;
                this.tickerDirection = 1;
            }
            this.tickerTimer += 40;
        }
    }
    
    /**
     * Draws one item at x, y: the selection bar in mode 0, the label, and for type 5 the current
     * option in its column. A blink pattern can hide the label and option, but not the selection
     * bar.
     */
    private void paintItem(final Graphics graphics, final int index, final int x, final int y, final int width, final int height, final int baseX) {
        final int labelWidth = this.itemWidths[index];
        int indent = this.itemIndents[index];
        if (this.layoutMode == 1 && labelWidth > 0) {
            indent = 0;
        }
        else if (this.layoutMode == 0 && index == this.selectedIndex) {
            graphics.setColor(this.selectionColor);
            graphics.fillRect(baseX + this.contentInsetX, y, this.contentWidth, height);
        }
        // Blink patterns alternate visible and hidden durations.
        boolean hidden = false;
        final int[] pattern;
        if (this.itemBlinkPatterns != null && (pattern = this.itemBlinkPatterns[index]) != null) {
            int total = 0;
            for (int i = 0; i < pattern.length; ++i) {
                total += pattern[i];
            }
            final int phase = this.blinkTimer % total;
            int elapsed = 0;
            for (int i = 0; i < pattern.length; ++i) {
                elapsed += pattern[i];
                if (phase < elapsed) {
                    hidden = (i & 0x1) == 0x1;
                    break;
                }
            }
        }
        if (hidden) {
            return;
        }
        int labelX = x + indent;
        // Right alignment places a mode 0 label against the right end of its row, while mode 1
        // starts at x and paintLabel aligns each line.
        if ((this.itemAlign & 0x4) != 0x0) {
            if (this.layoutMode == 0) {
                labelX = x + width - labelWidth - indent;
            }
            else {
                labelX = x;
            }
        }
        this.paintLabel(graphics, index, labelX, y, labelWidth, height);
        if (this.itemTypes[index] == 5) {
            final int optionWidth = this.itemTextWidths[index];
            final int iconWidth = this.itemIconWidths[index];
            // The option text is drawn 4 pixels into its column, at the row's right edge or at its
            // left edge when right-aligned, and centred vertically.
            int optionX = x + width - optionWidth - iconWidth;
            if ((this.itemAlign & 0x4) != 0x0) {
                optionX = x;
            }
            final int option = this.itemOptionIndex[index];
            if (this.itemOptions[index] != null) {
                final Object[] fonts = this.fontFor(index);
                final int textHeight = AnimationPlayer.getTextHeight(fonts);
                final String s;
                if ((s = this.itemOptions[index][option]) != null) {
                    AnimationPlayer.drawText(fonts, graphics, s, optionX + iconWidth + 4, y + (height - textHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Draws the lines of item index, or the title when index is -2. Mode 1 item text is drawn line
     * by line with alignment; the title and mode 0 rows draw their first line centred vertically,
     * scrolled by the ticker when it is too wide.
     */
    private void paintLabel(final Graphics graphics, final int index, int x, final int y, final int width, final int height) {
        final String[] lines;
        if (index == -2) {
            lines = this.titleLines;
        }
        else {
            lines = this.itemWrappedLines[index];
        }
        if (lines != null) {
            x += 4;
            int lineFontHeight = this.itemFontHeight;
            Object[] fonts = this.itemFonts;
            if (index == -2) {
                lineFontHeight = this.headerWidth;
                fonts = this.headerFonts;
            }
            else if (this.layoutMode == 0) {
                fonts = this.fontFor(index);
                lineFontHeight = AnimationPlayer.getTextHeight(fonts);
            }
            if (index != -2 && this.layoutMode == 1) {
                // Only the lines inside the current clip are drawn.
                final int lineHeight = lineFontHeight + 1;
                final int clipY = graphics.getClipY();
                final int clipHeight = graphics.getClipHeight();
                int first = 0;
                if (y < clipY) {
                    first = (clipY - y) / lineHeight;
                }
                final int remaining = clipY + clipHeight - (y + first * lineHeight);
                final int last = Math.min(first + ((remaining == 0) ? 0 : ((remaining - 1) / lineHeight + 1)), this.itemWrappedLines[index].length);
                int indent = 0;
                int indentedLines = 0;
                if (this.layoutMode == 1) {
                    indent = this.itemIndents[index];
                    indentedLines = this.itemExtraOffsets[index];
                }
                final int align = this.itemAlign;
                for (int i = first; i < last; ++i) {
                    final String line = this.itemWrappedLines[index][i];
                    int lineX = x;
                    final int lineY = y + lineHeight * i;
                    // The first itemExtraOffsets lines are offset by the item indent; the
                    // remaining lines follow the centre or right alignment bits.
                    if (i < indentedLines) {
                        if ((align & 0x4) != 0x0) {
                            lineX += width - AnimationPlayer.stringWidth(fonts, line) - 4 - indent;
                        }
                        else {
                            lineX += indent;
                        }
                    }
                    else if ((align & 0x1) != 0x0) {
                        lineX += (width - AnimationPlayer.stringWidth(fonts, line) >> 1) - 4;
                    }
                    else if ((align & 0x4) != 0x0) {
                        lineX += width - AnimationPlayer.stringWidth(fonts, line) - 4;
                    }
                    AnimationPlayer.drawText(fonts, graphics, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                // Text wider than the box less 8 is clipped to the overlap of the current clip and
                // the box, then shifted left by the ticker offset, capped at the overflow;
                // negative offsets leave it unshifted.
                final int textY = y + (height - lineFontHeight >> 1);
                final int textWidth = AnimationPlayer.stringWidth(fonts, lines[0]);
                final boolean fits = textWidth <= width - 8;
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                if (!fits) {
                    final int clipRight = clipX + clipWidth;
                    final int clipBottom = clipY + clipHeight;
                    final int max = Math.max(clipX, x);
                    final int max2 = Math.max(clipY, y);
                    graphics.setClip(max, max2, Math.max(max, Math.min(clipRight, x + (width - 8))) - max, Math.max(max2, Math.min(clipBottom, y + height)) - max2);
                    if (index == -2) {
                        if (this.savedTitleTickerOffset >= 0) {
                            x -= Math.min(textWidth - (this.titleTextWidth - 8), this.savedTitleTickerOffset);
                        }
                    }
                    else if (index == this.selectedIndex && this.itemTickerOffset >= 0) {
                        x -= Math.min(textWidth - (this.itemWidths[index] - 8), this.itemTickerOffset);
                    }
                }
                AnimationPlayer.drawText(fonts, graphics, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
    
    /**
     * Registers the soft keys again for the current selection: soft key 0 is left out when the
     * selected item has flag 1. It also returns mode 1 to the top and restarts the item ticker
     * timer.
     */
    void resetState() {
        GameScreen.clearSoftKeys();
        int flag = 0;
        if (this.itemFlags != null && this.selectedIndex < this.itemFlags.length && this.selectedIndex != -1) {
            flag = this.itemFlags[this.selectedIndex];
        }
        if (this.softKeyIndices[0] != -1 && flag != 1) {
            GameScreen.setSoftKey(this.softKeyIndices[0], 0);
        }
        if (this.softKeyIndices[1] != -1) {
            GameScreen.setSoftKey(this.softKeyIndices[1], 0);
        }
        if (this.layoutMode == 1) {
            this.scrollOffset = 0;
        }
        this.itemTickerTimer = 0;
    }
    
    /**
     * Searches forward with wraparound starting after index, so -1 starts at item 0 and index
     * itself is checked last. It returns -1 after itemCount misses.
     */
    private int nextSelectable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            final int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                return -1;
            }
        } while (!this.isSelectable(index));
        return index;
    }
    
    /**
     * Searches backward with wraparound starting before index; -1 is treated as 0, so the search
     * starts at the last item.
     */
    private int prevSelectable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            final int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                return -1;
            }
        } while (!this.isSelectable(index));
        return index;
    }
    
    private boolean isSelectable(final int index) {
        return this.itemTypes[index] == 0 || this.itemTypes[index] == 5;
    }
    
    // Breaks text into lines that fit the width: at spaces, else after '.' or '/', and at each backslash-n pair.
    static String[] wrapText(final String s, final int width, final int reserved1, final int reserved2) {
        final char[] breakChars = { '.', '/' };
        // Element 2 of wrapContext holds a boolean[] whose first value, when set, takes 2 pixels
        // off the width.
        final int maxWidth = width - (((boolean[]) ItemList.wrapContext[2])[0] ? 2 : 0);
        int lineStart = 0;
        int segmentEnd = 0;
        final int length = s.length();
        final Vector vector = new Vector();
        // An empty string yields a single empty line.
        if (s.length() == 0) {
            vector.addElement(s);
        }
        while (segmentEnd < length) {
            if ((segmentEnd = s.indexOf("\\n", lineStart)) == -1) {
                segmentEnd = length;
            }
            boolean segmentDone = false;
            while (!segmentDone) {
                int end = lineStart;
                int lineWidth = 0;
                int afterSpace = -1;
                // Characters are added until the width is exceeded or the segment ends, so end
                // stops one character past the point that overflowed.
                while (lineWidth <= maxWidth && end < segmentEnd) {
                    final char ch = s.charAt(end);
                    lineWidth += ((Font) ItemList.wrapContext[0]).charWidth(ch);
                    ++end;
                    if (ch == ' ') {
                        afterSpace = end;
                    }
                }
                // A segment that fits ends the inner loop; otherwise the line breaks at the last
                // space seen, or, without a space, after the last '.' or '/' before the
                // overflowing character, or else just before that character.
                if (end == segmentEnd && lineWidth <= maxWidth) {
                    segmentDone = true;
                }
                else if (afterSpace != -1) {
                    end = afterSpace - 1;
                }
                else {
                    --end;
                    boolean found = false;
                    for (int k = end; k > lineStart && !found; --k) {
                        final char ch = s.charAt(k);
                        int c = breakChars.length;
                        while (--c >= 0 && !found) {
                            if (ch == breakChars[c]) {
                                end = k + 1;
                                found = true;
                            }
                        }
                    }
                }
                vector.addElement(s.substring(lineStart, end));
                // After a finished segment the two-character line break marker is skipped, and
                // after a break at a space the space itself is dropped.
                if (segmentDone && end < length) {
                    end += 2;
                }
                else if (afterSpace != -1) {
                    ++end;
                }
                lineStart = end;
            }
        }
        final String[] lines = new String[vector.size()];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = (String) vector.elementAt(i);
        }
        // The context is cleared, so it must be set again before every call.
        ItemList.wrapContext = null;
        return lines;
    }
    
    /**
     * Empties every slot but keeps the arrays and itemCount; removeItem may move the selection as
     * slots are cleared.
     */
    public final void clearItems() {
        if (this.itemTypes != null) {
            for (int i = 0; i < this.itemCount; ++i) {
                this.removeItem(i);
            }
        }
    }
}
