package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo gallery's pager (layout photo_main).
 */
public class PhotoViewPager extends ViewPager {

    /**
     * A page change listener the gallery clears when a page is selected; nothing sets one, and the
     * gallery's own listener, given to setOnPageChangeListener, is kept apart from it.
     */
    OnPageChangeListener pageChangeListener;

    public PhotoViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
