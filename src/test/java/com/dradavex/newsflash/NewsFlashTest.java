/*
 * Exercises NewsFlash's ad pipeline end to end against a local NewsFlashServer inside a landscape
 * MyActivity. requestJsonData sends game params to the server, and the returned ads are stored in
 * NativeAdManager placements. Images arrive through DownloadManager into a "NewsFlash" folder
 * under the files dir. Cards, features, lists and videos are then shown and closed, while reports
 * and hides reach the server. Every delegate callback is recorded as one string in calls, and
 * tests wait on and assert those exact strings. Robolectric's DownloadManager transfers nothing,
 * so hostDownloads fetches each request itself and DownloadsHost serves the written file back.
 * setUp resets NewsFlash's static state first.
 */
package com.dradavex.newsflash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.dradavex.newsflash.layouts.ListViewWithFeature;
import standin.NewsFlashServer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

// MyActivity runs landscape only.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NewsFlashTest {
    private NewsFlashServer server;
    private MyActivity activity;
    /**
     * Download request ids already served, so repeated polling passes fetch each request only
     * once.
     */
    private final Set<Long> served = new HashSet<Long>();
    /**
     * Ordered record of callbacks such as "image:news:0". The formats built in the delegate below
     * are part of every assertion.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The caller's delegate: every callback as one line. */
    private final NewsFlashDelegate delegate = new NewsFlashDelegate() {
        public void onJsonDataDownloaded(String placement) { calls.add("json:" + placement); }
        public void onJsonDataFailed(String placement, String description) { calls.add("jsonFailed:" + placement + ":" + description); }
        public void onImageDataDownloaded(String placement, int index) { calls.add("image:" + placement + ":" + index); }
        public void onImageDataFailed(String placement, int index, String description) { calls.add("imageFailed:" + placement + ":" + index + ":" + description); }
        public void onImageDataDownloadComplete(String placement) { calls.add("complete:" + placement); }
        public void onHandleIntent(String intent) { calls.add("intent:" + intent); }
        // The show, click and dismiss callbacks log the event name and then the data's JSON, e.g.
        // "NATIVEAD_DISMISS:{"id":"1"}", or "NETWORK_SHOW:null" when the data is null.
        public void onShowSucceeded(String event, JSONObject data) { calls.add(event + ":" + data); }
        public void onShowFailed(String event, JSONObject data) { calls.add(event + ":" + data); }
        public void onAdClicked(String event, JSONObject data) { calls.add(event + ":" + data); }
        public void onDismissed(String event, JSONObject data) { calls.add(event + ":" + data); }
    };

    /** The system's download provider, which DownloadManager.openDownloadedFile reads through. */
    public static class DownloadsHost extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Only openFile is used; the other provider methods return empty values.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The content URI ends in the download request id. The file is opened read-only at the
            // destination that request was given.
            DownloadManager.Request request = downloads().getRequest(ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = NewsFlashServer.get();
        // Reset so ads and recorded requests from an earlier test don't count in this one.
        server.reset();
        // NewsFlash copies these from NewsFlashConstants when loaded, which an earlier test may have done.
        for (String name : new String[] {"reportingURL", "deletingURL"}) {
            // Both fields are private statics on NewsFlash, so they are written through reflection
            // from NewsFlashConstants' public fields of the same name.
            Field field = NewsFlash.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, NewsFlashConstants.class.getField(name).get(null));
        }
        activity = GLHost.start();
        // Consent, the shown ad and all placements are static and would otherwise carry over from
        // the previous test.
        NewsFlash.consentSettings = null;
        NewsFlash.hasDataConsent = false;
        NewsFlash.currentAd = null;
        NativeAdManager.getInstance().clearAllNativeAds();
        NewsFlash.init(activity);
        NewsFlash.setDelegate(delegate);
        // Consent is granted by default; tests that need it withdrawn withdraw it themselves.
        NewsFlash.giveDataTrackingConsent(true);
        // Registered under the "downloads" authority so DownloadManager.openDownloadedFile reaches
        // DownloadsHost.
        Robolectric.setupContentProvider(DownloadsHost.class, "downloads");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static ShadowDownloadManager downloads() {
        // Goes through the activity NewsFlash holds, which is where its requests were enqueued.
        return shadowOf((DownloadManager) NewsFlash.getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Plays DownloadManager: fetches each new request's file, writes it where the request points, reports completion. */
    private void hostDownloads() throws Exception {
        // Ids 0 to 99 are probed one by one; a request with a higher id would never be served.
        for (long id = 0; id < 100; id++) {
            DownloadManager.Request request = downloads().getRequest(id);
            // served.add returns false for an id already handled, so a finished download is not
            // fetched or reported again.
            if (request == null || !served.add(id))
                continue;
            HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
            // Only a 200 writes the body to disk; any other code marks the request failed. Either
            // way the completion broadcast follows.
            if (con.getResponseCode() == 200) {
                try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
                    out.write(in.readAllBytes());
                }
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
            }
            // The extra carries the request id so the receiver can look up that request's status.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Runs the main looper (and the download host) until the delegate has had the call. */
    private void await(String call) throws Exception {
        // A ten-second limit; the failure message lists every callback seen so far.
        long deadline = System.currentTimeMillis() + 10000;
        while (!calls.contains(call)) {
            if (System.currentTimeMillis() > deadline)
                fail("no " + call + " in " + calls);
            // Each pass runs queued main-thread work, serves any new downloads, then sleeps
            // briefly so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            hostDownloads();
            Thread.sleep(5);
        }
        // One more idle runs anything the awaited callback queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the list reaches the size, e.g. server reports that are sent in the background
     * after a show or click.
     */
    private static void awaitSize(List<?> list, int size) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (list.size() < size) {
            if (System.currentTimeMillis() > deadline)
                fail("only " + list);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * An 8x8 PNG filled with one colour. Different colours give different bytes for image and
     * icon, so each can be matched after download.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves ad id's image and icon and adds the ad with its advertiser data. */
    private void imageAd(int id, String advertiser) throws Exception {
        // For id 1 the files are "img1.png" and "icon1.png", the same names they keep in the cache
        // folder.
        server.putFile("img" + id + ".png", png(0xff0000ff));
        server.putFile("icon" + id + ".png", png(0xff00ff00));
        server.addAd(id, "Title " + id, "Body " + id, "img" + id + ".png", "icon" + id + ".png", new JSONObject(advertiser));
    }

    /**
     * Adds ads 1 to count and requests them with load_images=true so their images download. It
     * waits for the whole placement, then returns the ad at index 0.
     */
    private NativeAd loadImageAds(String advertiser, int count) throws Exception {
        for (int id = 1; id <= count; id++)
            imageAd(id, advertiser);
        NewsFlash.requestJsonData("news", "game=msm&load_images=true");
        await("complete:news");
        return NewsFlash.getNativeAd("news", 0);
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View view(String name) {
        // Searches the whole window, so views added over the activity are found; it returns null
        // once a view is removed.
        return activity.getWindow().getDecorView().getRootView().findViewById(id(name));
    }

    /** The named list once its adapter is attached. */
    private ListView awaitList(String name) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        ListView list = (ListView) view(name);
        // Stops at the deadline without failing; a missing adapter shows up in the caller's
        // assertions.
        while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    // ---- jobs ----

    @Test
    public void withoutConsentNoRequestIsMade() throws Exception {
        server.addAd(1, "One", "Body", "", "", null);
        NewsFlash.giveDataTrackingConsent(false);
        NewsFlash.requestJsonData("news", "game=msm");
        // The failure is reported before any looper pass, and no request reaches the server.
        assertTrue(calls.toString(), calls.contains("jsonFailed:news:NewsFlash does not have data consent"));
        assertEquals(0, server.adRequests.size());

        NewsFlash.giveDataTrackingConsent(true);
        NewsFlash.requestJsonData("news", "game=msm");
        await("complete:news");
        // Once consent is granted, the same request goes through.
        assertEquals(1, server.adRequests.size());
    }

    @Test
    public void requestSendsGameParamsAndDeviceFieldsAndLoadsTheAds() throws Exception {
        server.addAd(1, "One", "Body one", "", "", null);
        server.addAd(2, "Two", "Body two", "", "", null);
        NewsFlash.requestJsonData("news", "game=msm&start=0&range=2");
        await("complete:news");

        Map<String, String> sent = server.adRequests.get(0);
        assertEquals("news", sent.get("placement"));
        assertEquals("msm", sent.get("game"));
        assertEquals("2", sent.get("range"));
        // gameVersion, versionCode, news_sessions and the device fields are added by NewsFlash;
        // they were not in the query.
        assertEquals("2.0.5", sent.get("gameVersion"));
        assertEquals("1000", sent.get("versionCode"));
        assertEquals("0", sent.get("news_sessions"));
        assertTrue(sent.toString(), sent.containsKey("androidID") && sent.containsKey("screen_x") && sent.containsKey("lang"));
        // Without load_images each ad is kept without its images, reported as an image failure.
        assertEquals("[json:news, imageFailed:news:0:load_images=true was not passed on load, "
                + "imageFailed:news:1:load_images=true was not passed on load, complete:news]", calls.toString());
        // The game name comes from the request's game param.
        assertEquals("msm", NewsFlash.getGameName());
    }

    @Test
    public void aRequestWhileBusyWaitsAndANewerOneReplacesIt() throws Exception {
        server.addAd(1, "One", "Body", "", "", null);
        // "b" arrives while "a" is in flight and waits; "c" then replaces it. Only a and c reach
        // the server, and b gets no callback.
        NewsFlash.requestJsonData("a", "game=msm");
        NewsFlash.requestJsonData("b", "game=msm");
        NewsFlash.requestJsonData("c", "game=msm");
        await("complete:c");
        assertEquals("a", server.adRequests.get(0).get("placement"));
        assertEquals("c", server.adRequests.get(1).get("placement"));
        assertEquals(2, server.adRequests.size());
        assertFalse(calls.contains("json:b"));
    }

    @Test
    public void imagesAreDownloadedThroughDownloadManagerIntoTheCache() throws Exception {
        NativeAd ad = loadImageAds("{}", 1);
        assertTrue(calls.toString(), calls.contains("image:news:0"));
        // Cached files keep the names the server served them under.
        File cache = new File(activity.getFilesDir(), "NewsFlash");
        assertEquals(new File(cache, "img1.png").getPath(), ad.getMainFilePath());
        assertEquals(new File(cache, "icon1.png").getPath(), ad.getIconFilePath());
        assertArrayEquals(png(0xff0000ff), Files.readAllBytes(new File(ad.getMainFilePath()).toPath()));
        // The icon bytes read back equal the bytes served.
        assertArrayEquals(png(0xff00ff00), ad.getIconImgData());
        assertTrue(NewsFlash.isPlacementLoaded("news"));
    }

    @Test
    public void placementLookups() throws Exception {
        // Before loading, lookups return false or null rather than throwing.
        assertFalse(NewsFlash.isPlacementLoaded("news"));
        assertNull(NewsFlash.getFirstIcon("news"));
        NativeAd first = loadImageAds("{}", 2);
        assertEquals(1, first.getUniqueId());
        // getNativeAdById matches unique ids (2 exists, 3 doesn't), while getNativeAd is by
        // position, so index 2 of two ads is null.
        assertEquals(2, NewsFlash.getNativeAdById("news", 2).getUniqueId());
        assertNull(NewsFlash.getNativeAdById("news", 3));
        assertNull(NewsFlash.getNativeAd("news", 2));
        assertEquals(first.getIconFilePath(), NewsFlash.getFirstIcon("news"));

        // ad_list keeps load order; an unknown placement gives an empty string rather than JSON.
        JSONObject json = new JSONObject(NewsFlash.getNativePlacementJson("news"));
        assertEquals("news", json.getString("placement_name"));
        assertEquals(2, json.getJSONArray("ad_list").length());
        assertEquals("Title 2", json.getJSONArray("ad_list").getJSONObject(1).getString("title"));
        assertEquals("", NewsFlash.getNativePlacementJson("other"));
    }

    @Test
    public void nativeCardReportsImpressionAndItsActionSendsTheBbbIntent() throws Exception {
        // The click_url in the advertiser data is what onHandleIntent later receives.
        NativeAd ad = loadImageAds("{\"click_url\":\"bbb://store/monster\"}", 1);
        NewsFlash.showNativeCardForAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view("fullscreenview_landscape_native"));
        assertTrue(calls.toString(), calls.contains("NETWORK_SHOW:{\"id\":\"1\"}"));
        // The impression report is posted in the background, hence the wait.
        awaitSize(server.reports, 1);
        assertEquals("impression", server.reports.get(0).get("action"));
        assertEquals("1", server.reports.get(0).get("ad_id"));
        assertEquals("news", server.reports.get(0).get("placement"));

        // One tap gives the intent callback, the click and dismiss events, removes the card, and
        // sends a "click" report as the second report.
        view("fullscreenview_landscape_actionBtn").performClick();
        assertTrue(calls.toString(), calls.contains("intent:bbb://store/monster"));
        assertTrue(calls.contains("NATIVEAD_CLICK:{\"id\":\"1\"}"));
        assertTrue(calls.contains("NATIVEAD_DISMISS:{\"id\":\"1\"}"));
        assertNull(view("fullscreenview_landscape_native"));
        // The closed card no longer takes the back key.
        assertFalse(NewsFlash.onBackPressed());
        awaitSize(server.reports, 2);
        assertEquals("click", server.reports.get(1).get("action"));
    }

    @Test
    public void featureShowsTheAdAndCloses() throws Exception {
        NativeAd ad = loadImageAds("{}", 1);
        // Saved to check that closing the feature restores the requested orientation.
        int before = activity.getRequestedOrientation();
        NewsFlash.showFeature(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title 1", ((android.widget.TextView) view("featureview_landscape_title")).getText().toString());
        assertTrue(calls.contains("NETWORK_SHOW:{\"id\":\"1\"}"));

        view("featureview_landscape_closeBtn").performClick();
        assertNull(view("featureview_landscape_native"));
        assertTrue(calls.contains("NATIVEAD_DISMISS:{\"id\":\"1\"}"));
        assertEquals(before, activity.getRequestedOrientation());
    }

    @Test
    public void adListShowsEveryAdAndCloses() throws Exception {
        loadImageAds("{}", 2);
        NewsFlash.showNativeAdList("news");
        // The list's show event carries no data, logged as "null"; its dismiss carries {}.
        assertTrue(calls.contains("NETWORK_SHOW:null"));
        ListView list = awaitList("scrollviewselectfeature_landscape_listView");
        // The logo header and one row per ad; the first ad is featured.
        assertEquals(3, list.getAdapter().getCount());
        // The description shows the first ad's body because that ad is the featured one.
        assertEquals("Body 1", ((android.widget.TextView) view("scrollviewselectfeature_landscape_description")).getText().toString());

        view("scrollviewselectfeature_landscape_closeBtn").performClick();
        assertNull(view("scrollviewselectfeature_landscape_native"));
        assertTrue(calls.toString(), calls.contains("NATIVEAD_DISMISS:{}"));
    }

    @Test
    public void listWithFeatureShowsARowPerAdAndEachRowOpensItsAd() throws Exception {
        loadImageAds("{}", 3);
        new ListViewWithFeature(activity, "news", delegate, true).show(null);
        ListView list = awaitList("scrollviewwithfeature_landscape_listView");
        assertTrue(calls.toString(), calls.contains("NETWORK_SHOW:null"));
        // The logo header, then each ad's row.
        for (int position = 1; position <= 3; position++)
            assertEquals("Title " + position, ((TextView) list.getChildAt(position).findViewById(id("scrollviewwithfeature_landscape_listItem_titleText"))).getText().toString());
        // A tap on the last row asks for its item id.
        assertEquals(2, list.getItemIdAtPosition(3));

        // The first ad's row, scrolled round to the third ad, whose icon is gone (which decodes to null).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        new File(NewsFlash.getNativeAd("news", 2).getIconFilePath()).delete();
        // The first ad's row view is reused for position 3, as scrolling would do.
        View row = list.getAdapter().getView(3, list.getChildAt(1), list);
        row.findViewById(id("scrollviewwithfeature_landscape_listItem_gameBtn")).performClick();
        // The exception report names the ad whose button was tapped, id 3.
        assertTrue(calls.toString(), calls.contains("NETWORK_EXCEPTION:{\"exception\":\"Bitmap is null\",\"id\":\"3\"}"));
    }

    @Test
    public void videoPlaysToTheEndThenShowsTheCardThatBackCloses() throws Exception {
        // extra_data is a JSON string inside the advertiser JSON; video_skip_time 0 is set there.
        NativeAd ad = loadImageAds("{\"video\":{\"url\":\"https://www.youtube.com/watch?v=abc\"},\"extra_data\":\"{\\\"video_skip_time\\\":0}\"}", 1);
        NewsFlash.showVideoForAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view("yt_view") instanceof YouTubePlayerView);
        assertTrue(calls.toString(), calls.contains("NETWORK_SHOW:{\"id\":\"1\"}"));
        awaitSize(server.reports, 1);
        assertEquals("impression", server.reports.get(0).get("action"));

        // Advancing the clock past VIDEO_SECONDS lets the video end, which removes the player
        // frame and shows the end card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((long) YouTubePlayerView.VIDEO_SECONDS + 1));
        assertNull(view("yt_frameLayout"));
        assertNotNull(view("fullscreenview_landscape_native"));
        // The back key closes the end card.
        activity.onBackPressed();
        assertNull(view("fullscreenview_landscape_native"));
        assertTrue(calls.toString(), calls.contains("NATIVEAD_DISMISS:{\"id\":\"1\"}"));

        // A player error ends the video as a failed show.
        NewsFlash.showVideoForAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        Field listeners = YouTubePlayerView.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The listener list is copied first, so listeners removed during onError don't disturb the
        // loop.
        for (YouTubePlayerListener listener : new ArrayList<YouTubePlayerListener>((List<YouTubePlayerListener>) listeners.get(view("yt_view"))))
            listener.onError(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER);
        assertNull(view("yt_frameLayout"));
        // The failure reason is the PlayerError constant's name.
        assertTrue(calls.toString(), calls.contains("NETWORK_SHOW_FAILED:{\"reason\":\"VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER\"}"));
    }

    @Test
    public void clickOpensOtherUrlsAndDeleteIsReportedAsHide() throws Exception {
        loadImageAds("{\"click_url\":\"https://example.com/game\"}", 1);
        // With an https click_url, the click starts an ACTION_VIEW activity for that URL and sends
        // a "click" report.
        NewsFlash.reportNativeAdClick(1, "news");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/game", opened.getDataString());
        awaitSize(server.reports, 1);
        assertEquals("click", server.reports.get(0).get("action"));

        // A delete is sent to the hide endpoint with action "delete" and the ad id.
        NewsFlash.reportNativeAdDelete(1, "news");
        awaitSize(server.hides, 1);
        assertEquals("delete", server.hides.get(0).get("action"));
        assertEquals("1", server.hides.get(0).get("ad_id"));
    }

    @Test
    public void backPressDismissesTheShownCardFirst() throws Exception {
        // With nothing shown, the back key is not consumed.
        assertFalse(NewsFlash.onBackPressed());
        NativeAd ad = loadImageAds("{}", 1);
        NewsFlash.showNativeCardForAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertNull(view("fullscreenview_landscape_native"));
        assertTrue(calls.contains("NATIVEAD_DISMISS:{\"id\":\"1\"}"));
        // Back dismisses the card and clears currentAd, but does not finish the activity.
        assertNull(NewsFlash.currentAd);
        assertFalse(activity.isFinishing());
    }

    // ---- rules ----

    @Test
    public void startAndRangeAreClampedToTheResponse() throws Exception {
        for (int id = 1; id <= 3; id++)
            server.addAd(id, "Ad " + id, "Body", "", "", null);
        // A start past the end moves back to the last item, and range is cut to what is left.
        NewsFlash.requestJsonData("news", "game=msm&start=5&range=2");
        await("complete:news");
        assertEquals(1, NativeAdManager.getInstance().getNativeAdPlacement("news").getNativeAds().size());
        assertEquals(3, NewsFlash.getNativeAd("news", 0).getUniqueId());

        // A range past the count is cut to the count, then to the items after start.
        calls.clear();
        // Range 9 is cut to 3, then to the 2 ads after start 1. The placement then holds ads 2 and
        // 3, with ad 2 at index 0 and the earlier ad 3 gone.
        NewsFlash.requestJsonData("news", "game=msm&start=1&range=9&clear_cache=true");
        await("complete:news");
        assertEquals(2, NativeAdManager.getInstance().getNativeAdPlacement("news").getNativeAds().size());
        assertEquals(2, NewsFlash.getNativeAd("news", 0).getUniqueId());
    }

    @Test
    public void splitQuery() throws Exception {
        // The repeated key keeps its last value, 2. Only the first '=' splits, so b keeps "x=y".
        // Values are URL-decoded, and a bare key maps to an empty string.
        Map<String, String> pairs = NewsFlash.splitQuery("a=1&b=x=y&c=%20z&a=2&flag");
        assertEquals("{a=2, b=x=y, c= z, flag=}", pairs.toString());
        // A null string and a URL with no query both give an empty map.
        assertTrue(NewsFlash.splitQuery((String) null).isEmpty());
        assertTrue(NewsFlash.splitQuery(new URL("http://127.0.0.1/")).isEmpty());

        // Game params with a flag load as any others.
        server.addAd(1, "One", "Body", "", "", null);
        NewsFlash.requestJsonData("news", "game=msm&flag");
        await("complete:news");
        // A bare flag among game params causes no failure.
        assertFalse(calls.toString(), calls.toString().contains("jsonFailed"));
    }

    @Test
    public void consentIsStoredAndWithdrawingItClearsAdsAndReports() throws Exception {
        loadImageAds("{}", 1);
        // Read back from the stored preference.
        NewsFlash.hasDataConsent = false;
        NewsFlash.consentSettings = null;
        calls.clear();
        NewsFlash.requestJsonData("news", "game=msm");
        assertTrue(calls.toString(), calls.contains("complete:news"));

        NewsFlash.giveDataTrackingConsent(false);
        // Withdrawing consent also empties loaded placements.
        assertFalse(NewsFlash.isPlacementLoaded("news"));
        assertNull(NewsFlash.getNativeAd("news", 0));
        // A report posted straight to the reporting URL is dropped without consent. doInBackground
        // runs here on the test thread.
        new NativeAdManager.SendPostRequest(NewsFlashConstants.reportingURL).doInBackground(new java.util.HashMap<String, Object>(Collections.singletonMap("a", (Object) "1")));
        assertEquals(0, server.reports.size());

        // Withdrawn after a restart, before anything read the stored grant.
        NewsFlash.giveDataTrackingConsent(true);
        // The grant is stored, then in-memory state is cleared as on a fresh start. A withdrawal
        // made before anything reads the store must still win.
        NewsFlash.hasDataConsent = false;
        NewsFlash.consentSettings = null;
        NewsFlash.giveDataTrackingConsent(false);
        NewsFlash.requestJsonData("news", "game=msm");
        assertTrue(calls.toString(), calls.contains("jsonFailed:news:NewsFlash does not have data consent"));
    }

    @Test
    public void cachedImagesAreUsedWithoutADownload() throws Exception {
        loadImageAds("{}", 1);
        // Request count taken before loading a second placement with the same image names.
        int requests = downloads().getRequestCount();
        calls.clear();
        NewsFlash.requestJsonData("other", "game=msm&load_images=true");
        await("complete:other");
        assertTrue(calls.toString(), calls.contains("image:other:0"));
        // No new download request: the images come from the cache folder.
        assertEquals(requests, downloads().getRequestCount());
        NativeAd ad = NewsFlash.getNativeAd("other", 0);
        assertArrayEquals(png(0xff0000ff), ad.getMainImgData());
        assertEquals(new File(new File(activity.getFilesDir(), "NewsFlash"), "img1.png").getPath(), ad.getMainFilePath());
    }

    @Test
    public void anAdAlreadyInThePlacementIsNotAddedTwice() throws Exception {
        server.addAd(7, "First", "Body", "", "", null);
        // Both ads use id 7. The second is rejected as an image failure at index 1, and only
        // "First" is kept.
        server.addAd(7, "Again", "Body", "", "", null);
        NewsFlash.requestJsonData("news", "game=msm");
        await("complete:news");
        assertTrue(calls.toString(), calls.contains("imageFailed:news:1:Unable to add nativeAd to placement news"));
        assertEquals(1, NativeAdManager.getInstance().getNativeAdPlacement("news").getNativeAds().size());
        assertEquals("First", NewsFlash.getNativeAd("news", 0).getTitleText());

        // Also when the second copy finds the first one's images already cached.
        server.reset();
        // Serving the same id twice means the second copy finds the first one's images already
        // cached.
        imageAd(8, "{}");
        imageAd(8, "{}");
        NewsFlash.requestJsonData("images", "game=msm&load_images=true");
        await("complete:images");
        assertTrue(calls.toString(), calls.contains("imageFailed:images:1:Unable to add nativeAd to placement images"));
    }

    @Test
    public void anAdsOwnCloseButtonGraphicIsUsed() throws Exception {
        // The ad's extra_data names its own close graphic, which should take precedence over the
        // global one set next.
        NativeAd ad = loadImageAds("{\"extra_data\":\"{\\\"close_button\\\":\\\"cross_promo_newsflash_close\\\"}\"}", 1);
        ColorDrawable global = new ColorDrawable(0xff123456);
        NewsFlash.setCloseGraphic(global);
        NewsFlash.showNativeCardForAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view("fullscreenview_landscape_closeBtn").getBackground());
        // An identity check: the button's background is not the global drawable object.
        assertFalse(view("fullscreenview_landscape_closeBtn").getBackground() == global);
    }
}
