/*
 * Rebuilds the manager's deployMappings from scratch: saved hotDeployMapping entries are parsed
 * when there are any, and otherwise default pairs are derived from the project's modules. Without
 * a server path the list is left empty. A source may appear in several pairs, so a change under it
 * is deployed to each of their targets.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.FrontModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleGroup;
import com.telsaria.studio.common.model.ProjectResources;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

class DefaultMappingTask implements Runnable {

    final HotDeployManager owner;

    DefaultMappingTask(HotDeployManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.deployMappings.clear();

        if (owner.tomcatPath == null)
            return;

        List<String> mappingStrings = owner.project.getSettingList("hotDeployMapping");
        // Defaults use the module prefix, e.g. prefix app maps project resources and the web
        // module to <server>/conf/app-core; a core module adds conf/app for project resources, the
        // core module and any module group; a front module maps to webapps/app-front/src.
        if (mappingStrings.isEmpty()) {
            ProjectResources projectResources = owner.project.getModule(ProjectResources.class);
            Path coreConfTarget = owner.tomcatPath.resolve(Paths.get("conf", owner.getModulePrefix() + "-core"));
            owner.deployMappings.add(new Pair<>(projectResources.getSrcPath(), coreConfTarget));

            WebModule webModule = owner.project.getModule(WebModule.class);
            owner.deployMappings.add(new Pair<>(webModule.getSrcPath(), coreConfTarget));

            CoreModule coreModule = owner.project.findModule(CoreModule.class);
            if (coreModule != null) {
                Path coreModuleConfTarget = owner.tomcatPath.resolve(Paths.get("conf", owner.getModulePrefix()));
                owner.deployMappings.add(new Pair<>(projectResources.getSrcPath(), coreModuleConfTarget));
                owner.deployMappings.add(new Pair<>(coreModule.getSrcPath(), coreModuleConfTarget));

                Module moduleGroup = owner.project.findModule(ModuleGroup.class);
                if (moduleGroup != null) {
                    owner.deployMappings.add(new Pair<>(moduleGroup.getSrcPath(), coreModuleConfTarget));
                }
            }

            FrontModule frontModule = owner.project.findModule(FrontModule.class);
            if (frontModule != null) {
                Path frontTarget = owner.tomcatPath.resolve(Paths.get("webapps", owner.getModulePrefix() + "-" + "front" + "/src"));
                owner.deployMappings.add(new Pair<>(frontModule.getSrcPath(), frontTarget));
            }
        } else {
            for (String mappingString : mappingStrings) {
                // Each entry is "source:target", resolved against projectPath and tomcatPath, for
                // example "modules/core/src:conf/app".
                // A colon after a leading drive letter and before a slash belongs to the path.
                String[] split = mappingString.split(":(?!(?<=(?:^|:)[A-Za-z]:)[\\\\/])", 2);
                // An entry with no qualifying colon has no target and is skipped.
                if (split.length < 2) {
                    continue;
                }
                // Path.resolve returns an absolute argument unchanged, so absolute entries bypass
                // the project and server roots.
                Path source = owner.projectPath.resolve(split[0]);
                Path target = owner.tomcatPath.resolve(split[1]);
                owner.deployMappings.add(new Pair<>(source, target));
            }
        }
    }
}
