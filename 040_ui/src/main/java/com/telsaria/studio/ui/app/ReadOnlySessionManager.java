/*
 * Tracks the HTTP sessions the container reports as created or destroyed in a synchronized set,
 * and records for each session whether it may write, under the readOnlyMode attribute. setReadOnly
 * stores that flag for the session of the current Vaadin request and applies it to a component.
 * hasOtherWritableSessions and terminateOtherSessions both scan the set for writable sessions
 * other than the current one. terminateOtherSessions also removes those sessions from the set and
 * hands them to SessionTerminator, which invalidates them on a new thread.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.ReadOnlyTarget;
import com.vaadin.server.VaadinRequest;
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

public class ReadOnlySessionManager implements HttpSessionListener {

    public static final String READ_ONLY_ATTRIBUTE = "readOnlyMode";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Filled and emptied by the container callbacks on request threads. Any iteration must hold
     * this set's own lock, as the synchronized wrapper requires.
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

        // A null current session matches no tracked session, so every writable session counts as
        // another one.
        HttpSession currentSession = currentHttpSession();

        synchronized (sessions) {
            for (HttpSession session : sessions) {

                if (!Objects.equals(currentSession, session)) {
                    if (!isReadOnly(session)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /*
     * sessions without the attribute are treated as read-only
     */
    public boolean isReadOnly(HttpSession session) {
        Boolean attribute = ((Boolean) session.getAttribute(READ_ONLY_ATTRIBUTE));
        return attribute == null ? true : attribute;
    }

    @Nullable
    public static HttpSession currentHttpSession() {
        VaadinRequest vaadinRequest = VaadinService.getCurrentRequest();
        WrappedSession wrappedSession = vaadinRequest.getWrappedSession();
        if (wrappedSession instanceof WrappedHttpSession) {
            return ((WrappedHttpSession) wrappedSession).getHttpSession();
        }
        return null;
    }

    public void terminateOtherSessions() {
        HttpSession currentSession = currentHttpSession();
        Set<HttpSession> sessionsCopy = new HashSet<>();
        synchronized (sessions) {
            // Matching sessions leave the set here, under the lock. They are invalidated later on
            // another thread, so the container's destroy callbacks don't run while this loop holds
            // the lock.
            for (Iterator<HttpSession> i = sessions.iterator(); i.hasNext(); ) {
                HttpSession session = i.next();
                if (!Objects.equals(currentSession, session)) {
                    if (!isReadOnly(session)) {
                        i.remove();
                        sessionsCopy.add(session);
                    }
                }
            }
        }

        new Thread(new SessionTerminator(this, sessionsCopy), "TerminateExistingNormalSessions").start();
    }

    public void setReadOnly(ReadOnlyTarget component, boolean readSessionOnly) {
        // A component that can't write stays read-only even when readSessionOnly is false. For
        // example, a writable component with false gives false; every other combination gives
        // true.
        boolean readOnly = !component.isWritable() || readSessionOnly;

        HttpSession currentSession = currentHttpSession();
        if (currentSession != null) {
            currentSession.setAttribute(READ_ONLY_ATTRIBUTE, readOnly);
        }

        component.setReadOnly(readOnly);
    }
}
