/*
 * Converts every saved hot-deploy directory in the project state from a path relative to
 * deploy/tomcat into one under deploy/, keeping each pair's first element unchanged.
 */
package com.telsaria.studio.backend.config.migrations

import com.telsaria.studio.common.Pair
import com.telsaria.studio.backend.config.PluginProjectConfig

class ProjectStateMigrationV1 : PluginProjectConfig.ConfigMigration {

    override fun toVersion(): Int = 1

    override fun migrate(config: PluginProjectConfig) {
        val state = config.state

        val hotDeployDirectories = state.hotDeployDirectories
        val collection: MutableList<Pair<String, String>> = ArrayList(hotDeployDirectories.size)
        for (hotDeployDirectory in hotDeployDirectories) {
            // old paths were relative to deploy/tomcat
            val relativePath = hotDeployDirectory.second
            // For example "../app_home/lib" becomes "deploy/app_home/lib" and "webapps/app"
            // becomes "deploy/tomcat/webapps/app"; replace rewrites every "../" in the path, not
            // only the leading one.
            val deployDir = if (relativePath.startsWith("../app_home/"))
                relativePath.replace("../", "deploy/")
            else
                "deploy/tomcat/$relativePath"

            collection.add(Pair(hotDeployDirectory.first, deployDir))
        }

        // The whole list is swapped in at once, so the state never holds a mix of old and new
        // paths.
        state.hotDeployDirectories = collection
    }
}
