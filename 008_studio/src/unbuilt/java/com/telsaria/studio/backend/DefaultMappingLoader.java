package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Builds the default mappings from the project modules, or parses the saved hotDeployMapping
 * settings when any exist.
 */
class DefaultMappingLoader implements Runnable {
    final HotDeploy owner;

    DefaultMappingLoader(HotDeploy owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The list is cleared before the Tomcat check, so with no Tomcat path the mappings stay
        // empty.
        owner.mappings.clear();
        if (owner.tomcatPath == null) {
            return;
        }

        List<String> settings = owner.project.getSettingValues("hotDeployMapping");
        if (settings.isEmpty()) {
            // Global and core modules are required here. Web, GUI and Polymer modules are
            // optional.
            GlobalModule global = owner.project.getModule(GlobalModule.class);

            Path corePath = owner.tomcatPath.resolve(
                    Paths.get("conf", owner.getModulePrefix() + "-core"));

            // Global sources go to core conf, and also to web conf when a web module exists, since
            // both apps use them.
            owner.mappings.add(new Pair<>(global.getSrcPath(), corePath));
            CoreModule core = owner.project.getModule(CoreModule.class);
            owner.mappings.add(new Pair<>(core.getSrcPath(), corePath));

            WebModule web = owner.project.findModule(WebModule.class);
            if (web != null) {
                Path confPath = owner.tomcatPath.resolve(
                        Paths.get("conf", owner.getModulePrefix()));

                owner.mappings.add(new Pair<>(global.getSrcPath(), confPath));
                owner.mappings.add(new Pair<>(web.getSrcPath(), confPath));

                GuiModule gui = owner.project.findModule(GuiModule.class);
                if (gui != null) {
                    owner.mappings.add(new Pair<>(gui.getSrcPath(), confPath));
                }
            }

            PolymerClientModule polymerClientModule = owner.project.findModule(PolymerClientModule.class);
            if (polymerClientModule != null) {
                Path frontPath = owner.tomcatPath.resolve(
                        Paths.get("webapps", owner.getModulePrefix() + "-front" + "/src"));

                owner.mappings.add(new Pair<>(polymerClientModule.getSrcPath(), frontPath));
            }
        } else {
            // each setting has the form "<project path>:<tomcat path>"
            for (String stringValue : settings) {
                // Parts are resolved against the project folder and the Tomcat folder
                // respectively.
                String[] parts = stringValue.split(":");
                owner.mappings.add(new Pair<>(
                        owner.basePath.resolve(parts[0]),
                        owner.tomcatPath.resolve(parts[1])
                ));
            }
        }
    }
}
