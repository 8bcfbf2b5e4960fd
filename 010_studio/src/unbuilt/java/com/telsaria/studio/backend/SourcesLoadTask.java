/*
 * Background pass that loads sources for every module of every project in the owner's model,
 * posting a BackgroundTaskLoadEvent before and a paired success or failure event after. Core
 * modules also pull a db-classified zip into their db source folder. Extension projects get their
 * app component read when the project group supports it. A failure while loading module sources or
 * an app component aborts the whole pass, posting an ErrorEvent followed by the failed finish
 * event.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.RunsInBackground;
import com.telsaria.studio.common.events.BackgroundTaskLoadEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CoreModule;
import com.telsaria.studio.common.model.base.ProjectExtension;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

class SourcesLoadTask implements Runnable {
    final SourcesLoader owner;

    SourcesLoadTask(SourcesLoader owner) {
        this.owner = owner;
    }

    @Override
    @RunsInBackground
    public void run() {
        BackgroundTaskLoadEvent taskEvent = new BackgroundTaskLoadEvent();
        owner.eventBus.post(taskEvent);

        try {
            Collection<BaseProject> allProjects = owner.appModel.getAllProjects();
            for (BaseProject baseProject : allProjects) {
                List<? extends BaseModule> modules = baseProject.getModules();
                for (BaseModule module : modules) {
                    owner.loadModuleSources(module);
                    if (module instanceof CoreModule) {
                        String group = module.getBaseProject().getArtifactGroup();
                        String name = module.getArtifactName();
                        String version = module.getBaseProject().getGroup().getVersion();
                        Path localPath = module.getSrcPath().resolve("db");
                        // loadArtifactSources is @SneakyThrows, so checked exceptions such as
                        // FileNotFoundException arrive undeclared, which is why Exception is
                        // caught and tested here; a missing db artifact is logged at debug,
                        // anything else at error, and the loop goes on with the next module.
                        try {
                            owner.loadArtifactSources(group, name, version, localPath, "db", "zip");
                        } catch (Exception e) {
                            if (e instanceof FileNotFoundException) {
                                owner.log.debug("DB artifact not found", e);
                            } else {
                                owner.log.error("Exception during loading DB artifact", e);
                            }
                        }
                    }
                }
                if (baseProject instanceof ProjectExtension && ProjectUtils.supportsAppComponents(owner.appModel.getBaseProjectsGroup())) {
                    owner.loadAppComponent(baseProject);
                }
            }
            owner.eventBus.post(new BackgroundTaskLoadEvent(taskEvent, true));
        } catch (Exception e) {
            owner.eventBus.post(new ErrorEvent(owner, e));
            owner.eventBus.post(new BackgroundTaskLoadEvent(taskEvent, false));
        }
    }
}
