package com.yc.basis.http;

/**
 * Agreement pages the Me tab links to: user agreement, privacy policy and VIP agreement.
 */
public class BasisInfo {
    public static String xyUrl = "";
    public static String zcUrl = "";
    public static String hyxyUrl = "";
}
