package com.zallelix.xcahost.os;

import android.os.Build;

/**
 * Facts about the device the host runs on.
 */
public class OS {

    public enum AppMarket {
        GooglePlay,
        Amazon
    }

    /** The store this process buys through; decided once, from the maker, when the class loads. */
    public static AppMarket market = isAmazonDevice() ? AppMarket.Amazon : AppMarket.GooglePlay;

    /** "FireHD" on Amazon hardware, otherwise the model name. */
    public static String getDevice() {
        return isAmazonDevice() ? "FireHD" : Build.MODEL;
    }

    private static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
