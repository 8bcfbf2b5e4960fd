package com.telsaria.studio.backend;

import com.telsaria.studio.backend.s.Setting;
import com.telsaria.studio.backend.s.SettingSource;
import com.telsaria.studio.common.Pair;

import java.nio.file.Path;
import java.util.List;

/**
 * Replaces the mappings and rewrites the "hotDeployMapping" settings in the "source:target" form
 * that DefaultMappingTask parses.
 */
class SaveMappingTask implements Runnable {

    final List<Pair<Path, Path>> newMappings;

    final HotDeployManager owner;

    SaveMappingTask(HotDeployManager owner, List<Pair<Path, Path>> newMappings) {
        this.owner = owner;
        this.newMappings = newMappings;
    }

    @Override
    public void run() {
        owner.deployMappings.clear();

        // With no tomcatPath, the mappings end empty and the settings stay unchanged.
        if (owner.tomcatPath == null)
            return;

        owner.deployMappings.addAll(newMappings);

        owner.project.getSettings().removeAll("hotDeployMapping");
        for (Pair<Path, Path> deployMapping : owner.deployMappings) {
            // relativize requires both paths to be absolute or both relative.
            Path sourceRelative = owner.projectPath.relativize(deployMapping.first);
            Path targetRelative = owner.tomcatPath.relativize(deployMapping.second);
            owner.project.getSettings().put("hotDeployMapping", new Setting(sourceRelative + ":" + targetRelative, SettingSource.USER));
        }
    }
}
