/*
 * Registers two JavaScript functions the browser can call and, unless the studio version ends in
 * SNAPSHOT, asks the client to check for updates. The client answers through initUpdateInfo, which
 * replaces the stored info and notifies the info listener, or through updateError, which notifies
 * the error listener. A listener that is still null when a call arrives misses that call.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.update.UpdateInfo;
import com.telsaria.studio.common.AppDirectories;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker {

    Logger logger = LoggerFactory.getLogger(UpdateChecker.class);

    private App app;
    private UpdateInfoListener updateInfoListener;
    private UpdateErrorListener updateErrorListener;

    /**
     * Starts as a default instance and is only ever replaced by a new object, so getUpdateInfo
     * never returns null.
     */
    private UpdateInfo updateInfo = new UpdateInfo();

    public UpdateChecker(App app) {
        this.app = app;
    }

    @PostConstruct
    public void init() {
        // Needs a current UI, because the functions are registered on the page active while init
        // runs.
        JavaScript jsExecutor = JavaScript.getCurrent();

        jsExecutor.addFunction("initUpdateInfo", (JavaScriptFunction & Serializable) args -> {
            logger.debug(String.format("JS function initUpdateInfo call. Arguments: %s, %b", args.getString(0), args.getBoolean(1)));
            // Argument 0 is read as a string and argument 1 as a boolean, and the third
            // constructor value is always true for info supplied by the client.
            updateInfo = new UpdateInfo(args.getString(0), args.getBoolean(1), true);
            if (updateInfoListener != null) {
                updateInfoListener.onInitUpdateInfo();
            }
        });

        jsExecutor.addFunction("updateError", (JavaScriptFunction & Serializable) args -> {
            if (updateErrorListener != null) {
                updateErrorListener.onUpdateError();
            }
        });

        // Do not check for updates of snapshot build
        if (!AppDirectories.getStudioVersion().endsWith("SNAPSHOT")) {
            app.callFunction("checkForUpdates");
        }
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfoListener(UpdateInfoListener updateInfoListener) {
        this.updateInfoListener = updateInfoListener;
    }

    public void setUpdateErrorListener(UpdateErrorListener updateErrorListener) {
        this.updateErrorListener = updateErrorListener;
    }
}
