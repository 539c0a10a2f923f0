package com.draridex.stickersforwhatsapp.Classes;

/**
 * Counters of the ad gates in the three tabs: once a counter reaches its limit, an ad is shown
 * before the action (when one is ready).
 */
public class AdGate {
    public static int customCount = 1;
    public static int customLimit = 3;
    public static int folderCount = 1;
    public static int folderLimit = 3;
    public static int serverCount = 1;
    public static int serverLimit = 3;
}
