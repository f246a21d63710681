/*
 * Base activity that acts as the callback of an observable scroll view. It hides the support
 * action bar when a scroll gesture ends moving up and shows it again when one ends moving down. It
 * also resolves string resources by name.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

// ParentAllActivity class: implement callback events used by all
public class ParentAllActivity extends BaseActivity implements ObservableScrollViewCallbacks {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "ParentAllActivity";

    // Progress bar
    protected ProgressBar pbStatus = null;

    protected boolean quitInstallation = false;

    protected Dialog pd;
    protected int actionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    // INTERFACE ==================================================================================================
    @Override
    // ObservableScrollViewCallbacks
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    // ObservableScrollViewCallbacks
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // Null when the theme gives the activity no action bar; scrolling then changes nothing.
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        // Any other scroll state leaves the bar as it is. The isShowing checks avoid redundant
        // hide and show calls.
        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }

    @Override
    // ObservableScrollViewCallbacks
    public void onDownMotionEvent() {
    }

    // UTILS ======================================================================================================

    protected String getString(String key) {

        // getIdentifier returns 0 for a key naming no string resource, and getString(0) then
        // throws Resources.NotFoundException.
        int resourceId = getResources().getIdentifier(key, "string", getPackageName());
        return getResources().getString(resourceId);
    }
}
