/*
 * Rewrites every hot-deploy directory path in the project state when the config moves to version
 * 1, keeping each pair's first element.
 */
package com.telsaria.studio.backend.config.migrations

import com.telsaria.studio.backend.config.PluginProjectConfig

class ProjectStateMigrationV1 : PluginProjectConfig.ConfigMigration {

    override fun toVersion(): Int = 1
    override fun migrate(config: PluginProjectConfig) {
        config.state.hotDeployDirectories = config.state.hotDeployDirectories.map {
            // For example, "../app_home/x" becomes "deploy/app_home/x", while "webapps" becomes
            // "deploy/tomcat/webapps".
            it.first to if(it.second.startsWith("../app_home/"))
                it.second.replace("../", "deploy/")
            else
                "deploy/tomcat/${it.second}"
        }
    }
}
