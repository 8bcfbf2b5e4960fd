/*
 * Static lookup that finds the App driving the current thread's UI and asks its current scope for
 * a bean.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.UI;

import javax.annotation.Nullable;

public class AppUtils {
    @Nullable
    public static <T> T getBeanOrNull(Class<T> cls) {
        UI ui = UI.getCurrent();
        // Returns null on threads with no current UI and when the current UI is not an App.
        if (!(ui instanceof App))
            return null;

        return ((App) ui).getBeanOrNull(cls);
    }
}
