/*
 * Reads and writes servlet cookies for the Vaadin request and response bound to the current
 * thread. getCookie finds the current request and leaves the name match to findCookie, while
 * setCookie adds a cookie limited to the application's context path.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;

public class CookieUtils {

    @Nullable
    public static String getCookie(String name) {
        VaadinRequest currentRequest = VaadinService.getCurrentRequest();
        // Returns null when no Vaadin request is bound, for example on a background thread.
        return currentRequest == null ? null : findCookie(currentRequest.getCookies(), name);
    }

    @Nullable
    public static String findCookie(@Nullable Cookie[] cookies, @Nullable String name) {
        if (cookies == null || name == null) {
            return null;
        }
        // Returns the value of the first cookie whose name matches, so a later duplicate is
        // ignored.
        for (Cookie cookie : cookies) {
            if (Objects.equals(cookie.getName(), name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public static void setCookie(String name, String value) {
        VaadinResponse currentResponse = VaadinService.getCurrentResponse();
        if (currentResponse != null) {
            Cookie cookie = new Cookie(name, value);
            cookie.setPath(VaadinService.getCurrentRequest().getContextPath());
            currentResponse.addCookie(cookie);
        }
    }

}
