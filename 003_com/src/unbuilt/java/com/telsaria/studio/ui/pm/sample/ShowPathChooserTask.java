/*
 * Opens a folder chooser for the sample's target path, built from the window's messages, app and
 * workspace settings; its OK button passes the chosen folder to PathChooserSelectListener.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.ui.projectprops.FolderBrowseWindow;
import com.telsaria.studio.ui.projectprops.SelectionUpdateListener;

class ShowPathChooserTask implements Runnable {

    final SampleProjectWindow window;

    ShowPathChooserTask(SampleProjectWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        FolderBrowseWindow chooser = new FolderBrowseWindow(
                window.messages, window.app, window.workspace);
        chooser.setSelectionListener(new SelectionUpdateListener(chooser, null));
        window.app.showWindow(chooser);
        chooser.addOkClickListener(new PathChooserSelectListener(this, chooser));
    }
}
