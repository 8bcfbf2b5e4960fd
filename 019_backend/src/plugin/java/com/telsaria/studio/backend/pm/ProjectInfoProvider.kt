/*
 * Read-only view of everything needed to generate a new project: naming, paths, repositories, base
 * projects, database settings, modules and locales. Only tomcatPort is writable. As a
 * ModificationTracker it also reports a modification count. allBaseProjects and the
 * platformVersion extension derive values from the other properties.
 */
package com.telsaria.studio.backend.pm

import com.telsaria.studio.backend.model.DataStore
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.Service
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.model.dbtype.DbType
import com.intellij.openapi.util.ModificationTracker

interface ProjectInfoProvider : ModificationTracker {

    val name: String

    val namespace: String

    val path: String

    val rootPackage: String

    val rootPath: String

    val repositories: List<Repository>

    val baseProjectsGroup: BaseProjectsGroup?

    val modulePrefix: String

    val mainDbProperties: DbProperties

    val dataStores: List<DataStore>

    val copyright: String

    val classComment: String?

    val services: List<Service>

    val ownBaseProjects: List<BaseProject>

    /**
     * Screens to be created.
     */
    val screens: List<Screen>

    val menus: List<MenuConfig>

    val availableDbTypes: List<DbType>

    val isWebToolkit: Boolean

    val isWebClient: Boolean

    val isGui: Boolean

    val isDesktopClient: Boolean

    val isFrontClient: Boolean

    val isPortal: Boolean

    val availableLocales: String

    var tomcatPort: String?

    val isGroovySupport: Boolean

    val isKotlinSupport: Boolean

    /**
     * @return own base projects with transitive dependencies.
     */
    fun allBaseProjects(): List<BaseProject> {
        // Own base projects come first, unfiltered, so a duplicate among them stays duplicated.
        val list = mutableListOf<BaseProject>()
        list.addAll(ownBaseProjects)

        // Dependencies are appended only if not yet in the list. For example, if own projects A
        // and B both depend on C, C is added once.
        for (baseProject in ownBaseProjects) {
            for (someDependencyBaseProject in baseProject.allDependsOn()) {
                if (!list.contains(someDependencyBaseProject)) {
                    list.add(someDependencyBaseProject)
                }
            }
        }

        // The final order comes from BaseProject.compareTo, not from insertion order.
        list.sortWith(BaseProject::compareTo)
        return list
    }
}

/**
 * Null when no base projects group is set.
 */
val ProjectInfoProvider.platformVersion: String?
    get() = baseProjectsGroup?.version
