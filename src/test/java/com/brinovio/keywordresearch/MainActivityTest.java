/*
 * Robolectric tests that drive MainActivity through its drawer menu, WebView callbacks, billing
 * dialogs and back button, then check toolbar title, loaded URL, view visibility, toasts and
 * dialogs. start() builds the activity, and almost every helper reads the activity field it sets,
 * so each test calls start() first. Connectivity and the "Premium" entry in the "SFFile"
 * preferences are read when the activity is created, so goOffline() or a stored entry must come
 * before start() to affect startup. Purchases go through BillingClient, whose next flow answer a
 * test sets with answerNextFlowWith() just before clicking the purchase button.
 */
package com.brinovio.keywordresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Exact URL loaded at startup; nav_12 loads it too, and it stays the last loaded URL when a
     * choice is made offline.
     */
    private static final String HOME = "http://seoninjatools.com/?nourl=true#enter-a-url";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs; only goOffline, premiumStored and request work without it.
     */
    private MainActivity activity;

    private void start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // onCreate has already run its network check and first load.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void goOffline() {
        // A null active network is what the activity reads as offline, both at creation and on
        // later drawer choices.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void choose(int itemId) {
        // Flag 0 dispatches the item to the navigation listener as a tap would; the idle then runs
        // posted work such as showing a dialog or toast.
        menu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric draws no frames: runs the drawer's slide as the frames would. */
    private boolean drawerOpenAfterSlide() {
        // 60 frames of 16 ms give about 0.96 s of simulated time for the drawer's settle animation
        // before isDrawerOpen is read.
        for (int frame = 0; frame < 60; frame++) {
            activity.drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return activity.drawer.isDrawerOpen(GravityCompat.START);
    }

    private Menu menu() {
        return activity.navigationView.getMenu();
    }

    private String loadedUrl() {
        // Null when the WebView was never asked to load anything, as startsOffline expects.
        return shadowOf(activity.wv).getLastLoadedUrl();
    }

    private int visibility(int viewId) {
        return activity.findViewById(viewId).getVisibility();
    }

    private String title() {
        return activity.toolbar.getTitle().toString();
    }

    private void purchase(int answer) {
        // The answer applies to the next billing flow only; flows after it get billing unavailable
        // again.
        BillingClient.answerNextFlowWith(answer);
        choose(R.id.nav_removeads);
        // The remove-ads dialog just shown by choose() is the latest dialog, so its purchase
        // button is found there.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchase).performClick();
    }

    private void assertDismissCloses(Dialog dialog) {
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnDismiss).performClick();
        assertFalse(dialog.isShowing());
    }

    private boolean premiumStored() {
        // Only presence of the key counts, not its value.
        return app.getSharedPreferences("SFFile", Context.MODE_PRIVATE).contains("Premium");
    }

    private void assertAds(boolean shown) {
        // One ad view in adsContainer when ads show, none when premium; the remove-ads and premium
        // menu items swap visibility with it.
        assertEquals(shown ? 1 : 0, ((ViewGroup) activity.findViewById(R.id.adsContainer)).getChildCount());
        assertEquals(shown, menu().findItem(R.id.nav_removeads).isVisible());
        assertEquals(!shown, menu().findItem(R.id.nav_premium).isVisible());
    }

    @Test
    public void startsOnline() {
        start();
        assertEquals("Keyword Research", title());
        assertEquals(HOME, loadedUrl());
        assertEquals(View.GONE, visibility(R.id.no_internet));
        assertAds(true);
        Spanned premium = (Spanned) menu().findItem(R.id.nav_premium).getTitle();
        // The first character of the premium item's title carries an opaque ARGB color span.
        assertEquals(0xFFF20035, premium.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void startsOffline() {
        goOffline();
        start();
        assertEquals(View.VISIBLE, visibility(R.id.no_internet));
        // No URL at all means the offline start skipped loading.
        assertNull(loadedUrl());
    }

    @Test
    public void pageLoadingSwapsPageAndRing() {
        start();
        WebView wv = activity.wv;
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Robolectric's WebView loads nothing, so the client callbacks are called directly to play
        // out a page load.
        client.onPageStarted(wv, HOME, null);
        assertEquals(View.GONE, visibility(R.id.wv));
        assertEquals(View.VISIBLE, visibility(R.id.prg));
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(40, activity.prg.getProgress());
        client.onPageFinished(wv, HOME);
        assertEquals(View.VISIBLE, visibility(R.id.wv));
        assertEquals(View.GONE, visibility(R.id.prg));

        client.onPageStarted(wv, HOME, null);
        // An error not for the main frame must leave no_internet hidden and let onPageFinished
        // show the page.
        client.onReceivedError(wv, request(false), null);
        client.onPageFinished(wv, HOME);
        assertEquals(View.GONE, visibility(R.id.no_internet));
        assertEquals(View.VISIBLE, visibility(R.id.wv));
        client.onPageStarted(wv, HOME, null);
        // A main-frame host lookup error alone shows no_internet and hides the ring, with no
        // onPageFinished after it.
        client.onReceivedError(wv, request(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, visibility(R.id.no_internet));
        assertEquals(View.GONE, visibility(R.id.prg));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy returns HOME for getUrl and the mainFrame flag for every other method, so only
        // getUrl and boolean methods such as isForMainFrame can be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(HOME) : mainFrame);
    }

    @Test
    public void drawerItemsLoadToolPages() {
        start();
        // Without animation the drawer is open at once, before the item is chosen.
        activity.drawer.openDrawer(GravityCompat.START, false);
        choose(R.id.nav_1);
        assertEquals("SERP Keyword Position", title());
        assertEquals("http://seoninjatools.com/google-serp-tracker.php", loadedUrl());
        assertTrue(menu().findItem(R.id.nav_1).isChecked());
        // Choosing an item starts closing the drawer, which only shows after the slide is run.
        assertFalse(drawerOpenAfterSlide());

        choose(R.id.nav_12);
        assertEquals("Top Referrers", title());
        assertEquals(HOME, loadedUrl());
        assertTrue(menu().findItem(R.id.nav_12).isChecked());
        assertFalse(menu().findItem(R.id.nav_1).isChecked());

        // Offline, a choice shows no_internet and loads nothing, so the last URL stays the one
        // nav_12 loaded.
        goOffline();
        choose(R.id.nav_2);
        assertEquals(View.VISIBLE, visibility(R.id.no_internet));
        assertEquals(HOME, loadedUrl());
    }

    @Test
    public void aboutBoxOpensAndDismisses() {
        start();
        choose(R.id.nav_aboutus);
        // The about dialog has no purchase button, which tells it apart from the remove-ads
        // dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchase));
        assertDismissCloses(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpaidCancelledOrEmptyPurchaseKeepsAds() {
        start();
        choose(R.id.nav_removeads);
        assertDismissCloses(ShadowDialog.getLatestDialog());

        choose(R.id.nav_removeads);
        // No answer was set, so this flow answers billing unavailable, giving the service toast
        // and closing the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchase).performClick();
        assertEquals("keywordresearch", BillingClient.lastFlow().getSku());
        assertEquals(BillingClient.SkuType.INAPP, BillingClient.lastFlow().getSkuType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Service not available. Please try again later.", ShadowToast.getTextOfLatestToast());

        purchase(BillingResponse.USER_CANCELED);
        assertEquals("Purchase Cancelled.", ShadowToast.getTextOfLatestToast());
        // OK with a null purchase list must not store premium or hide ads.
        activity.onPurchasesUpdated(BillingResponse.OK, null);
        assertFalse(premiumStored());
        assertAds(true);
    }

    @Test
    public void paidOrOwnedPurchaseRemovesAds() {
        start();
        purchase(BillingResponse.OK);
        assertEquals("Thanks for purchasing! :)", ShadowToast.getTextOfLatestToast());
        assertTrue(premiumStored());
        assertAds(false);

        // commit() writes at once, so the fresh activity starts without premium and
        // ITEM_ALREADY_OWNED alone must store it.
        app.getSharedPreferences("SFFile", Context.MODE_PRIVATE).edit().clear().commit();
        start();
        purchase(BillingResponse.ITEM_ALREADY_OWNED);
        assertTrue(premiumStored());
    }

    @Test
    public void storedPremiumHidesAds() {
        // Stored before start() so onCreate sees premium and never shows ads.
        app.getSharedPreferences("SFFile", Context.MODE_PRIVATE).edit().putString("Premium", "True").commit();
        start();
        assertAds(false);
    }

    @Test
    public void storeLinksFallBackToWebPage() {
        start();
        choose(R.id.nav_rateapp);
        // The store app link is tried first; no activity resolves it here, and startActivity is
        // not checked yet.
        assertEquals("market://details?id=com.brinovio.keywordresearch",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.brinovio.websiteseochecker");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        // With checks on, starting an intent nothing resolves throws, so only the registered web
        // URL can open and the activity falls back to it.
        shadowOf(app).checkActivities(true);
        choose(R.id.nav_websiteanalyzer);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backClosesDrawerThenAsksToExit() {
        start();
        activity.drawer.openDrawer(GravityCompat.START, false);
        // The first back press closes the open drawer instead of asking to exit.
        activity.onBackPressed();
        assertFalse(drawerOpenAfterSlide());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Idle lets the snackbar be added to the view tree before its text is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Are you sure you want to exit?", text.getText().toString());
        // The snackbar action confirms the exit and finishes the activity.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }
}
