package com.dalvatia.walmartscanner;

/**
 * Integer ids of the array resources that the code reads.
 */
public abstract class R$array {
    public static int consumerIds = 0x7f030000;
    public static int privateKeys = 0x7f030001;
    public static int priviateKeyVersions = 0x7f030002;
}
