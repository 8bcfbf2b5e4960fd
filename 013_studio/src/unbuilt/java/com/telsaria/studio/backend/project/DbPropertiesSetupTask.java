/*
 * Runnable that, when run, first stores the given DbProperties as the module's main database
 * properties and then asks the owning ProjectConfigurator to read database settings for that
 * module from the held XML element.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;

import org.w3c.dom.Element;

class DbPropertiesSetupTask implements Runnable {
    final ProjectConfigurator owner;
    final Project module;
    final DbProperties dbProperties;
    final Element element;

    DbPropertiesSetupTask(ProjectConfigurator owner, Project module, DbProperties dbProperties, Element element) {
        this.owner = owner;
        this.module = module;
        this.dbProperties = dbProperties;
        this.element = element;
    }

    @Override
    public void run() {
        module.setMainDbProperties(dbProperties);
        owner.readDbSettings(module, element);
    }
}
