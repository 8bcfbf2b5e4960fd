/*
 * Read-only view of a project's settings, which the creation-time info object implements. It
 * extends ModificationTracker, so implementers also report a modification count. Besides the plain
 * properties, it supplies a default way to collect base projects together with their dependencies.
 * An extension property reads the platform version from the base projects group.
 */
package com.telsaria.studio.backend.pm

import com.telsaria.studio.backend.model.DataStore
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.Service
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.backend.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.model.dbtype.DbType
import com.intellij.openapi.util.ModificationTracker
import java.util.Comparator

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

    val screens: List<Screen>

    val menus: List<MenuConfig>

    val availableDbTypes: List<DbType>

    val isWebToolkit: Boolean

    val isWebClient: Boolean

    val isGui: Boolean

    val isDesktopClient: Boolean

    val isFrontClient: Boolean

    val isPortal: Boolean

    val isGroovySupport : Boolean

    val isKotlinSupport : Boolean


    val availableLocales: String

    /**
     * This is the only mutable member, so every implementer must accept writes to it.
     */
    var tomcatPort: String?

    @JvmDefault
    fun allBaseProjects(): List<BaseProject> {
        // Own base projects are added first, then whatever allDependsOn returns for each of them.
        // Entries already present are skipped using contains, which relies on equals. For example,
        // own [A, B] where A depends on [B, C] gives A, B, C, which is then sorted by compareTo.
        // Duplicates within ownBaseProjects itself are not removed.
        val baseProjects = ArrayList<BaseProject>()
        baseProjects.addAll(ownBaseProjects)
        for (baseProject in ownBaseProjects) {
            for (subProject in baseProject.allDependsOn()) {
                if (!baseProjects.contains(subProject)) {
                    baseProjects.add(subProject)
                }
            }
        }
        baseProjects.sortWith(Comparator { a, b -> a.compareTo(b) })
        return baseProjects

    }
}

/**
 * Null when there is no base projects group. Otherwise it is that group's version.
 */
val ProjectInfoProvider.platformVersion: String?
    get() = baseProjectsGroup?.version
