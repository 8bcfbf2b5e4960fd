/*
 * Decides the theme and push transport for each new Vaadin UI. The theme comes from Config when
 * isRunFromElectron is set, otherwise from a cookie, and otherwise from the default provider. The
 * transport instead reads the runFromElectron servlet init parameter, so the two checks rely on
 * separate settings.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.pico.ServerBeans;
import com.vaadin.server.DefaultUIProvider;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.VaadinServlet;
import com.vaadin.shared.ui.ui.Transport;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

public class StudioUIProvider extends DefaultUIProvider {

    @Override
    public String getTheme(UICreateEvent event) {

        Config config = getConfig();

        if (config.isRunFromElectron()) {

            boolean isDark = config.isDarkThemeActive();

            return isDark ? "studio" : "studio-light";
        }

        Cookie[] cookies = event.getRequest().getCookies();
        String userAppTheme = CookieHelper.getCookieValue(cookies, "CUBA_PLATFORM_STUDIO_THEME");

        // Only the two known theme names are accepted from the cookie; any other value, or none,
        // falls back to the default.
        if("studio".equals(userAppTheme) || "studio-light".equals(userAppTheme)) {
            return userAppTheme;
        }

        return super.getTheme(event);
    }

    @Override
    public Transport getPushTransport(UICreateEvent event) {
        ServletContext servletContext = VaadinServlet.getCurrent().getServletContext();
        String runFromElectronValue = servletContext.getInitParameter("runFromElectron");
        // Only the exact string true selects WEBSOCKET; a missing or differently cased value uses
        // the default transport.
        if (Boolean.TRUE.toString().equals(runFromElectronValue))
            return Transport.WEBSOCKET;
        else
            return super.getPushTransport(event);
    }

    public Config getConfig() {
        ServletContext servletContext = VaadinServlet.getCurrent().getServletContext();
        // Expects a ServerBeans object stored in the servlet context under this name before any UI
        // is created.
        ServerBeans serverBeans = (ServerBeans) servletContext.getAttribute("ServerBeans");
        return serverBeans.getBean(Config.class);
    }
}
