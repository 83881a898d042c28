package com.dradavex.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands DownloadManager's completion broadcast to NativeAdManager, which looks the id up among
 * the image downloads it queued.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NativeAdManager.getInstance().onDownloadComplete(context, intent);
    }
}
