/*
 * Implements the backend's PluginManager interface on top of the UI App object. It reports the
 * client browser and screen size, shows messages and looks up beans, each by delegating to the App
 * instance.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.PluginManager;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AppEnvironment implements PluginManager {

    private final App app;

    public AppEnvironment(App app) {
        this.app = app;
    }

    @Nullable
    @Override
    public String getBrowserInfo() {
        Page page = app.getPage();
        // When the app has no page, this falls back to the page bound to the current request
        // thread, and it returns null if neither exists.
        if (page == null) {
            page = Page.getCurrent();
        }
        if (page == null) {
            return null;
        }

        WebBrowser browser = page.getWebBrowser();
        if (browser == null) {
            return null;
        }
        return browser.getBrowserApplication() + "; Screen size: " + browser.getScreenWidth() + "x" + browser.getScreenHeight();
    }

    @Override
    public void showMessage(String message, @Nullable String description) {
        // Blank covers null, empty and whitespace-only text, and all of those use the
        // single-argument message form.
        if (StringUtils.isBlank(description)) {
            app.showMessage(message);
        } else {
            app.showMessage(message, description);
        }
    }

    @Nullable
    @Override
    public <T> T getBean(Class<T> aClass) {
        return app.findBean(aClass);
    }
}
