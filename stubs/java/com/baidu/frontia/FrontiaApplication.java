package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for Baidu Frontia's Application base class, which can't be had here. The app's
 * Application extends it; the stand-in adds nothing to android.app.Application.
 */
public class FrontiaApplication extends Application {
}
