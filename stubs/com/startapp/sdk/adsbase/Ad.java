// Stand-in for the StartApp ad SDK: the ad handed to display listeners.
package com.startapp.sdk.adsbase;

public class Ad {
}
