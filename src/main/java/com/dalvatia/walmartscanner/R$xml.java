package com.dalvatia.walmartscanner;

/**
 * Id of the XML file holding the remote config defaults.
 */
public abstract class R$xml {
    public static int remote_config_defaults = 0x7f130005;
}
