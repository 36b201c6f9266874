/*
 * Hosts a set of web-based SEO tools inside one WebView, switched from a navigation drawer, with a
 * banner ad and a one-time in-app purchase that removes it. onCreate wires WebView callbacks that
 * swap between the page and a ring progress indicator, sets up the drawer, loads the start page
 * only when a network is available, and connects the billing client. Each drawer selection
 * re-checks connectivity, then loads a tool page, opens a dialog, or opens a store listing. A
 * purchase result arrives in onPurchasesUpdated, which writes a premium flag to shared
 * preferences; checkPremium reads that flag at startup and after purchase to strip the ads and
 * swap menu items.
 */
package com.brinovio.keywordresearch;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.util.List;

@SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions"})
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener {

    // Set in onCreate from the running app's package, and used by the rate-app entry to open this
    // app's own store listing.
    public static String package_name;
    // Product id of the one-time in-app item requested in the billing flow.
    public static String ITEM_SKU = "keywordresearch";
    // sfFile names the preferences file; isPremium is the key whose presence, not its value, marks
    // the user as premium in checkPremium.
    public static String sfFile = "SFFile",isPremium="Premium";
    SharedPreferences sf;
    // A single dialog shared by both popups; each menu action replaces its content view before
    // showing it.
    Dialog diag;
    Button btnDismiss,btnPurchase;
    DrawerLayout drawer;
    WebView wv;
    RingProgressBar prg;
    NavigationView navigationView;
    ActionBarDrawerToggle toggle;
    BillingClient mBillingClient;
    Toolbar toolbar;
    int id;
    ConnectivityManager cm;
    // previtem remembers the last selected drawer item so its check mark can be cleared when
    // another item is picked.
    MenuItem premiumItem,previtem=null;
    Menu nav_Menu;

    @SuppressLint({"SetJavaScriptEnabled", "PrivateResource"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        package_name=getApplicationContext().getPackageName();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.app_name));

        prg=findViewById(R.id.prg);
        wv=findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // While a page loads, the WebView is hidden and the ring shown; onPageFinished
                // reverses this, so partly rendered pages stay out of view.
                wv.setVisibility(WebView.GONE);
                prg.setVisibility(RingProgressBar.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main-frame load shows the no-internet panel.
                if(!request.isForMainFrame()) return;
                findViewById(R.id.no_internet).setVisibility(LinearLayout.VISIBLE);
                prg.setVisibility(RingProgressBar.GONE);
            }

            @Override
            public void onPageFinished(WebView view,String url){
                super.onPageFinished(view, url);
                wv.setVisibility(WebView.VISIBLE);
                prg.setVisibility(RingProgressBar.GONE);
            }
        });
        wv.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view,int progress)
            {
                // progress runs from 0 to 100 as reported by the WebChromeClient and is passed
                // straight to the ring.
                prg.setProgress(progress);
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        premiumItem = navigationView.getMenu().findItem(R.id.nav_premium);
        // Colours the whole premium title red by spanning from index 0 to its full length.
        SpannableString s = new SpannableString(premiumItem.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#F20035")), 0, s.length(), 0);
        premiumItem.setTitle(s);

        wv.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        wv.getSettings().setDisplayZoomControls(false);

        // When offline at startup no page is loaded and only the panel is shown; a later drawer
        // selection re-checks the network and can load a page.
        if(isOnline()){
            findViewById(R.id.no_internet).setVisibility(LinearLayout.GONE);
            wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
        }
        else {
            findViewById(R.id.no_internet).setVisibility(LinearLayout.VISIBLE);
        }

        diag=new Dialog(this);

        MobileAds.initialize(this, getString(R.string.app_id));
        AdView adview = findViewById(R.id.adView);
        AdRequest adreq = new AdRequest.Builder().build();
        adview.loadAd(adreq);

        // Preferences must be opened, and navigationView assigned above, before checkPremium runs,
        // since it reads the flag and edits the drawer menu.
        sf = getSharedPreferences(sfFile,Context.MODE_PRIVATE);
        checkPremium();

        // This activity is registered as the purchase listener, so purchase results come back
        // through onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with the same listener whenever the billing service drops, so
                // purchaseItem later finds a connected client.
                mBillingClient.startConnection(this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise a snackbar asks for confirmation, and only
        // its Yes action finishes the activity, so letting it time out keeps the app open.
        drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Snackbar.make(findViewById(R.id.SnackLayout), "Are you sure you want to exit?", Snackbar.LENGTH_LONG).setAction("Yes", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).setActionTextColor(Color.parseColor("#FFFF00")).show();
        }
    }

    @SuppressLint({"SetTextI18n", "CommitPrefEdits", "InlinedApi"})
    @SuppressWarnings("deprecation")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        id = item.getItemId();
        // Items are made checkable when picked and the previous one is unchecked, so at most one
        // drawer item shows as checked.
        item.setCheckable(true);
        item.setChecked(true);
        if(previtem!=null)
            previtem.setChecked(false);
        previtem=item;

        // When offline, none of the branches run, including the dialogs and store links; the panel
        // is shown and the drawer still closes.
        if(isOnline()) {
            findViewById(R.id.no_internet).setVisibility(LinearLayout.GONE);
            if (id == R.id.nav_newsearch) {
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_removeads) {
                // Remove-ads popup: Purchase launches the billing flow and dismisses the dialog at
                // once; the outcome arrives later in onPurchasesUpdated.
                diag.setContentView(R.layout.popup2);
                btnDismiss=diag.findViewById(R.id.btnDismiss);
                btnPurchase=diag.findViewById(R.id.btnPurchase);
                diag.show();
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diag.dismiss();
                    }
                });
                btnPurchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseItem();
                        diag.dismiss();
                    }
                });
            } else if (id == R.id.nav_aboutus) {
                // About popup: its only button dismisses the shared dialog.
                diag.setContentView(R.layout.popup1);
                btnDismiss=diag.findViewById(R.id.btnDismiss);
                diag.show();
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diag.dismiss();
                    }
                });
            } else if (id == R.id.nav_rateapp) {
                // Rate-app uses this app's own package name to open its store page.
                openStore(package_name);
            } else if (id == R.id.nav_websiteanalyzer) {
                openStore("com.brinovio.websiteseochecker");
            } else if (id == R.id.nav_1) {
                // Each tool entry sets the toolbar title and loads that tool's page; the title
                // stays until another tool is chosen.
                setTitle("SERP Keyword Position");
                wv.loadUrl("http://seoninjatools.com/google-serp-tracker.php");
            } else if (id == R.id.nav_2) {
                setTitle("Bing Serp Tracker");
                wv.loadUrl("http://seoninjatools.com/bing-serp-tracker.php");
            } else if (id == R.id.nav_3) {
                setTitle("Top Search Queries");
                wv.loadUrl("http://seoninjatools.com/top-searched-query.php");
            } else if (id == R.id.nav_4) {
                setTitle("Indexed Pages");
                wv.loadUrl("http://seoninjatools.com/google-indexed-pages-checker.php");
            } else if (id == R.id.nav_5) {
                setTitle("Robots.TXT");
                wv.loadUrl("http://seoninjatools.com/robots-txt-checker-tester-tool.php");
            } else if (id == R.id.nav_6) {
                setTitle("SiteMap");
                wv.loadUrl("http://seoninjatools.com/sitemap-checker.php");
            } else if (id == R.id.nav_7) {
                setTitle("Submit Sitemaps");
                wv.loadUrl("http://seoninjatools.com/submit-sitemaps.php");
            } else if (id == R.id.nav_8) {
                setTitle("Alexa Rank");
                wv.loadUrl("http://seoninjatools.com/alexa-rank-checker.php");
            } else if (id == R.id.nav_9) {
                setTitle("High-Quailty Backinks");
                wv.loadUrl("http://seoninjatools.com/high-quality-backlink-checker.php");
            } else if (id == R.id.nav_10) {
                setTitle("New Backlinks");
                wv.loadUrl("http://seoninjatools.com/new-backlinks-checker.php");
            } else if (id == R.id.nav_11) {
                setTitle("Poor Backlinks");
                wv.loadUrl("http://seoninjatools.com/poor-bad-backlinks-checker.php");
            } else if (id == R.id.nav_12) {
                setTitle("Top Referrers");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_13) {
                setTitle("Crawlability Test");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_14) {
                setTitle("Mobile Support Test");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_15) {
                setTitle("Check Headers");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_16) {
                setTitle("Speed Test");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_17) {
                setTitle("Link Analysis");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_18) {
                setTitle("Keyword Density");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_19) {
                setTitle("Extract Meta Tags");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_21) {
                setTitle("Keyword Competition");
                wv.loadUrl("http://seoninjatools.com/?nourl=true#enter-a-url");
            }
        } else {
            findViewById(R.id.no_internet).setVisibility(LinearLayout.VISIBLE);
        }

        // The drawer closes after every selection, online or not, and returning true displays the
        // item as selected.
        drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Runs at startup and after a purchase; if the flag key exists it empties the ad container,
    // hides the remove-ads entry and shows the premium entry, otherwise the menu keeps its layout
    // defaults.
    private void checkPremium() {
        if(sf.contains(isPremium)) {
            LinearLayout ll = findViewById(R.id.adsContainer);
            ll.removeAllViews();
            nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_removeads).setVisible(false);
            nav_Menu.findItem(R.id.nav_premium).setVisible(true);
        }
    }

    private void setPremium() {
        SharedPreferences.Editor ed=sf.edit();
        // The stored string is not read back; checkPremium only tests whether the key exists.
        ed.putString(isPremium,"True");
        ed.apply();
        // Thanks the user, then reapplies the premium state right away so ads disappear without a
        // restart.
        showMsg(0);
        checkPremium();
    }

    // Codes map 0 to thanks, 1 to service unavailable and 2 to cancelled; any other value leaves
    // the message empty.
    private void showMsg(int i) {
        String msg="";
        switch (i){
            case 0:msg="Thanks for purchasing! :)";break;
            case 1:msg="Service not available. Please try again later.";break;
            case 2:msg="Purchase Cancelled.";break;
        }
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    private boolean isOnline() {
        // Starts false, so an exception during the service lookup reports the device as offline.
        boolean online=false;
        try {
            cm=(ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            assert cm != null;
            NetworkInfo ninfo=cm.getActiveNetworkInfo();
            // Counts as online only with a non-null active network that is both available and
            // connected.
            if (ninfo!=null && ninfo.isAvailable() && ninfo.isConnected()) {
                online = true;
            }
        }catch (Exception e) {
            e.getStackTrace();
        }
        return online;
    }

    public void openStore(String pkg_name) {
        // Tries the market: scheme first so an installed store app handles the listing.
        Uri uri = Uri.parse("market://details?id=" + pkg_name);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store out of this task's back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market: link, the same listing opens through a web URL
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg_name)));
        }
    }

    private void purchaseItem() {
        // INAPP requests a one-time product, not a subscription.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(ITEM_SKU).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.launchBillingFlow(this,flowParams);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // && binds tighter than ||, so this is (OK with a non-null list) or ITEM_ALREADY_OWNED; a
        // user who already owns the item gets the premium flag set again. The purchase list itself
        // is not inspected.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null || responseCode==BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            setPremium();
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            showMsg(2);
        } else {
            // Every other outcome, including OK with a null list, shows the service-unavailable
            // message.
            showMsg(1);
        }
    }
}
