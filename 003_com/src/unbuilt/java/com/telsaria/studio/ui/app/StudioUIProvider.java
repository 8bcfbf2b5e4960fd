/*
 * Picks the Vaadin theme and push transport for each new UI. The theme comes from the
 * StudioEnvironment bean, fetched from the ServerBeans servlet-context attribute, when that bean
 * has a theme configured. Otherwise a theme cookie counts only if it names studio or studio-light,
 * and any other case falls back to the default provider.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.StudioEnvironment;
import com.telsaria.studio.ui.container.ServerBeanContainer;
import com.vaadin.server.DefaultUIProvider;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.VaadinServlet;
import com.vaadin.shared.ui.ui.Transport;

import javax.servlet.http.Cookie;

public class StudioUIProvider extends DefaultUIProvider {
    @Override
    public String getTheme(UICreateEvent event) {
        StudioEnvironment service = getStudioService();
        if (service.isThemeConfigured()) {
            return service.isDarkTheme() ? "studio" : "studio-light";
        } else {
            Cookie[] cookies = event.getRequest().getCookies();
            String themeCookie = CookieUtils.findCookie(cookies, "CUBA_PLATFORM_STUDIO_THEME");
            if ("studio".equals(themeCookie) || "studio-light".equals(themeCookie)) {
                return themeCookie;
            } else {
                return super.getTheme(event);
            }
        }
    }

    @Override
    public Transport getPushTransport(UICreateEvent event) {
        String runFromElectron = VaadinServlet.getCurrent().getServletContext().getInitParameter("runFromElectron");
        // Push uses WebSocket only when the runFromElectron context init parameter equals "true"
        // exactly; any other value, or none, keeps the default transport.
        if (Boolean.TRUE.toString().equals(runFromElectron)) {
            return Transport.WEBSOCKET;
        }
        return super.getPushTransport(event);
    }

    public StudioEnvironment getStudioService() {
        ServerBeanContainer container = (ServerBeanContainer) VaadinServlet.getCurrent().getServletContext()
                .getAttribute("ServerBeans");
        return container.getBean(StudioEnvironment.class);
    }
}
