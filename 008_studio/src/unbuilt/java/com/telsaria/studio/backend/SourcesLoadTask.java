package com.telsaria.studio.backend;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.LoadStatusEvent;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseProject;
import com.telsaria.studio.common.model.module.ProjectMarker;

/**
 * Loads sources for every module of every workspace project on the manager's executor and reports
 * progress on the project bus. It posts a LoadStatusEvent before starting and a second one linked
 * to it at the end, marking success or failure. After a project's modules, a ProjectMarker project
 * also gets its app-component properties applied when the workspace's base-projects group is
 * valid.
 */
class SourcesLoadTask implements Runnable {
    final ProjectSourcesManager owner;

    SourcesLoadTask(ProjectSourcesManager owner) {
        this.owner = owner;
    }

    @Override
    @Background
    public void run() {
        LoadStatusEvent status = new LoadStatusEvent();
        owner.eventBus.post(status);
        try {
            for (BaseProject project : owner.workspace.getProjects()) {
                for (BaseModule module : project.getModules()) {
                    // The repositories are read from the workspace for each module.
                    owner.loadSources(owner.workspace.getRepositories(), module);
                }
                if (project instanceof ProjectMarker) {
                    if (BaseProjectUtils.isValidGroup(owner.workspace.getBaseProjectsGroup())) {
                        owner.loadAppComponentModules(project);
                    }
                }


            }
            owner.eventBus.post(new LoadStatusEvent(status, true));
        } catch (Exception e) {
            owner.eventBus.post(new ErrorNotification(owner, e));
            owner.eventBus.post(new LoadStatusEvent(status, false));
        }
    }

}
