package com.facebook.m.ui.activities;

import android.app.Activity;

/**
 * The launcher activity, which the download notifications open.
 */
public class SplashScreenActivity extends Activity {
}
