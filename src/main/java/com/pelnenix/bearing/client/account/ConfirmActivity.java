/*
 * Shows a screen asking the user to let a calling app use their account, and reports the choice
 * back through both the activity result and the AccountAuthenticatorResponse from the launching
 * intent. onCreate reads the response, account, icon URL and options from the intent, fills the
 * header and email label, and loads the icon over the network. Both buttons build a bundle with a
 * booleanResult flag, store it with setAccountAuthenticatorResult and call finish. finish passes
 * that stored bundle to the response, or sends a cancel error when none was stored.
 */
package com.pelnenix.bearing.client.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * Activity which asks the user to authorize access to the account.
 */
public class ConfirmActivity extends ActionBarActivity {
    /** Tag string for logging. */
    private static final String TAG = ConfirmActivity.class.getSimpleName();

    /** This avoid having to dynamically find the text view */
    @InjectView(R.id.cc_account_email)
    TextView accountEmail;

    /** This avoid having to dynamically find the text view */
    @InjectView(R.id.cc_confirm_header)
    TextView authorizeAppHeader;

    /** AccountAuthenticatorResponse passed in with the launching intent */
    private AccountAuthenticatorResponse accountAuthenticatorResponse;

    /** User account */
    private Account account;

    /** User's icon url */
    private String userIconUrl;

    /** Result bundle handed to the authenticator response on finish */
    private Bundle resultBundle;

    /**
     * Set the resulting bundle on this activity.
     *
     * @param result the result of the activity
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        // Only stored here; finish chooses between onResult and onError by whether this is still
        // null.
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountAuthenticatorResponse = getIntent().getParcelableExtra("accountAuthenticatorResponse");
        // Tells the waiting caller that this UI is handling the request; the same response is
        // answered once, in finish.
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }

        setContentView(R.layout.view_confirm);

        // Must follow setContentView, since injection looks the views up in the layout just set.
        ButterKnife.inject(this);

        account = getIntent().getParcelableExtra("account");
        userIconUrl = getIntent().getStringExtra("user_icon_url");

        Bundle confirmOptions = getIntent().getBundleExtra("confirmation_options");
        // With options, the calling app's name fills both the title and the header text; without
        // them, a generic application name goes in the header and the title is the fixed app
        // string.
        if (confirmOptions != null) {
            String appName = confirmOptions.getString("calling_app_name");
            getSupportActionBar().setTitle(appName);
            authorizeAppHeader.setText(getString(com.pelnenix.bearing.R.string.authorize_access_to_account, appName));
        } else {
            getSupportActionBar().setTitle(com.pelnenix.bearing.R.string.crowd_compass);
            authorizeAppHeader.setText(getString(com.pelnenix.bearing.R.string.authorize_access_to_account, getString(com.pelnenix.bearing.R.string.application)));
        }
        getSupportActionBar().setIcon(com.pelnenix.bearing.R.drawable.ic_authenticator);

        if (account != null) {
            accountEmail.setText(account.name);

            // Passing 0 for max width and height asks Volley not to scale the bitmap; the error
            // listener does nothing, so a failed load just leaves the label without an icon.
            ImageRequest imageRequest = new ImageRequest(userIconUrl, new Response.Listener<Bitmap>() {
                @Override
                @TargetApi(17)
                public void onResponse(Bitmap response) {
                    Drawable drawable = new BitmapDrawable(getResources(), response);
                    // From API 17 the icon is set as a relative drawable so it sits on the start
                    // side in right-to-left layouts; older versions only support the left
                    // position.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        accountEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    else
                        accountEmail.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            NetworkQueue.getInstance().addToRequestQueue(imageRequest);
        } else {
            CCLogger.error(TAG, "onCreate: ", "account not found in intent!");
            // Without an account there is nothing to authorize, so the activity finishes right
            // away with a false result.
            onCancel(null);
        }
    }

    @Override
    public void finish() {
        // A stored bundle, even the booleanResult false one from onCancel, goes to onResult;
        // onError with the cancel code fires only when neither button path ran, such as leaving
        // with back. The response is cleared after answering so a later finish call does not
        // report to it again.
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }

        super.finish();
    }

    @OnClick (R.id.cc_confirm_cancel)
    void onCancel(View v) {
        Bundle result = new Bundle();
        result.putBoolean("booleanResult", false);
        setAccountAuthenticatorResult(result);

        Intent intentResult = new Intent();
        intentResult.putExtra("result", result);
        // RESULT_OK is used even for a cancel; callers read the decision from booleanResult inside
        // the result extra.
        setResult(Activity.RESULT_OK, intentResult);

        finish();
    }

    @OnClick(R.id.cc_confirm_allow)
    void onAllowAccess(View v) {
        // The token fetch runs on an AsyncTask background thread rather than the main thread, and
        // the result is set and finish called from there.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void ... params) {
                Bundle result = new Bundle();

                // Any of the three failures only logs and sets booleanResult false, so the caller
                // gets no access_token key.
                try {
                    String authToken = CCAccountManager.getAuthToken(account);
                    result.putBoolean("booleanResult", true);
                    result.putString("access_token", authToken);
                } catch (OperationCanceledException oce) {
                    CCLogger.verbose(TAG, "getAuthToken: ", "operation canceled");
                    result.putBoolean("booleanResult", false);
                } catch (IOException ioe) {
                    CCLogger.error(TAG, "getAuthToken: ", "", ioe);
                    result.putBoolean("booleanResult", false);
                } catch (AuthenticatorException ae) {
                    CCLogger.error(TAG, "getAuthToken: ", "", ae);
                    result.putBoolean("booleanResult", false);
                }

                setAccountAuthenticatorResult(result);

                Intent intentResult = new Intent();
                intentResult.putExtra("result", result);
                setResult(Activity.RESULT_OK, intentResult);

                finish();

                return null;
            }
        }.execute();
    }
}
