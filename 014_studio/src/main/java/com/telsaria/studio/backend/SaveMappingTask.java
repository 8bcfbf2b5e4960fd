/*
 * Replaces the owner's mapping list with new pairs and rewrites the project's hotDeployMapping
 * settings to match, one entry per pair.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.Pair;

import java.nio.file.Path;
import java.util.List;

class SaveMappingTask implements Runnable {

    final List<Pair<Path, Path>> newMappings;

    final HotDeployer owner;

    SaveMappingTask(HotDeployer owner, List<Pair<Path, Path>> newMappings) {
        this.owner = owner;
        this.newMappings = newMappings;
    }

    @Override
    public void run() {
        owner.directories.clear();

        // Without a server root the list stays empty and the saved settings are left untouched.
        if (owner.tomcatRoot == null)
            return;

        owner.directories.addAll(newMappings);

        owner.project.getSettings().removeAll("hotDeployMapping");
        for (Pair<Path, Path> deployMapping : owner.directories) {
            // Each entry is stored as the source relative to the project root and the target
            // relative to the server root, joined by a colon, e.g. /p/modules/core/src and
            // /t/conf/app give modules/core/src:conf/app.
            Path sourceRelative = owner.projectRoot.relativize(deployMapping.first);
            Path targetRelative = owner.tomcatRoot.relativize(deployMapping.second);
            owner.project.getSettings().put("hotDeployMapping", new SettingsValue(sourceRelative + ":" + targetRelative, SettingsType.USER));
        }
    }
}
