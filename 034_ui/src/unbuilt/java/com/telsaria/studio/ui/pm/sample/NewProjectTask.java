/*
 * Opens the new-project window with the sample window's messages, app and path resolver, and
 * attaches an OK listener that writes the chosen location back into the sample window's path
 * field.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.ui.pm.NewProjectWindowHandler;

class NewProjectTask implements Runnable {
    final SampleProjectWindow window;

    NewProjectTask(SampleProjectWindow sampleProjectWindow) {
        this.window = sampleProjectWindow;
    }

    @Override
    public void run() {
        NewProjectWindow creationWindow = new NewProjectWindow(window.messages, window.app, window.pathResolver);
        NewProjectWindowHandler handler = new NewProjectWindowHandler(creationWindow, null);
        creationWindow.setHandler(handler);
        window.app.showWindow(creationWindow);
        creationWindow.addOkListener(new OpenClickListener(this, creationWindow));
    }
}
