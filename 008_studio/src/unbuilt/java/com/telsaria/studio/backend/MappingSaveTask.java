package com.telsaria.studio.backend;

import com.telsaria.studio.backend.settings.HotDeployMapping;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Pair;

import java.nio.file.Path;
import java.util.List;

/**
 * Replaces the mappings and rewrites the hotDeployMapping settings to match them.
 */
class MappingSaveTask implements Runnable {
    final List mappings;
    final HotDeploy owner;

    MappingSaveTask(HotDeploy owner, List mappings) {
        this.owner = owner;
        this.mappings = mappings;
    }

    @Override
    public void run() {
        // With no Tomcat path, the list is left empty and the settings are not touched.
        owner.mappings.clear();
        if (owner.tomcatPath == null) {
            return;
        }

        owner.mappings.addAll(mappings);

        owner.project.getSettings().removeAll("hotDeployMapping");
        for (Pair<Path, Path> mapping : owner.mappings) {
            Path relPath = owner.basePath.relativize(mapping.first);
            Path relTomcatPath = owner.tomcatPath.relativize(mapping.second);
            // Stored relative, for example "modules/core/src:conf/app-core", which is the form
            // DefaultMappingLoader parses.
            String value = FileUtils2.toPortablePath(relPath) + ":" + FileUtils2.toPortablePath(relTomcatPath);
            owner.project.getSettings().put("hotDeployMapping", new HotDeployMapping(value, SettingScope.PROJECT));
        }
    }
}
