/*
 * Shows the user's badge in a dialog with no title bar, tinted with the action bar colors of the
 * hosting GuideActivity. onCreateView inflates the layout and stores the views in fields. onStart
 * sizes the window and loads the avatar, then branches: a signed-in user gets the aggregate JSON
 * fetched by displayMyBadge, and anyone else gets placeholder text and a log-in button from
 * bindBadgeUnauthenticated. A successful fetch reaches bindBadge, which fills the text fields and
 * starts a second request for the QR code image. A failed fetch reaches bindBadgeDownloadError.
 * Every later method reads the fields, so each assumes onCreateView has already run.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.support.v4.app.DialogFragment} subclass.
 */
public class MyBadgeDialogFragment extends DialogFragment {

	private TextView userTitle;
	private TextView userOrganization;
	private ImageView qrCode;
	private LoadableImageView avatar;
	private TextView userName;
	private TextView helpText;
	private View logInButtonFrame;
	private Button logInButton;
	/**
	 * Created on first use by getBitmapHandler and then reused for the life of the fragment.
	 */
	private BitmapHandlerFactory bitmapHandlerFactory;

	public MyBadgeDialogFragment() {
		// Required empty public constructor
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window feature is requested before the returned view is placed in the dialog,
		// because a window feature cannot be requested once content has been set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Alpha zero makes the window background fully transparent, so only the layout's own
		// shaped background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		View v = inflater.inflate(R.layout.my_badge_dialog_layout, container, false);
		View bg = v.findViewById(R.id.my_badge_background);
		TextView dialogTitle = (TextView) v.findViewById(R.id.my_badge_title);
		avatar = (LoadableImageView) v.findViewById(R.id.user_avatar);
		userName = (TextView) v.findViewById(R.id.user_name);
		userTitle = (TextView) v.findViewById(R.id.user_title);
		userOrganization = (TextView) v.findViewById(R.id.user_organization);
		qrCode = (ImageView) v.findViewById(R.id.qr_code);
		helpText = (TextView) v.findViewById(R.id.help_text);
		logInButtonFrame = (View) v.findViewById(R.id.log_in_button_frame);
		logInButton = (Button) v.findViewById(R.id.log_in_button);

		// Set the colors from the action bar.
		int titleColor = ((GuideActivity)getActivity()).getActionBarTitleColor();
		int backgroundColor = ((GuideActivity)getActivity()).getActionBarBackgroundColor();
		dialogTitle.setTextColor(titleColor);
		helpText.setTextColor(titleColor);
		// SRC_ATOP paints the action bar color only over the drawable's opaque pixels, so the
		// background keeps its shape. The casts above assume the host activity is a GuideActivity;
		// any other host throws ClassCastException.
		bg.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
		
		return v;
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();

		// The window exists by onStart, so its size is changed here to wrap the badge layout
		// instead of using the dialog's default width.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

		// Load the avatar
		ILoadable loadable = User.getInstance().getUserIcon();
		// getBitmapHandler supplies ic_default as the image to use by default for the avatar.
		avatar.setBitmapHandler(getBitmapHandler());
		avatar.setLoadable(loadable);

		// Because onStart runs each time the dialog becomes visible, the badge request is sent
		// again every time. Showing the QR slot here is provisional: bindBadgeDownloadError, or
		// the error listener in bindBadge, hides it again.
		if (AuthenticationHelper.isAuthenticated()) {
			logInButtonFrame.setVisibility(View.GONE);
			helpText.setVisibility(View.GONE);
			qrCode.setVisibility(View.VISIBLE);
			
			displayMyBadge();
		} else {
			bindBadgeUnauthenticated();
		}
	}

	private void displayMyBadge() {
		String url = UserAggregateSync.getUserAggregateSyncUrl();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				bindBadge(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				bindBadgeDownloadError();
			}
		}) {
			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				// The body is decoded with the platform default charset rather than a charset from
				// the response headers.
				String json = new String(response.data);
				Response<JSONObject> parsedResponse = null;
				try {
					JSONObject aggregateJSONObject = new JSONObject(json);
					parsedResponse = Response.success(aggregateJSONObject, NetworkQueue.parseIgnoreCacheHeaders(response));
				} catch (JSONException e) {
					// Volley sends a ParseError to the error listener, so invalid JSON produces
					// the same screen as a network failure, bindBadgeDownloadError.
					parsedResponse = Response.error(new ParseError(e));
				}
				return parsedResponse;
			}
		};

		// Cache the response.
		request.setShouldCache(true);
		NetworkQueue.getInstance().addToRequestQueue(request);
	}
	
	
	/**
	 * Fills the placeholder state. The help text keeps whatever the layout defines; only
	 * bindBadgeDownloadError replaces it.
	 */
	void bindBadgeUnauthenticated() {
		qrCode.setVisibility(View.GONE);
		helpText.setVisibility(View.VISIBLE);
		logInButtonFrame.setVisibility(View.VISIBLE);
		userName.setText(com.pelnenix.bearing.R.string.my_badge_your_name_text);
		userTitle.setText(com.pelnenix.bearing.R.string.my_badge_title_text);
		userOrganization.setText(com.pelnenix.bearing.R.string.my_badge_company_text);
		logInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AuthenticationHelper.redirectToLoginPage(getActivity(), null, null);
			}
		});
		
		// Style the Log In button
		int titleColor = ((GuideActivity)getActivity()).getActionBarTitleColor();
		int backgroundColor = ((GuideActivity)getActivity()).getActionBarBackgroundColor();
		// The frame is tinted with the title color, and the button inside it uses the background
		// color, so the button stands out against the frame.
		logInButtonFrame.getBackground().setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
		
		// Two drawables are taken from the same resource, and each is mutated before being
		// colored. mutate() gives each one its own state, so coloring one does not recolor the
		// other or anyone else using that resource.
		GradientDrawable logInButtonBackgroundPressed = (GradientDrawable)getResources().getDrawable(com.pelnenix.bearing.R.drawable.my_badge_log_in_button_shape);
		logInButtonBackgroundPressed.mutate();
		logInButtonBackgroundPressed.setColor(titleColor);
		GradientDrawable logInButtonBackgroundNormal = (GradientDrawable)getResources().getDrawable(com.pelnenix.bearing.R.drawable.my_badge_log_in_button_shape);
		logInButtonBackgroundNormal.mutate();
		logInButtonBackgroundNormal.setColor(backgroundColor);
		
		StateListDrawable logInButtonStateList = new StateListDrawable();
		// A StateListDrawable uses the first state that matches, and an empty state set matches
		// everything, so the pressed entry must be added first.
		logInButtonStateList.addState(new int[] {android.R.attr.state_pressed}, logInButtonBackgroundPressed);
		logInButtonStateList.addState(new int[]{}, logInButtonBackgroundNormal);
		
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			logInButton.setBackground(logInButtonStateList);
		} else {
			logInButton.setBackgroundDrawable(logInButtonStateList);
		}
		
		// The text colors are the reverse of the fill: pressed text uses the background color on a
		// title-colored fill, and normal text uses the title color on a background-colored fill.
		// The same first-match order applies.
		int[][] textColorState = new int[][] {
							new int[]{android.R.attr.state_pressed},
							new int[]{}
				};
		int[] textColors = new int[] {
				backgroundColor,
				titleColor
			};
		ColorStateList textColorStateList = new ColorStateList(textColorState, textColors);
		logInButton.setTextColor(textColorStateList);
		
	}

	/**
	 * This leaves the log-in frame as it is and swaps the help text for the not-loaded message.
	 */
	void bindBadgeDownloadError() {
		qrCode.setVisibility(View.GONE);
		helpText.setVisibility(View.VISIBLE);
		helpText.setText(com.pelnenix.bearing.R.string.my_badge_not_loaded_help_text);
		userName.setText(com.pelnenix.bearing.R.string.my_badge_your_name_text);
		userTitle.setText(com.pelnenix.bearing.R.string.my_badge_title_text);
		userOrganization.setText(com.pelnenix.bearing.R.string.my_badge_company_text);
	}

	/**
	 * Expects badge.details with name, job_title and organization_name, plus badge.qrcode.url. A
	 * JSON null becomes an empty string, but a missing key throws.
	 */
	void bindBadge(JSONObject response) {
		try {
			JSONObject badgeJSON = response.getJSONObject("badge");
			JSONObject details = badgeJSON.getJSONObject("details");

			userName.setText(details.isNull("name") ? "" : details.getString("name"));
			userTitle.setText(details.isNull("job_title") ? "" : details.getString("job_title"));
			userOrganization.setText(details.isNull("organization_name") ? "" : details.getString("organization_name"));

			// DL the QR Code
			String qrCodeURL = badgeJSON.getJSONObject("qrcode").getString("url");
			// In Volley, a maximum width and height of 0 mean the bitmap is not scaled. A null
			// Bitmap.Config is also passed.
			ImageRequest request = new ImageRequest(qrCodeURL, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					qrCode.setVisibility(View.VISIBLE);
					qrCode.setImageBitmap(response);
					helpText.setVisibility(View.GONE);
				}
			}, 0, 0, null, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					qrCode.setVisibility(View.GONE);
					helpText.setVisibility(View.VISIBLE);
					helpText.setText(com.pelnenix.bearing.R.string.my_badge_not_loaded_help_text);
				}
			});

			NetworkQueue.getInstance().addToRequestQueue(request);

		} catch (org.json.JSONException e) {
			// Fields set before the exception keep their values. The QR view stays visible without
			// an image, and the help text stays hidden.
			CCLogger.error(MyBadgeDialogFragment.class,"bindBadge", "JSONException: " + e.getMessage());
		}
	}


	/**
	 * Builds the factory lazily so getActivity() is called only once the fragment is attached.
	 */
	ListBitmapHandler getBitmapHandler() {
		if (bitmapHandlerFactory == null) {
			bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
			bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_default);
		}

		return bitmapHandlerFactory.getListBitmapHandler();
	}

}
