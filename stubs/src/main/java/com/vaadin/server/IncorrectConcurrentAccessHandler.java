// Stand-in for AbstractClientConnector.IncorrectConcurrentAccessHandler and the static
// AbstractClientConnector.setIncorrectConcurrentAccessHandler(handler) of a patched Vaadin build;
// upstream vaadin-server 7.7.17 has neither (notes/deps.md, section 4). Upstream Vaadin offers no
// hook for unlocked session access (it only asserts the lock when run with -ea), so the handler
// set here is kept for the application but never called by Vaadin.
package com.vaadin.server;

import java.io.Serializable;

public interface IncorrectConcurrentAccessHandler extends Serializable {

    void incorrectConcurrentAccess();

    static void set(IncorrectConcurrentAccessHandler handler) {
        Holder.handler = handler;
    }

    static IncorrectConcurrentAccessHandler get() {
        return Holder.handler;
    }

    final class Holder {
        private static volatile IncorrectConcurrentAccessHandler handler;

        private Holder() {
        }
    }
}
