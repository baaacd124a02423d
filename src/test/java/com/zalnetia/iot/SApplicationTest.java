/*
 * Runs SiteChecker first with the test application's own context, then with a wrapper whose
 * package name is com.zalnetia.iot, and checks the static MainUrl after each call.
 */
package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SApplicationTest {
    @Test
    public void siteCheckerPicksTheServerFromThePackageName() {
        Context App = RuntimeEnvironment.getApplication();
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
