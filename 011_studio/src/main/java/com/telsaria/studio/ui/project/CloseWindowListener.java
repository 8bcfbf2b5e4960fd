/*
 * Closes the new-project window passed to its constructor whenever the clicked button fires;
 * nothing is validated or saved first.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

public class CloseWindowListener implements ClickListener {
    final NewProjectWindow window;

    public CloseWindowListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(ClickEvent clickEvent) {
        window.close();
    }
}
