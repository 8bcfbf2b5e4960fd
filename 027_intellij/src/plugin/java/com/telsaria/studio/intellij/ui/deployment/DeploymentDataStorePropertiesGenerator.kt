/*
 * Provides a Swing panel on a deployment page that keeps the custom data store for a WAR or
 * uber-JAR build, either in a context XML file or as cuba.dataSource.* entries in the Groovy map
 * text held by propertiesEditor. The configure button fills MainDataStorePropertiesDialog from the
 * XML file if found, else from the parsed properties, else from the project's main data store. On
 * OK, a JNDI choice strips the data-source entries and writes the XML. An Application choice
 * rewrites the properties text and clears the XML path. mainDataStoreStub is shared by every
 * ResourceManager lookup and is mutated by updateProperties.
 */
package com.telsaria.studio.intellij.ui.deployment

import com.telsaria.studio.backend.TemplateEngine
import com.telsaria.studio.backend.ed.DataStoreManager
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.datastore.ApplicationDataStoreParser
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties
import com.telsaria.studio.backend.msg.CdBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.pm.ResourceManager
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.pm.datastore.MainDataStorePropertiesDialog
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ThrowableRunnable
import com.intellij.util.text.nullize
import com.intellij.xml.util.XmlUtil
import javax.swing.JButton
import kotlin.jvm.JvmOverloads
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil

/**
 * type picks both the template rendered for a new context file and the default file path.
 */
class DeploymentDataStorePropertiesGenerator(private val project: Project,
                                             private val propertiesEditor: AppPropertiesEditor,
                                             private val type: Type)
    : JBPanel<DeploymentDataStorePropertiesGenerator>(StudioMigLayout(LC().insets("0px").width("100%").fillX())) {

    private val studioProject: StudioProject
    private val searchHelper: SearchHelper

    private val configureButton: JButton
    private val customContextXmlField: JBTextField

    /**
     * Passed to ResourceManager lookups to find the data-source tag; updateProperties also
     * overwrites its dbProperties to build the property map.
     */
    private val mainDataStoreStub: MainDataStore

    private val customContextXmlName: String
    private val defaultContextXmlPath: String

    /**
     * Backed by the text field, so blank text reads as null and means no XML config is chosen.
     */
    var xmlConfigPath: String?
        get() = customContextXmlField.text.nullize()
        set(value) {
            customContextXmlField.text = value
        }

    init {
        studioProject = StudioProject.getInstance(project)
        searchHelper = SearchHelper.getInstance(project)

        mainDataStoreStub = MainDataStore(studioProject, DataStoreProviderId.JNDI("jdbc/CubaDS")).apply { name = "CubaDS" }

        customContextXmlName = when (type) {
            Type.WAR -> "war-context.xml"
            Type.UBER_JAR -> "jetty-env.xml"
        }
        defaultContextXmlPath = "modules/core/web/META-INF/$customContextXmlName"

        // On 7.2+ only the button is added to the panel, so the path is never typed and comes from
        // defaultContextXmlPath.
        configureButton = JButton(if (PlatformVersion.platform_7_2_plus(project)) "Configure" else "Generate").apply {
            addActionListener { showConfigureDialog() }
        }

        customContextXmlField = JBTextField()

        if (PlatformVersion.platform_7_2_plus(project)) {
            add(configureButton, CC().alignX("right"))
        } else {
            add(customContextXmlField, CC().width("100%").growX().gapAfter("10px"))
            add(configureButton, CC())
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        customContextXmlField.isEnabled = enabled
        configureButton.isEnabled = enabled
    }

    /**
     * Returns false only when the user cancels the dialog. It returns true for a disabled panel,
     * an older platform, or an XML file whose data-source tag already exists, and then shows no
     * dialog.
     */
    fun createConfigIfEmpty(): Boolean {
        if (isEnabled && PlatformVersion.platform_7_2_plus(project)) {
            if (xmlConfigPath == null) {
                xmlConfigPath = defaultContextXmlPath
            }
            val contextXmlRootTag = findXmlConfigRoot()

            contextXmlRootTag?.let {
                val manager = ResourceManager.findManager(it)
                val dataSourceTag = manager?.findResourceTag(it, mainDataStoreStub)
                return if (dataSourceTag != null) true else showConfigureDialog()
            }

            return showConfigureDialog()
        }
        return true
    }

    /**
     * Returns true also when the user refuses to regenerate unparseable properties; in that case
     * no dialog is shown and nothing changes.
     */
    private fun showConfigureDialog(): Boolean {
        val dbPropertiesFromXml: DbProperties
        val dataStoreProviderId: DataStoreProviderId

        val contextXmlRootTag = findXmlConfigRoot()

        if (contextXmlRootTag != null) {
            dbPropertiesFromXml = parseDbPropertiesFromXml(contextXmlRootTag)
            dataStoreProviderId = DataStoreProviderId.JNDI("jdbc/CubaDS")
        } else {
            val properties = parseProperties()

            if (properties == null || !hasCubaDataSourceProperties(properties)) {
                val mainDataStore = StudioProject.getInstance(project).mainDataStore
                dbPropertiesFromXml = mainDataStore.dbProperties
                dataStoreProviderId = mainDataStore.provider
            } else {
                // Map keys keep their quotes, so each key is looked up double-quoted and then
                // single-quoted, and the value loses its quotes and escapes, e.g. 'sa' becomes sa.
                dbPropertiesFromXml = ApplicationDataStoreParser.parseDbProperties(project, mainDataStoreStub, "") { key ->
                    properties.getPropertyByWrappedKey(key)?.let { GrStringUtil.unescapeString(GrStringUtil.removeQuotes(it)) }
                }
                if (dbPropertiesFromXml is UnknownDbProperties && !askRegenerateCorruptedProperties()) {
                    return true
                }
                dataStoreProviderId = DataStoreProviderId.Application
            }
        }

        // apply is emptied so the dialog does not save into the project; the result is read only
        // from createdDataStore.
        val dialog = object : MainDataStorePropertiesDialog(project,
                MainDataStore(StudioProject.getInstance(project), dataStoreProviderId).apply { dbProperties = dbPropertiesFromXml }, true) {

            init {
                title = "Custom data store configuration"
            }

            override fun apply() {}
        }

        if (dialog.showAndGet()) {
            val createdDataStore = dialog.createdDataStore
            val createdDbProperties = createdDataStore.dbProperties
            val dataStoreProvider = createdDataStore.provider

            // Providers other than JNDI and Application are ignored, but the method still returns
            // true.
            when {
                dataStoreProvider is DataStoreProviderId.JNDI -> {
                    clearApplicationDataStoreProperties(setJndiProvider = true)
                    createDefaultContextXml(createdDbProperties)
                }
                dataStoreProvider == DataStoreProviderId.Application -> updateProperties(createdDbProperties)
            }

            return true
        }

        return false
    }

    private fun askRegenerateCorruptedProperties(): Boolean
            = Messages.showYesNoDialog("DataStore properties already exists, but could not be parsed. Regenerate them?",
            "Regenerate DataStore Properties", null) == Messages.YES

    private fun findXmlConfigRoot(path: String? = xmlConfigPath): XmlTag? =
            path?.let { searchHelper.findFile(path, XmlFile::class.java, false)?.rootTag }


    /**
     * Falls back to the main data store's properties when no manager or no data-source tag is
     * found.
     */
    private fun parseDbPropertiesFromXml(contextXmlRootTag: XmlTag): DbProperties {
        val resourceManager = ResourceManager.findManager(contextXmlRootTag)

        return if (resourceManager != null) {
            resourceManager.findResourceTag(contextXmlRootTag, mainDataStoreStub)?.let { dataSourceTag ->
                resourceManager.createDbProperties(dataSourceTag, null)
            } ?: StudioProject.getInstance(project).mainDataStore.dbProperties
        } else {
            StudioProject.getInstance(project).mainDataStore.dbProperties
        }
    }


    /**
     * For `["a": 1, "b": 'x']` the brackets are stripped, the text is split on commas and each
     * piece is cut at its first colon, giving `"a"`→`1` and `"b"`→`'x'` with quotes kept. Any
     * piece without a colon makes the whole result null, including the empty text `[]`, whose
     * single empty piece has no colon.
     */
    private fun parseProperties(): Map<String, String>? {
        val unwrappedProperties = propertiesEditor.text.removePrefix("[").removeSuffix("]")

        return unwrappedProperties
                .split(propertiesDelimiter)
                .map {
                    val delimiterIndex = it.indexOf(':')
                    // map is inline, so this return exits parseProperties rather than the lambda.
                    if (delimiterIndex == -1) return null // Simplest properties validation

                    return@map it.substring(0, delimiterIndex).trim() to it.substring(delimiterIndex + 1).trim()
                }
                .toMap()
    }

    private fun hasCubaDataSourceProperties(properties: Map<String, String>): Boolean
            = properties.keys.any { it.contains("cuba.dataSource.") }

    /**
     * JvmOverloads lets Java callers omit the flag. Unparseable text leaves the editor untouched;
     * otherwise every cuba.dataSource.* key and both quoted forms of cuba.dataSourceProvider are
     * removed.
     */
    @JvmOverloads
    fun clearApplicationDataStoreProperties(setJndiProvider: Boolean = false) {
        parseProperties()?.let { propertyMap ->
            val newProperties = LinkedHashMap(propertyMap)
                    .filter {
                        !it.key.contains("cuba.dataSource.")
                                && "cuba.dataSourceProvider".wrap() != it.key
                                && "cuba.dataSourceProvider".wrap('\'') != it.key
                    }
                    .toMutableMap()

            if (PlatformVersion.platform_7_2_plus(project) && setJndiProvider) {
                // The key was just removed, so putByWrappedKey adds it single-quoted.
                newProperties.putByWrappedKey("cuba.dataSourceProvider", "'jndi'")
            }

            propertiesEditor.text = newProperties.propMapToGradleMap()
        }
    }

    private fun Map<String, String>.getPropertyByWrappedKey(key: String): String? =
            this['"' + key + '"'] ?: this['\'' + key + '\'']


    /**
     * If the text cannot be parsed, work starts from an empty map when the text is blank or the
     * user agrees to regenerate; otherwise the method returns without changes.
     */
    private fun updateProperties(dbProperties: DbProperties) {
        val existingProperties = parseProperties()?.toMutableMap()
                ?: if (propertiesEditor.text.removePrefix("[").removeSuffix("]").isBlank()
                        || askRegenerateCorruptedProperties()) LinkedHashMap() else return

        // The Application provider keeps the data store in properties, so the XML path is dropped.
        xmlConfigPath = null

        mainDataStoreStub.dbProperties = dbProperties

        // Null values are skipped; the others become Groovy literal text before being stored.
        val newProperties = ApplicationDataStoreParser.getPropertyMap(mainDataStoreStub)
        for ((key, value) in newProperties) {
            if (value != null) {
                val literalTextByValue = GrStringUtil.getLiteralTextByValue(value)
                existingProperties.putByWrappedKey(key, literalTextByValue.toString())
            }
        }
        existingProperties.putByWrappedKey("cuba.dataSourceProvider", "'application'")

        propertiesEditor.text = existingProperties.propMapToGradleMap()
    }

    /**
     * `{"a"→1, 'b'→'x'}` becomes `["a": 1,\n'b': 'x']`, which parseProperties can read back.
     */
    private fun Map<String, String>.propMapToGradleMap(): String {
        return entries.joinToString(separator = ",\n", prefix = "[", postfix = "]") { (key, value) ->
            "${key}: $value"
        }
    }

    /**
     * An existing double-quoted key keeps its form; any other key is stored single-quoted, e.g.
     * new key k becomes 'k'.
     */
    private fun MutableMap<String, String>.putByWrappedKey(key: String, value: String) {
        if (containsKey(key.wrap())) {
            put(key.wrap(), value)
        } else {
            put(key.wrap('\''), value)
        }
    }

    /**
     * Any non-blank XML path counts, even if the file does not exist.
     */
    fun hasDataStore(): Boolean {
        if (xmlConfigPath != null) return true

        val properties = parseProperties()
        return properties != null && hasCubaDataSourceProperties(properties)
    }

    /**
     * An existing file with a recognised manager is edited in place. Otherwise a new file is
     * rendered from the template for customContextXmlName and saved at xmlConfigPath.
     */
    private fun createDefaultContextXml(dbProperties: DbProperties) {
        if (xmlConfigPath == null) {
            xmlConfigPath = defaultContextXmlPath
        }

        val contextXmlRootTag = findXmlConfigRoot()
        val resourceManager = if (contextXmlRootTag != null) ResourceManager.findManager(contextXmlRootTag) else null

        if (contextXmlRootTag != null && resourceManager != null) {
            // IntelliJ requires PSI edits to run inside a write command, which also makes the
            // change one undoable step.
            WriteCommandAction.writeCommandAction(project)
                    .withName("Update data store properties").run(ThrowableRunnable {
                val dataSourceTag = resourceManager.findResourceTag(contextXmlRootTag, mainDataStoreStub)

                resourceManager.updateResource(contextXmlRootTag, dataSourceTag, "jdbc/CubaDS", dbProperties, LinkedHashMap())

                contextXmlRootTag.containingFile.let { xmlFile ->
                    addAdditionalDataStores(xmlFile as XmlFile)
                }
            })
        } else {
            val model = HashMap<String, Any?>(1).apply {
                // Driver and type come from the dialog's result.
                this["project_dbProperties_type_driver"] = dbProperties.driver
                // A missing url throws here, so the dialog result must carry a url.
                val url = dbProperties.url!!
                // Wrap the url in CDATA when it contains characters that need XML escaping
                val urlEscaped = if (url == XmlUtil.escape(url)) url else "<![CDATA[$url]]>"
                this["project_dbProperties_url"] = urlEscaped
                this["project_dbProperties_user"] = dbProperties.user
                this["project_dbProperties_password"] = dbProperties.password
                val dbType = dbProperties.type
                this["project_dbProperties_type_id"] = dbType.id
                this["project_dbProperties_cuba_dbms_id"] = dbType.cubaDbmsId
                // Null entries still set the keys in the model, so the template sees them as
                // present but empty.
                if (dbProperties.isCustomUrl) {
                    // add additional variables
                    this["project_dbProperties_db_name"] = dbProperties.databaseName
                    this["project_dbProperties_db_host"] = dbProperties.host
                } else {
                    // remove variables
                    this["project_dbProperties_db_name"] = null
                    this["project_dbProperties_db_host"] = null
                }
            }

            val template = TemplateEngine.getInstance().processFile("deployment/$customContextXmlName", model)
            FileGenerationHelper.saveFile(project, template, xmlConfigPath) { xmlFile ->
                addAdditionalDataStores(xmlFile)

                CubaNotificationsManager.showNotification(CdBundle.message("CloudDeploymentPropertiesPage.defaultContextXmlCreated", xmlConfigPath!!))
            }
        }
    }

    /**
     * An empty list is passed, so only data stores that DataStoreManager itself knows are written
     * into the file.
     */
    private fun addAdditionalDataStores(xmlFile: XmlFile) {
        val rootTag = xmlFile.rootTag
        if (rootTag != null) {
            ResourceManager.findManager(rootTag)?.let {
                DataStoreManager.getInstance(project).updateContextXml(rootTag, emptyList(), it)
            }
        }
    }

    /**
     * Anchors the validation message to the path field.
     */
    fun createError(message: String) = ValidationInfo(message, customContextXmlField)


    /**
     * Tries the configured path first and then the default one, so a file is still found after the
     * field was cleared.
     */
    fun clearDbPropertiesFromXmlConfig() {
        val xmlTag = findXmlConfigRoot()
                ?: findXmlConfigRoot(defaultContextXmlPath)

        if (xmlTag != null) {
            if (type == Type.WAR) {
                // For war deployment just delete the context file
                xmlTag.containingFile?.delete()
            } else {
                // For uberjar deployment clear custom data source
                val resourceManager = ResourceManager.findManager(xmlTag)
                val resourceTag = resourceManager?.findResourceTag(xmlTag, mainDataStoreStub)
                resourceTag?.delete()
            }
        }
    }

    companion object {
        /**
         * Matches a comma with any spaces around it, so surrounding spaces never end up in keys or
         * values.
         */
        private val propertiesDelimiter = " *, *".toRegex()
    }
}

/**
 * "k".wrap() gives "k" in double quotes, and wrap('\'') gives 'k'.
 */
private fun String.wrap(c: Char = '"') = "$c$this$c"
