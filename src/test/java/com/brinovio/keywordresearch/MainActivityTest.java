package com.brinovio.keywordresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "http://seoninjatools.com/?nourl=true#enter-a-url";
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Menu menu() {
        return activity.navigationView.getMenu();
    }

    @Test
    public void startsOnline() {
        start();
        assertEquals("Keyword Research", activity.toolbar.getTitle().toString());
        assertEquals(HOME, shadowOf(activity.wv).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adsContainer)).getChildCount());
        assertFalse(menu().findItem(R.id.nav_premium).isVisible());
        Spanned premium = (Spanned) menu().findItem(R.id.nav_premium).getTitle();
        assertEquals(0xFFF20035, premium.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
