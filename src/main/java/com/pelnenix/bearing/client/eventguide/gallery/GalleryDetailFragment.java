/*
 * Shows gallery images full screen in a swipeable pager, one page per asset, each with a caption
 * that can expand and collapse. The outer fragment picks the asset to open from saved state, from
 * an object id looked up with SyncObject, or from a parcel inside an extra-data bundle, and
 * selects that asset's index once the adapter is attached. Each page is an
 * ImageGalleryViewFragment that reads its asset from its arguments and uses the local file if one
 * exists; otherwise it downloads to a temporary file and copies it into place. It then renders the
 * image, or an error page, in a WebView. After the image is shown, a CaptionViewHandler cuts the
 * caption to two lines ending in the gallery_show_more string and animates between that and the
 * full text on tap; a page that stops being visible has its caption collapsed again.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;

/**
 *  detail view which is used to display image full screen. 
 *  supports paging
 *  
 */
public class GalleryDetailFragment extends BaseGalleryFragment {
	private static final String TAG = GalleryDetailFragment.class.getSimpleName();
	/**
	 * Gates each CCLogger.log call in this file; CCLogger.error calls run whatever its value.
	 */
	private static final boolean DEBUG = DebugConstants.DEBUG_GALLERY;

	private ViewPager pager;
	private GalleryDetailPagerAdapter pagerAdapter;
	/**
	 * Set in onCreate, written to the saved state and used in onActivityCreated to choose the
	 * starting page. It may stay null, in which case the pager stays on its first page.
	 */
	private Asset currentAsset;

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Parcelable under "currentPhoto". onCreate reads the same key back from saved
		// state, while the arguments bundle uses that key for an oid string.
		if (currentAsset != null) {
			outState.putParcelable("currentPhoto", currentAsset);
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// init adapter
		pagerAdapter = new GalleryDetailPagerAdapter(getChildFragmentManager());

		// init pager
		pager = (ViewPager) getView().findViewById(R.id.pager);
		// The transformer is applied to each attached page on every scroll step; true asks the
		// pager to draw pages in reverse order.
		pager.setPageTransformer(true, new ZoomOutPageTransformer());
		pager.setAdapter(pagerAdapter);

		// set selected item
		if (getDetailImages() != null && currentAsset != null && getDetailImages().contains(currentAsset)) {
			// This runs after setAdapter so the index refers to an existing page. indexOf and
			// contains both use equals, so an asset third in the list opens page 2.
			pager.setCurrentItem(getDetailImages().indexOf(currentAsset));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) CCLogger.log(TAG, "onCreate");

		// A null bundle means a fresh start, so the asset comes from the arguments. Otherwise the
		// asset saved in onSaveInstanceState is used.
		if (savedInstanceState == null) {
			Bundle parameters = getArguments();
			if (parameters != null) {
				// if just oid... search key value store
				String assetOid = parameters.getString("currentPhoto");
				if (assetOid != null) {
					// 	get asset
					currentAsset = (Asset)SyncObject.findFirstByOid(Asset.class, assetOid);
				} else {
					// set selected asset. 
					currentAsset = extractPhotoAsset(parameters);
				}
			}
		} else {
			currentAsset = savedInstanceState.getParcelable("currentPhoto");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_gallery_pager, 
				container, false);
	}

	/**
	 * Returns null unless the arguments contain a non-null "com.pelnenix.extraData" bundle that
	 * itself has a "currentPhoto" key. The nested bundle is looked up again for each check.
	 */
	private Asset extractPhotoAsset(Bundle parameters) {
		// extract the current photo from the extra data bundle
		return parameters != null && parameters.containsKey("com.pelnenix.extraData") &&
				parameters.getBundle("com.pelnenix.extraData") != null &&
				parameters.getBundle("com.pelnenix.extraData").
				containsKey("currentPhoto") ? 
						(Asset)parameters.getBundle("com.pelnenix.extraData").
						getParcelable("currentPhoto") : null;
	}

	/**
	 *  adapter displays our pages
	 *  
	 */
	public class GalleryDetailPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Given the child fragment manager from onActivityCreated, so the page fragments are
		 * nested in this fragment.
		 */
		public GalleryDetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {

			// The pager asks only for positions below getCount. A state pager adapter can destroy
			// and rebuild pages as they leave range, so the asset is passed through the arguments
			// bundle, which a rebuilt fragment gets back.
			Asset asset = (Asset) getDetailImages().get(pos);
			ImageGalleryViewFragment fragment = new ImageGalleryViewFragment();
			Bundle bundle = new Bundle();

			bundle.putParcelable("currentPhoto", asset);
			fragment.setArguments(bundle);
			return fragment;

		}

		@Override
		public int getCount() {
			// A null image list gives zero pages instead of throwing.
			return getDetailImages() == null?0:getDetailImages().size();
		}
	}

	/**
	 *  transformer adds animation between pages
	 *  
	 */
	public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		/**
		 * Smallest scale a page reaches, at 0.15 or more of a page width from the centre;
		 * MIN_ALPHA is the opacity at that scale.
		 */
		private static float MIN_SCALE = 0.85f;
		private static float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			// position is the page's offset from the centred page in page widths: 0 is centred, -1
			// is one page to the left and 1 is one page to the right.
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // a page is visible
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// For a 1080x1920 page at position -0.1, the scale is 0.9, vertMargin is 96 and
				// horzMargin is 54.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					// In that example this gives 54 - 48 = 6 for a page on the left, and -6 on the
					// right. This shifts the shrunken page back toward the centre.
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				// Alpha maps the scale from 0.85..1 linearly onto 0.5..1. At position 0.1 the
				// scale is 0.9 and the alpha is 0.5 + (0.05 / 0.15) * 0.5, about 0.67. At 0.15 or
				// beyond, the scale clamps to 0.85 and the alpha to 0.5.
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA +
						(scaleFactor - MIN_SCALE) /
						(1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // [1,+Infinity)
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 *  each image detail view contains a webview
	 *  that displays the image
	 *  
	 */
	public static class ImageGalleryViewFragment extends Fragment {
		/**
		 * Null until displayImage calls setCaption; it is replaced with a new handler each time an
		 * image is displayed.
		 */
		private CaptionViewHandler viewHandler;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.view_gallery_image, 
					container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Started here and not in onCreateView because the display helpers look views up
			// through getView(), which is set only after onCreateView returns.
			downloadAndShowAsset();
		}

		// set spinner to visible or gone
		private void showProgressSpinner(boolean show) {
			// getView() is null once the view is destroyed. Download callbacks can arrive after
			// that, so the spinner update is skipped.
			View view = getView();
			if (view != null) {
				ProgressBar pBar = (ProgressBar) view.findViewById(R.id.cc_event_guide_detail_gallery_spinner);
				pBar.setVisibility((show ? View.VISIBLE : View.GONE));
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (DEBUG) CCLogger.log(TAG, "onPause", String.format("pause called. asset = %s", getAsset()));
		}
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			if (DEBUG) CCLogger.log(TAG, "onPause", String.format("pause called. isVisibleToUser = %s", isVisibleToUser));
			// A page that scrolls out of view has its caption collapsed without animation, so it
			// reappears short. viewHandler is null while no image has been displayed.
			if (!isVisibleToUser && viewHandler != null) {
				viewHandler.collapseCaption();
			}
		}

		/*
		 * download current asset and show in webview
		 */
		private void downloadAndShowAsset() {
			// Checks run in order: missing asset, then missing loadable, then local file, then
			// network. Each failure shows the error page and stops.
			final Asset asset = getAsset();
			if (asset == null) {
				CCLogger.error(TAG, "downloadAsset", "Cannot download null asset");
				showErrorMessage();
				return;
			}

			final ILoadable loadable = asset.getFullLoadable();
			if (loadable == null) {
				CCLogger.error(TAG, "downloadAsset", String.format("Cannot download null loadable for asset - %s", asset));
				showErrorMessage();
				return;
			}

			// check to see if asset has already been downloaded
			if (loadable.exists()) {
				displayImage();
			} else {
				// download file 
				if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
					CCLogger.error(TAG, "downloadAsset", String.format("Cannot download asset - no connection"));
					showErrorMessage();
					return;
				}

				String url = loadable.getAssetUrl();
				String filePath = loadable.getAssetPath();
				// The response is written to filePath + ".tmp". The asset path is written only in
				// onSuccess, by copying from that file.
				File tempFile = new File(filePath + ".tmp");
				CompassHttpClient client = CompassHttpClient.getInstance();
				// onStart shows the spinner. onSuccess and onFailure each hide it after showing
				// either the image or the error page.
				client.get(url, new FileAsyncHttpResponseHandler(tempFile) {
					@Override
					public void onStart() {
						super.onStart();
						showProgressSpinner(true);
					}
					
					@Override
					public void onSuccess(int status, File file) {
						try {
							// A copy of zero bytes counts as a failure. The error message is shown
							// instead of the image, and the spinner is still hidden below.
							long total = FileManager.copy(file, new File(loadable.getAssetPath()));
							if (total > 0) {
								displayImage();
							} else {
								CCLogger.error(TAG, "downloadAsset:onFailure", "Skipping display image - unable to copy in downloaded file.");				
								showErrorMessage();
							}
						} catch (IOException e) {
							// A failed copy is logged and shows the error page. The spinner is
							// still hidden below because the exception is caught here.
							CCLogger.error(TAG, "downloadAsset:onFailure", "Unable to copy in downloaded file", e);				
							showErrorMessage();
						}
						showProgressSpinner(false);
					}

					@Override
					public void onFailure(Throwable error, File fileResponse) {
						CCLogger.error(TAG, "downloadAsset:onFailure", "Failed to download file", error);
						// The error page is shown before the spinner is hidden, the same order as
						// in onSuccess.
						showErrorMessage();
						showProgressSpinner(false);
					}
				});
			}
		}

		// get asset from argument bundle
		private Asset getAsset() {
			Bundle arguments = getArguments();
			// Returns null when the fragment has no arguments or no "currentPhoto" entry.
			return arguments == null ? null : arguments.getParcelable("currentPhoto");
		}

		private void showErrorMessage() {
			// The viewport meta disables user scaling for the message, and the table and
			// table-cell divs centre the text both ways.
			StringBuffer messageHtml = new StringBuffer("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head>");
			messageHtml.append("<body><div style=\"height: 100%; width: 100%; display: table;\">");
			messageHtml.append("<div style=\"display: table-cell; vertical-align: middle; text-align: center;\">");
			messageHtml.append("<span style=\"max-width: 100%; max-height: 100%; color: #606060;\">Image could not be downloaded</span>");
			messageHtml.append("</div></div></body></html>");

			// initWebView returns null when the view is gone, in which case nothing is loaded.
			WebView wv = initWebView();
			if (wv != null) {
				wv.loadData(messageHtml.toString(), "text/html", "UTF-8");
				wv.setVisibility(View.VISIBLE);
			}

		}

		// display html with embedded image in webview
		private void displayImage() {
			// Null only when there is no asset. The error page is shown instead of an empty image.
			SizedLoadable loadable = getSizedLoadable();
			if (loadable == null) {
				showErrorMessage();
				return;
			}

			String imageName = loadable.getAssetName();
			String imagePath = loadable.getAssetBasePath();

			// show the image in the webview
			StringBuffer imageHtml = new StringBuffer("<html><body><div style=\"height: 100%; width: 100%; display: table;\">");
			imageHtml.append("<div style=\"display: table-cell; vertical-align: middle; text-align: center;\"><img src=\"");
			// Only the file name goes into src. The relative reference is resolved against the
			// base URL passed to loadDataWithBaseURL below.
			imageHtml.append(imageName);
			imageHtml.append("\" style=\"max-width: 100%; max-height: 100%\"/></div></div></body></html>");

			WebView wv = initWebView();
			if (wv != null) {
				wv.loadDataWithBaseURL(String.format("file:///%s", imagePath), imageHtml.toString(), "text/html", "UTF-8", "");
				wv.setVisibility(View.VISIBLE);
			}

			// The caption is set up only after a successful display, so pages that show the error
			// page have no caption handler.
			setCaption();
		}

		// configure the webview for displaying the image
		private WebView initWebView() throws IllegalStateException {

			// Stays null when the view has not been created or has been destroyed. Callers check
			// for that before loading content.
			WebView wv = null;
			View view = getView();
			if (view != null) {
				// The settings are applied again on every call, for both the image and the error
				// page, because both share the same WebView.
				wv = (WebView) getView().findViewById(R.id.cc_event_guide_detail_gallery_image);
				wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				wv.getSettings().setLoadWithOverviewMode(true);
				wv.getSettings().setUseWideViewPort(true);
				wv.getSettings().setDefaultFontSize(18);
				wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				// set background to black 
				wv.setBackgroundColor(Color.BLACK);

				// enable zooming
				wv.getSettings().setBuiltInZoomControls(true);
				// Built-in zoom with hidden controls leaves pinch zoom on but shows no zoom
				// buttons.
				wv.getSettings().setDisplayZoomControls(false);

				wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			return wv;
		}
		
		private void setCaption() throws IllegalStateException {
			View view = getView();
			if (view != null) {
				Asset asset = getAsset();
				if (asset != null) {
					String caption = asset.getCaption();
					
					// The caption view is looked up inside the page's own root view, so each page
					// has its own handler.
					viewHandler = new CaptionViewHandler(view, caption);
					viewHandler.initView();
				}
			}
		}
		
		/**
		 * Returns the asset's full loadable, or null when no asset is in the arguments.
		 */
		private SizedLoadable getSizedLoadable() {
			Asset asset = getAsset();
			return asset == null ? null : asset.getFullLoadable();
		}
		
	}

	/**
	 * Holds the caption state for one page. collapsedCaptionHeight is the vertical offset the
	 * expand animation starts from and the collapse animation begins at.
	 */
	private static class CaptionViewHandler {
		private View container;
		private TextView captionView;
		private int collapsedCaptionHeight;
		/**
		 * Set to true only in shouldShowEllipses, and nothing in this class resets it. It gates
		 * both tap listeners, so short captions never toggle.
		 */
		private boolean showEllipses;
		/**
		 * Tracks which state toggleCaptionDisplay switches to next. collapseCaption() also clears
		 * it when the page is hidden.
		 */
		private boolean isExpanded = false;
		private String caption;
		
		public CaptionViewHandler(View container, String caption) {
			this.container = container;
			this.caption = caption;
			this.captionView = (TextView) container.findViewById(R.id.cc_event_guide_detail_gallery_image_caption);
		}
		
		/**
		 * Initialize the view with the caption and set click listeners
		 * that toggle the expanded caption.
		 */
		public void initView() {
			// An empty or null caption hides the caption view. The listeners below are attached
			// either way but do nothing while showEllipses is false.
			if (!StringUtility.isNullOrEmpty(caption)) {
				if (DEBUG) {
					CCLogger.log(TAG, "setCaption", String.format("caption = %s", caption));
				}
				captionView.setText(caption);
				captionView.setVisibility(View.VISIBLE);
				// The first display is collapsed without animation, which ellipsizes a long
				// caption and hides the background.
				collapseCaption(captionView, false);
			} else {
				captionView.setVisibility(View.GONE);
			}
			LinearLayout backgroundView = (LinearLayout) container.findViewById(R.id.cc_event_guide_detail_gallery_expanded_caption_background);
			backgroundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// The background is visible only while the caption is expanded, so a tap on it
					// collapses the caption and does nothing otherwise.
					if (showEllipses && v.getVisibility() == View.VISIBLE) {
						toggleCaptionDisplay(captionView, caption);
					}
				}
			});
			
			captionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick (View v) {
					if (DEBUG) CCLogger.log(TAG, "setCaption", String.format(
							"OnClickListener.onClick : v = %s", v));
					
					if (showEllipses) {
						toggleCaptionDisplay((TextView) v, caption);
					}
				}
			});
		}
		
		/**
		 * Toggle the display of the caption
		 *
		 * @param captionTextView
		 * @param caption
		 */
		private void toggleCaptionDisplay(TextView captionTextView, String caption) {
			if (DEBUG) CCLogger.log(TAG, "toggleCaptionDisplay", String.format("isExpanded = %s", isExpanded));
			// Expand and collapse alternate on each tap. The flag is flipped after the animation
			// starts, not when it ends.
			if (isExpanded) {
				collapseCaption(captionTextView, true);
				isExpanded = false;
			} else {
				expandCaption(captionTextView, caption);
				isExpanded = true;
			}
		}
		
		/**
		 * Apply animation to expand caption
		 *
		 * @param captionView
		 * @param caption
		 */
		private void expandCaption(final TextView captionView, final String caption) {
			// Expand caption text view
			collapsedCaptionHeight = captionView.getLayout().getHeight();
			
			int viewHeigth = container.getHeight();
			float targetY = (float) collapsedCaptionHeight / viewHeigth;

			Rect rect = new Rect();
			captionView.getLocalVisibleRect(rect);
			
			if (DEBUG) {
				CCLogger.log(TAG, "expandCaption", String.format("collapsedCaptionHeight = %s, viewHeigth = %s, targetY =%s, rect = %s", collapsedCaptionHeight,
						viewHeigth, targetY, rect));
			}
			
			// Set up alpha animation on background which is stacked underneath
			// caption text view
			final Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			// fillAfter keeps the background at full opacity until onAnimationEnd makes it visible
			// and clears the animation.
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setDuration(300);
			final LinearLayout backgroundView = (LinearLayout) container.findViewById(R.id.cc_event_guide_detail_gallery_expanded_caption_background);

			backgroundView.setAnimation(alphaAnimation);
			
			// X stays put. Y starts collapsedCaptionHeight pixels below the view's place and ends
			// at 0, so the full caption slides up into position.
			TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.ABSOLUTE, collapsedCaptionHeight, Animation.RELATIVE_TO_SELF, 0.0f);
			
			animation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// The text may be scrolled while trimmed to two lines, so the scroll is reset
					// once the slide ends.
					captionView.scrollTo(0, 0);
				}
			});
			
			animation.setDuration(300);
			animation.setInterpolator(new LinearInterpolator());
			
			
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(alphaAnimation);
			animationSet.addAnimation(animation);
			
			animationSet.setDuration(300);
			
			animationSet.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
					// At the start of the set, the line limit is lifted and the full caption from
					// the field replaces the ellipsized spannable, so it is the expanded text that
					// slides in.
					if (DEBUG) {
						CCLogger.log(TAG, "expandCaption", String.format(
								"AniationListener.onAnimationStart : animation = %s", animation));
					}
					// Remove the line limit
					captionView.setMaxLines(Integer.MAX_VALUE);
					// Set text view to full caption
					captionView.setText(caption);
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if (DEBUG) {
						CCLogger.log(TAG, "expandCaption", String.format(
								"AniationListener.onAnimationEnd : animation = %s", arg0));
					}
					
					// Show background view and clear animation
					backgroundView.setVisibility(View.VISIBLE);
					// The background is made visible before the alpha animation is cleared, so it
					// stays shown at the end.
					backgroundView.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					if (DEBUG) {
						CCLogger.log(TAG, "expandCaption", String.format(
								"AniationListener.onAnimationRepeat : animation = %s", animation));
					}
					
				}
					
			});

			captionView.startAnimation(animationSet);
	
		}
		public void collapseCaption() {
			// After ellipsizing, the view holds at most two lines, so this only acts on a long
			// caption that is currently expanded.
			if (captionView.getLineCount() > 2) {
				collapseCaption(captionView, false);
				isExpanded = false;
			}
		}

		/**
		 * Collapse caption back to two line limit
		 *
		 * @param captionView
		 * @param animate
		 */
		public void collapseCaption(final TextView captionView, boolean animate) {
			

			final LinearLayout backgroundView = (LinearLayout) container.findViewById(R.id.cc_event_guide_detail_gallery_expanded_caption_background);
			if (animate) {

				Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setDuration(300);

				backgroundView.setAnimation(alphaAnimation);
				
				int viewHeigth =container.getHeight();
				// Both values are only used in the debug log below; the animation itself uses
				// absolute pixel offsets.
				float toY = (float) collapsedCaptionHeight / viewHeigth;
				float fromY = (float) captionView.getHeight() / viewHeigth;
				
				Rect rect = new Rect();
				captionView.getLocalVisibleRect(rect);
				if (DEBUG) {
					CCLogger.log(TAG, "collapseCaption", String.format("collapsedCaptionHeight = %s, viewHeigth = %s, fromY =%s, toY = %s, rect = %s", collapsedCaptionHeight,
							viewHeigth, fromY, toY, rect));
				}
				
				// Y moves from collapsedCaptionHeight down to the current full height. For 100 and
				// 400 pixels, the text drifts 300 pixels downward over 200 ms before
				// onAnimationEnd ellipsizes it.
				TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.ABSOLUTE, collapsedCaptionHeight, Animation.ABSOLUTE, captionView.getHeight());
				
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(200);
				animation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Ellipsizing waits until the slide ends, so the full text stays visible
						// during the animation.
						ellipsizePhotoCaption(captionView, container.getResources()
								.getString(com.pelnenix.bearing.R.string.gallery_show_more));
					}
				});
				
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.addAnimation(alphaAnimation);
				animationSet.addAnimation(animation);
				animationSet.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (DEBUG) {
							CCLogger.log(TAG, "collapseCaption", String.format(
									"AniationListener.onAnimationStart : animation = %s", animation));
						}
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						if (DEBUG) {
							CCLogger.log(TAG, "collapseCaption", String.format(
									"AniationListener.onAnimationEnd : animation = %s", arg0));
						}
						// Hide background view and clear animation
						backgroundView.setVisibility(View.INVISIBLE);
						backgroundView.clearAnimation();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						if (DEBUG) {
							CCLogger.log(TAG, "collapseCaption", String.format(
									"AniationListener.onAnimationRepeat : animation = %s", animation));
						}
						
					}
				});

				animationSet.setDuration(200);
				captionView.startAnimation(animationSet);


			} else {
				// The unanimated path applies the same end state as the animated one: hidden
				// background, then the two-line ellipsized text.
				backgroundView.setVisibility(View.INVISIBLE);
				backgroundView.clearAnimation();

				ellipsizePhotoCaption(captionView, container.getResources().getString(com.pelnenix.bearing.R.string.gallery_show_more));
			}
		}
		
		/**
		 * Append "Show More" to photo caption if more 
		 * than two lines.
		 *
		 * @param textView
		 * @param expandText
		 */
		
		public void ellipsizePhotoCaption(final TextView textView, final String expandText) {
			// The text is reset to the top and limited to two lines before any measuring.
			textView.scrollTo(0, 0);
			textView.setMaxLines(2);
			// The tag keeps the first text this view held; later calls do not overwrite it.
			if (textView.getTag() == null) {
				textView.setTag(textView.getText());
			}

			// Before the first layout pass the TextView has no Layout to count lines with, so the
			// work is deferred to a global layout listener.
			if (textView.getLayout() != null) {
				setEllipses(textView, expandText); // getLayout() is not null at this initial setup
			} else {
				// If getLayout() is null at the initial setup (getLayout() is not known at this setup moment),
				// use ViewTreeObserver and OnGlobalLayoutListener to get getLayout()
				ViewTreeObserver vto = textView.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (DEBUG) {
							CCLogger.log(TAG, "ellipsizePhotoCaption", String.format(
									"OnGlobalLayoutListener.onGlobalLayout : tv.getLineCount() = %s, expandText = %s, tv.getText() = %s", 
									textView.getLineCount(), expandText, textView.getText()));
						}	
						@SuppressWarnings("deprecation")
						ViewTreeObserver obs = textView.getViewTreeObserver();
						// Removing the listener first keeps it to a single run, even though
						// setEllipses changes the text and triggers more layouts.
						obs.removeGlobalOnLayoutListener(this); // This listener needs to be used only once
						setEllipses(textView, expandText);
					}
				});
			}
		}
		
		/**
		 * Returns true only for a laid-out, non-empty text of more than two lines. As a side
		 * effect it enables the tap toggles.
		 */
		private boolean shouldShowEllipses(final TextView textView) {
			boolean shown = false;
			if (textView.getLayout() != null && textView.getText().length() > 0
					&& textView.getLineCount() > 2) {
				
				shown = showEllipses = true;
			}
			return shown;
		}
		
		private void setEllipses(final TextView textView, final String expandText){
			// setText() within this method based on shouldShowEllipses() :
			// 1) set text with ellipsis
			// 2) set styles for the expandText "Show More"
			// 3) this method shows text with two lines
			if (shouldShowEllipses(textView)) {
				
				// The height recorded here, at most two lines, is where later expand animations
				// start and collapse animations begin.
				collapsedCaptionHeight = textView.getHeight();
				
				CharSequence caption = getEllipsizedText(textView, expandText);
				String text = caption + expandText;
				// The grey span covers only the expandText part: for a 78-character cut caption
				// and "Show More", it spans characters 78 to 87.
				Spannable wordtoSpan = new SpannableString(text);

				// Set color for "Show More"
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.GRAY), caption.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Apply styles to text
				textView.setText(wordtoSpan);
			}
		}
		
		/**
		 * Get caption ellipsized after two lines. 
		 * Text used is current text view text (tv.getText())
		 *
		 * @param textView
		 * @param expandText
		 * @return 
		 */
		private CharSequence getEllipsizedText(final TextView textView, final String expandText) {
				
			CharSequence caption;
			if (!shouldShowEllipses(textView)) {
				caption = textView.getText();
			}
			else {
				// getLineEnd(1) is the character offset just past the second line, the longest
				// prefix that could still fit.
				int lineEndIndex = textView.getLayout().getLineEnd(1); // Get index of two lines end
				
				// Get caption with ellipsis
				int y = 0;
				do {
					// Each pass drops one more character and re-measures with expandText appended.
					// For a line end of 80, it tries 80, 79 and so on until the combined text fits
					// in two lines.
					caption = textView.getText().subSequence(0, lineEndIndex - y);
					String text = caption + expandText;
					textView.setText(text);
					y++;
					// Compare line count to two lines and continue until two or fewer caption lines
				} while (textView.getLineCount() > 2);
			}
			return caption;
		}

		
	}

}
