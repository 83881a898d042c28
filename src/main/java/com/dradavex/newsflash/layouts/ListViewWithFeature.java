/*
 * Shows a placement's native ads as an overlay on the activity window: a featured ad on top and a
 * scrolling list of ads below it. show reads the placement's ads from NativeAdManager. With no ads
 * it reports a failure to the delegate, and with exactly one it hands that ad to FeatureView. With
 * two or more it inflates an orientation-specific layout into the window, wires the first ad as
 * the feature and starts PopulateTask. PopulateTask shows a loading indicator, builds one list row
 * per ad off the UI thread, and then attaches the adapter.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewAdapter;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewWithFeatureItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Ad displayer that uses the "scrollviewwithfeature" resources; orientation is locked while its
 * overlay is being built.
 */
public class ListViewWithFeature extends NewsFlashAdDisplayer {

	public ListViewWithFeature() {
		super();
		setLogTag("ListViewWithFeature");
	}

	public ListViewWithFeature(Activity _activity, String _placement,
			NewsFlashDelegate _delegate, boolean isBaseView) {
		super(_activity, _placement, _delegate, isBaseView);
		setLogTag("ListViewWithFeature");
	}

	@Override
	public void setLayoutName() {
		// Every resource name used below is built as layoutName + "_" + the orientation string + a
		// suffix, such as "_native" or "_closeBtn".
		layoutName = "scrollviewwithfeature";
	}

	@SuppressWarnings("deprecation")
	@Override
	public void show(NativeAd ad) {
		NewsFlash.log(1, LOG_TAG, "show");
		// Returns early when the base class reports a precondition error; any reporting is left to
		// that check.
		if (checkForDefaultShowErrors()) {
			return;
		}

		ArrayList<NativeAd> ads = null;
		// Any exception during the lookup is logged and reported to the delegate as
		// NETWORK_SHOW_FAILED, and show stops before any view is touched.
		try {
			ads = NativeAdManager.getInstance()
					.getNativeAdPlacement(placement).getNativeAds();
		} catch (Exception e) {
			NewsFlash.log(1, LOG_TAG,
					"Error when trying to get ads from the NativeAdManager: "
							+ e.getMessage());
			NewsFlash.log(2, LOG_TAG,
					"Error in show. No native Ads Found");
			JSONObject showFailedReason = new JSONObject();
			try {
				showFailedReason.put("reason",
						"show Call No Native Ads Found in NativeAdManager");
			} catch (Exception e1) {
				NewsFlash
						.log(1,
								LOG_TAG,
								"Error adding showFailed reason in show. No native Ads Found");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
			return;
		}

		// A null or empty list gets its own reason string, so the delegate can tell it apart from
		// a failed lookup.
		if ((ads == null) || (ads.size() == 0)) {
			NewsFlash.log(2, LOG_TAG,
					"Error in show. No native Ads Found");
			JSONObject showFailedReason = new JSONObject();
			try {
				showFailedReason.put("reason", "show Call No Native Ads Found");
			} catch (Exception e1) {
				NewsFlash
						.log(1,
								LOG_TAG,
								"Error adding showFailed reason in show. No native Ads Found");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);

			return;
		}
		// A single ad is shown as a full FeatureView instead of the list, or its failure reported.
		if (ads.size() == 1) {
			// If building or showing the FeatureView throws, the failure reason also carries the
			// first ad's unique id when that ad is not null.
			try {
				FeatureView fview = new FeatureView(activity, placement,
						delegate, true);
				fview.show(ads.get(0));
				return;
			} catch (Exception e) {
				NewsFlash.log(2, LOG_TAG,
						"Error calling FeatureView show");
				JSONObject showFailedReason = new JSONObject();
				try {
					showFailedReason.put("reason", "FeatureView show failed");
					if (ads.get(0) != null) {
						showFailedReason.put("id",
								String.valueOf(ads.get(0).getUniqueId()));
					}
				} catch (Exception e2) {
					NewsFlash
							.log(1,
									LOG_TAG,
									"Error adding showFailed reason in show. FeatureView show failed");
				}
				delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
				return;
			}
		}

		// get the ids for the root layout, closeBtn, mainImage, actionBtn,
		// listView and backdrop
		try {
			// The "_native" name is looked up twice: as a layout resource to inflate and as the id
			// of its root view, which the close button and onPostExecute use. getIdentifier
			// returns 0 when no resource of that name exists.
			int layoutID = activity.getApplicationContext().getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_native", "layout",
							activity.getApplicationContext().getPackageName());

			int nativeLayoutID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_native", "id",
							activity.getApplicationContext().getPackageName());

			int closeBtnID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_closeBtn", "id",
							activity.getApplicationContext().getPackageName());

			int mainImgViewID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_mainImg", "id",
							activity.getApplicationContext().getPackageName());

			int actionBtnViewID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_actionBtn", "id",
							activity.getApplicationContext().getPackageName());

			int listViewID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_listView", "id",
							activity.getApplicationContext().getPackageName());

			int backDropViewID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_backdrop", "id",
							activity.getApplicationContext().getPackageName());

			// The requested orientation is saved before locking, so each rollback below and the
			// close button can restore it.
			final int currentOrientation = activity.getRequestedOrientation();
			NewsFlash.setUnlockedOrentation(currentOrientation);
			lockOrientation(activity);

			// The overlay is added to the decor view's root so it sits above the activity's
			// content.
			final ViewGroup myLayout = (ViewGroup) activity.getWindow()
					.getDecorView().getRootView();

			// When inflation yields no view, the orientation is restored and show returns without
			// telling the delegate.
			final View adView = inflateView(layoutID, myLayout);
			if (adView == null) {
				activity.setRequestedOrientation(currentOrientation);
				return;
			}

			try {
			
				// runOnUiThread runs the block at once when already on the UI thread and otherwise
				// posts it.
				activity.runOnUiThread(new Runnable() {
					public void run() {

						myLayout.addView(adView);

						adView.setAlpha(1.0f);
					}
				});
				
			} catch (Exception e) {
				NewsFlash
						.log(1, LOG_TAG,
								"Show Native Ad Exception: " + e.getMessage());

				JSONObject showFailedReason = new JSONObject();
				try {
					showFailedReason.put("exception", e.getMessage());
					showFailedReason.put("layout", LOG_TAG);
				} catch (Exception e1) {
					NewsFlash
							.log(1, LOG_TAG,
									"Error adding showFailed reason in show");
				}
				delegate.onShowFailed("NETWORK_EXCEPTION", showFailedReason);

				if (adView != null) {
					myLayout.removeView(adView);
				}
				activity.setRequestedOrientation(currentOrientation);
				return;
			}

			// hide the backdrop when not shown as the base view
			if (isBaseView == false) {
				// The backdrop is shown only when this layout is the base view.
				setAlpha(backDropViewID, 0.0f);
			}

			// set close button image; setCloseButtonImg reads the featured ad from the field.
			currentAd = ads.get(0);
			// Each setup step from here on rolls back the same way when it fails: it removes the
			// overlay, restores the saved orientation and returns without calling the delegate.
			if (setCloseButtonImg(closeBtnID, null, true) == false) {
				if (adView != null) {
					myLayout.removeView(adView);
				}
				activity.setRequestedOrientation(currentOrientation);
				return;
			}

			NativeAd featuredAd = ads.get(0);
			// set featured ad main image and on click
			if (setImage(mainImgViewID, featuredAd.getMainFilePath(), featuredAd) == false) {
				if (adView != null) {
					myLayout.removeView(adView);
				}
				activity.setRequestedOrientation(currentOrientation);
				return;
			}

			// One non-base FeatureView is shared by the main image and the action button, and both
			// click setters are given the featured ad.
			FeatureView fview = new FeatureView(activity, placement, delegate,
					false);

			if (setImageClickPopulateView(mainImgViewID, fview, featuredAd) == false) {
				if (adView != null) {
					myLayout.removeView(adView);
				}
				activity.setRequestedOrientation(currentOrientation);
				return;
			}

			// set button Text and on click
			if (setButtonText(actionBtnViewID, featuredAd.getTitleText(),
					featuredAd) == false) {
				if (adView != null) {
					myLayout.removeView(adView);
				}
				activity.setRequestedOrientation(currentOrientation);
				return;
			}

			if (setButtonClickPopulateView(actionBtnViewID, fview, featuredAd) == false) {
				if (adView != null) {
					myLayout.removeView(adView);
				}
				activity.setRequestedOrientation(currentOrientation);
				return;
			}
			NewsFlash
			.log(1, LOG_TAG,
					"I am here testing ");
			// The close button gets the root view id, the base-view flag and the saved
			// orientation, along with the ad passed to show rather than the featured ad.
			setCloseButtonClick(closeBtnID, nativeLayoutID, isBaseView,
					currentOrientation, ad);
			NewsFlash
			.log(1, LOG_TAG,
					"starting execution ");
			// build the list items and adapter in the background
			PopulateTask task = new PopulateTask();
			// THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
			// AsyncTasks on the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			NewsFlash
			.log(1, LOG_TAG,
					"finished executing");
			// Success is reported as soon as the task starts, before the list has any rows.
			delegate.onShowSucceeded("NETWORK_SHOW", null);

		} catch (Exception e) {
			// Exceptions reaching this point are only logged at level 3; the delegate is not
			// called and the orientation is left locked.
			NewsFlash.log(3, LOG_TAG,
					"Uncaught error: " + e.getMessage());
		}
		return;
	}

	/**
	 * Fields carry state between phases: doInBackground fills rowItems, mylistview and adapter,
	 * and onPostExecute reads them. The list result is always returned as null.
	 */
	private class PopulateTask extends AsyncTask<Void, Void, List<ListViewWithFeatureItem> > {

		private ListViewAdapter adapter;
		private ListView mylistview;
		private List<ListViewWithFeatureItem> rowItems;
		private View loadingInd;
		@Override
		protected void onPreExecute() {
			try {
				// The loading indicator is added to the window root after the overlay, so it draws
				// on top of the overlay until onPostExecute removes it.
				final int layout = activity
						.getApplicationContext()
						.getResources()
						.getIdentifier("newsflashloadingindicator", "layout",
								activity.getApplicationContext().getPackageName());
				NewsFlash.log(1, LOG_TAG, "on pre execute: " +" " +layout);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						final ViewGroup base = (ViewGroup) activity.getWindow()
								.getDecorView().getRootView();
						if (base != null) {
							loadingInd =  activity.getLayoutInflater()
										.inflate(layout,
												base, false);
							base.addView(loadingInd);
						}
					}
				});
			} catch (Exception e) {
				NewsFlash
						.log(2,
								LOG_TAG,
								"problem in onPreExecute: "
										+ e.getMessage());
			} 
		}

		@Override
		protected List<ListViewWithFeatureItem>  doInBackground(Void... arg0) {
			NewsFlash
			.log(1,
					LOG_TAG,
					"doInBackground start  ");
			// The list view id is worked out again here because show's local copy is out of reach.
			int listViewID = activity
					.getApplicationContext()
					.getResources()
					.getIdentifier(
							layoutName + "_" + getStringOrientation(activity)
									+ "_listView", "id",
							activity.getApplicationContext().getPackageName());
			
			NewsFlash
			.log(1,
					LOG_TAG,
					"doInBackground: " +" " + listViewID);
			ArrayList<NativeAd> ads;
			try {
				// The ads are fetched again, so the list reflects the placement as it is now.
				ads = NativeAdManager.getInstance()
						.getNativeAdPlacement(placement).getNativeAds();
			} catch (Exception e) {
				NewsFlash.log(1, LOG_TAG,
						"Error when trying to get ads from the NativeAdManager: "
								+ e.getMessage());
				NewsFlash.log(2, LOG_TAG,
						"Error in show. No native Ads Found");
				JSONObject showFailedReason = new JSONObject();
				try {
					showFailedReason.put("reason",
							"show Call No Native Ads Found in NativeAdManager");
				} catch (Exception e1) {
					NewsFlash
							.log(1,
									LOG_TAG,
									"Error adding showFailed reason in show. No native Ads Found");
				}
				// Because show has already called onShowSucceeded, a failure here can reach the
				// delegate after success was reported.
				delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);
				return null;
			}
			NewsFlash
			.log(1,
					LOG_TAG,
					"Num Ads in list "+ ads.size());
			
			rowItems = new ArrayList<ListViewWithFeatureItem>();
			// One row is built per ad in placement order, featured ad included; for example, 3 ads
			// give 3 rows with the featured ad first.
			for (int i = 0; i < ads.size(); i++) {
			    	  NativeAd item = ads.get(i);
			           ListViewWithFeatureItem lviItem = new ListViewWithFeatureItem(item, activity);
			           rowItems.add(lviItem);
			        }
			// findViewById returns null if the id resolved to 0 or the overlay is not in the
			// window.
			mylistview = (ListView)activity.findViewById(listViewID);
			adapter = new ListViewAdapter(activity, rowItems);
			return null;
		}

		@Override
		protected void 
		onPostExecute( List<ListViewWithFeatureItem> result) {
			// remove the loading indicator and attach the adapter
			NewsFlash
			.log(1,
					LOG_TAG,
					"on post execute ");
			try {
				// loadingInd stays null when the root view was missing in onPreExecute; otherwise
				// it is removed through whatever parent now holds it.
				if (loadingInd != null) {
					ViewGroup base = (ViewGroup) loadingInd.getParent();
					if (base != null) {
						base.removeView(loadingInd);
					}
				}
			} catch (Exception e) {
				NewsFlash
						.log(3,
								LOG_TAG,
								"could not remove loadingIndicator in onPostExecute: "
										+ e.getMessage());
			}
			try {
				// The root id is resolved so the overlay can be set fully opaque once the adapter
				// is attached.
				final int layoutID = activity
						.getApplicationContext()
						.getResources()
						.getIdentifier(
								layoutName + "_"
										+ getStringOrientation(activity)
										+ "_native", "id",
								activity.getApplicationContext().getPackageName());
				activity.runOnUiThread(new Runnable() {
					public void run() {
						mylistview.setAdapter(adapter);
						View adView = activity.findViewById(layoutID); 
						if (adView != null) {
							adView.setAlpha(1.0f);
						}
					}
				});
			} catch (Exception e) {
				NewsFlash
						.log(2,
								LOG_TAG,
								"problem in onPostExecute: "
										+ e.getMessage());
			}
		}

	}
}
