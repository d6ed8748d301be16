package com.ixlerel.dev519330.app772018;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The toolbar is the theme's support action bar; the options menu
 * ends with one item per other screen of getParentClassNamesArray(), titled by its label.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Options menu group of the items that open the other screens
    private static final int NAVIGATION_GROUP = 100;

    private boolean adLoadScheduled = false;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    // Sets the layout; subclasses call setContentView(int) here.
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    // Class names of the screens this one navigates to (R.array.activity_000_classes).
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    // Decides whether the navigation to the other screens is shown.
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overrides must be in the theme before the window is built.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // Subclasses look up their views right after super.onCreate.
        setContentView();
        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayShowTitleEnabled(true);
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no toolbar image to take a palette from: the swatch is the toolbar's own
        // color, and WHITE tells the subclass that there is no text color swatch.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ScreenUtils.getAttrColor(this, R.attr.colorPrimary), Color.WHITE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is loaded once more after the screen is first shown.
        if (!adLoadScheduled) {
            adLoadScheduled = true;
            getWindow().getDecorView().post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        // The activity title is shown by the support action bar.
        setTitle(resId);
    }

    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    // Called with the toolbar's colors; Color.WHITE stands for "none".
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    // Subclasses load their ad placement here.
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the navigation items after the subclass's own items; showAsAction puts them in the
     * toolbar if there is room instead of the overflow menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        menu.removeGroup(NAVIGATION_GROUP);
        if (isParentReachable()) {
            int order = 0;
            for (String className : getParentClassNamesArray()) {
                final CharSequence title = getScreenTitle(this, className);
                if (title == null) {
                    continue;
                }
                final MenuItem item = menu.add(NAVIGATION_GROUP, Menu.FIRST + order,
                        Menu.CATEGORY_SECONDARY + order, title);
                item.setIntent(new Intent().setComponent(new ComponentName(this, className)));
                item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
                order++;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP && item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The label of another screen declared in the manifest, or null for the activity itself and
     * for a class that is not a declared screen.
     */
    private static CharSequence getScreenTitle(Activity activity, String className) {
        if (className.equals(activity.getClass().getName())) {
            return null;
        }
        final PackageManager pm = activity.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(activity, className), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static class ActivityHelper {

        /**
         * True when the activity can navigate to at least one other screen. navigationStyle names
         * the navigation the screens are built for; only "material" (the toolbar menu) exists.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (getScreenTitle(activity, className) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
