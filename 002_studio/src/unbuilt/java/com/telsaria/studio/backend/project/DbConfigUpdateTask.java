/*
 * Runnable that, when run, first stores the main DB properties on the project and then calls the
 * owner's updateDbProperties with the registry, project and context XML element. The update
 * therefore runs after the project already holds the new properties.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.editor.ddl.CustomDbRegistry;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;

import org.w3c.dom.Element;

class DbConfigUpdateTask implements Runnable {

    final Project project;
    final DbProperties mainDbProperties;
    final CustomDbRegistry ddlGenerator;
    final Element contextXml;

    final ProjectXmlReader owner;

    DbConfigUpdateTask(ProjectXmlReader owner, Project project, DbProperties mainDbProperties, CustomDbRegistry ddlGenerator, Element contextXml) {
        this.owner = owner;
        this.project = project;
        this.mainDbProperties = mainDbProperties;
        this.ddlGenerator = ddlGenerator;
        this.contextXml = contextXml;
    }

    @Override
    public void run() {
        project.setMainDbProperties(mainDbProperties);
        owner.updateDbProperties(ddlGenerator, project, contextXml);
    }
}
