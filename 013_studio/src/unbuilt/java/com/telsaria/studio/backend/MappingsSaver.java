package com.telsaria.studio.backend;

import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.backend.settings.SettingsScope;
import com.telsaria.studio.common.Pair;

import java.nio.file.Path;
import java.util.List;

/**
 * Replaces the mappings and rewrites the "hotDeployMapping" settings in the form MappingsRefresher
 * reads back. Without Tomcat it only clears the list.
 */
class MappingsSaver implements Runnable {
    final List mappings;
    final HotDeployManager owner;

    MappingsSaver(HotDeployManager owner, List mappings) {
        this.owner = owner;
        this.mappings = mappings;
    }

    @Override
    public void run() {
        owner.directoryMappings.clear();

        if (owner.tomcatPath == null) {
            return;
        }

        owner.directoryMappings.addAll(mappings);

        owner.project.getSettings().removeAll("hotDeployMapping");
        for (Pair<Path, Path> mapping : owner.directoryMappings) {
            // Stored relative, for example "modules/core/src:conf/app-core".
            Path projectRelative = owner.projectPath.relativize(mapping.first);
            Path tomcatRelative = owner.tomcatPath.relativize(mapping.second);
            owner.project.getSettings().put("hotDeployMapping", new SettingValue(projectRelative + ":" + tomcatRelative, SettingsScope.USER));
        }
    }
}
