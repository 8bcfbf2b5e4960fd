/*
 * Gets update information from the page: init registers a JavaScript callback, then asks the page
 * to check for updates; the callback stores the result and notifies an optional listener.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.update.UpdateInfo;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioElectronUpdate {

    Logger logger = LoggerFactory.getLogger(StudioElectronUpdate.class);
    private App app;
    private UpdateInfoListener listener;

    /**
     * Default value that getUpdateInfo returns until the callback has run.
     */
    private UpdateInfo updateInfo = new UpdateInfo();

    public StudioElectronUpdate(App app) {
        this.app = app;
    }

    @PostConstruct
    public void init() {
        // Registered before checkForUpdates is called so the callback exists if the page answers;
        // the third constructor argument is always true here.
        JavaScript.getCurrent().addFunction("initUpdateInfo", (JavaScriptFunction & Serializable) arguments -> {
            logger.info(String.format("JS function initUpdateInfo call. Arguments: %s, %b", arguments.getString(0),
                    arguments.getBoolean(1)));
            updateInfo = new UpdateInfo(arguments.getString(0),
                    arguments.getBoolean(1),
                    true);
            if (listener != null) listener.onInitUpdateInfo();
        });
        app.callJsFunctions("checkForUpdates");
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setListener(UpdateInfoListener listener) {
        this.listener = listener;
    }
}
