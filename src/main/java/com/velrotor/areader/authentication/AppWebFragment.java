package com.velrotor.areader.authentication;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.trab.finansavisen.R;
import com.velrotor.reader.Application;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class AppWebFragment extends Fragment {

    private static final String TAG = AppWebFragment.class.toString();

    private String url;
    private String fallbackUrl;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, which holds when the fragment comes from
        // newInstance. Values stored with putString can be read back through getSerializable
        // because String is Serializable.
        url = (String ) getArguments().getSerializable("extra_url");
        fallbackUrl = (String ) getArguments().getSerializable("extra_fallback_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_detail_layout, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);
        // The client is installed before onStart issues the first load, so even the first page
        // reaches its callbacks.
        webView.setWebViewClient(new OAuth2WebFragmentClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The spinner stays in front of the WebView until the client's onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so returning to the fragment reloads the original address and
        // drops any page the user had moved to.
        webView.loadUrl(url);
    }

    /**
     * Use this rather than the constructor, because onCreate reads both values from the argument
     * bundle.
     */
    public static AppWebFragment newInstance(String url, String fallbackUrl) {
        Bundle args = new Bundle();
        args.putString("extra_url", url);
        args.putString("extra_fallback_url", fallbackUrl);
        AppWebFragment appWebFragment = new AppWebFragment();
        appWebFragment.setArguments(args);
        return appWebFragment;

    }

    /**
     * Fills the customer prefix and unique id into the page url and appends the
     * stored client token, if any, before loading it
     */
    public static void loadUrlWithToken(WebView webView, String webPageUrl) {
        // Check that webView is present
        if(webView == null) { return; }

        // The application context is used rather than the fragment's, so this static helper also
        // works for a WebView whose fragment is detached.
        final Context context = Application.getAppContext();
        Resources res = context.getResources();

        String webPageFinalUrl;

        String uniqueId = ReaderPreferenceUtilities.getString("preference_unique_id");
        String format = res.getString(R.string.customer_prefix);
        // webPageUrl is a format string with two %s slots: the customer prefix fills the first and
        // the stored unique id the second. For example, "a?c=%s&u=%s" with prefix "p" and id "7"
        // becomes "a?c=p&u=7".
        webPageFinalUrl = String.format(webPageUrl, format, uniqueId);

        String clientToken = ReaderPreferenceUtilities.getString("client_token");
        if (clientToken != null && clientToken.length() > 0) {
            // The token is joined with "&", so the formatted address is expected to already
            // contain a query string.
            webPageFinalUrl += "&client_token=" + clientToken;
        }

        webView.loadUrl(webPageFinalUrl);
    }

    /**
     * It is an inner class so that its callbacks can reach the fragment's webView, progressBar and
     * fallbackUrl.
     */
    public class OAuth2WebFragmentClient extends WebViewClient {

        /**
         * Removes one "user_data_custom_" key for each entry in the authenticate_user_data_custom
         * array. commit() writes synchronously, so the keys are gone before the page reloads.
         */
        private void clearUserPreferences() {
            final Context context = Application.getAppContext();
            final SharedPreferences.Editor userPreferencesEdit = context.getSharedPreferences(
                    "user_preferences",
                    Context.MODE_PRIVATE).edit();
            String datavarcustom[] = context.getResources().getStringArray(
                    R.array.authenticate_user_data_custom);
            for (String item : datavarcustom) {
                userPreferencesEdit.remove("user_data_custom_" + item);
            }
            userPreferencesEdit.commit();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // getResources() below needs an attached fragment, so callbacks that arrive after
            // detaching are ignored.
            if(AppWebFragment.this.isAdded()) {
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                String authUrl = getResources().getString(R.string.aid_url_authenticate_oauth);
                // The authentication URL resource must contain '?', because indexOf would
                // otherwise return -1 and substring would throw.
                String onAir = authUrl.substring(0, authUrl.indexOf("?"));
                int indexOfCustomer = url.indexOf("?");
                String allWithoutCustomerId = "";
                // If the loaded URL has no '?', or has one only at position 0, the base stays ""
                // and the fallback check below cannot match.
                if(indexOfCustomer > 0) {
                    allWithoutCustomerId = url.substring(0, indexOfCustomer);
                }

                // The authentication page finished without content: load the fallback url
                if (view.getContentHeight()==0 && allWithoutCustomerId.equals(onAir)) {
                    webView.loadUrl(fallbackUrl);
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String
                failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A failure of the fallback page itself does not trigger another fallback load, so
            // there is no endless reload. A null failingUrl still triggers one.
            if (failingUrl == null || !failingUrl.equals(fallbackUrl)) {
                webView.loadUrl(fallbackUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is null once the fragment is detached. In that case the token is still saved,
            // but no activity is started.
            Activity activity = getActivity();
            try {
                URI uri = new URI(url);
                // Any vlinternal link is consumed by the return of true below, even when its host
                // is not oauth. Every other scheme returns false and the WebView loads it itself.
                if (uri.getScheme().equals("vlinternal")) {
                    if (uri.getHost().equals("oauth")) {
                        String query = uri.getQuery();
                        // Each pair is split on "=", and only the first two pieces are kept.
                        // "client_token=abc&logout" gives {client_token: abc, logout: ""}, and
                        // "a=b=c" keeps only "b".
                        String[] queryParts = query.split("&");
                        Map<String, String> params = new HashMap<String, String>();
                        for (int ii = 0; ii < queryParts.length; ii++) {
                            String[] keyValue = queryParts[ii].split("=");
                            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                        }
                        // The token is written to the private "reader_preferences" file, and the
                        // logout branch removes it from the same file.
                        SharedPreferences defaultPrefs = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
                        if (params.containsKey("client_token")) {
                            SharedPreferences.Editor prefsEditor = defaultPrefs.edit();
                            prefsEditor.putString("client_token", params.get("client_token"));
                            VolatileResources volatileResources = Application.getVolatileResources();
                            Application.setVolatileResources(volatileResources);
                            User.setLoginStatus(volatileResources.getString(R.string.logout));
                            User.setUserData("", "0");
                            // The token is committed before the login-change tracking call and
                            // before KioskActivity starts, so both already see the new token.
                            prefsEditor.commit();
                            TrackingUtilities.instance.userLoginChanged();
                            if (activity!=null) {
                                Intent intent = new Intent(activity, KioskActivity.class);
                                startActivity(intent);
                            }
                        }
                        // This check is independent of the one above. A link carrying both keys
                        // first stores the token and then removes it again.
                        if (params.containsKey("logout")) {
                            SharedPreferences.Editor prefsEditor = defaultPrefs.edit();
                            prefsEditor.remove("client_token");
                            prefsEditor.commit();
                            clearUserPreferences();
                            TrackingUtilities.instance.userLoginChanged();
                            // Reloads the authentication page through loadUrlWithToken, which
                            // fills in the customer prefix and unique id again.
                            loadUrlWithToken(view, getResources().getString(R.string.aid_url_authenticate_oauth));
                        }
                    }
                    return true;
                }
            } catch (URISyntaxException ex) {
                // A malformed URL is only printed, and false lets the WebView handle the link as
                // usual.
                ex.printStackTrace();
            }
            return false;
        }
    }
}
