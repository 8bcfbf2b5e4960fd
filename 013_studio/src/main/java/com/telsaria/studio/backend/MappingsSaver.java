/*
 * Replaces the owner's directory pairs with the given list and stores them as hotDeployMapping
 * settings, one "projectRelative:tomcatRelative" string per pair, the form the settings-based
 * refresh splits back. Without a Tomcat root the pairs are cleared and the stored settings are
 * left unchanged.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.Pair;

import java.nio.file.Path;
import java.util.List;

class MappingsSaver implements Runnable {
    final List mappings;
    final HotDeployer owner;

    MappingsSaver(HotDeployer owner, List mappings) {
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

        // Old values are removed first so that each save replaces the stored set rather than
        // adding to it.
        owner.project.getSettings().removeAll("hotDeployMapping");
        for (Pair<Path, Path> mapping : owner.directories) {
            Path projectRelative = owner.projectRoot.relativize(mapping.first);
            Path tomcatRelative = owner.tomcatRoot.relativize(mapping.second);
            owner.project.getSettings().put("hotDeployMapping", new SettingsValue(projectRelative + ":" + tomcatRelative, SettingsType.USER));
        }
    }
}
