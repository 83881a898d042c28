/*
 * Displays a placement's native ads as a full-screen card with a selectable list of ads. A
 * placement with one ad goes to a FeatureView instead. With two or more, show inflates the card
 * over the activity's root view, locks orientation and starts PopulateTask, which builds one row
 * per ad off the UI thread and then fills the list, reveals the card, selects the first ad and
 * starts CycleTask. CycleTask advances the checked row every four seconds until a row tap, the
 * close button or an error stops it. Each selection goes through updateOnClick, which rebinds the
 * card's image, texts and click handlers to the chosen ad.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.layouts.layoutcomponents.AdjustableTextView;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewSelectFeatureAdapter;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewSelectFeatureItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListViewSelectFeature  extends NewsFlashAdDisplayer {
    /**
     * Adapter position of the row the user last tapped, so a repeat tap on the same row is
     * ignored. It is static, so all instances share it, and each constructor resets it to -1.
     */
    private static int selectedRow = -1;
    /**
     * Orientation requested before the card locked it. It is restored on close and on early exits
     * from show, and passed to the click handlers. Being static, it is overwritten by every
     * constructor and every show call.
     */
    private static int origOrientation;
    /**
     * An AsyncTask can be executed only once, so this single instance allows one auto-cycle run
     * per ListViewSelectFeature; cancelling it from any path stops that run for good.
     */
    private CycleTask cycleTask;

    /**
     * Reads the starting orientation from NewsFlash.getActivity(), since this constructor passes
     * no activity to the superclass.
     */
    public ListViewSelectFeature() {
        selectedRow = -1;
        cycleTask = new CycleTask();
        origOrientation = NewsFlash.getActivity().getRequestedOrientation();
        setLogTag("ListViewSelectFeature");
    }

    public ListViewSelectFeature(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBaseView) {
        super(activity, placement, delegate, isBaseView);
        // Orientation is taken from NewsFlash.getActivity() here, not from the activity argument;
        // show reads it again from activity before locking.
        origOrientation = NewsFlash.getActivity().getRequestedOrientation();
        this.cycleTask = new CycleTask();
        selectedRow = -1;

        setLogTag("ListViewSelectFeature");
    }

    @Override
    public void setLayoutName() {
        // Prefix for every resource lookup, built as "<layoutName>_<orientation>_<suffix>"; in
        // landscape the list is found by the name "scrollviewselectfeature_landscape_listView".
        this.layoutName = "scrollviewselectfeature";
    }

    /**
     * The ads shown come from the placement in NativeAdManager; nativeAd is only handed to
     * setCloseButtonClick and used for the id sent with the dismiss callback.
     */
    public void show(NativeAd nativeAd) {
        // Returns at once, without a callback here, when the superclass check reports a problem.
        if (checkForDefaultShowErrors())
            return;

        ArrayList<NativeAd> results;

        // Any exception during lookup, such as a placement the manager cannot resolve, is reported
        // as NETWORK_SHOW_FAILED rather than thrown to the caller.
        try {
            results = NativeAdManager.getInstance().getNativeAdPlacement(placement).getNativeAds();
        } catch (Exception e) {
            NewsFlash.log(1, LOG_TAG, "Error when trying to get ads from the NativeAdManager: " + e.getMessage());
            NewsFlash.log(2, LOG_TAG, "Error in show. No native Ads Found");
            JSONObject extra = new JSONObject();
            try {
                extra.put("reason", "show Call No Native Ads Found in NativeAdManager");
            } catch (Exception jsonError) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. No native Ads Found");
            }
            this.delegate.onShowFailed("NETWORK_SHOW_FAILED", extra);
            return;
        }

        if (results == null || results.size() == 0) {
            NewsFlash.log(2, LOG_TAG, "Error in show. No native Ads Found");
            JSONObject extra = new JSONObject();
            try {
                extra.put("reason", "show Call No Native Ads Found");
            } catch (Exception jsonError) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. No native Ads Found");
            }
            this.delegate.onShowFailed("NETWORK_SHOW_FAILED", extra);
            return;
        }

        // One ad needs no list, so a FeatureView built as a base view shows it; if that throws,
        // the failure is reported with the ad's unique id when the ad is not null.
        if(results.size() == 1){
            try{
                this.currentAd = results.get(0);
                // auto show feature view
                FeatureView fv = new FeatureView(activity, placement, delegate, true);
                fv.show(results.get(0));
                return;
            }catch(Exception e){
                NewsFlash.log(2, LOG_TAG, "Error calling FeatureView show");
                JSONObject extra = new JSONObject();
                try {
                    extra.put("reason", "FeatureView show failed");
                    if(results.get(0) != null)
                        extra.put("id", String.valueOf(results.get(0).getUniqueId()));
                } catch (Exception jsonError) {
                    NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. FeatureView show failed");
                }
                this.delegate.onShowFailed("NETWORK_SHOW_FAILED", extra);
                return;
            }
        }

        // Every ID is resolved by name for the current orientation; getIdentifier returns 0 when
        // no resource of that name exists.
        final int native_layout = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "layout", activity.getApplicationContext().getPackageName());
        final int native_layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
        final int closeBtnID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
        final int mainImgID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_mainImg", "id", activity.getApplicationContext().getPackageName());
        final int actionBtnID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_actionBtn", "id", activity.getApplicationContext().getPackageName());
        final int listViewID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_listView", "id", activity.getApplicationContext().getPackageName());
        final int backdropID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_backdrop", "id", activity.getApplicationContext().getPackageName());
        final int descripID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_description", "id", activity.getApplicationContext().getPackageName());

        //Lock Orientation
        origOrientation = activity.getRequestedOrientation();
        // The pre-lock orientation is stored in NewsFlash before locking; every early return below
        // sets it back on the activity.
        NewsFlash.setUnlockedOrentation(origOrientation);
        lockOrientation(activity);

        // The first ad is also the row that onPostExecute selects first, at adapter position 1
        // behind the header.
        this.currentAd = results.get(0);

        final ViewGroup myLayout = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // A layout that fails to inflate ends show with orientation restored and no delegate
        // callback.
        final View adView = inflateView(native_layout, myLayout);
        if(adView == null){	//checking to see if the layout can be loaded
            //unlock Orientation
            activity.setRequestedOrientation(origOrientation);
            return;
        }

        try {
            // The card is added fully transparent and stays hidden until onPostExecute sets the
            // native layout's alpha to 1. runOnUiThread adds it at once only when show runs on the
            // UI thread, and the findViewById calls below need it already attached.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    myLayout.addView(adView);
                    adView.setAlpha(0.0f);
                }
            });
        }catch (Exception e){
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
            JSONObject extra = new JSONObject();
            try {
                extra.put("exception", e.getMessage());
                extra.put("layout", this.LOG_TAG);
            } catch (Exception jsonError) {
                NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show");
            }
            this.delegate.onShowFailed("NETWORK_EXCEPTION", extra);
            if(adView != null){
                myLayout.removeView(adView);
            }
            //unlock Orientation
            activity.setRequestedOrientation(origOrientation);
            return;
        }

        AdjustableTextView descrip = ((AdjustableTextView)activity.findViewById(descripID));
        // Fixes the description view at its current height.
        descrip.setHeight(descrip.getHeight());

        // Only a base view keeps its backdrop visible.
        if(!this.isBaseView)
            setAlpha(backdropID, 0f);

        //close button
        if(!setCloseButtonImg(closeBtnID, null, true)){
            if(adView != null){
                myLayout.removeView(adView);
            }
            //unlock Orientation
            activity.setRequestedOrientation(origOrientation);
            return;
        }
        setCloseButtonClick(closeBtnID, native_layoutID, this.isBaseView, origOrientation, nativeAd);

        Button closeButton = ((Button)activity.findViewById(closeBtnID));
        // A View holds one OnClickListener, so this replaces any listener that setCloseButtonClick
        // put on the same button.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycling is stopped before the list is removed so later ticks stop selecting
                // rows; cancel(true) also interrupts CycleTask's sleep.
                cycleTask.cancel(true);
                //remove native ad layout
                View nativeAdLayout = activity.findViewById(native_layoutID);
                ((ViewGroup) nativeAdLayout.getParent()).removeView(nativeAdLayout);
                //report dismiss
                if (ListViewSelectFeature.this.isBaseView) {
                    // Only a base view restores orientation and reports the dismissal; otherwise
                    // the card is just removed.
                    NewsFlash.log(4, LOG_TAG, "on click set orientation: " + origOrientation);
                    activity.setRequestedOrientation(origOrientation);

                    JSONObject extra = new JSONObject();
                    try {
                        if(nativeAd != null)
                            extra.put("id", String.valueOf(nativeAd.getUniqueId()));
                    } catch (Exception jsonError) {
                        NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
                    }
                    ListViewSelectFeature.this.delegate.onDismissed("NATIVEAD_DISMISS", extra);
                }
            }
        });

        // The list fills asynchronously, and success is reported right away, before any rows
        // exist.
        new PopulateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.delegate.onShowSucceeded("NETWORK_SHOW", null);
    }

    /**
     * Keeps the list, rows and adapter in fields, because doInBackground returns null and
     * onPostExecute works from these fields.
     */
    private class PopulateTask extends AsyncTask<Void, Void, List<ListViewSelectFeatureItem>> {
        private List<ListViewSelectFeatureItem> rowItems;
        private ListView mylistview;
        private ListViewSelectFeatureAdapter adapter;
        private View loadingInd;

        /**
         * Runs on the UI thread when the task is started there; the loading indicator added here
         * is removed first thing in onPostExecute.
         */
        protected void onPreExecute() {

            try {
                final int layout = activity.getApplicationContext().getResources().getIdentifier("newsflashloadingindicator", "layout", activity.getApplicationContext().getPackageName());

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ViewGroup myLayout = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                        if (myLayout != null) {
                            loadingInd = activity.getLayoutInflater().inflate(layout, myLayout, false);
                            myLayout.addView(loadingInd);
                        }
                    }
                });
            } catch (Exception e) {
                NewsFlash.log(2, LOG_TAG, "problem in onPreExecute: " + e.getMessage());
            }
        }


        /**
         * Runs on a worker thread and reads the placement's ads again; every view change is posted
         * with runOnUiThread.
         */
        protected List<ListViewSelectFeatureItem> doInBackground(Void... v) {
            final int listViewID = activity.getApplicationContext().getResources().getIdentifier(layoutName +"_" + getStringOrientation(activity) +"_listView", "id", activity.getApplicationContext().getPackageName());

            ArrayList<NativeAd> results;

            try {
                results = NativeAdManager.getInstance().getNativeAdPlacement(ListViewSelectFeature.this.placement).getNativeAds();
            } catch (Exception e) {
                NewsFlash.log(1, LOG_TAG, "Error when trying to get ads from the NativeAdManager: " + e.getMessage());
                NewsFlash.log(2, LOG_TAG, "Error in show. No native Ads Found");
                JSONObject extra = new JSONObject();
                try {
                    extra.put("reason", "show Call No Native Ads Found in NativeAdManager");
                } catch (Exception jsonError) {
                    NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in show. No native Ads Found");
                }
                // This failure is sent to the delegate from the worker thread.
                ListViewSelectFeature.this.delegate.onShowFailed("NETWORK_SHOW_FAILED", extra);
                return null;
            }

            rowItems = new ArrayList<ListViewSelectFeatureItem>();

            // One row per ad in placement order; once the header is added, ad i sits at adapter
            // position i + 1.
            for (int i = 0; i < results.size(); i++) {
                NativeAd ad = results.get(i);
                ListViewSelectFeatureItem item = new ListViewSelectFeatureItem(ad, activity);
                rowItems.add(item);
            }

            mylistview = (ListView) activity.findViewById(listViewID);

            final int header_layout = activity.getApplicationContext().getResources().getIdentifier("scrollview_headerlogo", "layout", activity.getApplicationContext().getPackageName());
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View headerView;
            try{
                headerView = inflater.inflate(header_layout, null);
                final int native_layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
                final ViewGroup myLayout = (ViewGroup) activity.getWindow().getDecorView().getRootView();

                // This runnable is posted before doInBackground returns, so the header is in place
                // when onPostExecute calls setAdapter later on the same main queue.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mylistview.addHeaderView(headerView);
                        View native_card = myLayout.findViewById(native_layoutID);
                        int nativeHeight =  native_card.getHeight();
                        final int logo_image_layout = activity.getApplicationContext().getResources().getIdentifier("scrollview_headerlogo_image", "id", activity.getApplicationContext().getPackageName());
                        ImageView logoImage = (ImageView) mylistview.findViewById(logo_image_layout);
                        mylistview.setClickable(false);
                        logoImage.setClickable(false);

                        if(getStringOrientation(activity).equals("landscape")){
                            android.view.ViewGroup.LayoutParams params = logoImage.getLayoutParams();
                            // The logo height scales with the card's height: a 1000 px card gives
                            // an 80 px logo in landscape and 55 px (5.5%) in portrait.
                            params.height = (int) (nativeHeight * .08);
                        }
                        else{
                            android.view.ViewGroup.LayoutParams params = logoImage.getLayoutParams();
                            params.height = (int) (nativeHeight * .055);
                        }
                    }
                });
            }
            catch (Exception e){
                // On failure it returns before the adapter and item listener are set;
                // onPostExecute's later steps then throw and are logged there.
                return null;
            }

            adapter = new ListViewSelectFeatureAdapter(activity, rowItems);

            mylistview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header and is ignored. Tapping a new ad row stops
                    // auto-cycling for good and shows that ad.
                    if(position > 0){
                        if(position != selectedRow) {
                            selectedRow = position;
                            view.setSelected(true);
                            cycleTask.cancel(true);
                            updateOnClick(position, mylistview);
                        }
                    }

                }
            });

            return null;
        }

        /**
         * Runs on the UI thread: removes the loading indicator, attaches the adapter, reveals the
         * card, checks position 1 (the first ad), shows it and only then starts cycling. An
         * exception at any step is logged and the remaining steps are skipped.
         */
        protected void onPostExecute(List<ListViewSelectFeatureItem> v) {
            try {
                if (loadingInd != null) {
                    ViewGroup rootView = (ViewGroup) loadingInd.getParent();

                    if(rootView != null)
                        rootView.removeView(loadingInd);
                }
            } catch (Exception e) {
                NewsFlash.log(3, LOG_TAG, "could not remove loadingIndicator in onPostExecute: " + e.getMessage());
            }

            try{
                final int native_layoutID = ListViewSelectFeature.this.activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(ListViewSelectFeature.this.activity) + "_native", "id", ListViewSelectFeature.this.activity.getApplicationContext().getPackageName());
                mylistview.setAdapter(adapter);
                View myLayout = ListViewSelectFeature.this.activity.findViewById(native_layoutID);
                if(myLayout != null){
                    myLayout.setAlpha(1.0f);
                }
                mylistview.setItemChecked(1, true);
                updateOnClick(1, mylistview);
                cycleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }catch(Exception e){
                NewsFlash.log(2, LOG_TAG, "problem in onPostExecute: " + e.getMessage());
            }
        }
    }

    /**
     * Index is an adapter position counted with the header, so 1 is the first ad. The card is
     * rebound in order: main image, action text, description, then the click handlers. The first
     * setter that returns false ends the update and leaves later parts showing the previous ad.
     * Every caller runs it on the UI thread.
     */
    public void updateOnClick(final int index, ListView listview){
        // With a header present, ListView wraps the adapter in a HeaderViewListAdapter, so
        // position 1 maps to the first row item.
        ListViewSelectFeatureItem item = (ListViewSelectFeatureItem)listview.getAdapter().getItem(index);

        final int native_layout = ListViewSelectFeature.this.activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_native", "id", activity.getApplicationContext().getPackageName());
        final int mainImgID = ListViewSelectFeature.this.activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_mainImg", "id", ListViewSelectFeature.this.activity.getApplicationContext().getPackageName());
        final int actionBtnID = ListViewSelectFeature.this.activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_actionBtn", "id", ListViewSelectFeature.this.activity.getApplicationContext().getPackageName());
        final int descripID = ListViewSelectFeature.this.activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_description", "id", ListViewSelectFeature.this.activity.getApplicationContext().getPackageName());
        NativeAd ad = item.getNativeAd();
        //Load Main Image
        if(!setImage(mainImgID, ad.getMainFilePath(), ad))
        {
            return;
        }

        //Update button text
        if(!setButtonText(actionBtnID, ad.getActionText(), ad)) {
            return;
        }
        if(!setAdjustableText(descripID, ad.getMainText(), ad)) {
            return;
        }

        //Update button onClick
        if(!setActionNativeAdClick(actionBtnID, native_layout, true, ListViewSelectFeature.origOrientation, ad)){
            return;
        }
        if(!setActionNativeAdClick(mainImgID, native_layout, true, ListViewSelectFeature.origOrientation, ad))
        {
            return;
        }

    }

    /**
     * Waits four seconds, then moves the checked row on every four seconds. The loop stops when
     * the task is cancelled or when a UI-thread tick fails and sets error.
     */
    private class CycleTask extends AsyncTask<ListViewSelectFeature, Void, Void> {
        private boolean error = false;

        protected Void doInBackground(ListViewSelectFeature... v) {
            try {
                final int listViewID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_" + getStringOrientation(activity) + "_listView", "id", activity.getApplicationContext().getPackageName());
                Thread.sleep(4000);
                while (!isCancelled() && !error) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                ListView listview = (ListView) activity.findViewById(listViewID);
                                // The count includes the header, so the index wraps. With three
                                // ads the count is 4, and moving on from position 3 gives (3+1) %
                                // 4 = 0, which is the header and is bumped to 1.
                                int newIndex = (listview.getCheckedItemPosition() + 1) % listview.getAdapter().getCount();

                                if (newIndex == 0){
                                    //if on header
                                    newIndex++;
                                }
                                listview.setItemChecked(newIndex, true);
                                updateOnClick(newIndex, listview);
                                // Returning to the first ad scrolls to position 0 so the header
                                // logo comes back into view.
                                if(newIndex == 1){
                                    //if first ad smooth to top
                                    listview.smoothScrollToPosition(0);
                                }else{
                                    listview.smoothScrollToPosition(newIndex);
                                }
                            } catch (Exception e) {
                                error = true;
                            }
                        }
                    });
                    Thread.sleep(4000);
                }
            }catch(Exception e){
            }
            // An interrupt from cancel(true) during a sleep throws InterruptedException, which the
            // empty catch swallows, ending the task.
            return null;
        }
    }
}
