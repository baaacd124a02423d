package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SApplicationTest {
    @Test
    public void siteCheckerPicksTheServerFromThePackageName() {
        Context App = ApplicationProvider.getApplicationContext();
        SApplication.SiteChecker(App);
        assertEquals("https://regional.example", SApplication.MainUrl);
        SApplication.SiteChecker(new ContextWrapper(App) {
            @Override
            public String getPackageName() {
                return "com.zalnetia.iot";
            }
        });
        assertEquals("https://main.example", SApplication.MainUrl);
    }
}
