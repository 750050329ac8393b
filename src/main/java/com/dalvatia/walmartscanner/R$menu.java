package com.dalvatia.walmartscanner;

/**
 * Menu ids. main_navigation is inflated into the compare screen's toolbar.
 */
public abstract class R$menu {
    public static int main_navigation = 0x7f0d0000;
    public static int menu_main = 0x7f0d0002;
    public static int share_menu = 0x7f0d0004;
}
