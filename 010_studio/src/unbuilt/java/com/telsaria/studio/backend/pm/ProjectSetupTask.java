/*
 * Runnable that stores the main DB properties on the project and then has the loader apply the DB
 * registry and config element to it; the properties are always set before applyDbConfig runs.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ed.ddl.CustomDbRegistry;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;

import org.w3c.dom.Element;

class ProjectSetupTask implements Runnable {
    final Project project;
    final DbProperties dbProperties;
    final CustomDbRegistry dbScript;
    final Element config;
    final ProjectLoader owner;

    ProjectSetupTask(ProjectLoader owner, Project project,
                     DbProperties dbProperties, CustomDbRegistry dbScript, Element config) {
        this.owner = owner;
        this.project = project;
        this.dbProperties = dbProperties;
        this.dbScript = dbScript;
        this.config = config;
    }

    @Override
    public void run() {
        project.setMainDbProperties(dbProperties);
        owner.applyDbConfig(dbScript, project, config);
    }
}
