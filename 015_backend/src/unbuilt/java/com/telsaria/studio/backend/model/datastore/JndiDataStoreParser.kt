/*
 * Reads and writes JNDI data-store settings kept as Resource elements in the Tomcat context.xml
 * PSI tree. Loading runs in read actions that receive this parser, while saving and deleting edit
 * the tree through the ResourceManager found for the root tag. A Resource belongs to a store when
 * its unescaped url starts with the database type's url prefix and its name equals the store's
 * JNDI name. Commented-out Resource blocks are parsed as tags too, so a matching commented block
 * can be restored on save, removed on delete, or read as saved settings. Oracle system credentials
 * come from StudioProject, not from the XML.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.ed.DataStoreManager
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.ProjectFiles
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId.JNDI
import com.telsaria.studio.backend.model.dbtype.CustomDbType
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.model.dbtype.OracleType
import com.telsaria.studio.backend.pm.ResourceManager
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.backend.util.DocumentUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlComment
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.IncorrectOperationException
import org.jetbrains.annotations.Contract

class JndiDataStoreParser(override val project: Project) : AbstractDataStoreParser() {

    internal val studioProject: StudioProject = project.getService(StudioProject::class.java)
    internal val projectFiles: ProjectFiles = project.getService(ProjectFiles::class.java)
    private val dataStoreManager: DataStoreManager = project.getService(DataStoreManager::class.java)
    private val xmlElementFactory: XmlElementFactory = project.getService(XmlElementFactory::class.java)
    private val psiDocumentManager: PsiDocumentManager = PsiDocumentManager.getInstance(project)

    /**
     * With no context.xml, nothing is parsed and a main store with the default JNDI name
     * jdbc/CubaDS is returned. Otherwise the computation reads PSI, so it runs inside a read
     * action.
     */
    override fun loadMainDataStore(): RdbmsStore {
        val tomcatContextXml: XmlFile? = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found")
            return MainDataStore(studioProject, DataStoreProviderId.JNDI("jdbc/CubaDS"))
        }
        return ApplicationManager.getApplication()
            .runReadAction(LoadMainDataStoreComputable(this, tomcatContextXml))
    }

    override fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore? {
        // Any provider other than JNDI fails here with IllegalArgumentException.
        require(provider is JNDI)
        return ApplicationManager.getApplication()
            .runReadAction(LoadDataStoreComputable(this, storeName, provider))
    }

    /**
     * Nothing happens when the file, its root tag or a ResourceManager is missing.
     */
    override fun deleteDataStoreProperties(dataStore: RdbmsStore) {
        val tomcatContextXml: XmlFile? = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return
        }
        val rootTag = tomcatContextXml.rootTag
        if (rootTag != null) {
            val manager: ResourceManager? = ResourceManager.findManager(rootTag)
            if (manager == null) {
                log.debug("Unable to update tomcat context.xml")
                return
            }

            // Matching is by url prefix and JNDI name, so commented-out copies of the store's
            // Resource are removed along with live ones before the manager drops the store.
            deleteDbProperties(rootTag, dataStore)
            manager.removeDataStore(rootTag, dataStore)
        }
    }

    /**
     * The existing tag is looked up by the old store when one is given, so a renamed store still
     * finds its previous Resource.
     */
    override fun saveDataStoreProperties(
        dataStore: RdbmsStore,
        oldDataStore: RdbmsStore?,
        additionalProperties: Map<String, String>
    ) {
        val tomcatContextXml: XmlFile? = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return
        }
        val rootTag = tomcatContextXml.rootTag
        if (rootTag != null) {
            val manager: ResourceManager? = ResourceManager.findManager(rootTag)
            if (manager == null) {
                log.debug("Unable to update tomcat context.xml")
                return
            }
            val document: Document? = psiDocumentManager.getDocument(tomcatContextXml)
            if (document == null) {
                log.warn("Unable to update tomcat context.xml")
                return
            }
            // Commits pending text edits so the PSI searches below see the current document.
            DocumentUtils.tryCommitDocument(rootTag)
            val tag = manager.findResourceTag(rootTag, oldDataStore ?: dataStore)
            // A smart pointer keeps a reference to the old tag while the comment replacement below
            // changes the tree.
            val oldResourceTag: SmartPsiElementPointer<PsiElement>? =
                tag?.let { SmartPointerManager.createPointer<PsiElement>(it) }
            // A matching commented-out Resource is preferred. It is uncommented in place and
            // updated, and then the old tag is deleted. Without one, the old tag is updated
            // directly.
            val uncommentedTag = uncommentDbProperties(rootTag, dataStore)
            if (uncommentedTag != null) {
                manager.updateResource(
                    rootTag,
                    uncommentedTag,
                    dataStore.dataSourceJndiName,
                    dataStore.dbProperties,
                    additionalProperties
                )
                // Finishes postponed PSI operations and unblocks the document before the old tag
                // is deleted.
                psiDocumentManager.doPostponedOperationsAndUnblockDocument(document)
                // The element is null when the pointer no longer resolves, and then nothing is
                // deleted.
                oldResourceTag?.let { (it.element as XmlTag?)?.delete() }
            } else {
                manager.updateResource(
                    rootTag,
                    oldResourceTag?.element as XmlTag?,
                    dataStore.dataSourceJndiName,
                    dataStore.dbProperties,
                    additionalProperties
                )
            }
        }
    }

    /**
     * Scans the root's direct children in document order, live tags and commented-out Resource
     * blocks alike, and returns the first one matching the main store's JNDI name jdbc/CubaDS.
     * _MAIN_ is the store name used for Oracle credentials.
     */
    override fun getSavedMainDbProperties(dbType: DbType): DbProperties? {
        val tomcatContextXml: XmlFile? = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return null
        }
        val root = tomcatContextXml.rootTag
        if (root == null) {
            log.warn("Tomcat's context.xml does not have root tag")
            return null
        }
        // Custom types take the prefix from freshly created properties. A null prefix on either
        // path throws NullPointerException.
        val urlPrefix = if (dbType is CustomDbType) {
            dbType.createDbProperties()!!.urlPrefix!!
        } else {
            dbType.urlPrefix!!
        }
        val dbPropertiesList = root
            .children
            .mapNotNull {
                when (it) {
                    is XmlTag -> it
                    is XmlComment -> uncommentTag(it)
                    else -> null
                }
            }
            .mapNotNull {
                tryCreateDbPropertiesOfSuitableType(
                    it,
                    dbType,
                    urlPrefix,
                    "jdbc/CubaDS",
                    "_MAIN_"
                )
            }
        return dbPropertiesList.firstOrNull()
    }

    /**
     * Only a comment whose trimmed text starts with "<Resource" is parsed. Text the factory
     * rejects gives null instead of an exception.
     */
    private fun uncommentTag(comment: XmlComment): XmlTag? {
        return if (comment.commentText.trim().startsWith("<Resource")) {
            try {
                xmlElementFactory.createTagFromText(comment.commentText)
            } catch (e: IncorrectOperationException) {
                null
            }
        } else {
            null
        }
    }

    /**
     * Searches the whole subtree for comments, not only direct children. It returns the tag that
     * replaced the first matching comment, or null for non-JNDI stores or when nothing matches.
     */
    private fun uncommentDbProperties(
        rootTag: XmlTag,
        dataStore: RdbmsStore
    ): XmlTag? {
        val dbProperties = dataStore.dbProperties

        val provider = dataStore.provider
        if (provider !is JNDI) {
            return null
        }

        PsiTreeUtil.findChildrenOfType(rootTag, XmlComment::class.java)
            .forEach {
                val tag = uncommentTag(it)
                if (tag != null &&
                    tryCreateDbPropertiesOfSuitableType(
                        tag,
                        dbProperties.type,
                        dbProperties.urlPrefix!!,
                        provider.jndiName,
                        dataStore.name
                    ) != null
                ) {
                    // This return leaves the whole function from inside the forEach lambda, so
                    // only the first match is uncommented.
                    return it.replace(tag) as XmlTag
                }
            }
        return null
    }

    /**
     * Each direct child that is a matching Resource tag, or a comment holding one, is deleted.
     */
    private fun deleteDbProperties(contextTag: XmlTag, dataStore: RdbmsStore) {
        contextTag.children.forEach { child ->
            if (tryCreateDbPropertiesOfSuitableTypeFromTagOrComment(
                    child,
                    dataStore.dbProperties.type,
                    dataStore.dbProperties.urlPrefix!!,
                    dataStore.dataSourceJndiName,
                    dataStore.name
                ) != null
            ) child.delete()
        }
    }

    /**
     * Only XmlTags named Resource and parseable Resource comments are checked, and any other
     * element gives null.
     */
    @Contract("null, _, _ -> null")
    private fun tryCreateDbPropertiesOfSuitableTypeFromTagOrComment(
        psiElement: PsiElement?,
        dbType: DbType,
        urlPrefix: String,
        jndiName: String,
        dataStoreName: String
    ): DbProperties? {
        val uncommentedTag = when (psiElement) {
            is XmlComment -> uncommentTag(psiElement)
            is XmlTag -> {
                if (psiElement.name == "Resource") {
                    psiElement
                } else {
                    null
                }
            }
            else -> null
        }
        if (uncommentedTag != null) {
            return tryCreateDbPropertiesOfSuitableType(
                uncommentedTag,
                dbType,
                urlPrefix,
                jndiName,
                dataStoreName
            )
        }
        return null
    }

    private fun tryCreateDbPropertiesOfSuitableType(
        resourceTag: XmlTag,
        dbType: DbType,
        urlPrefix: String,
        jndiName: String?,
        dataStoreName: String
    ): DbProperties? {
        val url = CubaXmlUtil.unescape(resourceTag.getAttributeValue("url"))
        val name = CubaXmlUtil.unescape(resourceTag.getAttributeValue("name"))
        if (!StringUtil.isEmptyOrSpaces(url)
            && url.startsWith(urlPrefix)
            && jndiName == name
        ) {

            // User and password are unescaped, but host and database name are read as raw
            // attribute values.
            val properties = DbProperties.create(project, url)
                .setUser(CubaXmlUtil.unescape(resourceTag.getAttributeValue("username")))
                .setPassword(CubaXmlUtil.unescape(resourceTag.getAttributeValue("password")))
                .setHost(resourceTag.getAttributeValue("cubaDbHost"))
                .setDatabaseName(resourceTag.getAttributeValue("cubaDbName"))
            // For Oracle, the project's stored system user and password for this store are
            // applied, each only when present.
            if (dbType is OracleType) {
                studioProject.getOracleSystemCredentials(dataStoreName)
                    ?.let {
                        it.systemUser?.let { properties.setSystemUser(it) }
                        it.systemPassword?.let { properties.setSystemPassword(it) }
                    }
            }
            return properties
        }
        return null
    }


    /**
     * Takes the first direct Resource child named jdbc/CubaDS and builds its properties through
     * the ResourceManager. Without one, the store gets HSQL defaults for the project namespace.
     */
    fun parseDbProperties(mainDataStore: RdbmsStore, context: XmlFile) {
        var properties: DbProperties? = null

        val rootTag = context.rootTag
        if (rootTag == null) {
            log.warn("Root tag not found of tomcat context xml: ${context.containingFile.virtualFile.canonicalPath}")
            return
        }

        for (rt in rootTag.findSubTags("Resource")) {
            val jndiName = rt.getAttributeValue("name")
            if (jndiName == "jdbc/CubaDS") {
                // Throws NullPointerException if no ResourceManager exists for the root tag.
                val manager: ResourceManager = ResourceManager.findManager(rootTag)!!
                properties = manager.createDbProperties(rt, null)
                break
            }
        }

        if (properties == null) {
            log.debug("Db properties are not initialized from '" + context.containingFile + "'")
        }
        mainDataStore.dbProperties = properties ?: DbProperties.create(DbType.HSQL, studioProject.namespace)
    }

    /**
     * Steps run in a fixed order: persistence config, then Resource properties when a root tag
     * exists, then the DDL generation type from Gradle.
     */
    fun getDataStore(
        storeName: String,
        provider: JNDI,
        tomcatContextXml: XmlFile
    ): RdbmsStore {
        val rootTag = tomcatContextXml.rootTag
        val dataStore = RdbmsStore(storeName, studioProject, provider)
        dataStoreManager.loadOrCreatePersistenceConfig(dataStore, false)
        if (rootTag != null) {
            loadRdbmsStoreProperties(rootTag, dataStore)
        }
        dataStore.updateGenerateDdlTypeFromGradle(project)
        return dataStore
    }

    private fun loadRdbmsStoreProperties(
        rootEl: XmlTag,
        dataStore: RdbmsStore
    ) {
        // The loop has no break, so when several Resources match, the last one in document order
        // sets the properties. Resources with a missing or blank url are skipped.
        for (rt in rootEl.findSubTags("Resource")) {
            val url = rt.getAttributeValue("url")?.let { CubaXmlUtil.unescape(it) }
            val existedUrl = url?.isNotBlank() ?: false
            if (existedUrl && dataStore.dataSourceJndiName == rt.getAttributeValue("name")) {
                val manager: ResourceManager = ResourceManager.findManager(rootEl)!!
                dataStore.dbProperties = manager.createDbProperties(rt, dataStore.name)
            }
        }
    }

    /**
     * Returns the store's Resource attributes other than the six written from DbProperties. For
     * example, maxTotal="20" gives "maxTotal" to "20". Missing file, root, manager or tag gives an
     * empty map.
     */
    fun getAdditionalProperties(store: RdbmsStore): Map<String, String> {
        val tomcatContextXml = projectFiles.tomcatContextXml
        val rootTag = tomcatContextXml?.rootTag ?: return emptyMap()
        val manager: ResourceManager = ResourceManager.findManager(rootTag) ?: return emptyMap()
        val resourceTag = manager.findResourceTag(rootTag, store) ?: return emptyMap()

        return resourceTag.attributes
            .asSequence()
            .filter(additionalPropertyFilter)
            .mapNotNull(additionalPropertyMapper)
            .toMap()
    }

    companion object {
        internal val log: Logger = Logger.getInstance(JndiDataStoreParser::class.java)
        /**
         * Attributes filled from DbProperties. Every other Resource attribute counts as an
         * additional property.
         */
        private val defaultAttributes = listOf(
            "name",
            "password",
            "url",
            "username",
            "cubaDbName",
            "cubaDbHost"
        )
        private val additionalPropertyFilter: (XmlAttribute) -> Boolean = { !defaultAttributes.contains(it.name) }
        /**
         * An attribute without a value throws NullPointerException here.
         */
        private val additionalPropertyMapper: (XmlAttribute) -> Pair<String, String> = { it.name to it.value!! }

        @JvmStatic
        fun getInstance(project: Project): JndiDataStoreParser {
            return project.getService(JndiDataStoreParser::class.java)
        }
    }
}
