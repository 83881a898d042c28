/*
 * Keeps native ads grouped by placement name and gets their main and icon images onto the device
 * before reporting them to NewsFlash. createNativeAd builds an ad from the supplied fields. If
 * both images are already cached in the internal NewsFlash folder, it stores the ad at once;
 * otherwise it passes the ad to enqueue, which queues each non-empty image URL with the system
 * DownloadManager and records the download id in downloadMap. When a download finishes,
 * onDownloadComplete reads the bytes and routes them to loadImageSucceed or loadImageFailed, keyed
 * by that id. setContext must run before enqueue or onDownloadComplete, because both depend on the
 * DownloadManager it fetches.
 */
package com.dradavex.newsflash;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

public class NativeAdManager {

    private final static String LOG_TAG = "NativeAdManager";
    /**
     * Created lazily by getInstance. All state lives on this instance, so callers share it only by
     * going through getInstance.
     */
    private static NativeAdManager instance = null;
    /**
     * Maps placement name to placement. createNativeAd and loadImageSucceed add entries;
     * clearNativeAdCache and clearAllNativeAds remove them.
     */
    private HashMap<String, NativeAdPlacement> placementDictionary = new HashMap<String, NativeAdPlacement>();
    /**
     * Maps a DownloadManager id to the ad it belongs to. An ad with both images queued appears
     * under two ids, one per image, and each entry is removed by onDownloadComplete once that
     * download is handled.
     */
    private HashMap<Long, NativeAd> downloadMap = new HashMap<Long, NativeAd>();
    /**
     * Stays null until setContext runs. enqueue and onDownloadComplete check it and report a
     * failure instead of throwing.
     */
    private DownloadManager dm;

    private NativeAdManager() {}

    /**
     * Synchronized so that two threads calling it for the first time cannot create two managers.
     */
    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }

        return instance;
    }

    public void setContext(Context ctx) {
        dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Only the map entry is dropped and no files are deleted. A download still in flight for an ad
     * of this placement keeps its ad in downloadMap, so its later loadImageSucceed creates the
     * placement again.
     */
    public void clearNativeAdCache(String placementName) {
        placementDictionary.remove(placementName);
    }

    public void clearAllNativeAds() {
        placementDictionary.clear();
    }

    /**
     * Receives the completion broadcast for one download. A missing id extra becomes 0, which
     * matches no downloadMap entry, so failures for it are only logged.
     */
    public void onDownloadComplete(Context context, Intent intent) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "onDownloadComplete");
        long imgId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        byte[] imageData = null;

        if (dm != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(imgId);
            Cursor cursor = dm.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Any status other than successful, such as failed, goes to loadImageFailed with
                // the numeric status in the message.
                if (cursor.getInt(columnIndex) != DownloadManager.STATUS_SUCCESSFUL) {
                    loadImageFailed(imgId, "download manager status " + cursor.getInt(columnIndex));
                }
                else {
                    boolean readFailed = false;
                    try {
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Uri imgUri = Uri.parse(uriString);

                        NewsFlash.log(Log.DEBUG, LOG_TAG, "onDownloadComplete: " + imgUri.getPath());

                        // The file is opened through DownloadManager by id. The parsed URI is used
                        // only for the log line above.
                        ParcelFileDescriptor parcel = dm.openDownloadedFile(imgId);
                        FileInputStream fis = new FileInputStream(parcel.getFileDescriptor());
                        long size = parcel.getStatSize();

                        // getStatSize gives -1 when the size is unknown. imageData then stays
                        // null, and because no exception occurs, that null is still passed to
                        // loadImageSucceed.
                        if (size >= 0) {
                            imageData = new byte[(int) size];
                            int bytesRead = fis.read(imageData);

                            // The MD5 digest is used only for the debug log line.
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            byte[] md5sum = md.digest(imageData);
                            NewsFlash.log(Log.DEBUG, LOG_TAG, "checksum: " + toHexString(md5sum));
                            NewsFlash.log(Log.DEBUG, LOG_TAG, "Read " + bytesRead + " bytes from input stream ");
                        }
                        else {
                            Log.e(LOG_TAG, "Error getting file:  " + imgUri.getPath());
                        }

                        fis.close();
                        parcel.close();
                    } catch (Exception e) {
                        NewsFlash.log(1, LOG_TAG, "Error: " + e.getMessage());
                        loadImageFailed(imgId, e.getMessage());
                        readFailed = true;
                    }

                    if (!readFailed) {
                        loadImageSucceed(imgId, imageData);
                    }
                }
                cursor.close();
            }
            else {
                loadImageFailed(imgId,  "cursor is null");
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Runs on success and failure alike, after loadImageSucceed has already written its
            // own copy to internal storage.
            dm.remove(imgId);//deletes file from temporary 'Download' directory

        }
        else {
            loadImageFailed(imgId, "download manager is null");
        }

        // Removal comes last because loadImageSucceed and loadImageFailed both look up the ad in
        // downloadMap by this id.
        if (downloadMap != null) {
            downloadMap.remove(imgId);
        }
        else {
            Log.e(LOG_TAG, "onDownloadComplete: downloadMap is null");
        }
    }

    /**
     * The ad's key comes from advertiser_data's "id", and the cast requires that value to be an
     * Integer. When there is no id, jsonDataFailed is reported and nothing is stored.
     */
    public void createNativeAd(String placementName, String titleText, String mainText, String mainImgUrl, String iconImgUrl, String actionText, HashMap<String, Object> advertiser_data, String video_url, String extraData, String imageChecksum, String iconChecksum) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "createNativeAd");
        NativeAd ad = null;

        if (advertiser_data.containsKey("id")) {
            int uniqueId = (Integer) advertiser_data.get("id");
            ad = new NativeAd(uniqueId);
            ad.setTitleText(titleText);
            ad.setMainText(mainText);
            ad.setActionText(actionText);
            ad.setPlacementName(placementName);
            ad.setMainImgUrl(mainImgUrl);
            ad.setIconImgUrl(iconImgUrl);
            ad.setAdvertiserData(advertiser_data);
            ad.setVideoUrl(video_url);
            ad.setExtraData(extraData);

            // If the internal NewsFlash folder cannot be made, the ad is dropped and
            // imageDataFailed is reported.
            File directory = createDirectoryStructure();
            if (directory == null) {
                NewsFlash.imageDataFailed(placementName, "Could not create directory structure to store images for placement " + placementName);
                return;
            }

            String mainImgFilePath = "";
            String iconImgFilePath = "";

            // The cache file name is the URL's last path segment. For example, a URL whose path
            // ends in /a/b/banner.png maps to NewsFlash/banner.png, so URLs with the same last
            // segment share one cached file.
            if (!mainImgUrl.contentEquals("")) {
                File mainImgFile = new File(directory, Uri.parse(mainImgUrl).getLastPathSegment());

                // isInsideDirectory rejects a segment whose canonical path leaves the folder, such
                // as "..", so no file outside NewsFlash is read.
                if (mainImgFile.exists() && isInsideDirectory(directory, mainImgFile)) {
                    byte[] mainImgData = readImageFromStorage(mainImgFile);
                    mainImgFilePath = directory.getPath() + "/" + Uri.parse(mainImgUrl).getLastPathSegment();
                    // Only this local variable is rewritten to a file: URL, which makes isLocalUrl
                    // true below. The URL stored on the ad keeps its original value.
                    mainImgUrl = "file:/" + mainImgFilePath;
                    ad.setMainImgData(mainImgData);
                }
            }

            if (!iconImgUrl.contentEquals("")) {
                File iconImgFile = new File(directory, Uri.parse(iconImgUrl).getLastPathSegment());

                if (iconImgFile.exists() && isInsideDirectory(directory, iconImgFile)) {
                    byte[] iconImgData = readImageFromStorage(iconImgFile);
                    iconImgFilePath = directory.getPath() + "/" + Uri.parse(iconImgUrl).getLastPathSegment();
                    iconImgUrl = "file:/" + iconImgFilePath;
                    ad.setIconImgData(iconImgData);
                }
            }


            // Both URLs must be local. An empty URL counts as not local, so an ad with one empty
            // URL takes the download branch, and enqueue then skips the empty one.
            if (isLocalUrl(mainImgUrl) && isLocalUrl(iconImgUrl)) {
                //we have images locally
                NativeAdPlacement newPlacement;
                ad.setMainFilePath(mainImgFilePath);
                ad.setIconFilePath(iconImgFilePath);

                // Reusing an existing placement lets ads accumulate under one name. addNativeAd
                // refuses an ad the placement already contains.
                if (getInstance().placementDictionary.containsKey(ad.getPlacementName())) {
                    newPlacement = getInstance().placementDictionary.get(ad.getPlacementName());
                }
                else {
                    newPlacement = new NativeAdPlacement(ad.getPlacementName());
                }

                // put re-stores an existing placement under the same key, so it matters only for a
                // newly created one.
                if (newPlacement.addNativeAd(ad)) {
                    getInstance().placementDictionary.put(ad.getPlacementName(), newPlacement);
                    NewsFlash.imageDataDownloaded(ad.getPlacementName());
                }
                else {
                    NewsFlash.imageDataFailed(ad.getPlacementName(), "Unable to add nativeAd to placement " + ad.getPlacementName());
                }
            }
            else {
                //the images do not exist locally
                if (NewsFlash.loadImages) {
                    getInstance().enqueue(ad);//resumes and stored in placement when both imageUrls have been downloaded and stored
                }
                else {
                    // load_images=true was not passed therefore don't preemptively download images, just add it to placement
                    NativeAdPlacement newPlacement;
                    // Without preloading, the ad is stored with no image data and the caller is
                    // told images failed. NativeAdPlacement.loadImages can queue the downloads
                    // later.
                    if (getInstance().placementDictionary.containsKey(ad.getPlacementName())) {
                        newPlacement = getInstance().placementDictionary.get(ad.getPlacementName());
                    }
                    else {
                        newPlacement = new NativeAdPlacement(ad.getPlacementName());
                    }

                    if (newPlacement.addNativeAd(ad)) {
                        getInstance().placementDictionary.put(ad.getPlacementName(), newPlacement);
                        NewsFlash.imageDataFailed(ad.getPlacementName(), "load_images=true was not passed on load");
                    }
                    else {
                        NewsFlash.imageDataFailed(ad.getPlacementName(), "Unable to add nativeAd to placement " + ad.getPlacementName());
                    }
                }
            }

        }
        else {
            NewsFlash.jsonDataFailed(placementName, "No id found in ad");
            return;
        }
    }

    /**
     * For each non-empty URL, queues a hidden download to the app's external Downloads folder
     * under newsflash/tmp/<last segment> and records the id on the ad and in downloadMap. It
     * returns early when DownloadManager is missing, storage is not mounted, or a name escapes the
     * tmp folder; a bad icon name leaves an already queued main download running.
     */
    public void enqueue(NativeAd ad) {

        if (dm == null) {
            NewsFlash.log(1, LOG_TAG, "download manager is null");
            NewsFlash.imageDataFailed(ad.getPlacementName(), "download manager is null");
            return;
        }

        String mainImgUrl = ad.getMainImgUrl();
        String iconImgUrl = ad.getIconImgUrl();

        if (!isExternalStorageAvailable()) {
            NewsFlash.log(1, LOG_TAG, "unable to read/write to phone");
            NewsFlash.imageDataFailed(ad.getPlacementName(), "unable to read/write to phone");
            return;
        }

        if (!mainImgUrl.contentEquals("")) {
            // This relative path stays on the ad until loadImageSucceed replaces it with the
            // internal-storage path.
            ad.setMainFilePath("newsflash/tmp/" + Uri.parse(mainImgUrl).getLastPathSegment());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mainImgUrl));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationInExternalFilesDir(NewsFlash.getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, ad.getMainFilePath());
            File downloadsDir = NewsFlash.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The path is rebuilt by hand to match the destination DownloadManager will write to,
            // so the containment check examines the same file.
            File path = new File(downloadsDir.getAbsolutePath() + File.separator + ad.getMainFilePath());
            if (!isInsideDirectory(new File(downloadsDir, "newsflash/tmp"), path)) {
                NewsFlash.log(1, LOG_TAG, "invalid image name in mainImgUrl");
                NewsFlash.imageDataFailed(ad.getPlacementName(), "invalid image name in mainImgUrl");
                return;
            }
            // The parent folder is created before queuing so the destination folder exists when
            // DownloadManager writes the file.
            if (!path.getParentFile().exists()) {
                path.getParentFile().mkdirs();
            }


            // The id is stored on the ad so that loadImageSucceed can tell whether a finished
            // download is the main image or the icon.
            long mainImgId = dm.enqueue(request);
            ad.setMainImgId(mainImgId);
            try {
                downloadMap.put(mainImgId, ad);
            }
            catch (Exception e) {
                NewsFlash.log(1, LOG_TAG, "enqueue: downloadMap was null when adding mainImgUrl");
            }
        }

        if (!iconImgUrl.contentEquals("")) {
            // Same steps as for the main image, with the icon's path and id.
            ad.setIconFilePath("newsflash/tmp/" + Uri.parse(iconImgUrl).getLastPathSegment());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(iconImgUrl));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationInExternalFilesDir(NewsFlash.getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, ad.getIconFilePath());
            File downloadsDir = NewsFlash.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File path = new File(downloadsDir.getAbsolutePath() + File.separator + ad.getIconFilePath());
            if (!isInsideDirectory(new File(downloadsDir, "newsflash/tmp"), path)) {
                NewsFlash.log(1, LOG_TAG, "invalid image name in iconImgUrl");
                NewsFlash.imageDataFailed(ad.getPlacementName(), "invalid image name in iconImgUrl");
                return;
            }
            if (!path.getParentFile().exists()) {
                path.getParentFile().mkdirs();
            }


            long iconImgId = dm.enqueue(request);
            ad.setIconImgId(iconImgId);

            try {
                downloadMap.put(iconImgId, ad);
            }
            catch (Exception e) {
                NewsFlash.log(1, LOG_TAG, "enqueue: downloadMap was null when adding iconImgUrl");
            }
        }
    }

    /**
     * Appending the separator stops a sibling such as /x/NewsFlash2 from counting as inside
     * /x/NewsFlash. Canonical paths resolve ".." before the comparison. The directory itself is
     * not inside, and an IOException gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the scheme contains "file"; for example, "file:/" plus an absolute path parses
     * with scheme "file". An empty string gives false without parsing.
     */
    private static boolean isLocalUrl(String url) {
        if (url.contentEquals(""))
            return false;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return scheme.contains("file");
    }

    /**
     * MEDIA_MOUNTED is the state in which shared external storage can be both read and written.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null and logs when no placement has this name.
     */
    public NativeAdPlacement getNativeAdPlacement(String placementName) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "getNativeAdPlacement: " + placementName);

        if (placementDictionary.containsKey(placementName)) {
            return placementDictionary.get(placementName);
        }
        else {
            NewsFlash.log(1, LOG_TAG, "NativeAdPlacement: " + placementName + " does not exist.");
            return null;
        }
    }

    /**
     * Returns null, with a log line naming the missing piece, when either the placement or the id
     * within it is absent.
     */
    public NativeAd getNativeAd(int uniqueId, String placementName) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "getNativeAd: " + placementName + " id: " + uniqueId);

        NativeAdPlacement placement = getNativeAdPlacement(placementName);

        if (placement == null) {
            NewsFlash.log(1, LOG_TAG, "No native ad found for placement: " + placementName);
            return null;
        }
        else {
            NativeAd ad = placement.getAdById(uniqueId);
            if (ad == null) {
                NewsFlash.log(1, LOG_TAG, "No native ad found for id: " + uniqueId);
                return null;
            }
            else {
                return ad;
            }
        }
    }

    /**
     * Handles one finished download: stores its bytes on the ad as the main or icon image by
     * matching the id, then writes a copy to internal storage and keeps that path, or "" if the
     * write fails. An unknown id is only logged.
     */
    public void loadImageSucceed(long downloadId, byte[] imgData) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "loadImageSucceed");
        NativeAd ad;
        try {
            ad = downloadMap.get(downloadId);
        }
        catch (Exception e) {
            NewsFlash.log(1, LOG_TAG, "loadImageSucceeded: Download Map is null for id: " + downloadId);
            return;
        }

        if (ad == null) {
            NewsFlash.log(1, LOG_TAG, "nativeAd is null for id:" + downloadId);
            return;
        }

        if (ad.getMainImgId() == downloadId) {
            ad.setMainImgData(imgData);
            String imgName = Uri.parse(ad.getMainImgUrl()).getLastPathSegment();
            ad.setMainFilePath(writeImageToStorage(imgData, imgName, ad.getPlacementName()));
        }

        if (ad.getIconImgId() == downloadId) {
            ad.setIconImgData(imgData);
            String imgName = Uri.parse(ad.getIconImgUrl()).getLastPathSegment();
            ad.setIconFilePath(writeImageToStorage(imgData, imgName, ad.getPlacementName()));
        }

        // An empty URL counts as satisfied. With one URL set, the first completion finishes the
        // ad; with both set, only the second one does, so each ad is stored once.
        if ((ad.getMainImgUrl().contentEquals("") || ad.getMainImgData() != null)
                && (ad.getIconImgUrl().contentEquals("") || ad.getIconImgData() != null)) {

            NativeAdPlacement newPlacement;

            if (placementDictionary.containsKey(ad.getPlacementName())) {
                newPlacement = placementDictionary.get(ad.getPlacementName());
            }
            else {
                newPlacement = new NativeAdPlacement(ad.getPlacementName());
            }

            if (newPlacement.addNativeAd(ad)) {
                getInstance().placementDictionary.put(ad.getPlacementName(), newPlacement);
                NewsFlash.imageDataDownloaded(ad.getPlacementName());
            }
            else {
                // addNativeAd refuses an ad already in the placement, such as one queued again by
                // NativeAdPlacement.loadImages. updateImageData then copies the new bytes and
                // paths into the stored entry and sends its own completion notice.
                if (newPlacement.updateImageData(ad)) {
                    getInstance().placementDictionary.put(ad.getPlacementName(), newPlacement);
                }
                else {
                    NewsFlash.imageDataFailed(ad.getPlacementName(), "Unable to add nativeAd to placement " + ad.getPlacementName());
                }
            }
        }
    }

    /**
     * Reports the error for the ad's placement. The downloadMap entry is removed afterwards by
     * onDownloadComplete, not here.
     */
    public void loadImageFailed(long downloadId, String errorMessage) {
        NewsFlash.log(Log.DEBUG, LOG_TAG, "loadImageFailed");
        NativeAd ad;
        try {
            ad = downloadMap.get(downloadId);
        }
        catch (Exception e) {
            NewsFlash.log(1, LOG_TAG, "loadImageFailed: Download Map is null for id: " + downloadId);
            return;
        }

        if (ad == null) {
            NewsFlash.log(1, LOG_TAG, "nativeAd is null for id: " + downloadId);
            return;
        }
        else {
            NewsFlash.imageDataFailed(ad.getPlacementName(), errorMessage);
        }
    }

    /**
     * mkdir returns false when the folder already exists, so success is judged by exists()
     * instead.
     */
    private File createDirectoryStructure() {
        //create directory
        File newsflashDir = new File(NewsFlash.getActivity().getApplicationContext().getFilesDir(), "NewsFlash");
        newsflashDir.mkdir();
        if (!newsflashDir.exists()) {
            NewsFlash.log(1, LOG_TAG, "Could not create directory NewsFlash in internal storage");
            return null;
        }
        return newsflashDir;
    }

    /**
     * Overwrites any file with the same name in the NewsFlash folder. Returns the new file's path,
     * or "" on any failure, and areImagesLoaded treats "" as not loaded.
     */
    private String writeImageToStorage(byte[] imgData, String imgName, String placementName) {
        String imgPath = "";
        try {
            File directory = createDirectoryStructure();
            if (directory == null)
                return "";

            File file = new File(directory, imgName);
            if (!isInsideDirectory(directory, file)) {
                NewsFlash.log(1, LOG_TAG, "writeImageToStorage: invalid image name " + imgName);
                return "";
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(imgData);
            fileOutputStream.close();

            NewsFlash.log(Log.DEBUG, LOG_TAG, "Wrote " + imgData.length + " bytes into " + file.getPath());
            imgPath = file.getPath();
        }
        catch(Exception e) {
            NewsFlash.log(1, LOG_TAG, LOG_TAG + ": " + e.getMessage());
        }

        return imgPath;
    }

    /**
     * The buffer is sized from file.length(). On any exception an empty array is returned rather
     * than null, so the caller still sets non-null image data.
     */
    private byte[] readImageFromStorage(File file) {
        try {
            byte[] bytes = new byte[(int) file.length()];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));

            buf.read(bytes, 0, bytes.length);
            buf.close();

            return bytes;
        }
        catch (Exception e) {
            NewsFlash.log(1, LOG_TAG, "readImageFromStorage: " + e.getMessage());
        }
        return new byte[0];
    }


    private String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF drops the sign, so byte -1 becomes "ff", and a single digit is
            // padded, so 0x0A becomes "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * Receives the response body of a SendPostRequest.
     */
    public interface RequestListener {
        void onResponse(String response);
    }

    /**
     * POSTs the map in params[0] as key=value pairs on AsyncTask's background thread. The optional
     * listener is called on that same background thread with the response body.
     */
    public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void> {
        private String urlString;
        private RequestListener listener;

        public SendPostRequest(String urlString, RequestListener listener) {
           this.urlString = urlString;
           this.listener = listener;
        }

        public SendPostRequest(String urlString) {
           this.urlString = urlString;
           this.listener = null;
        }

        @Override
        public Void doInBackground(HashMap<String, Object>... params) {
           try {
               // Without data consent nothing is sent and the listener is not called.
               if (!NewsFlash.hasDataConsent) {
                    NewsFlash.log(1, LOG_TAG, "Cannot send post request. NewsFlash does not have data consent");
                    return null;
               }

               URL url = new URL(urlString);
               HttpURLConnection con = (HttpURLConnection) url.openConnection();
               con.setDoOutput(true);
               con.setRequestMethod("POST");

               StringBuilder postData = new StringBuilder();
               HashMap<String, Object> postDataParams = params[0];

               // For example, a=1 and b=x give "a=1&b=x&", with pairs in HashMap iteration order.
               for (String key : postDataParams.keySet()) {
                   postData.append(key);
                   postData.append("=");
                   postData.append(String.valueOf(postDataParams.get(key)));
                   postData.append("&");
               }

               // Drops the trailing "&". An empty map leaves an empty builder, so deleteCharAt(-1)
               // throws, the catch below handles it, and nothing is sent.
               postData.deleteCharAt(postData.length() - 1);
               String postDataStr = postData.toString();

               NewsFlash.log(Log.DEBUG, LOG_TAG, "Impression params: " + postDataStr);

               con.setRequestProperty("Content-Length", Integer.toString(postDataStr.getBytes().length));
               DataOutputStream wr = new DataOutputStream(con.getOutputStream());
               wr.writeBytes(postDataStr);
               wr.flush();
               wr.close();

               // HttpURLConnection throws here for error statuses such as 404, so those go to the
               // catch block and the listener is not called.
               InputStream in = con.getInputStream();
               BufferedReader reader = new BufferedReader(new InputStreamReader(in));

               String result ="";
               String line = "";

               while ((line = reader.readLine()) != null) {
                  // Each line keeps a trailing newline, so a non-empty result always ends in "\n".
                  result += (line + "\n");
               }

               in.close();
               reader.close();

               NewsFlash.log(Log.INFO, LOG_TAG, "result: " + result);
               if (listener != null) {
                   listener.onResponse(result);
               }
           }
           catch (Exception e) {
               NewsFlash.log(1, LOG_TAG, "could not send post request for url: " + urlString);
               e.printStackTrace();
           }

           return null;
        }
    }
}
