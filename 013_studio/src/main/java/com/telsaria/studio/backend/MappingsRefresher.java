/*
 * Rebuilds the owner's list of source-to-target directory pairs. The pairs come from the project's
 * hotDeployMapping settings, or from its modules when there are no such settings. The list is
 * cleared first, so it stays empty when no Tomcat root is set.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

class MappingsRefresher implements Runnable {
    final HotDeployer owner;

    MappingsRefresher(HotDeployer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.directories.clear();

        if (owner.tomcatRoot == null) {
            return;
        }

        List<String> mappingSettings = owner.project.getSettingsList("hotDeployMapping");
        if (mappingSettings.isEmpty()) {
            // fill default mappings

            Module.Global globalModule = owner.project.getModule(Module.Global.class);
            // Without settings, the global and core sources both map to conf/<prefix>-core. With a
            // web module, the global, web and optional GUI sources also map to conf/<prefix>, so
            // the global source appears under two targets.
            Path confCore = owner.tomcatRoot.resolve(Paths.get("conf", owner.getModulePrefix() + "-core"));
            owner.directories.add(new Pair<>(globalModule.getSrcPath(), confCore));
            Module.Core coreModule = owner.project.getModule(Module.Core.class);
            owner.directories.add(new Pair<>(coreModule.getSrcPath(), confCore));

            Module.Web webModule = owner.project.getModuleOrNull(Module.Web.class);
            if (webModule != null) {
                Path conf = owner.tomcatRoot.resolve(Paths.get("conf", owner.getModulePrefix()));
                owner.directories.add(new Pair<>(globalModule.getSrcPath(), conf));
                owner.directories.add(new Pair<>(webModule.getSrcPath(), conf));

                Module guiModule = owner.project.getModuleOrNull(Module.Gui.class);

                if (guiModule != null) {
                    owner.directories.add(new Pair<>(guiModule.getSrcPath(), conf));
                }
            }
        } else {
            for (String mappingSetting : mappingSettings) {
                // Each setting is "source:target". The source resolves against the project and the
                // target against Tomcat.
                // A colon after a leading drive letter and before a slash belongs to the path.
                String[] pair = mappingSetting.split(":(?!(?<=(?:^|:)[A-Za-z]:)[\\\\/])", 2);
                // A setting with no splitting colon gives one element and is skipped.
                if (pair.length < 2) {
                    continue;
                }
                owner.directories.add(new Pair<>(owner.projectRoot.resolve(pair[0]), owner.tomcatRoot.resolve(pair[1])));
            }
        }
    }
}
