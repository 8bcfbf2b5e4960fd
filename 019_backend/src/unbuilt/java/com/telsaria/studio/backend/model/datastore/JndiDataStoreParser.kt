/*
 * Reads and writes database settings for the project's JNDI data stores in the Tomcat context.xml
 * PSI file. Loading builds a store with its JNDI name, loads its persistence config and fills its
 * DbProperties from the matching Resource tag. Loaded stores are cached against the context file
 * and any other files they depend on. Saving and deleting edit the same file through the
 * ResourceManager found for its root tag. Commented-out Resource tags are also matched, so a
 * commented definition can be restored or removed.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.ed.DataStoreManager
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader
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
import com.telsaria.studio.backend.util.NamingUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.util.CachedValueProvider.Result
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlComment
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.IncorrectOperationException
import org.jetbrains.annotations.Contract

/**
 * Project services are resolved once, when the parser is constructed, and reused by every call.
 */
class JndiDataStoreParser(override val project: Project) : AbstractDataStoreParser() {

    private val studioProject: StudioProject = project.service()
    private val projectFiles: ProjectFiles = project.service()
    private val dataStoreManager: DataStoreManager = project.service()
    private val xmlElementFactory: XmlElementFactory = project.service()
    private val psiDocumentManager = PsiDocumentManager.getInstance(project)

    override fun loadMainDataStore(): RdbmsStore {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found")
            return MainDataStore(studioProject, JNDI("jdbc/CubaDS"))
        }

        // The cached store is rebuilt only when a tracked dependency changes, so repeated calls
        // while nothing changes return the same instance.
        return runReadAction {
            CachedValuesManager.getCachedValue(tomcatContextXml) {
                // Lazy, so the core property is read only when the project is core, because the
                // `&&` below skips it otherwise.
                val persistenceConfig = lazy { getCoreProperty("cuba.persistenceConfig") }

                val store = MainDataStore(studioProject, JNDI("jdbc/CubaDS"))
                if (studioProject.isCore && persistenceConfig.value?.property != null) {

                    // The first component is the configured value and the second is the files it
                    // is tracked against; the check above makes the `!!` succeed.
                    val (propertyValue, propertyFiles) = persistenceConfig.value!!

                    val persistenceConfigFiles = NamingUtil.splitListOfFiles(
                            propertyValue)

                    // The persistence config is loaded before the Resource tag is parsed, and
                    // parseDbProperties then sets the store's dbProperties.
                    loadMainPersistenceConfig(store, persistenceConfigFiles.toList())

                    parseDbProperties(store, tomcatContextXml)

                    // The cache is invalidated when context.xml or any property file changes.
                    // Custom DB types also track the loader's modification counter, so edits to
                    // custom type definitions refresh the store.
                    val filesToTrack: MutableList<Any> = (propertyFiles + tomcatContextXml).toMutableList()
                    if (store.dbProperties.type is CustomDbType) {
                        filesToTrack.add(CustomDbLoader.getInstance(project).modificationTracker)
                    }

                    Result.create(store, filesToTrack)
                } else {
                    log.warn("cuba.persistenceConfig is empty")
                    // Without a persistence config the default store is not cached (EVER_CHANGED),
                    // so a persistence config added later is found on the next call.
                    Result.create(store, ModificationTracker.EVER_CHANGED)
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException for non-JNDI providers. It also throws if dsKeys holds no
     * key for the name plus JNDI name, because of the `!!` below.
     */
    override fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore? {
        require(provider is JNDI)
        return runReadAction {
            // A missing context.xml yields null rather than a default store, unlike
            // loadMainDataStore.
            val tomcatContextXml = projectFiles.tomcatContextXml ?: return@runReadAction null

            getCachedValuesManager().getCachedValue(tomcatContextXml, dsKeys[storeName + provider.jndiName]!!, {
                val dataStore = getDataStore(storeName, provider, tomcatContextXml)
                val filesToTrack: MutableList<Any> = mutableListOf(tomcatContextXml)
                if (dataStore.dbProperties.type is CustomDbType) {
                    filesToTrack += CustomDbLoader.getInstance(project).modificationTracker
                }
                Result.create(dataStore, filesToTrack)
            }, false)
        }
    }

    /**
     * Matching tags and commented tags are removed first, and then the ResourceManager removes its
     * own entry for the store. If the file, root tag or manager is missing, nothing is changed.
     */
    override fun deleteDataStoreProperties(dataStore: RdbmsStore) {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return
        }

        val rootTag = tomcatContextXml.rootTag
        if (rootTag == null) {
            return
        }

        val manager = ResourceManager.findManager(rootTag)
        if (manager == null) {
            log.debug("Unable to update tomcat context.xml")
            return
        }

        deleteDbProperties(rootTag, dataStore)

        manager.removeDataStore(rootTag, dataStore)
    }

    /**
     * When oldDataStore is given, the store's previous Resource tag is located by the old store,
     * so a renamed store replaces its old entry.
     */
    override fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String>) {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return
        }

        val rootTag = tomcatContextXml.rootTag
        if (rootTag == null) {
            return
        }

        val manager = ResourceManager.findManager(rootTag)
        if (manager == null) {
            log.debug("Unable to update tomcat context.xml")
            return
        }

        val document = psiDocumentManager.getDocument(tomcatContextXml)
        if (document == null) {
            log.warn("Unable to update tomcat context.xml")
            return
        }

        // The document is committed so that the PSI lookups below see the current text.
        DocumentUtils.tryCommitDocument(rootTag)

        val resourceTagToRemove = manager.findResourceTag(rootTag, oldDataStore ?: dataStore)
        // A smart pointer keeps the old tag reachable after uncommenting replaces PSI in the same
        // file.
        val resourceTagToRemovePointer = resourceTagToRemove?.let { SmartPointerManager.createPointer(resourceTagToRemove) }
        // If a commented Resource matches the new settings, it is turned back into a live tag and
        // updated in place. The old tag is then deleted.
        val existingDbProps = uncommentDbProperties(rootTag, dataStore)
        if (existingDbProps != null) {
            manager.updateResource(rootTag, existingDbProps, dataStore.dataSourceJndiName, dataStore.dbProperties,
                    additionalProperties)

            // The PSI edits are flushed to the document before the old tag is deleted.
            psiDocumentManager.doPostponedOperationsAndUnblockDocument(document)

            resourceTagToRemovePointer?.element?.delete()
        } else {
            // With no commented match, the old tag, or null, is handed to updateResource for
            // rewriting.
            manager.updateResource(rootTag, resourceTagToRemovePointer?.element, dataStore.dataSourceJndiName, dataStore.dbProperties,
                    additionalProperties)
        }
    }

    /**
     * Scans the direct children of the root, both live tags and commented Resource tags, in
     * document order. It returns the first one named jdbc/CubaDS whose url starts with the type's
     * prefix. For example, a commented Resource with that name and a matching url is used even if
     * a live tag for another type exists.
     */
    override fun getSavedMainDbProperties(dbType: DbType): DbProperties? {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return null
        }

        val rootTag = tomcatContextXml.rootTag ?: run {
            log.warn("Tomcat's context.xml does not have root tag")
            return null
        }

        // Custom types take their prefix from a freshly created DbProperties. Either `!!` throws
        // if no prefix is defined.
        val urlPrefix = when (dbType) {
            is CustomDbType -> dbType.createDbProperties()!!.urlPrefix!!
            else -> dbType.urlPrefix!!
        }

        return rootTag.children
                .mapNotNull {
                    when (it) {
                        is XmlTag -> it
                        is XmlComment -> uncommentTag(it)
                        else -> null
                    }
                }
                .map { tryCreateDbPropertiesOfSuitableType(it, dbType, urlPrefix, "jdbc/CubaDS", "_MAIN_") }
                .filterNotNull()
                .firstOrNull()
    }

    /**
     * Only comments whose trimmed text starts with "<Resource" are parsed. Text that the factory
     * rejects gives null instead of an exception.
     */
    private fun uncommentTag(comment: XmlComment): XmlTag? =
            when {
                comment.commentText.trim().startsWith("<Resource") -> try {
                    xmlElementFactory.createTagFromText(comment.commentText)
                } catch (e: IncorrectOperationException) {
                    null
                }
                else -> null
            }

    /**
     * Searches every comment below the root, not only direct children. The first comment that
     * parses and matches is swapped in the tree for its tag, and the inserted tag is returned.
     * Non-JNDI stores never match.
     */
    private fun uncommentDbProperties(rootTag: XmlTag, dataStore: RdbmsStore): XmlTag? {
        val dbProperties = dataStore.dbProperties
        val provider = dataStore.provider
        if (provider !is JNDI) {
            return null
        }

        PsiTreeUtil.findChildrenOfType(rootTag, XmlComment::class.java).forEach { comment ->
            val tag = uncommentTag(comment) ?: return@forEach
            if (tryCreateDbPropertiesOfSuitableType(tag, dbProperties.type, dbProperties.urlPrefix!!, provider.jndiName,
                            dataStore.name) != null) {
                return comment.replace(tag) as XmlTag
            }
        }

        return null
    }

    /**
     * Only direct children are checked. `children` is an array taken before the loop, so deleting
     * an element does not disturb the iteration.
     */
    private fun deleteDbProperties(contextTag: XmlTag, dataStore: RdbmsStore) {
        contextTag.children.forEach {
            if (tryCreateDbPropertiesOfSuitableTypeFromTagOrComment(
                            it, dataStore.dbProperties.type, dataStore.dbProperties.urlPrefix!!,
                            dataStore.dataSourceJndiName, dataStore.name) != null) {
                it.delete()
            }
        }
    }

    /**
     * Live tags must be named Resource, while comments are accepted when uncommentTag can parse
     * them.
     */
    @Contract("null, _, _ -> null")
    private fun tryCreateDbPropertiesOfSuitableTypeFromTagOrComment(
            psiElement: PsiElement?,
            dbType: DbType,
            urlPrefix: String,
            jndiName: String,
                                                          dataStoreName: String
    ): DbProperties? {
        val tag = when (psiElement) {
            is XmlTag -> {
                if (psiElement.name == "Resource") psiElement else null
            }
            is XmlComment -> uncommentTag(psiElement)
            else -> null
        } ?: return null

        return tryCreateDbPropertiesOfSuitableType(tag, dbType, urlPrefix, jndiName, dataStoreName)
    }


    /**
     * A tag matches when its unescaped url is non-blank and begins with urlPrefix, and its
     * unescaped name equals jndiName. Anything else gives null.
     */
    private fun tryCreateDbPropertiesOfSuitableType(resourceTag: XmlTag, dbType: DbType, urlPrefix: String, jndiName: String?,
                                                    dataStoreName: String): DbProperties? {
        val url = CubaXmlUtil.unescape(resourceTag.getAttributeValue("url"))
        val resourceJndiName = CubaXmlUtil.unescape(resourceTag.getAttributeValue("name"))
        if (!StringUtil.isEmptyOrSpaces(url) && url!!.startsWith(urlPrefix) && jndiName == resourceJndiName) {
            return DbProperties.create(project, url)
                    .setUser(CubaXmlUtil.unescape(resourceTag.getAttributeValue("username")))
                    .setPassword(CubaXmlUtil.unescape(resourceTag.getAttributeValue("password")))
                    .setHost(resourceTag.getAttributeValue("cubaDbHost"))
                    .setDatabaseName(resourceTag.getAttributeValue("cubaDbName"))
                    .apply {
                        // Oracle system credentials are not in the tag; they come from the project
                        // settings under dataStoreName, for example "_MAIN_" for the main store.
                        if (dbType is OracleType) {
                            studioProject.getOracleSystemCredentials(dataStoreName)?.let {
                                it.systemUser?.let { setSystemUser(it) }
                                it.systemPassword?.let { setSystemPassword(it) }
                            }
                        }
                    }
        } else {
            return null
        }
    }

    private fun parseDbProperties(mainDataStore: RdbmsStore, tomcatContextXml: XmlFile) {
        var dbProperties : DbProperties? = null

        val rootTag = tomcatContextXml.rootTag
        // Without a root tag the store's dbProperties are left unset rather than defaulted.
        if (rootTag == null) {
            log.warn("Root tag not found of tomcat context xml: ${tomcatContextXml.containingFile.virtualFile.canonicalPath}")
            return
        }
        // The first Resource whose raw name attribute is jdbc/CubaDS wins. The `!!` throws if the
        // root has no ResourceManager.
        for (resourceTag in rootTag.findSubTags("Resource")) {
            // cuba by default uses 'jdbc/CubaDS' name
            if (resourceTag.getAttributeValue("name") == "jdbc/CubaDS") {
                dbProperties = ResourceManager.findManager(rootTag)!!.createDbProperties(resourceTag, null)
                break
            }
        }

        if (dbProperties == null) {
            log.debug("Db properties are not initialized from '${tomcatContextXml.containingFile}'")
        }

        // With no matching Resource, the main store falls back to HSQL properties built from the
        // project namespace.
        mainDataStore.dbProperties =
                dbProperties ?: DbProperties.create(DbType.HSQL, studioProject.namespace)
    }

    /**
     * Order matters: the persistence config is loaded first, then the Resource properties, and
     * finally the DDL generation type from Gradle.
     */
    private fun getDataStore(storeName: String, provider: JNDI, tomcatContextXml: XmlFile): RdbmsStore {
        val rootTag = tomcatContextXml.rootTag
        val dataStore = RdbmsStore(storeName, studioProject, provider)

        dataStoreManager.loadOrCreatePersistenceConfig(dataStore, false)

        if (rootTag != null) {
            loadRdbmsStoreProperties(rootTag, dataStore)
        }

        dataStore.updateGenerateDdlTypeFromGradle(project)
        return dataStore
    }

    /**
     * There is no break here, so when several Resource tags share the JNDI name, the last one in
     * the file sets the properties. The name is compared without unescaping.
     */
    private fun loadRdbmsStoreProperties(rootEl: XmlTag, dataStore: RdbmsStore) {
        for (resourceTag in rootEl.findSubTags("Resource")) {
            val url = resourceTag.getAttributeValue("url")?.let { CubaXmlUtil.unescape(it) }

            if (!url.isNullOrBlank() && dataStore.dataSourceJndiName == resourceTag.getAttributeValue("name")) {
                dataStore.dbProperties = ResourceManager.findManager(rootEl)!!.createDbProperties(resourceTag, dataStore.name)
            }
        }
    }

    /**
     * Returns the resource's extra attributes. For example, name, url and maxActive="20" give
     * {maxActive=20}. Attributes without a value are dropped, and a missing file, root, manager or
     * tag gives an empty map.
     */
    fun getAdditionalProperties(store: RdbmsStore): Map<String, String> {
        val tomcatContextXml = projectFiles.tomcatContextXml ?: return emptyMap()
        val rootTag = tomcatContextXml.rootTag ?: return emptyMap()
        val resourceTag = ResourceManager.findManager(rootTag)?.findResourceTag(rootTag, store) ?: return emptyMap()
        return resourceTag.attributes
                .filter { !defaultAttributes.contains(it.name) }
                .mapNotNull { attr -> attr?.value?.let { attr.name to it } }
                .toMap()
    }

    companion object {
        private val log = Logger.getInstance(JndiDataStoreParser::class.java)

        @JvmStatic
        fun getInstance(project: Project): JndiDataStoreParser = project.service()
        /**
         * These are the attributes that map onto DbProperties fields, so getAdditionalProperties
         * leaves them out.
         */
        private val defaultAttributes = listOf("name", "password", "url", "username", "cubaDbName", "cubaDbHost");
    }

}
