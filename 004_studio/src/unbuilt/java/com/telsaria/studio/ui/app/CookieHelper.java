/*
 * Static helpers that read cookies from the current Vaadin request and add cookies to the current
 * response.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;

public class CookieHelper {

    /**
     * Returns null when called outside a request.
     */
    @Nullable
    public static String getCookie(String cookieName)
    {
        VaadinRequest currentRequest = VaadinService.getCurrentRequest();
        return currentRequest == null ? null : findCookie(currentRequest.getCookies(), cookieName);
    }

    /**
     * Linear scan in which the first cookie with a matching name wins. Returns null when either
     * argument is null or when no cookie matches.
     */
    @Nullable
    public static String findCookie(@Nullable Cookie[] cookies, @Nullable String name)
    {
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
     * The cookie is scoped to the request's context path. Nothing is set when there is no current
     * response.
     */
    public static void setCookie(String name, String value)
    {
        VaadinResponse currentResponse = VaadinService.getCurrentResponse();
        if (currentResponse != null) {
            Cookie cookie = new Cookie(name, value);
            cookie.setPath(VaadinService.getCurrentRequest().getContextPath());
            currentResponse.addCookie(cookie);
        }
    }
}
