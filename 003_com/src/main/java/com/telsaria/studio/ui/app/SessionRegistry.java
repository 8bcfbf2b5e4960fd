/*
 * Tracks live HTTP sessions from servlet session events and lets the session of the current Vaadin
 * request ask about, or end, the others. Each session carries a read-only flag attribute, and a
 * session without it counts as read-only. hasOtherWritableSessions and terminateOtherSessions scan
 * the shared set for sessions other than the caller's whose flag is false. setReadOnly writes that
 * flag and copies it into the configuration.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Config;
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

public class SessionRegistry implements HttpSessionListener {
    public static final String READ_ONLY_MODE = "readOnlyMode";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Written by container event callbacks and read by request threads; any loop over it must hold
     * the set's own lock.
     */
    private Set<HttpSession> sessions = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        sessions.add(event.getSession());
        log.debug("Session " + event.getSession() + " added, total count: " + sessions.size());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        sessions.remove(event.getSession());
        log.debug("Session " + event.getSession() + " destroyed, total count: " + sessions.size());
    }

    public boolean hasOtherWritableSessions() {
        HttpSession currentSession = getCurrentSession();
        synchronized (sessions) {
            for (HttpSession session : sessions) {
                if (!Objects.equals(currentSession, session) && !isReadOnly(session)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isReadOnly(HttpSession session) {
        Boolean readOnlyModeFlag = (Boolean) session.getAttribute(READ_ONLY_MODE);
        // A missing attribute means read-only, so a session that never called setReadOnly is never
        // counted or terminated as writable.
        return readOnlyModeFlag == null ? true : readOnlyModeFlag;
    }

    @Nullable
    public static HttpSession getCurrentSession() {
        // Returns null when the wrapped session is not HTTP-backed; callers then treat every
        // tracked session as "other".
        WrappedSession wrappedSession = VaadinService.getCurrentRequest().getWrappedSession();
        HttpSession currentSession;
        if (wrappedSession instanceof WrappedHttpSession) {
            currentSession = ((WrappedHttpSession) wrappedSession).getHttpSession();
        } else {
            currentSession = null;
        }
        return currentSession;
    }

    public void terminateOtherSessions() {
        HttpSession currentSession = getCurrentSession();
        Set<HttpSession> sessionsToTerminate = new HashSet<>();
        synchronized (sessions) {
            // Matching sessions leave the registry inside the lock, so a second caller cannot
            // collect them again.
            for (Iterator<HttpSession> iterator = sessions.iterator(); iterator.hasNext();) {
                HttpSession session = iterator.next();
                if (!Objects.equals(currentSession, session) && !isReadOnly(session)) {
                    iterator.remove();
                    sessionsToTerminate.add(session);
                }
            }
        }

        // Invalidation runs on its own thread after the lock is released, so this method returns
        // without waiting for it.
        new Thread(new TerminateSessionsTask(this, sessionsToTerminate), "TerminateExistingNormalSessions").start();
    }

    public void setReadOnly(Config environment, boolean isReadOnly) {
        // Read-only is forced when standard mode is off: with standard mode disabled, a request
        // for false still stores true.
        isReadOnly = !environment.isStandardModeEnabled() || isReadOnly;

        HttpSession currentSession = getCurrentSession();
        if (currentSession != null) {
            currentSession.setAttribute(READ_ONLY_MODE, isReadOnly);
        }

        environment.setReadOnlyMode(isReadOnly);
    }
}
