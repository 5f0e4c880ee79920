/*
 * Called once when the app starts, with the application: keeps it as the context the widgets of
 * this package may reach without a view.
 */
package com.peldebex.widget;

import android.app.Application;

public final class WidgetInitializer {

    public static Application appContext;

    public static void init(Application app) {
        appContext = app;
    }
}
