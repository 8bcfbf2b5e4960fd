/*
 * Holds the editable settings gathered while a new project is being created, and serves them
 * through ProjectInfoProvider. Client flags such as isWebClient are not stored; they are read from
 * optionalModules each time. Many values start from defaults in the companion object. The two
 * lateinit properties must be set before they are read.
 */
package com.telsaria.studio.backend.pm

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.DataStore
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.Service
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.backend.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.intellij.openapi.projectRoots.Sdk
import java.util.Collections
import java.util.EnumSet

class ProjectCreationInfo : ProjectInfoProvider {

    override var name: String = ""
    override var namespace: String = ""

    override var path: String = ""

    override var rootPackage: String = ""
        set(value) {
            rootPath = if (value.isBlank()) "" else value.replace('.', '/')
            field = value
        }

    override var rootPath: String = ""

    /**
     * The default is a one-element list, so repository returns that default until the list is
     * replaced.
     */
    override var repositories: List<Repository> = listOf(DEFAULT_REPOSITORY)

    override var baseProjectsGroup: BaseProjectsGroup? = null

    override var modulePrefix = "app"

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException; projectJdk
     * behaves the same way.
     */
    override lateinit var mainDbProperties: DbProperties

    override val dataStores: List<DataStore> = emptyList()

    override val availableDbTypes: List<DbType> = DbType.DEFAULT_DB_TYPES

    /**
     * The default set cannot be modified, so changing modules means assigning a new set rather
     * than adding to this one.
     */
    var optionalModules: Set<CubaModule> = DEFAULT_OPTIONAL_MODULES

    override val isWebToolkit: Boolean
        get() = optionalModules.contains(CubaModule.WEB_TOOLKIT)

    override val isWebClient: Boolean
        get() = optionalModules.contains(CubaModule.WEB)

    override val isGui: Boolean
        get() = optionalModules.contains(CubaModule.GUI)

    override val isDesktopClient: Boolean
        get() = optionalModules.contains(CubaModule.DESKTOP)

    override val isFrontClient: Boolean
        get() = optionalModules.contains(CubaModule.FRONT)

    override val isPortal: Boolean
        get() = optionalModules.contains(CubaModule.PORTAL)

    override val isGroovySupport: Boolean = false

    override var isKotlinSupport: Boolean = false

    override var copyright: String = ""

    override var classComment: String = ""

    override var services: List<Service> = emptyList()

    override var ownBaseProjects: List<BaseProject> = emptyList()

    override val screens: List<Screen> = emptyList()

    override val menus: List<MenuConfig> = emptyList()

    var locales: List<Locale> = DEFAULT_LOCALES

    override val availableLocales: String
        get() = locales.joinToString(separator = ";") { "${it.caption}|${it.code}" }

    override var tomcatPort: String? = "8080"

    override val modificationCount = 0L

    var settingsStepModified = false

    lateinit var projectJdk: Sdk

    val repository: Repository?
        get() = repositories.firstOrNull()

    companion object {
        const val DEFAULT_PARENT_PACKAGE = "com.company"

        private val DEFAULT_OPTIONAL_MODULES: Set<CubaModule> = Collections.unmodifiableSet(EnumSet.of(CubaModule.WEB))
        private val DEFAULT_LOCALES = listOf(Locale("en", "English"))

        // Evaluated once, when the companion object initializes, so every instance starts with the
        // same repository object.
        private val DEFAULT_REPOSITORY = Studio.getDefaultRepository()
    }
}
