package com.dalvatia.walmartscanner;

/**
 * Ids of the string resources that the code reads.
 */
public abstract class R$string {
    public static int Interstitial_ID = 0x7f100002;
    public static int Subs_ID1 = 0x7f100007;
    public static int navigation_drawer_close = 0x7f100054;
    public static int navigation_drawer_open = 0x7f100055;
}
