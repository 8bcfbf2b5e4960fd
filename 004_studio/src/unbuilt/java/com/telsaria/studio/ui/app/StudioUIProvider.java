/*
 * Chooses the UI theme from a cookie. Only the two known theme names are used as given; any other
 * value, or no cookie, falls back to the theme chosen by DefaultUIProvider.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.DefaultUIProvider;
import com.vaadin.server.UICreateEvent;

public class StudioUIProvider extends DefaultUIProvider {

    @Override
    public String getTheme(UICreateEvent event) {
        String theme = CookieHelper.findCookie(event.getRequest().getCookies(), "CUBA_PLATFORM_STUDIO_THEME");

        if ("studio".equals(theme) || "studio-light".equals(theme)) {
            return theme;
        }

        return super.getTheme(event);
    }
}
