package com.dalvatia.walmartscanner;

/**
 * Layout ids: compare_prices backs ComparePrices, list_item each watch-list row, and coupon_list
 * each coupon row.
 */
public abstract class R$layout {
    public static int activity_ad__purchase = 0x7f0c001c;
    public static int activity_item_page = 0x7f0c001d;
    public static int activity_main = 0x7f0c001e;
    public static int activity_splash = 0x7f0c001f;
    public static int alert_price_dialog = 0x7f0c0021;
    public static int compare_prices = 0x7f0c0025;
    public static int coupon_code = 0x7f0c0028;
    public static int coupon_list = 0x7f0c0029;
    public static int coupons = 0x7f0c002a;
    public static int exit_dialog = 0x7f0c003a;
    public static int list_item = 0x7f0c003d;
    public static int main_navigation = 0x7f0c003e;
    public static int qr__camera = 0x7f0c0061;
}
