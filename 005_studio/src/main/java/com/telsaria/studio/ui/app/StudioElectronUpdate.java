/*
 * Bridges client-side update checks into the server UI. init registers two global JavaScript
 * functions on the current page, then asks the app to start an update check. Client script later
 * calls initUpdateInfo to deliver version data, which is stored and passed to an optional
 * listener, or calls updateError to report a failure. Listeners can be set before or after init,
 * but a callback that arrives while no listener is set is not replayed.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.common.Studio;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioElectronUpdate {

    Logger log = LoggerFactory.getLogger(StudioElectronUpdate.class);

    private App app;
    private UpdateInfoListener updateInfoListener;
    private UpdateErrorListener updateErrorListener;

    /**
     * Starts as an empty NewVersionInfo and is only replaced by a new object, so the getter never
     * returns null.
     */
    private NewVersionInfo newVersionInfo = new NewVersionInfo();

    public StudioElectronUpdate(App app) {
        this.app = app;
    }

    @PostConstruct
    public void init() {
        JavaScript js = JavaScript.getCurrent();
        js.addFunction("initUpdateInfo", (JavaScriptFunction & Serializable) arguments -> {
            log.debug(String.format("JS function initUpdateInfo call. Arguments: %s, %b", arguments.getString(0), arguments.getBoolean(1)));
            newVersionInfo = new NewVersionInfo(arguments.getString(0), arguments.getBoolean(1), true);
            if (updateInfoListener != null) {
                updateInfoListener.onInitUpdateInfo();
            }
        });

        js.addFunction("updateError", (JavaScriptFunction & Serializable) arguments -> {
            if(updateErrorListener != null) {
                updateErrorListener.onUpdateError();
            }
        });

        // Snapshot builds skip the check, so no update callback is expected for them.
        if (!Studio.getReleaseNumber().endsWith("SNAPSHOT")) {
            app.callElectronUiApi("checkForUpdates");
        }
    }

    public NewVersionInfo getNewVersionInfo() {
        return newVersionInfo;
    }

    public void setUpdateInfoListener(UpdateInfoListener updateInfoListener) {
        this.updateInfoListener = updateInfoListener;
    }

    public void setUpdateErrorListener(UpdateErrorListener updateErrorListener) {
        this.updateErrorListener = updateErrorListener;
    }

    protected interface UpdateInfoListener {
        void onInitUpdateInfo();
    }

    protected interface UpdateErrorListener {
        void onUpdateError();
    }
}
