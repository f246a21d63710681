/*
 * Shows either a loaded web page or supplied HTML, driven entirely by the launching intent's
 * extras. onCreate recovers the extras from the intent or from saved state. It finishes at once if
 * there are no extras or no WEB_VIEW_DATA_TYPE, then configures the WebView and picks a loading
 * path by data type. onSaveInstanceState keeps the extras so a recreated activity can rebuild
 * itself. MyBrowser keeps navigation inside the WebView and clears the progress indicator when a
 * page finishes or fails.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.WebViewDataType;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;

/**
 * Web view activity is used to navigate web pages
 */
public class WebViewActivity extends BaseActivity {


    private final static String STATE_INTENT_EXTRAS = "extras";

    private WebView mWebView;

    private TextView mTextView;

    private String mHTMLData;

    private String mBaseUrl;

    private Bundle extras;

    private WebViewDataType dataType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setupActionBar();

        extras = getIntent().getExtras();
        // Intent extras win; the saved bundle is used only when the intent carries none.
        if (extras == null) {
            if (savedInstanceState != null) {
                extras = savedInstanceState.getBundle(STATE_INTENT_EXTRAS);
            }
        }

        if (extras == null) {
            finish();
            return;
        }

        if (extras.containsKey("TITLE")) {
            // Because TITLE is known to be present, the app name is used only if it maps to null.
            setTitle(extras.getString("TITLE",getString(R.string.app_name)));
        }

        if (extras.containsKey("WEB_VIEW_DATA_TYPE")) {

            dataType = (WebViewDataType) extras.get("WEB_VIEW_DATA_TYPE");
        }
        if (dataType == null) {
            finish();
            return;
        }
        if (extras.containsKey("WEB_VIEW_DATA")) {

            mHTMLData = extras.getString("WEB_VIEW_DATA");
        }
        if (extras.containsKey("WEB_VIEW_URL")) {

            mBaseUrl = extras.getString("WEB_VIEW_URL");
        }

        mTextView =(TextView) findViewById(R.id.tv_details);
        mWebView = (WebView) findViewById(R.id.wv_details);
        mWebView.setWebViewClient(new MyBrowser());
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);

        // For htmlText, a non-empty WEB_VIEW_URL takes precedence over WEB_VIEW_DATA. Otherwise
        // the HTML is rendered twice: as styled text in mTextView and as a page in mWebView.
        if (dataType == WebViewDataType.htmlText) {
            mWebView.setInitialScale(200);
            if (!TextUtils.isEmpty(mBaseUrl)) {
                loadUrl();
            } else {
                mTextView.setText(Html.fromHtml(mHTMLData,  new ImageGetter(), null));
                mWebView.loadData(mHTMLData, "text/html", "UTF-8");
            }
        } else {
            // Every other data type goes straight to the page load.
            loadUrl();
        }


        hideSoftKeypad();

    }

    private void loadUrl() {
        // Loads the page given in WEB_VIEW_URL, or the base_url string resource when none is given.
        mWebView.loadUrl(!TextUtils.isEmpty(mBaseUrl) ? mBaseUrl : getString(R.string.base_url));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same extras bundle that onCreate used, which onCreate reads back under this
        // key when the intent has none.
        outState.putBundle(STATE_INTENT_EXTRAS, extras);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history before leaving the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            // Only the secure.png source maps to a bundled drawable; any other image source yields
            // null.
            if(source.equals("secure.png")){
                Drawable d = WebViewActivity.this.getResources().getDrawable(R.drawable.secure);
                // A drawable returned to Html needs bounds to be sized, so its intrinsic size is
                // used.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
            else{
                return null;
            }
        }
    }

    public void setProgressBar(int progress) {
    }

    private class MyWebViewClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgressBar(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url){
            hideProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            hideProgress();
            showMessage(error.getDescription().toString());
            super.onReceivedError(view, request, error);
        }

    }

    }
