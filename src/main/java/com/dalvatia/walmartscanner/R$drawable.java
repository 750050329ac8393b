package com.dalvatia.walmartscanner;

/**
 * Drawable ids. photo is the placeholder and fallback for item images.
 */
public abstract class R$drawable {
    public static int photo = 0x7f0800a8;
    public static int walmartlogo = 0x7f0800b7;
}
