/*
 * Reads and writes cookies through the Vaadin request and response bound to the current thread.
 * When none is bound, it returns null or does nothing.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;

public class CookieHelper {

    @Nullable
    public static String getCookieValue(String name) {
        VaadinRequest currentRequest = VaadinService.getCurrentRequest();
        return currentRequest == null ? null :
                getCookieValue(currentRequest.getCookies(), name);
    }

    /**
     * Returns the value of the first cookie with exactly this name. It returns null for a null
     * array, a null name or no match.
     */
    @Nullable
    public static String getCookieValue(@Nullable Cookie[] cookies, @Nullable String name) {
        if (cookies == null || name == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (Objects.equals(cookie.getName(), name)) {
                return cookie.getValue();
            }
        }

        return null;
    }

    /**
     * The cookie path is the request's context path, so the browser sends the cookie back for
     * every page under this application.
     */
    public static void setCookieValue(String name, String value) {
        VaadinResponse currentResponse = VaadinService.getCurrentResponse();
        if (currentResponse != null) {
            Cookie themeCookie = new Cookie(name, value);
            themeCookie.setPath(VaadinService.getCurrentRequest().getContextPath());
            currentResponse.addCookie(themeCookie);
        }
    }
}
