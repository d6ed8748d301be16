package com.ixlerel.dev519330.app772018;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which is not rebuilt. It loads no ad and contacts no
 * server: the ad container (R.id.contentAdLayout) is left empty and hidden.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    // Nothing is shown, so there is nothing to refresh.
    public static void refresh() {
    }
}
