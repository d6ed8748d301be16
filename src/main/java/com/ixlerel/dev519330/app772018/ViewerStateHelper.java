package com.ixlerel.dev519330.app772018;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Holds the photo viewer's caption state in a retained fragment without a view, so the state
 * outlives the activity when a rotation re-creates it. The pages the FragmentManager re-creates
 * then do not pass through PhotoViewerFragment.newInstance and take the state from here.
 */
public class ViewerStateHelper extends Fragment {

    private static final String TAG = "ViewerStateHelper";

    /** Whether the photos' titles and captions show; PhotoViewerFragment keeps it current. */
    boolean captionsVisible = true;

    /** The activity's helper, added to it on first use. */
    public static ViewerStateHelper getInstance(final Activity activity) {
        final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        ViewerStateHelper helper = (ViewerStateHelper) manager.findFragmentByTag(TAG);
        if (helper == null) {
            helper = new ViewerStateHelper();
            helper.setRetainInstance(true);
            manager.beginTransaction().add(helper, TAG).commitNow();
        }
        return helper;
    }
}
