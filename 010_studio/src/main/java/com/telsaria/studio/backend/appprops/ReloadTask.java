/*
 * Decides what one file-change event means for its owner: a change to the owner's web.xml reloads
 * everything from web.xml, while a change to a listed property file reloads the properties and
 * posts a scoped event.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ScopedValue;

import java.nio.file.Path;

// Reloads the configuration when web.xml or one of the referenced property files changes
class ReloadTask implements Runnable {

    final FileChangeEvent event;
    final WebXmlAppPropertiesLoader owner;

    ReloadTask(WebXmlAppPropertiesLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        // The web.xml check runs first and returns, so a web.xml change never also triggers the
        // property-file branch.
        if (event.getPath().equals(owner.webXmlPath)) {
            owner.loadFromWebXml();
            return;
        }

        // Each listed name is resolved to a path before comparing, and the break ensures at most
        // one reload and one posted event per change.
        for(String rootPath : owner.fileNames) {
            Path path = owner.getPropertiesFilePath(rootPath);

            if (event.getPath().equals(path)) {
                owner.reloadProperties();
                owner.eventEngine.post(new ScopedValue(this, owner.getPropertyScope()));
                break;
            }
        }
    }
}
