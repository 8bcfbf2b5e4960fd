/*
 * Tracks every live HTTP session through servlet listener callbacks, keeping them in a set that is
 * shared across threads and guarded by its own lock. Each session is either read-only or normal,
 * depending on its readOnlyMode attribute. A session without that attribute counts as read-only.
 * The manager can report whether any other normal session exists and can end all of them.
 * setReadOnlyMode writes the flag both to the current session and to Config.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.NewBackgroundThread;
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

public class SessionManager implements HttpSessionListener {

    public static final String READ_ONLY_MODE_ATTR = "readOnlyMode";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Iterating this synchronized set requires holding its lock, so both loops below synchronize
     * on it.
     */
    private Set<HttpSession> sessions = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        sessions.add(se.getSession());
        log.debug("Session " + se.getSession() + " added, total count: " + sessions.size());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        sessions.remove(se.getSession());
        log.debug("Session " + se.getSession() + " destroyed, total count: " + sessions.size());
    }

    public boolean hasNormalSession() {
        HttpSession currentSession = getHttpSession();
        synchronized (sessions) {
            for (HttpSession session : sessions) {
                // Objects.equals accepts a null current session, in which case no session is
                // skipped.
                if (!Objects.equals(currentSession, session) && !isSessionReadOnly(session)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSessionReadOnly(HttpSession session) {
        Boolean readOnlyMode = (Boolean) session.getAttribute(READ_ONLY_MODE_ATTR);
        // A missing attribute reads as read-only. Sessions that never set the flag are therefore
        // neither counted nor terminated as normal.
        return readOnlyMode == null ? true : readOnlyMode;
    }

    @Nullable
    public static HttpSession getHttpSession() {
        WrappedSession wrappedSession = VaadinService.getCurrentRequest().getWrappedSession();
        // Returns null when the wrapped session is not servlet-backed.
        return wrappedSession instanceof WrappedHttpSession ? ((WrappedHttpSession) wrappedSession).getHttpSession() : null;
    }

    public void terminateExistingNormalSessions() {
        HttpSession currentSession = getHttpSession();

        final Set<HttpSession> toRemove = new HashSet<>();
        synchronized (sessions) {
            for (Iterator<HttpSession> it = sessions.iterator(); it.hasNext();) {
                HttpSession session = it.next();
                if (!Objects.equals(currentSession, session) && !isSessionReadOnly(session)) {
                    // Removing sessions from the set here, under the lock, means the later
                    // sessionDestroyed callbacks find nothing left to remove.
                    it.remove();
                    toRemove.add(session);
                }
            }
        }

        // Invalidation runs on a separate thread, outside the lock, so the calling request does
        // not wait for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            @NewBackgroundThread
            public void run() {
                for (HttpSession session : toRemove) {
                    try {
                        session.invalidate();
                    } catch (IllegalStateException e) {
                        // already invalidated; continue with the rest
                    }
                }
            }
        }, "TerminateExistingNormalSessions");
        thread.start();
    }

    public void setReadOnlyMode(Config config, boolean readOnlyMode) {
        // Standard mode being disabled forces read-only. For example, with standard mode off and
        // readOnlyMode false, the result is still true.
        boolean readOnly = !config.isStandardModeEnabled() || readOnlyMode;
        HttpSession httpSession = getHttpSession();
        if (httpSession != null) {
            httpSession.setAttribute(READ_ONLY_MODE_ATTR, readOnly);
        }
        // Config is updated even when there is no HTTP session to tag.
        config.setReadOnlyMode(readOnly);
    }

}
