/*
 * Migrates project config to version 1 by rewriting each hot-deploy pair's path.
 * "../app_home/conf" becomes "deploy/app_home/conf", and "webapps/app" becomes
 * "deploy/tomcat/webapps/app".
 */
package com.telsaria.studio.backend.config.migrations

import com.telsaria.studio.backend.config.PluginProjectConfig

class ProjectStateMigrationV1 : PluginProjectConfig.ConfigMigration {
    override fun toVersion(): Int = 1

    override fun migrate(config: PluginProjectConfig) {
        config.state.hotDeployDirectories = config.state.hotDeployDirectories.map {
            // replace rewrites every "../" in the path, not only the leading one.
            if (it.second.startsWith("../app_home/"))
                it.first to it.second.replace("../", "deploy/")
            else
                it.first to "deploy/tomcat/${it.second}"
        }
    }
}
