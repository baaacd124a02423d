/*
 * Picks the server base URL from the package name at app start: the cn application ID gets the
 * regional host, and any other package gets the main one.
 */
package com.zalnetia.iot;

import android.app.Application;
import android.content.Context;

public class SApplication extends Application {

    public static String MainUrl = "https://main.example";

    @Override
    public void onCreate() {
        super.onCreate();
        SiteChecker(this);
    }

    public static void SiteChecker(Context Con)
    {
        if ( Con.getPackageName().equals("com.zalnetia.iot.cn") )
            MainUrl = "https://regional.example";
        else
            MainUrl = "https://main.example";
    }
}
