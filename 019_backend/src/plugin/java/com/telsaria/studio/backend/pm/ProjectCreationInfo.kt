/*
 * Mutable settings for a project being created, exposed through ProjectInfoProvider. Callers fill
 * the vars step by step; module flags and the locale string are computed on each read from
 * optionalModules and locales. mainDbProperties and projectJdk have no default and must be
 * assigned before they are read. Defaults come from the companion: one default repository, the WEB
 * module and an English locale.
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
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.intellij.openapi.projectRoots.Sdk
import java.util.Collections
import java.util.EnumSet

class ProjectCreationInfo : ProjectInfoProvider {

    override var name: String = ""

    override var namespace: String = ""

    override var path: String = ""

    /**
     * Setting the package also rewrites rootPath, e.g. "com.company.app" gives "com/company/app"
     * and a blank value gives "". rootPath can still be overwritten directly afterwards.
     */
    override var rootPackage: String = ""
        set(value) {
            rootPath = if (value.isBlank())
                ""
            else
                value.replace('.', '/')
            field = value
        }

    override var rootPath: String = ""

    override var repositories = listOf(DEFAULT_REPOSITORY)

    /**
     * Null when repositories is set to an empty list; otherwise the first entry.
     */
    val repository: Repository?
        get() = repositories.firstOrNull()

    /**
     * Optional base project group to use for new project.
     */
    override var baseProjectsGroup: BaseProjectsGroup? = null

    override var modulePrefix = "app"

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException; the same holds
     * for projectJdk.
     */
    override lateinit var mainDbProperties: DbProperties

    override val dataStores: List<DataStore> = emptyList()

    override val availableDbTypes: List<DbType> = DbType.DEFAULT_DB_TYPES

    /**
     * Optional modules of a new project.
     */
    var optionalModules = DEFAULT_OPTIONAL_MODULES

    override val isGroovySupport: Boolean = false

    override var isKotlinSupport: Boolean = false

    override var copyright = ""

    override var classComment = ""

    override var services: List<Service> = emptyList()

    /**
     * List of base projects to be used for the project.
     */
    override var ownBaseProjects: List<BaseProject> = emptyList()

    @Suppress("unused")
    override val screens: List<Screen> = emptyList()

    override val menus: List<MenuConfig> = emptyList()

    var locales: List<Locale> = DEFAULT_LOCALES

    var settingsStepModified = false

    lateinit var projectJdk: Sdk

    /**
     * With the default modules only isWebClient is true; the other flags here are false.
     */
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

    /**
     * Locales are joined with ";" using Locale.toString, and an empty list gives "".
     */
    override val availableLocales: String
        get() = locales.joinToString(";", transform = Locale::toString)

    override var tomcatPort: String? = "8080"

    /**
     * This always returns 0, so ModificationTracker users see the same count whatever is changed.
     */
    override fun getModificationCount(): Long {
        return 0L
    }

    companion object {
        const val DEFAULT_PARENT_PACKAGE = "com.company"

        /**
         * This set is unmodifiable, so changing modules means assigning a new set to
         * optionalModules.
         */
        private val DEFAULT_OPTIONAL_MODULES: Set<CubaModule> = Collections.unmodifiableSet(EnumSet.of(CubaModule.WEB))

        private val DEFAULT_LOCALES = listOf(Locale("en", "English"))

        /**
         * Evaluated once, when the companion object is first initialized, and shared by every
         * instance.
         */
        private val DEFAULT_REPOSITORY = Studio.getDefaultRepository()
    }
}
