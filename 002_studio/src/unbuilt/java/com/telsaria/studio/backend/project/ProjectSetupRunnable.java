/*
 * Runs the full read of a project script node through ProjectXmlReader in a fixed order. It starts
 * with plugin, artifact, repository and component settings, then reads database, server, deploy,
 * test, theme and dependency settings. It then sets module and IDE flags, reads the core and app
 * modules and the other modules with their settings, and ends with finishReading. The name goes
 * only to the plugin, module and client-setting steps, and every step receives the same Project
 * instance.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;

class ProjectSetupRunnable implements Runnable {

    final Project project;
    final ScriptNode node;

    final String name;

    final ProjectXmlReader builder;

    ProjectSetupRunnable(ProjectXmlReader builder, Project project, ScriptNode node, String name) {
        this.builder = builder;
        this.project = project;
        this.node = node;
        this.name = name;
    }

    @Override
    public void run() {
        builder.readPluginSettings(project, node, name);
        builder.readArtifact(project, node);
        builder.readRepositories(project, node);
        builder.readAppComponents(project, node);

        builder.readDatabase(project, node);
        builder.readTomcat(project, node);
        builder.readDeploySettings(project, node);

        builder.readTestSettings(project, node);
        builder.readThemes(project, node);
        builder.readDependencies(project, node);

        // Optional module flags come from hasModule checks on the node, and the IDE flags come
        // from whether the "idea" or "eclipse" plugin is applied.
        project.setDesktopClient(builder.hasModule(node, "desktopModule"));
        project.setPortal(builder.hasModule(node, "portalModule"));
        project.setWebToolkit(builder.hasModule(node, "webToolkitModule"));
        project.setWebThemes(builder.hasModule(node, "webThemesModule"));
        project.setPolymerClient(builder.hasModule(node, "polymerClientModule"));
        project.setIdeIdea(builder.isPluginApplied(node, "idea"));
        project.setIdeEclipse(builder.isPluginApplied(node, "eclipse"));

        builder.readCoreModule(project.getModule(CoreModule.class), node);
        builder.readAppModule(project.getModule(AppModule.class), node);

        builder.readModules(project,
                node, name);

        builder.readModuleSettings(project
                , name, node);
        builder.readModuleDependencies(project, name, node);

        builder.readClientSettings(project, name, node);
        // finishReading runs last, after every module and settings step above.
        builder.finishReading(project, node);

    }
}
