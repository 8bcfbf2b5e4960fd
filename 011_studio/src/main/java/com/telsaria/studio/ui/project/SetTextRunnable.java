/*
 * Deferred task that writes the captured text into the main panel's Tomcat path field.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

class SetTextRunnable
    implements Runnable {
    final ProjectPropertiesPage owner;
    final String text;

    public void run() {
        // The field is made writable first because a read-only Vaadin field rejects setValue, and
        // it is left writable afterwards.
        owner.mainPanel.tomcatPathField.setReadOnly(false);
        owner.mainPanel.tomcatPathField.setValue(text);
    }

    SetTextRunnable(ProjectPropertiesPage owner, String text) {
        this.owner = owner;
        this.text = text;
    }
}
