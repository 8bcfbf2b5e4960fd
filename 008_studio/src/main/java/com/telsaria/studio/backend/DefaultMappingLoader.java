/*
 * Rebuilds the owner's list of source-to-Tomcat directory pairs. The pairs come from the project's
 * "hotDeployMapping" settings, or from the project's modules when there are none. The list is
 * cleared first and stays empty when no Tomcat root is known. The owner hands this task to its
 * executor.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

class DefaultMappingLoader implements Runnable {
    final HotDeployer owner;

    DefaultMappingLoader(HotDeployer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.directories.clear();
        if (owner.tomcatRoot == null) {
            return;
        }

        List<String> settings = owner.project.getSettingsList("hotDeployMapping");
        if (settings.isEmpty()) {
            // Default layout: global and core sources both go to conf/<prefix>-core, so with
            // prefix "app" the target is <tomcat>/conf/app-core.
            Module.Global global = owner.project.getModule(Module.Global.class);

            Path corePath = owner.tomcatRoot.resolve(
                    Paths.get("conf", owner.getModulePrefix() + "-core"));

            owner.directories.add(new Pair<>(global.getSrcPath(), corePath));
            Module.Core core = owner.project.getModule(Module.Core.class);
            owner.directories.add(new Pair<>(core.getSrcPath(), corePath));

            // Only when a web module exists do the global, web and gui sources also map to
            // conf/<prefix>. A gui module without a web module adds nothing.
            Module.Web web = owner.project.getModuleOrNull(Module.Web.class);
            if (web != null) {
                Path confPath = owner.tomcatRoot.resolve(
                        Paths.get("conf", owner.getModulePrefix()));

                owner.directories.add(new Pair<>(global.getSrcPath(), confPath));
                owner.directories.add(new Pair<>(web.getSrcPath(), confPath));

                Module.Gui gui = owner.project.getModuleOrNull(Module.Gui.class);
                if (gui != null) {
                    owner.directories.add(new Pair<>(gui.getSrcPath(), confPath));
                }
            }

            Module.PolymerClient polymerClientModule = owner.project.getModuleOrNull(Module.PolymerClient.class);
            if (polymerClientModule != null) {
                Path frontPath = owner.tomcatRoot.resolve(
                        Paths.get("webapps", owner.getModulePrefix() + "-front" + "/src"));

                owner.directories.add(new Pair<>(polymerClientModule.getSrcPath(), frontPath));
            }
        } else {
            // each setting has the form "<project path>:<tomcat path>"
            for (String stringValue : settings) {
                // Parts are resolved against the project folder and the Tomcat folder
                // respectively.
                // A colon after a leading drive letter and before a slash belongs to the path.
                String[] parts = stringValue.split(":(?!(?<=(?:^|:)[A-Za-z]:)[\\\\/])", 2);
                // The split above uses limit 2, so only the first splitting colon counts. For
                // example, "C:/p/web:conf/app" gives "C:/p/web" and "conf/app". An entry with no
                // splitting colon is skipped here.
                if (parts.length < 2) {
                    continue;
                }
                owner.directories.add(new Pair<>(
                        owner.projectRoot.resolve(parts[0]),
                        owner.tomcatRoot.resolve(parts[1])
                ));
            }
        }
    }
}
