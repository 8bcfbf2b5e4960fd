/*
 * Runnable that fills a Project model from a parsed build-script node by calling the owning
 * ProjectConfigurator's readers and helpers in a fixed sequence. Settings, repositories, upload
 * repository, Tomcat settings and module prefix are read before the project name is set.
 * Components, platform version and dependencies follow, then module flags, IDE settings, web and
 * desktop module setup, data stores, main database, deployment and extra settings.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;

class ProjectSetupTask implements Runnable {
    final ProjectConfigurator owner;
    final Project module;
    final AstNode node;
    final String projectName;

    ProjectSetupTask(ProjectConfigurator owner, Project module, AstNode node, String projectName) {
        this.owner = owner;
        this.module = module;
        this.node = node;
        this.projectName = projectName;
    }

    @Override
    public void run() {
        owner.readProjectSettings(module, node);
        owner.readRepositories(module, node);
        owner.readUploadRepository(module, node);
        owner.readTomcatSettings(module, node);
        owner.readModulePrefix(module, node);

        ProjectConfigurator.setProjectName(owner, module, projectName);

        owner.readAppComponents(module, node);
        owner.readPlatformVersion(module, node);
        owner.readDependencies(module, node);

        // Each flag comes from owner.hasModule for the named block; for example, desktopModule
        // decides setDesktopClient.
        module.setDesktopClient(owner.hasModule(node, "desktopModule"));
        module.setPortal(owner.hasModule(node, "portalModule"));
        module.setWebToolkit(owner.hasModule(node, "webToolkitModule"));

        module.setIdeIdea(ProjectConfigurator.ideSetting(owner, node, "idea"));
        module.setIdeEclipse(ProjectConfigurator.ideSetting(owner, node, "eclipse"));

        // The module instances are looked up by class on the project and handed, with the owner
        // and node, to the static configure helpers.
        ProjectConfigurator.configureWebModule(owner, module.findModule(WebModule.class), node);
        ProjectConfigurator.configureDesktopModule(owner, module.findModule(DesktopModule.class), node);

        ProjectConfigurator.configureDataStores(owner, module, node, projectName);
        ProjectConfigurator.configureMainDb(owner, module, projectName, node);

        owner.readDeploymentSettings(module, projectName, node);
        owner.readExtraSettings(module, node);
    }
}
