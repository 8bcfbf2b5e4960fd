/*
 * Invalidates every session in the set it was given, on whatever thread runs it;
 * ReadOnlySessionTracker starts it on a new thread. The set is kept by reference, so it must not
 * change while run is iterating it.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.BackgroundThread;

import java.util.Set;

import javax.servlet.http.HttpSession;

class SessionTerminator implements Runnable {

    final Set<HttpSession> sessions;

    SessionTerminator(Set<HttpSession> sessions) {
        this.sessions = sessions;
    }

    @Override
    @BackgroundThread
    public void run() {
        for (HttpSession session : sessions) {
            try {
                session.invalidate();
            } catch (IllegalStateException e) {
                // already invalidated; continue with the rest
            }
        }
    }
}
