/*
 * Loads the desktop module's properties from one file whose name is probed on disk, and keeps it
 * current by listening for file changes. updateFilename takes the first existing candidate,
 * falling back to a namespace-based name even if that file is missing. load() clears state and
 * reads that file only when the project has a desktop client. A change to a watched file reloads
 * under appLock and posts an AppPropertiesSourceChangeEvent, which the base-class handler ignores
 * because its source is a loader.
 */
package com.telsaria.studio.backend.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.events.AppPropertiesSourceChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class DesktopAppPropertiesLoader extends AbstractAppPropertiesLoader {

    private String fileName;

    public DesktopAppPropertiesLoader(Config config, Project project, BaseSources baseSources,
                                      EventEngine eventEngine, FileProc fileProc, AppLock appLock) {
        super(config, project, "desktop", baseSources, eventEngine, fileProc, appLock);
        // Probing here gives fileName a value before load() runs, so getFileName and onFileChanged
        // can use it early.
        updateFilename();
    }

    private void updateFilename() {
        // Newer platforms first look for names under the project root; if neither exists, the
        // module-local candidates below are probed.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            fileName = project.getRootPath() + "/desktop-app.properties";
            if (Files.exists(getPropertiesFilePath(fileName)))
                return;

            fileName = project.getRootPath() + "/" + project.getNamespace() + "-desktop-app.properties";
            if (Files.exists(getPropertiesFilePath(fileName)))
                return;
        }

        // Probe order: desktop-app.properties, ext-desktop-app.properties, then
        // namespace-desktop-app.properties, which is kept even when absent.
        fileName = "desktop-app.properties";
        if (!Files.exists(getPropertiesFilePath(fileName)))
            fileName = "ext-desktop-app.properties";
        if (!Files.exists(getPropertiesFilePath(fileName)))
            fileName = project.getNamespace() + "-desktop-app.properties";
    }

    @Override
    @PostConstruct
    public void load() {
        // Clearing both first means a project without a desktop client ends with no files and an
        // empty map.
        properties.clear();
        fileNames.clear();

        if (project.isDesktopClient()) {
            updateFilename();
            fileNames.add(fileName);
            loadProperties(fileName);
        }
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        appLock.execute(new Runnable() {
            @Override
            public void run() {
                // A change to the chosen file triggers a full load, which re-probes the name, and
                // then posts a change event.
                if (event.getPath().equals(getPropertiesFilePath(fileName))) {
                    load();
                    eventEngine.post(new AppPropertiesSourceChangeEvent(DesktopAppPropertiesLoader.this, getPropertyScope()));
                    return;
                }

                // Any other listed file only has its contents re-read, without re-probing the
                // name.
                for (String fileName : fileNames) {
                    Path path = getPropertiesFilePath(fileName);
                    if (event.getPath().equals(path)) {
                        reloadProperties();
                        eventEngine.post(new AppPropertiesSourceChangeEvent(DesktopAppPropertiesLoader.this, getPropertyScope()));
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void setPropertyAndSave(String key, String value, @Nullable String comment) {
        // Writes are dropped when the project has no desktop client.
        if (!project.isDesktopClient()) return;

        super.setPropertyAndSave(key, value, comment);
    }

    @Override
    protected BaseProject.PropertyScope getPropertyScope() {
        return BaseProject.PropertyScope.DESKTOP;
    }

    protected String getFileName() {
        return fileName;
    }
}
