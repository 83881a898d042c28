/*
 * Holds four mutable public static endpoint strings, named for ad requests, assets, reporting and
 * hiding ads.
 */
package com.dradavex.newsflash;

public class NewsFlashConstants {
    public static String baseURL = "https://api.newsflash.example/prod/native/ad";
    public static String assetURL = "https://assets.newsflash.example/";
    public static String reportingURL = "https://api.newsflash.example/prod/native/report";
    public static String deletingURL = "https://api.newsflash.example/prod/native/hide";
}
