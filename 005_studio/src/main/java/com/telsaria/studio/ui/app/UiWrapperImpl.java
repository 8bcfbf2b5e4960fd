/*
 * Adapts App to the backend UiWrapper interface, letting backend code read browser details, show
 * notifications and look up beans through the UI.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.UiWrapper;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class UiWrapperImpl implements UiWrapper{

    private final App app;

    public UiWrapperImpl(App app) {
        this.app = app;
    }

    @Override
    @Nullable
    public String getBrowserInfo(){
        Page page = app.getPage();
        if(page == null) {
            // Falls back to the page bound to the current thread when the app has none; null is
            // returned if neither exists.
            page = Page.getCurrent();
        }
        if(page == null) {
            return null;
        }

        WebBrowser webBrowser = page.getWebBrowser();
        if (webBrowser == null) {
            return null;
        }

        // Yields the browser application string followed by text such as "; Screen size:
        // 1920x1080".
        return webBrowser.getBrowserApplication() + "; Screen size: "
                + webBrowser.getScreenWidth() + "x" + webBrowser.getScreenHeight();
    }

    @Override
    public void showNotification(String caption, @Nullable String description) {
        // Null, empty or whitespace-only descriptions show a caption-only notification.
        if (StringUtils.isBlank(description)) {
            app.showWrapNotification(caption);
        } else {
            app.showWrapNotification(caption, description);
        }
    }

    @Override
    @Nullable
    public <T> T getBeanOrNull(Class<T> beanClass) {
        return app.getBeanOrNull(beanClass);
    }
}
