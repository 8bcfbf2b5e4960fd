/*
 * Module for types that CustomProject.addModule does not recognise. Its Gradle build variable name
 * is baseName plus "Module", so "reports" gives "reportsModule". The owner is held apart from the
 * base project passed to the superclass.
 */
package com.telsaria.studio.common.model.project;

class CustomModule extends BaseModule {

    final String baseName;
    final CustomProject owner;

    CustomModule(CustomProject project, BaseProject baseProject, String suffix,
                        boolean needsDb, boolean hasService, boolean needMetaInfPersistenceXml,
                        boolean needMetaInfViewsXml, String baseName) {
        super(baseProject, suffix, needsDb, hasService, needMetaInfPersistenceXml, needMetaInfViewsXml);
        owner = project;
        this.baseName = baseName;
    }

    @Override
    public String getGradleBuildVariableName() {
        return baseName + "Module";
    }
}
