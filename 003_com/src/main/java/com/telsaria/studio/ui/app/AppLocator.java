package com.telsaria.studio.ui.app;

import com.vaadin.ui.UI;

import javax.annotation.Nullable;

public class AppLocator {

    /**
     * Looks up key in the App bound to the current thread's UI; returns null when there is none.
     */
    @Nullable
    public static <T> T find(Class<T> key) {
        App app;
        UI current = UI.getCurrent();

        if (!(current instanceof App)) {
            // the current UI is not an App, so there is nothing to look up
            return null;
        }

        app = (App)current;
        return app.getBeanOrNull(key);
    }
}
