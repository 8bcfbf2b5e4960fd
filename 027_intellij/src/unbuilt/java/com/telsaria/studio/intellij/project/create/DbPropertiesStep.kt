/*
 * Wizard step that edits the new project's main database settings through an embedded editor and
 * stores them in the project creation info. updateStep builds default properties only when the
 * base project group differs from the one seen last time, so values already in the editor persist
 * otherwise. For HSQL, the database name gets a dash plus a random suffix, created once per step
 * instance. The suffix is added both to the defaults and whenever the user switches the type to
 * HSQL.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.pm.datastore.DbPropertiesEditor
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.openapi.options.ConfigurationException
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import javax.swing.JComponent
import javax.swing.JSeparator
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import org.apache.commons.lang3.RandomStringUtils

class DbPropertiesStep(private val projectCreationInfo: ProjectCreationInfo) : ModuleWizardStep() {

    companion object {
        /**
         * Nine random letters or digits follow the dash, so the full suffix is ten characters.
         */
        private const val RANDOM_PART_LENGTH = 9
    }

    val dbPropertiesEditor: DbPropertiesEditor = DbPropertiesEditor(null, projectCreationInfo, null, false, false)

    private var lastBaseProjectGroup: BaseProjectsGroup? = null

    val hsqlNameSuffix: String = '-' + RandomStringUtils.randomAlphanumeric(RANDOM_PART_LENGTH)

    init {
        dbPropertiesEditor.addDbTypeListener { type ->
            if (type == DbType.HSQL) {
                val dbName = dbPropertiesEditor.getDbName()
                // The ending check stops the suffix from stacking on repeated switches to HSQL.
                // For example, "app" gains the suffix once, and a second switch leaves it
                // unchanged.
                if (!dbName.endsWith(hsqlNameSuffix)) {
                    dbPropertiesEditor.setDbName(dbPropertiesEditor.getDbName() + hsqlNameSuffix)
                }
            }
        }
    }

    override fun getComponent(): JComponent {
        val panel = JBPanel<JBPanel<*>>(StudioMigLayout(LC().insets("0px")))
        panel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.description")), CC().wrap())
        panel.add(JSeparator(), CC().wrap())
        panel.add(dbPropertiesEditor.getMainPanel(), CC().grow().push())
        return panel
    }

    override fun updateStep() {
        projectCreationInfo.isSettingsStepModified = false
        // On the first call the last group is null, so any group that has been set triggers a
        // rebuild. The same group again returns early.
        if (lastBaseProjectGroup == projectCreationInfo.getBaseProjectsGroup()) {
            return
        }
        val baseProjectsGroup = projectCreationInfo.baseProjectsGroup!!
        val properties = DbProperties.create(baseProjectsGroup.getDefaultDbmsDbType(), projectCreationInfo.namespace)
        if (properties.type === DbType.HSQL) {
            // HSQL defaults point at localhost port 9010 and use the namespace plus the suffix as
            // the database name.
            properties.setUrl("localhost:9010", projectCreationInfo.namespace + hsqlNameSuffix, "")
        }
        projectCreationInfo.mainDbProperties = properties
        dbPropertiesEditor.setValues(properties)
        lastBaseProjectGroup = projectCreationInfo.baseProjectsGroup
    }

    override fun updateDataModel() {
        // Builds new properties from the editor's current fields, replacing whatever updateStep
        // stored.
        val properties = dbPropertiesEditor.createDbProperties()
        projectCreationInfo.mainDbProperties = properties
    }

    @Throws(ConfigurationException::class)
    override fun validate(): Boolean {
        // A non-null result carries the message shown to the user, while null means the values
        // passed.
        val errorInfo = dbPropertiesEditor.validate()
        if (errorInfo != null) {
            throw ConfigurationException(errorInfo.message)
        }
        return true
    }

}
