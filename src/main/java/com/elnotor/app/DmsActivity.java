/*
 * Shows the splash screen before the inherited React activity setup starts, so it covers startup.
 */
package com.elnotor.app;

import android.os.Bundle;

import org.devio.rn.splashscreen.SplashScreen;

public class DmsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
    }
}
