/*
 * Replaces the owner's mapping list with the given pairs and rewrites the project's
 * "hotDeployMapping" settings to match. Each pair becomes one "<project path>:<tomcat path>"
 * value, with both paths made relative to their roots and written in portable form. With no Tomcat
 * root, the list is only cleared and the settings are left as they were.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Pair;

import java.nio.file.Path;
import java.util.List;

class MappingSaveTask implements Runnable {
    final List mappings;
    final HotDeployer owner;

    MappingSaveTask(HotDeployer owner, List mappings) {
        this.owner = owner;
        this.mappings = mappings;
    }

    @Override
    public void run() {
        owner.directories.clear();
        if (owner.tomcatRoot == null) {
            return;
        }

        owner.directories.addAll(mappings);

        owner.project.getSettings().removeAll("hotDeployMapping");
        for (Pair<Path, Path> mapping : owner.directories) {
            Path relPath = owner.projectRoot.relativize(mapping.first);
            Path relTomcatPath = owner.tomcatRoot.relativize(mapping.second);
            String value = FileUtils2.toPortablePath(relPath) + ":" + FileUtils2.toPortablePath(relTomcatPath);
            owner.project.getSettings().put("hotDeployMapping", new SettingsValue(value, SettingsType.PROJECT));
        }
    }
}
