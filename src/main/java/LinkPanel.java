import javax.microedition.lcdui.Image;

/**
 * The more-games panel of scenes 26 and 27: one page per link, turned with left and right,
 * plus a page for a link that could not be opened and one for an entry without a link.
 * GameScreen drives it and reads its state.
 */
public final class LinkPanel {

    // Text ids of the error and info pages.
    private static final int ERROR_TEXT = 279;
    private static final int INFO_TEXT = 280;

    // Rows of resource 0x50003, one column per page.
    public static int[][] layoutData;
    public static String[] links;
    public static ItemList[] menus;
    public static ItemList errorMenu;
    public static ItemList infoMenu;
    public static ItemList activeMenu;
    public static int selection;
    public static int shownIndex;
    public static int returnIndex;
    public static int confirmAction;
    public static String currentLink;
    public static int pageCount;
    public static int elapsed;
    public static Image leftArrow;
    public static Image rightArrow;

    /**
     * Builds a page for every link that is shown ("none" entries come as null and are left out).
     * Per page: the title text, the body text, the ItemList style and the alignment bits.
     */
    public static void build(int[] titles, int[] texts, int[] styles, int[] aligns, String[] allLinks,
            int confirm, int back) {
        // The error and info pages take the back action for their first soft key, so confirmAction
        // is the only stored key.
        confirmAction = confirm;
        leftArrow = Image.createImage(8, 16);
        rightArrow = Image.createImage(8, 16);
        // The first pass only counts the shown links, so links and menus are sized exactly. With
        // every entry null, pageCount is 0 and both arrays are empty.
        int count = 0;
        for (int i = 0; i < allLinks.length; i++) {
            if (allLinks[i] != null) {
                count++;
            }
        }
        links = new String[count];
        menus = new ItemList[count];
        pageCount = count;
        // With several pages the arrows take a column on each side.
        int margin = count > 1 ? rightArrow.getWidth() + 5 : 0;
        // With several pages and 8-pixel arrows the margin is 13, so each page is the screen width
        // minus 26.
        int w = GameScreen.getScreenWidth() - 2 * margin;
        int h = GameScreen.getScreenHeight() - GameScreen.getFontHeight();
        // page counts only the kept entries, so links[page] and menus[page] stay paired. Titles,
        // texts, styles and aligns are still read at the original index i.
        int page = 0;
        for (int i = 0; i < allLinks.length; i++) {
            if (allLinks[i] != null) {
                links[page] = allLinks[i];
                menus[page] = createPage(GameScreen.getText(titles[i]), GameScreen.getText(texts[i]),
                        styles[i], aligns[i], confirm, back, w, h);
                page++;
            }
        }
        // The error and info pages have no title, use the full screen width and have no second
        // soft key (-1).
        errorMenu = createPage(null, GameScreen.getText(ERROR_TEXT), 3, 3, back, -1,
                GameScreen.getScreenWidth(), h);
        infoMenu = createPage(null, GameScreen.getText(INFO_TEXT), 3, 3, back, -1,
                GameScreen.getScreenWidth(), h);
    }

    /**
     * One item holding the text, with key0 and key1 as the two soft-key actions, laid out at the
     * origin in w by h.
     */
    private static ItemList createPage(String title, String text, int style, int align, int key0, int key1,
            int w, int h) {
        ItemList page = new ItemList();
        page.setupItems(1, 1, align);
        page.setStyle(style);
        if (title != null) {
            page.setTitle(title, null, 1);
        }
        page.setItem(0, 1, text, -1);
        page.softKeyIndices[0] = key0;
        page.softKeyIndices[1] = key1;
        page.layoutWithOffset(0, 0, w, h);
        return page;
    }
}
