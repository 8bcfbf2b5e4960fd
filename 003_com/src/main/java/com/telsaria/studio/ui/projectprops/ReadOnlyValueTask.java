/*
 * Runnable that writes a given text into the Tomcat path field of the owner page's main panel.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
public class ReadOnlyValueTask implements Runnable {
    final String text;
    final ProjectPropertiesPage owner;

    public ReadOnlyValueTask(ProjectPropertiesPage owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        // Read-only is lifted first because a read-only Vaadin field rejects setValue; the field
        // stays editable afterwards.
        this.owner.mainPanel.tomcatPathField.setReadOnly(false);
        this.owner.mainPanel.tomcatPathField.setValue(this.text);
    }
}
