/*
 * Static helpers that read and write cookies on the Vaadin request and response currently being
 * handled. Outside a request they do nothing: getCookie returns null, and setCookie returns
 * without setting anything.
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
        if (currentRequest == null)
            return null;
        return findCookie(currentRequest.getCookies(), name);
    }

    @Nullable
    public static String findCookie(@Nullable Cookie[] cookies, @Nullable String name) {
        if (cookies == null || name == null)
            return null;
        // The first cookie whose name matches exactly, case included, wins. No match gives null.
        for (Cookie cookie : cookies) {
            if (Objects.equals(cookie.getName(), name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public static void setCookie(String name, String value) {
        VaadinResponse currentResponse = VaadinService.getCurrentResponse();
        if (currentResponse == null)
            return;
        Cookie cookie = new Cookie(name, value);
        // Scoping the cookie to the application's context path means it is sent back on every
        // request under that path.
        cookie.setPath(VaadinService.getCurrentRequest().getContextPath());
        currentResponse.addCookie(cookie);
    }
}
