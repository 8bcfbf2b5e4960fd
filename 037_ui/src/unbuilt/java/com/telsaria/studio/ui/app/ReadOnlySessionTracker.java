/*
 * Tracks live HTTP sessions through the container's created and destroyed callbacks and tells them
 * apart by their "readOnlyMode" attribute. setReadOnlyMode writes that attribute on the session of
 * the current Vaadin request and passes the same flag to the backend connection. The query and
 * terminate methods compare every tracked session with the current one. Termination removes the
 * chosen sessions from the set before invalidating them on a separate thread.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.BackendConnection;
import com.vaadin.server.VaadinService;
import com.vaadin.server.WrappedHttpSession;
import com.vaadin.server.WrappedSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks browser sessions by their HttpSession instances.
 * Each session is either in read-only mode or in normal mode.
 */
public class ReadOnlySessionTracker implements HttpSessionListener {

    public static final String READ_ONLY_MODE_ATTRIBUTE = "readOnlyMode";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Iterating this synchronized set requires holding its monitor, which both loops below do;
     * single add and remove calls lock on their own.
     */
    private Set<HttpSession> sessions = Collections.synchronizedSet(new HashSet<>());

    public void sessionCreated(HttpSessionEvent e) {
        sessions.add(e.getSession());
        log.debug("Session " + e.getSession() + " added, total count: " + sessions.size());
    }

    public void sessionDestroyed(HttpSessionEvent e) {
        sessions.remove(e.getSession());
        log.debug("Session " + e.getSession() + " destroyed, total count: " + sessions.size());
    }

    /**
     * @return true if at least one session other than the current one is in normal mode
     */
    public boolean hasOtherNormalSessions() {
        // When there is no current HTTP session, Objects.equals never matches, so every normal
        // session counts as another one.
        HttpSession currentHttpSession = currentHttpSession();
        synchronized (sessions) {
            for (HttpSession session : sessions) {
                if (!Objects.equals(currentHttpSession, session) && !isReadOnly(session)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isReadOnly(HttpSession session) {
        Boolean readOnlyMode = ((Boolean) session.getAttribute(READ_ONLY_MODE_ATTRIBUTE));
        // A session without the attribute counts as read-only, so a session where setReadOnlyMode
        // was never called is never treated as normal.
        return readOnlyMode == null ? true : readOnlyMode;
    }

    @Nullable
    public static HttpSession currentHttpSession() {
        // Needs a current Vaadin request on this thread, since the result of getCurrentRequest is
        // used without a check; a non-HTTP wrapped session yields null.
        WrappedSession wrappedSession = VaadinService.getCurrentRequest().getWrappedSession();
        if (wrappedSession instanceof WrappedHttpSession) {
            return ((WrappedHttpSession) wrappedSession).getHttpSession();
        }
        return null;
    }

    public void terminateOtherNormalSessions() {
        HttpSession currentHttpSession = currentHttpSession();
        Set<HttpSession> sessionsToTerminate = new HashSet<>();
        synchronized (sessions) {
            Iterator<HttpSession> i = sessions.iterator();
            while (i.hasNext()) {
                HttpSession session = i.next();
                if (!Objects.equals(currentHttpSession, session) && !isReadOnly(session)) {
                    i.remove();
                    sessionsToTerminate.add(session);
                }
            }
        }
        new Thread(new SessionTerminator(sessionsToTerminate), "TerminateExistingNormalSessions").start();
    }

    public void setReadOnlyMode(BackendConnection backendConnection, boolean readOnly) {
        // Read-only is forced whenever the backend disallows writes; for example, readOnly false
        // with writes disallowed stores true on both the session and the connection.
        boolean enable = !backendConnection.isWriteAllowed() || readOnly;
        HttpSession currentSession = currentHttpSession();
        if (currentSession != null) {
            currentSession.setAttribute(READ_ONLY_MODE_ATTRIBUTE, enable);
        }
        backendConnection.setReadOnly(enable);
    }
}
