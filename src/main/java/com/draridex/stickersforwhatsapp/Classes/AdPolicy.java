package com.draridex.stickersforwhatsapp.Classes;

/**
 * Counter of the ad gate before a sticker is saved: once it reaches its limit, a rewarded video is
 * shown first (when one is ready).
 */
public class AdPolicy {
    public static int counter = 1;
    public static int limit = 3;
}
