/*
 * Tests the custom web-page activity by calling its WebViewClient and WebChromeClient callbacks
 * directly. open builds the activity from an intent, fetches the WebView and its client from the
 * shadow, and checks that the loaded URL names an asset the app ships. The tests then check the
 * refresh item's spinner, the intents started for link schemes, the toasts shown when no app
 * handles a link, the offline dialog, geolocation denial, and back-key handling.
 */
package com.ixlerel.dev519330.app772018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * The prefix of every URL that points into the app's bundled assets.
     */
    private static final String ASSETS = "file:///android_asset/";
    private Custompage_1591352541_8248d25209 page;
    private WebView web;
    private WebViewClient client;

    /**
     * Each call replaces page, web and client, so later assertions refer to the most recently
     * opened activity.
     */
    private void open(Intent intent) throws Exception {
        page = Robolectric.buildActivity(Custompage_1591352541_8248d25209.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        web = page.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
        // the page loaded is one the app ships
        final String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(ASSETS));
        // Opening the asset throws if no such file is bundled, which proves the URL names a real
        // asset.
        page.getAssets().open(url.substring(ASSETS.length())).close();
    }

    @Test
    public void loadsConfiguredPageOrNavigationPage() throws Exception {
        open(null);
        assertEquals(page.getString(R.string.Custompage_1591352541_8248d25209_webview_content),
                shadowOf(web).getLastLoadedUrl());
        // The navigation extra is a path inside the page's asset folder; its leading slash joins
        // onto the folder name, giving .../Custompage_1591352541_8248d25209/page2.html.
        open(new Intent().putExtra("com.ixlerel.dev519330.app772018.NAVIGATION_PAGE", "/page2.html"));
        assertEquals(ASSETS + "Custompage_1591352541_8248d25209/page2.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingAndLoadsCurrentUrlAgain() throws Exception {
        open(null);
        final String url = shadowOf(web).getLastLoadedUrl();
        final MenuItem refresh = page.refreshItem;
        // The refresh item's action view is expanded while a page loads and collapsed once it
        // finishes.
        client.onPageStarted(web, url, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(web, url);
        assertFalse(refresh.isActionViewExpanded());
        // After about:blank is loaded, refresh must still load the page's own URL, not the
        // WebView's current one.
        web.loadUrl("about:blank");
        assertTrue(page.onOptionsItemSelected(refresh));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksOpenAppsByScheme() throws Exception {
        open(null);
        // Each row holds a link, the intent action it must start, and the resource id of the toast
        // shown when no app handles it, kept as text and parsed in the second pass.
        final String[][] links = {
                { "tel:+15550100", Intent.ACTION_DIAL, "" + R.string.dialer_not_available },
                { "mailto:hello@localhost", Intent.ACTION_VIEW, "" + R.string.no_email_clients_configured },
                { "geo:0,0?q=Elephant", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_map_location },
                { "market://details?id=x.y", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_market_link },
                { "vnd.youtube:abcdefghijk", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_url },
                // other apps' links go through an intent URI
                { "sms:+15550100", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_url },
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            final Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            // The started intent's data may be encoded, so it is decoded before being compared
            // with the link.
            assertEquals(link[0], android.net.Uri.decode(started.getDataString()));
        }
        // a web link loads in place
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // With checkActivities on, starting an activity nothing resolves throws, so each link now
        // falls back to its scheme-specific toast.
        shadowOf(page.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            assertEquals(page.getString(Integer.parseInt(link[2])), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan#Intent;scheme=zxing;end"));
        assertEquals(page.getString(R.string.failed_to_open_url, "zxing://scan"), ShadowToast.getTextOfLatestToast());
        // a malformed intent link fails like any other, and the page stays
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:#Intent;i.n=x;end"));
        assertEquals(page.getString(R.string.failed_to_open_url, "intent:#Intent;i.n=x;end"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void failedPageLoadShowsOfflineDialogWhoseRetryLoadsItAgain() throws Exception {
        open(null);
        final String url = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        // a part of the page failing is no reason to blank it
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1:1/a.png");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Retry in the offline dialog reloads the URL that failed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void geolocationIsDeniedWhileDisabled() throws Exception {
        open(null);
        // Stays null unless the callback runs, so the assertion proves the prompt was answered,
        // and answered with a denial.
        final Boolean[] allowed = { null };
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void backStepsThroughPageHistoryFirst() throws Exception {
        open(null);
        // With history available, back calls goBack once and keeps the page open; with none, the
        // same key finishes the activity.
        shadowOf(web).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneClosesThePage() throws Exception {
        open(null);
        shadowOf(web).setCanGoBack(true);
        // Returning true marks the renderer loss as handled; afterwards back closes the page even
        // though the history still reports it can go back.
        assertTrue(client.onRenderProcessGone(web, null));
        back();
        assertTrue(page.isFinishing());
    }

    /**
     * Sends the key-down and then the key-up event, and idles the looper so any work posted by
     * back handling runs before the assertions.
     */
    private void back() {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
