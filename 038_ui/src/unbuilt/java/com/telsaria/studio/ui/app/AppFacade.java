/*
 * Adapts the Vaadin application object to the backend UiFacade interface, so backend code can read
 * browser details, raise notifications and look up beans through the running App.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.UiFacade;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AppFacade implements UiFacade {

    private final App app;

    public AppFacade(App app) {
        this.app = app;
    }

    @Override
    @Nullable
    public String getBrowserInfo() {
        // Falls back to the thread's current page when the app has none; a missing page or browser
        // gives null.
        Page page = app.getPage();
        if (page == null) {
            page = Page.getCurrent();
        }

        if (page == null)
            return null;

        WebBrowser webBrowser = page.getWebBrowser();
        if (webBrowser == null)
            return null;

        // The result looks like "<user agent>; Screen size: 1920x1080".
        return webBrowser.getBrowserApplication() + "; Screen size: " +
                webBrowser.getScreenWidth() + "x" + webBrowser.getScreenHeight();
    }

    @Override
    public void showNotification(String msg, @Nullable String uid) {
        // A null, empty or whitespace-only uid gives the plain notification.
        if (StringUtils.isBlank(uid)) {
            app.showNotification(msg);
        } else {
            app.showNotificationWithUid(msg, uid);
        }
    }

    @Override
    @Nullable
    public <T> T getBean(Class<T> beanClass) {
        return app.findBean(beanClass);
    }
}
