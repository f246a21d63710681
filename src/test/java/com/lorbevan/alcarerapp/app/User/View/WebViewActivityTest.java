/*
 * Checks what WebViewActivity loads for each data type, using the plain Robolectric runner because
 * no backend is needed. The open helper builds the intent with a fixed title and adds the type,
 * URL and HTML extras only when they are non-null, so passing null tests a missing extra. The
 * loaded helper reads the last URL from the shadow WebView. The tests cover a given page, the
 * default page, HTML text shown both as text and in the WebView, and finishing when no data type
 * is given.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Helper.WebViewDataType;
import com.lorbevan.alcarerapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page viewer: the page it is given, the portal page by default, or HTML text. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static Activity open(WebViewDataType type, String url, String html) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(Constants.KEY_TITLE, "Help");
        if (type != null) {
            intent.putExtra(Constants.KEY_WEB_VIEW_DATA_TYPE, type);
        }
        if (url != null) {
            intent.putExtra(Constants.KEY_WEB_VIEW_BASEURL, url);
        }
        if (html != null) {
            intent.putExtra(Constants.KEY_WEB_VIEW_DATA, html);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String loaded(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.wv_details)).getLastLoadedUrl();
    }

    @Test
    public void loadsThePageItIsGivenOrThePortalPage() {
        // The terms URL constant must load the bundled asset page.
        assertEquals("file:///android_asset/html/TermsAndConditions.html",
                loaded(open(WebViewDataType.pageUrl, Constants.TERMS_AND_CONDITIONS_URL, null)));
        // With no URL, the page falls back to the base_url string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.base_url), loaded(open(WebViewDataType.pageUrl, null, null)));
    }

    @Test
    public void showsHtmlTextAndClosesWithoutADataType() {
        Activity html = open(WebViewDataType.htmlText, null, "<p>Hello <b>Edith</b></p>");
        // The TextView shows the HTML as plain text with the tags dropped; trim removes whitespace
        // left by the rendering.
        assertEquals("Hello Edith", ((TextView) html.findViewById(R.id.tv_details)).getText().toString().trim());
        // The WebView receives the markup unchanged as loaded data rather than as a URL.
        assertEquals("<p>Hello <b>Edith</b></p>", shadowOf((WebView) html.findViewById(R.id.wv_details)).getLastLoadData().data);
        // With no data type, the activity finishes at once, even when a URL is given.
        assertTrue(open(null, "https://example.com", null).isFinishing());
    }
}
