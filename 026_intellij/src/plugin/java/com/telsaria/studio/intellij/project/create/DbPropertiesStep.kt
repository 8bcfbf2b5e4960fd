package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.model.dbtype.HsqlType
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.pm.datastore.DbPropertiesEditor
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.openapi.options.ConfigurationException
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBEmptyBorder
import javax.swing.JComponent
import javax.swing.JSeparator
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import org.apache.commons.lang3.RandomStringUtils

/**
 * Wizard step that fills a database properties editor with defaults for the chosen base project
 * group and writes the result to projectCreationInfo.mainDbProperties, both when defaults are
 * applied and when the step is left.
 */
class DbPropertiesStep constructor(private val projectCreationInfo: ProjectCreationInfo) : ModuleWizardStep() {

    private val dbPropertiesEditor = DbPropertiesEditor(null, projectCreationInfo, null, false, false)
    private val mainPanel = StudioMigPanel(LC().insets("10px"))

    /**
     * These remember the group and namespace the editor was last filled from, so updateStep can
     * skip refilling when neither has changed.
     */
    private var lastBaseProjectGroup: BaseProjectsGroup? = null
    private var lastNamespace = projectCreationInfo.namespace

    /**
     * Six random digits fixed for this step's lifetime, appended to HSQL database names, e.g.
     * "-482913".
     */
    private val hsqlNameSuffix = "-" + RandomStringUtils.randomNumeric(6)

    init {
        mainPanel.border = JBEmptyBorder(10)
        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.description")), CC().wrap())
        mainPanel.add(JSeparator(), CC().wrap())
        mainPanel.add(dbPropertiesEditor.mainPanel, CC().grow().push())

        // Choosing an HSQL type appends the suffix once; the endsWith check keeps repeated
        // selections from stacking it, so "demo" becomes "demo-482913" and stays so.
        dbPropertiesEditor.addDbTypeListener { dbType ->
            if (dbType is HsqlType) {
                val dbName = dbPropertiesEditor.dbName
                if (!dbName.endsWith(hsqlNameSuffix)) {
                    dbPropertiesEditor.dbName = dbPropertiesEditor.dbName + hsqlNameSuffix
                }
            }
        }
    }

    override fun getComponent(): JComponent {
        return mainPanel
    }

    override fun updateStep() {
        projectCreationInfo.settingsStepModified = false
        // Refill only when the group changed, or the namespace changed and the user has not edited
        // the name; on the first call lastBaseProjectGroup is null, so any chosen group forces a
        // fill.
        if (lastBaseProjectGroup == projectCreationInfo.baseProjectsGroup
            && (lastNamespace == projectCreationInfo.namespace || dbPropertiesEditor.isDbNameChangedByUser())) {
            return
        }

        // Throws if no base project group was chosen before this step.
        val baseProjectsGroup = projectCreationInfo.baseProjectsGroup!!
        // The group's type is the web studio's DbType: the plug-in's type of the same id and version.
        val defaultDbType = baseProjectsGroup.defaultDbmsDbType
        // A null from DbType.parse for the group's id and version throws here.
        val properties = DbProperties.create(
            DbType.parse(defaultDbType.id, defaultDbType.dbmsVersion)!!,
            projectCreationInfo.namespace)
        if (properties.type is HsqlType) {
            // HSQL defaults to a localhost:9010 server whose database is the namespace plus the
            // suffix, e.g. "demo-482913".
            properties.setUrl("localhost:9010", projectCreationInfo.namespace + hsqlNameSuffix, "")
        }
        projectCreationInfo.mainDbProperties = properties

        dbPropertiesEditor.setValues(properties)

        // Recorded only after a full refill, so the skip check compares against what the editor
        // actually shows.
        lastBaseProjectGroup = projectCreationInfo.baseProjectsGroup
        lastNamespace = projectCreationInfo.namespace
    }

    override fun updateDataModel() {
        // Overwrites the defaults set in updateStep with whatever the user edited.
        val properties = dbPropertiesEditor.createDbProperties()
        projectCreationInfo.mainDbProperties = properties
    }

    @Throws(ConfigurationException::class)
    override fun validate(): Boolean {
        val issue = dbPropertiesEditor.validate()
        // A non-null issue is thrown as a ConfigurationException carrying its message; otherwise
        // validation passes.
        if (issue != null) {
            throw ConfigurationException(issue.message)
        }
        return true
    }
}
