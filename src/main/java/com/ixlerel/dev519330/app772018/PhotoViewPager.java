package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo gallery's pager (layout photo_main).
 */
public class PhotoViewPager extends ViewPager {

    /**
     * An extra listener told of page changes, null for none. It is kept apart from the listener
     * given to setOnPageChangeListener, so clearing it leaves that one in place.
     */
    OnPageChangeListener pageChangeListener;

    public PhotoViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(final int position) {
                if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
            }
        });
    }
}
