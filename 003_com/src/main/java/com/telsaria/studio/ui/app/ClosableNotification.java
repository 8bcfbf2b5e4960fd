/*
 * Notification that also carries a closable flag, true by default; this class only stores the flag
 * and exposes it through its getter and setter.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Notification;

public class ClosableNotification extends Notification {

    private boolean closable = true;

    public ClosableNotification(String caption) {
        super(caption);
    }

    public ClosableNotification(String caption, String description) {
        super(caption, description);
    }

    public boolean getClosable() {
        return closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }
}
