/*
 * Holds one process-wide AppController, which owns a BaseWifiConfigManager built from the Context
 * given when the controller is created. getInstance returns the stored controller and ignores
 * later Contexts, while the public constructor replaces the stored one.
 */
package com.dorlenex.inspot.sharerlib;

import android.content.Context;

import com.dorlenex.inspot.sharerlib.control.BaseWifiConfigManager;

public class AppController {

    private static AppController controller;
    private BaseWifiConfigManager baseWifiConfigManager;

    public BaseWifiConfigManager getWifiConfigManager() {
        return baseWifiConfigManager;
    }

    public static AppController getInstance(Context context) {
        return controller == null ? new AppController(context) : controller;
    }

    public AppController(Context context) {
        controller = this;
        baseWifiConfigManager = new BaseWifiConfigManager(context);
    }

}
