package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Rebuilds the mappings from settings. The list is emptied first, so with no Tomcat it stays
 * empty.
 */
class MappingsRefresher implements Runnable {
    final HotDeployManager owner;

    MappingsRefresher(HotDeployManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.directoryMappings.clear();

        if (owner.tomcatPath == null) {
            return;
        }

        List<String> mappingSettings = owner.project.getSettingValues("hotDeployMapping");
        // Default mappings: global and core sources go to conf/<prefix>-core. When a web module
        // exists, global, web and gui sources also go to conf/<prefix>. For prefix "app" these are
        // tomcat/conf/app-core and tomcat/conf/app.
        if (mappingSettings.isEmpty()) {
            // fill default mappings

            GlobalModule globalModule = owner.project.getModule(GlobalModule.class);
            Path confCore = owner.tomcatPath.resolve(Paths.get("conf", owner.getModulePrefix() + "-core"));
            owner.directoryMappings.add(new Pair<>(globalModule.getSrcPath(), confCore));
            CoreModule coreModule = owner.project.getModule(CoreModule.class);
            owner.directoryMappings.add(new Pair<>(coreModule.getSrcPath(), confCore));

            WebModule webModule = owner.project.findModule(WebModule.class);
            if (webModule != null) {
                Path conf = owner.tomcatPath.resolve(Paths.get("conf", owner.getModulePrefix()));
                owner.directoryMappings.add(new Pair<>(globalModule.getSrcPath(), conf));
                owner.directoryMappings.add(new Pair<>(webModule.getSrcPath(), conf));

                Module guiModule = owner.project.findModule(GuiModule.class);

                if (guiModule != null) {
                    owner.directoryMappings.add(new Pair<>(guiModule.getSrcPath(), conf));
                }
            }
        } else {
            for (String mappingSetting : mappingSettings) {
                // Each setting is "source:target". The source resolves against the project and the
                // target against Tomcat.
                String[] pair = mappingSetting.split(":");
                owner.directoryMappings.add(new Pair<>(owner.projectPath.resolve(pair[0]), owner.tomcatPath.resolve(pair[1])));
            }
        }
    }
}
