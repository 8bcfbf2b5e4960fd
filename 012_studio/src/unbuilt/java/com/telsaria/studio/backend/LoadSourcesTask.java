/*
 * Runs one full loading pass for the owning BaseSourcesLoader. It publishes a start
 * SourcesLoadingEvent and then loads the sources of each module in turn. A DbModule also gets its
 * "db" zip unpacked into <src>/db, and a ProjectWithBaseProjects has its app-component properties
 * read when the base projects group supports them. The pass ends with a completion event that
 * refers to the start event and carries true. Any exception instead produces an ErrorEvent
 * followed by a completion event carrying false.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.common.BackgroundThread;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.SourcesLoadingEvent;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.project.DbModule;
import com.telsaria.studio.common.model.b.ModuleDir;
import com.telsaria.studio.common.model.project.ProjectWithBaseProjects;

import java.io.IOException;
import java.nio.file.Path;

class LoadSourcesTask implements Runnable {

    final BaseSourcesLoader owner;

    LoadSourcesTask(BaseSourcesLoader owner) {
        this.owner = owner;
    }

    @Override
    @BackgroundThread
    public void run() {
        SourcesLoadingEvent sourcesLoadingEvent = new SourcesLoadingEvent();
        owner.eventBus.publish(sourcesLoadingEvent);
        try {
            for (AppProject appProject : owner.project.getAppProjects()) {
                for (ModuleDir moduleDir : appProject.getModules()) {
                    owner.loadModuleSources(moduleDir);
                    if (moduleDir instanceof DbModule) {
                        String group = moduleDir.getBaseProject().getArtifactGroup();
                        String artifact = moduleDir.getArtifactName();
                        String version = moduleDir.getBaseProject().getGroup().getVersion();
                        Path modulePath = moduleDir.getSrcPath();
                        modulePath = modulePath.resolve("db");
                        // A failure on the DB archive is only logged, so the pass continues with
                        // the next module.
                        try {
                            owner.loadArtifactSources(group, artifact, version, modulePath, "db", "zip");
                        } catch (IOException e) {
                            owner.log.warn("Exception during loading DB artifact", e);
                        }
                    }
                }
                if (appProject instanceof ProjectWithBaseProjects && ProjectGroupUtils.supportsAppComponents(owner.project.getBaseProjectsGroup())) {
                    owner.readModuleProperties(appProject);
                }
            }
            owner.eventBus.publish(new SourcesLoadingEvent(sourcesLoadingEvent, true));
        } catch (Exception e) {
            owner.eventBus.publish(new ErrorEvent(owner, e));
            owner.eventBus.publish(new SourcesLoadingEvent(sourcesLoadingEvent, false));
        }
    }
}
