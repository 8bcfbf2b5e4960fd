/*
 * Invalidates a fixed set of HTTP sessions one after another on whatever thread runs it.
 * ReadOnlySessionManager starts it on a new thread, passing the sessions it has already removed
 * from its tracking set.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Monitored;

import java.util.Set;

import javax.servlet.http.HttpSession;

class SessionTerminator implements Runnable {

    final Set sessions;
    final ReadOnlySessionManager owner;

    SessionTerminator(ReadOnlySessionManager owner, Set sessions) {
        this.owner = owner;
        this.sessions = sessions;
    }

    @Override
    @Monitored
    public void run() {
        // The raw set is cast on iteration, so a non-session element would fail here with a
        // ClassCastException.
        for (HttpSession session : (Set<HttpSession>) sessions) {
            try {
                session.invalidate();
            } catch (IllegalStateException e) {
                // already invalidated; continue with the rest
            }
        }
    }
}
