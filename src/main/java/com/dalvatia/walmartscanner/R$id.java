package com.dalvatia.walmartscanner;

/**
 * Ids of views and menu items looked up by the activities and adapters.
 */
public abstract class R$id {
    public static int AdProgressBar = 0x7f090001;
    public static int NoItemsAdded = 0x7f090007;
    public static int ProgressBar = 0x7f090008;
    /**
     * These menu items step the compare WebView back and forward through its history.
     */
    public static int action_item_back = 0x7f09003f;
    public static int action_item_forward = 0x7f090040;
    public static int action_scan = 0x7f090046;
    public static int adRemove_tools = 0x7f09004a;
    public static int adView = 0x7f09004b;
    public static int adView2 = 0x7f09004c;
    public static int allDataButton = 0x7f090053;
    public static int app1 = 0x7f09005b;
    public static int app2 = 0x7f09005c;
    public static int app3 = 0x7f09005d;
    public static int app4 = 0x7f09005e;
    public static int app_ads = 0x7f09005f;
    public static int app_noads = 0x7f090060;
    public static int banner_container = 0x7f090069;
    public static int cancel = 0x7f09007d;
    public static int code = 0x7f09008e;
    public static int comparePage = 0x7f090090;
    public static int couponBtn = 0x7f090098;
    public static int couponCopyBtn = 0x7f090099;
    public static int couponList = 0x7f09009a;
    public static int couponNotAvailable = 0x7f09009b;
    public static int couponShareBtn = 0x7f09009c;
    public static int couponTitle = 0x7f09009d;
    public static int currentdate = 0x7f09009f;
    public static int currentprice = 0x7f0900a0;
    public static int dateRangeSelector = 0x7f0900a4;
    public static int done = 0x7f0900b7;
    public static int drawer_layout = 0x7f0900c0;
    public static int drawer_layout2 = 0x7f0900c1;
    public static int editText = 0x7f0900c6;
    public static int exit = 0x7f0900cd;
    public static int fab = 0x7f0900d1;
    public static int graph = 0x7f0900de;
    /**
     * The app's own home id, distinct from android.R.id.home, which the toolbar up arrow sends.
     */
    public static int home = 0x7f0900e3;
    public static int icon = 0x7f0900e7;
    public static int iconItem = 0x7f0900e8;
    /**
     * imageButton is the delete control in each watch-list row. Its tag holds the row position.
     */
    public static int imageButton = 0x7f0900f4;
    public static int itemList = 0x7f0900fc;
    public static int maxdate = 0x7f090111;
    public static int maxprice = 0x7f090112;
    public static int mindate = 0x7f090116;
    public static int minprice = 0x7f090118;
    public static int model = 0x7f090119;
    public static int nav_scanItem = 0x7f09011e;
    public static int nav_searchItem = 0x7f09011f;
    public static int nav_send = 0x7f090120;
    public static int nav_share = 0x7f090121;
    public static int nav_view = 0x7f090122;
    public static int nav_watchList = 0x7f090124;
    public static int oneMonthButton = 0x7f090133;
    public static int oneYearButton = 0x7f090134;
    public static int price = 0x7f090146;
    /**
     * priceHistory is the row button that saves the selected SKU and opens ItemPage.
     */
    public static int priceHistory = 0x7f090147;
    public static int priceItem = 0x7f090148;
    /**
     * These arrows are shown according to the saved "PriceUpDownIcon" value for each SKU.
     */
    public static int price_down = 0x7f09014a;
    public static int price_up = 0x7f09014b;
    public static int prodHeader = 0x7f09014d;
    public static int productPage = 0x7f09014f;
    public static int progress1 = 0x7f090150;
    /**
     * progress2 is the compare screen's loading indicator. The WebView client shows and hides it.
     */
    public static int progress2 = 0x7f090151;
    public static int rateUs = 0x7f090155;
    public static int ratingBar = 0x7f090156;
    public static int ratingBarItem = 0x7f090157;
    public static int scrollView = 0x7f090168;
    public static int shareChartIcon = 0x7f090178;
    public static int sku = 0x7f090181;
    public static int switch1 = 0x7f0901a0;
    public static int switch2 = 0x7f0901a1;
    public static int switchIncreasedPrice = 0x7f0901a2;
    public static int switchReducedPrice = 0x7f0901a3;
    public static int threeMonthsButton = 0x7f0901c3;
    public static int title = 0x7f0901c5;
    public static int titleItem = 0x7f0901cb;
    public static int toolbar = 0x7f0901ce;
    public static int webView = 0x7f0901eb;
    /**
     * The WebView that shows search results on the compare screen.
     */
    public static int webViewCompare = 0x7f0901ec;
}
