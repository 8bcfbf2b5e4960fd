/*
 * Holds the settings of a project that is still being created and exposes them through
 * ProjectInfoProvider. Most values are mutable fields with defaults that callers overwrite. The
 * client-type flags are computed from optionalModules each time they are read. rootPath is kept in
 * step with rootPackage by the rootPackage setter. mainDbProperties must be assigned before
 * anything reads it.
 */
package com.telsaria.studio.backend.pm

import com.telsaria.studio.backend.ed.ddl.CustomDbLoader
import com.telsaria.studio.backend.model.CubaRepository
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
import java.util.Collections
import java.util.EnumSet

class ProjectCreationInfo : ProjectInfoProvider {

    override var modulePrefix = "app"

    override var namespace: String = ""

    override var name: String = ""

    override var path: String = ""

    /**
     * Setting rootPackage also overwrites rootPath, so any rootPath assigned earlier is lost. For
     * example, "com.company.app" gives "com/company/app", and a blank or all-whitespace value
     * gives "".
     */
    override var rootPackage: String = ""
        set(value) {
            // keep the directory form of the package in sync
            rootPath = if (value.isBlank()) "" else value.replace('.', '/')
            field = value
        }

    override var rootPath: String = ""

    override var repositories: List<Repository> = listOf(DEFAULT_REPOSITORY)

    /**
     * Gives the first entry of repositories, or null when the list is empty.
     */
    val repository: Repository?
        get() {
            // The local copy makes the emptiness check and the index read use the same list, even
            // if the property is reassigned in between.
            val repositories = repositories
            return if (repositories.isNotEmpty()) repositories[0] else null
        }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so the
     * creation flow must set it first.
     */
    override lateinit var mainDbProperties: DbProperties

    override val dataStores = emptyList<DataStore>()

    override var baseProjectsGroup: BaseProjectsGroup? = null

    override val availableDbTypes: List<DbType> = CustomDbLoader.DEFAULT_DB_TYPES

    /**
     * The is* flags below are recomputed from this set on every read. With the default set, which
     * holds only WEB, isWebClient is true and the other flags are false.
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

    override var isGroovySupport: Boolean = false

    override var isKotlinSupport: Boolean = false

    override var copyright: String = ""
    override var classComment: String = ""

    var locales: List<Locale> = DEFAULT_LOCALES
    /**
     * Each locale's toString result is joined with ";", so two locales give "a;b".
     */
    override val availableLocales: String
        get() = locales.joinToString(";") { it.toString() }

    override var services: List<Service> = emptyList()
    override var ownBaseProjects: List<BaseProject> = emptyList()
    override val screens: List<Screen> = emptyList()
    override val menus: List<MenuConfig> = emptyList()
    override var tomcatPort: String? = "8080"
    /**
     * Always returns 0, so a tracker that compares counts never sees this object change.
     */
    override fun getModificationCount(): Long = 0


    var settingsStepModified = false

    companion object {
        const val DEFAULT_PARENT_PACKAGE = "com.company"

        /**
         * This set is unmodifiable, so to change the modules assign a new set instead of adding to
         * this one.
         */
        private val DEFAULT_OPTIONAL_MODULES = Collections.unmodifiableSet(EnumSet.of(CubaModule.WEB))
        private val DEFAULT_LOCALES = Collections.singletonList(Locale("en", "English"))
        private val DEFAULT_REPOSITORY = CubaRepository("https://dl.bintray.com/cuba-platform/main", "", "")

    }

}
