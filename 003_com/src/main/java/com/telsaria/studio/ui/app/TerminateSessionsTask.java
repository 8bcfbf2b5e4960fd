/*
 * Invalidates every session in the given set, one after another, on whatever thread runs it. Each
 * element is cast to HttpSession, and one that throws IllegalStateException because it is already
 * invalid is skipped.
 */
package com.telsaria.studio.ui.app;

import java.util.Set;

import javax.servlet.http.HttpSession;

import com.telsaria.studio.common.Background;

class TerminateSessionsTask implements Runnable {
    final Set sessions;
    final SessionRegistry registry;

    TerminateSessionsTask(SessionRegistry registry, Set sessions) {
        this.registry = registry;
        this.sessions = sessions;
    }

    @Background
    @Override
    public void run() {
        for (Object session : sessions) {
            try {
                ((HttpSession) session).invalidate();
            } catch (IllegalStateException e) {
                // already invalidated; continue with the rest
            }
        }
    }
}
