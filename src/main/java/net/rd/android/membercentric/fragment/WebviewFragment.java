/*
 * Shows either a URL or an HTML body from the fragment arguments in a WebView with JavaScript
 * enabled, and the URL takes precedence when both are given. Back presses step back through the
 * page history and finish the activity once there is no page to go back to.
 */
package net.rd.android.membercentric.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.rd.android.membercentric.R;

/**
 * Fragment which displays a Webview in a full screen fashion that can host any menu option html content
 */
public class WebviewFragment extends BaseFragment {

    /**
     * These public fields are overwritten from the "URL" and "Body" arguments in onCreateView
     * whenever arguments exist.
     */
    public String url = null;
    public String html = null;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }

        // Get the html and/or url
        if (getArguments() != null) {
            html = getArguments().getString("Body");
            url = getArguments().getString("URL");
        }

        View v = inflater.inflate(R.layout.webview_activity, container, false);

        // Setup web view with JavaScript enabled
        webView = v.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        if (!TextUtils.isEmpty(url)) {
            // Overview mode with a wide viewport zooms a remote page out to fit the screen width;
            // it is set only for URLs, not for inline HTML.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(url);
        } else if (!TextUtils.isEmpty(html)) {
            // The asset base URL lets relative references in the HTML resolve against the app's
            // bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }

        return v;
    }

    @Override
    public void setUpView() {
        // No-op
    }

    // Back button handler
    public void backButtonPressed() {
        // Before a WebView exists, as with the placeholder view, a back press does nothing at all.
        if (webView == null) { return; }

        // If the WebView is hidden or has no history, the back press finishes the activity
        // instead.
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
