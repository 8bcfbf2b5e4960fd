/*
 * Reads and writes data store settings kept as Resource tags in a Tomcat context XML file, and
 * caches parsed stores on that file's PSI. Loading runs inside read actions through the platform's
 * cached values, so a store is rebuilt only when the context file, the persistence config trackers
 * or the custom DB type tracker report a change. Saving and deleting edit the file's PSI through a
 * ResourceManager found for the root tag. Commented-out Resource tags are parsed too, and can be
 * turned back into real tags when a matching store is saved. Tags are matched to a store by their
 * name attribute, and most lookups also require a url starting with the DB type's prefix.
 */
package com.telsaria.studio.backend.model.datastore

import com.telsaria.studio.backend.ed.DataStoreManager
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader
import com.telsaria.studio.backend.model.DbProperties
import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.ProjectFiles
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.dbtype.CustomDbType
import com.telsaria.studio.backend.model.dbtype.DbType
import com.telsaria.studio.backend.pm.ResourceManager
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.backend.util.DocumentUtils
import com.telsaria.studio.backend.util.NamingUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlComment
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.IncorrectOperationException
import org.jetbrains.annotations.Contract

class JndiDataStoreParser(override val project: Project) : AbstractDataStoreParser() {
    /**
     * Each service is fetched once, when the parser is constructed; the !! throws if a service is
     * not registered for the project.
     */
    private val studioProject = ServiceManager.getService(project, StudioProject::class.java)!!
    private val projectFiles = ServiceManager.getService(project, ProjectFiles::class.java)!!
    private val dataStoreManager = ServiceManager.getService(project, DataStoreManager::class.java)!!
    private val xmlElementFactory = ServiceManager.getService(project, XmlElementFactory::class.java)!!
    private val psiDocumentManager = PsiDocumentManager.getInstance(project)!!

    companion object {

        private val log = Logger.getInstance(JndiDataStoreParser::class.java)

        /**
         * Attribute names that getAdditionalProperties leaves out; every other attribute with a
         * value on a Resource tag is returned as an additional property.
         */
        private val defaultAttributes = listOf(
            "name",
            "password",
            "url",
            "username",
            "cubaDbName",
            "cubaDbHost"
        )

        @JvmStatic
        fun getInstance(project: Project): JndiDataStoreParser {
            return ServiceManager.getService(project, JndiDataStoreParser::class.java)
        }
    }

    /**
     * When the context file is missing, returns a fresh MainDataStore for jdbc/CubaDS that is
     * neither cached nor filled from any file.
     */
    override fun loadMainDataStore(): RdbmsStore {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found")
            return MainDataStore(studioProject, DataStoreProviderId.JNDI("jdbc/CubaDS"))
        }

        // PSI of the context file and of the persistence config is read below, so the whole
        // computation runs in a read action.
        return ApplicationManager.getApplication().runReadAction(Computable<RdbmsStore> {
            // The value is cached on the context file, and this provider runs again only after one
            // of the dependencies passed to Result.create changes.
            val key = CachedValuesManager.getCachedValue(tomcatContextXml) {
                val dataStore = MainDataStore(studioProject, DataStoreProviderId.JNDI("jdbc/CubaDS"))

                // Lazy, so getCoreProperty runs at most once even though the value is checked and
                // then destructured.
                val persistenceConfig = lazy {
                    getCoreProperty("cuba.persistenceConfig")
                }

                // A non-core project, or a missing property, takes the else branch.
                if (studioProject.isCore && persistenceConfig.value != null) {
                    // Destructures the result into the property text and the modification trackers
                    // returned with it.
                    val (storesProp, modificationTrackers) = persistenceConfig.value!!

                    loadMainPersistenceConfig(dataStore, NamingUtil.splitListOfFiles(storesProp).toList())

                    // Must run before the CustomDbType check, since it is the step that sets
                    // dataStore.dbProperties.
                    parseDbProperties(dataStore, tomcatContextXml)

                    // The property's trackers plus the context file, so an edit to either one
                    // invalidates the cached store.
                    val dependencies = (modificationTrackers + tomcatContextXml).toMutableList<Any>()

                    // Custom DB type definitions can change without any edit to these files, so
                    // the loader's tracker is added as well.
                    if (dataStore.dbProperties.type is CustomDbType) {
                        dependencies.add(CustomDbLoader.getInstance(project).modificationTracker)
                    }

                    CachedValueProvider.Result.create(dataStore, dependencies)
                } else {
                    //core app property is not defined: EVER_CHANGED keeps this store uncached, so the property is read again on the next call
                    log.warn("cuba.persistenceConfig is empty")
                    CachedValueProvider.Result.create(dataStore, ModificationTracker.EVER_CHANGED)
                }
            }
            key
        })
    }

    /**
     * The require throws IllegalArgumentException for a non-JNDI provider; the result is null when
     * the context file is missing.
     */
    override fun loadDataStore(storeName: String, provider: DataStoreProviderId): RdbmsStore? {
        require(provider is DataStoreProviderId.JNDI)
        return ApplicationManager.getApplication().runReadAction(Computable<RdbmsStore?> {
            val tomcatContextXml = projectFiles.tomcatContextXml
                ?: return@Computable null

            // The key is looked up by store name followed by JNDI name, e.g. "store1" and
            // "jdbc/Store1" give "store1jdbc/Store1"; the !! throws if no key was registered for
            // that pair.
            val key = dsKeys[storeName + provider.jndiName]!!
            cachedValuesManager.getCachedValue(tomcatContextXml, key, {
                val dataStore = getDataStore(storeName, provider, tomcatContextXml)

                val dependencies = mutableListOf<Any>(tomcatContextXml)

                if (dataStore.dbProperties.type is CustomDbType) {
                    dependencies.add(CustomDbLoader.getInstance(project).modificationTracker)
                }

                CachedValueProvider.Result.create(dataStore, dependencies)
            }, false)
        })
    }

    /**
     * Returns quietly if the file, its root tag or a ResourceManager is missing; otherwise
     * matching Resource tags and comments are deleted before the manager removes the store.
     */
    override fun deleteDataStoreProperties(dataStore: RdbmsStore) {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return
        }

        val contextTag = tomcatContextXml.rootTag ?: return
        val manager = ResourceManager.findManager(contextTag)
        if (manager == null) {
            log.debug("Unable to update tomcat context.xml")
            return
        }

        deleteDbProperties(contextTag, dataStore)
        manager.removeDataStore(contextTag, dataStore)
    }

    override fun saveDataStoreProperties(dataStore: RdbmsStore, oldDataStore: RdbmsStore?, additionalProperties: Map<String, String>) {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return
        }

        val contextTag = tomcatContextXml.rootTag ?: return
        val manager = ResourceManager.findManager(contextTag)
        if (manager == null) {
            log.debug("Unable to update tomcat context.xml")
            return
        }

        val document = psiDocumentManager.getDocument(tomcatContextXml)
        if (document == null) {
            log.warn("Unable to update tomcat context.xml")
            return
        }

        // Commits pending document text so the PSI searched below matches what the editor shows.
        DocumentUtils.tryCommitDocument(contextTag)

        // On an edit the old store locates the existing tag, since the name may have changed; with
        // no old store the new one is used.
        val storeToFind = oldDataStore ?: dataStore
        val resourceTag = manager.findResourceTag(contextTag, storeToFind)
        // A smart pointer keeps track of the tag across the comment replacement below, which
        // changes the PSI tree.
        val resourceTagPointer = resourceTag?.let { SmartPointerManager.createPointer(it) }

        // If a commented-out Resource matches the new store, it is restored as a real tag and that
        // tag is the one updated.
        val uncommentedTag = uncommentDbProperties(contextTag, dataStore)
        if (uncommentedTag != null) {
            manager.updateResource(contextTag, uncommentedTag, dataStore.dataSourceJndiName, dataStore.dbProperties, additionalProperties)

            // Finishes postponed PSI work and unblocks the document before the next PSI change.
            psiDocumentManager.doPostponedOperationsAndUnblockDocument(document)
            // Removes the previously found tag, if it is still valid, so the store is not defined
            // by two Resource tags.
            resourceTagPointer?.element?.delete()
        } else {
            // Updates the found tag in place, or passes null when no tag was found for the store.
            manager.updateResource(contextTag, resourceTagPointer?.element, dataStore.dataSourceJndiName, dataStore.dbProperties, additionalProperties)
        }
    }

    /**
     * Returns properties from the first child, real or commented-out, named jdbc/CubaDS whose url
     * starts with the type's prefix; null if the file, its root tag or a match is missing.
     */
    override fun getSavedMainDbProperties(dbType: DbType): DbProperties? {
        val tomcatContextXml = projectFiles.tomcatContextXml
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found")
            return null
        }
        val contextTag: XmlTag? = tomcatContextXml.rootTag
        if (contextTag == null) {
            log.warn("Tomcat's context.xml does not have root tag")
            return null
        }

        // Custom types take the prefix from a newly created properties object; either !! throws if
        // the value is null.
        val urlPrefix = if (dbType is CustomDbType) {
            dbType.createDbProperties()!!.urlPrefix!!
        } else {
            dbType.urlPrefix!!
        }

        //commented-out Resource tags are taken into account as well
        val resources = contextTag.children.mapNotNull {
            // Children are visited in document order, so an earlier tag or comment wins over a
            // later one.
            when (it) {
                is XmlTag -> it
                is XmlComment -> uncommentTag(it)
                else -> null
            }
        }.mapNotNull {
            // Child tags of any name are tried here; only the name and url attributes decide a
            // match.
            tryCreateDbPropertiesOfSuitableType(it, dbType, urlPrefix, "jdbc/CubaDS")
        }

        return resources
            .firstOrNull()
    }

    /**
     * Only a comment whose trimmed text starts with "<Resource" is parsed; text that fails to
     * parse gives null instead of an exception.
     */
    private fun uncommentTag(comment: XmlComment): XmlTag? {
        if (comment.commentText.trim().startsWith("<Resource")) {
            try {
                return xmlElementFactory.createTagFromText(comment.commentText)
            } catch (ex: IncorrectOperationException) {}
        }
        return null
    }

    /**
     * findChildrenOfType searches all descendants, and the first comment matching the store's type
     * prefix and JNDI name is replaced by its parsed tag, whose new PSI element is returned.
     */
    private fun uncommentDbProperties(rootTag: XmlTag, dataStore: RdbmsStore): XmlTag? {
        val dbProperties = dataStore.dbProperties
        val provider = dataStore.provider
        if (provider !is DataStoreProviderId.JNDI) return null

        for (comment in PsiTreeUtil.findChildrenOfType(rootTag, XmlComment::class.java)) {
            val tag = uncommentTag(comment) ?: continue
            if (tryCreateDbPropertiesOfSuitableType(tag, dbProperties.type, dbProperties.urlPrefix!!, provider.jndiName) != null) {
                return comment.replace(tag) as XmlTag
            }
        }
        return null
    }

    /**
     * Deletes every direct child, tag or comment, that matches the store's type prefix and data
     * source JNDI name.
     */
    private fun deleteDbProperties(contextTag: XmlTag, dataStore: RdbmsStore) {
        for (psiElement in contextTag.children) {
            val type = dataStore.dbProperties.type
            val prefix = dataStore.dbProperties.urlPrefix!!
            val dataSourceJndiName = dataStore.dataSourceJndiName
            if (tryCreateDbPropertiesOfSuitableTypeFromTagOrComment(psiElement, type, prefix, dataSourceJndiName) != null) {
                psiElement.delete()
            }
        }
    }

    /**
     * A null element gives null, as the contract states.
     */
    @Contract("null, _, _ -> null")
    private fun tryCreateDbPropertiesOfSuitableTypeFromTagOrComment(psiElement: PsiElement?, dbType: DbType,
                                                                    urlPrefix: String, jndiName: String): DbProperties? {
        return when (psiElement) {
            is XmlComment -> {
                uncommentTag(psiElement)?.let { tryCreateDbPropertiesOfSuitableType(it, dbType, urlPrefix, jndiName) }
            }
            is XmlTag -> {
                // Tags other than Resource never match.
                if (psiElement.name == "Resource") {
                    tryCreateDbPropertiesOfSuitableType(psiElement, dbType, urlPrefix, jndiName)
                } else null

            }
            else -> null
        }
    }

    private fun tryCreateDbPropertiesOfSuitableType(resourceTag: XmlTag, dbType: DbType,
                                                    urlPrefix: String, jndiName: String): DbProperties? {
        val url = CubaXmlUtil.unescape(resourceTag.getAttributeValue("url"))
        val resourceJndiName = CubaXmlUtil.unescape(resourceTag.getAttributeValue("name"))

        if (StringUtil.isEmptyOrSpaces(url) || !url.startsWith(urlPrefix) || jndiName != resourceJndiName) {
            return null
        }

        // User, password and url are unescaped, but host and database name are taken as written in
        // the tag.
        val dbProperties = DbProperties.create(project, url)
            .setUser(CubaXmlUtil.unescape(resourceTag.getAttributeValue("username")))
            .setPassword(CubaXmlUtil.unescape(resourceTag.getAttributeValue("password")))
            .setHost(resourceTag.getAttributeValue("cubaDbHost"))
            .setDatabaseName(resourceTag.getAttributeValue("cubaDbName"))

        // For Oracle the system user and password come from project settings rather than from the
        // tag, and are set only when present there.
        if (dbType == DbType.ORACLE) {
            studioProject.oracleSystemUser?.let { dbProperties.setSystemUser(it) }
            studioProject.oracleSystemPassword?.let { dbProperties.setSystemPassword(it) }
        }
        return dbProperties
    }

    /**
     * Uses the first Resource whose raw name is jdbc/CubaDS; with none, the store gets HSQL
     * defaults for the project namespace; with no root tag, the store's properties are left
     * untouched.
     */
    private fun parseDbProperties(mainDataStore: RdbmsStore, tomcatContextXml: XmlFile) {
        var dbProperties: DbProperties? = null
        val rootTag = tomcatContextXml.rootTag

        if (rootTag == null) {
            log.warn("Root tag not found of tomcat context xml: " + tomcatContextXml.containingFile.virtualFile.canonicalPath)
            return
        }

        val resourceTag = rootTag.findSubTags("Resource");
        for (tag in resourceTag) {
            if (tag.getAttributeValue("name") == "jdbc/CubaDS") {
                // The !! throws if no ResourceManager fits the root tag.
                val resourceManager = ResourceManager.findManager(rootTag)!!
                dbProperties = resourceManager.createDbProperties(tag, null)
                break
            }
        }

        if (dbProperties == null) {
            log.debug("Db properties are not initialized from '" + tomcatContextXml.containingFile + "'")
        }
        if (dbProperties == null) {
            dbProperties = DbProperties.create(DbType.HSQL, studioProject.namespace)
        }

        mainDataStore.dbProperties = dbProperties
    }

    /**
     * The persistence config is loaded or created before the Resource tags are read; without a
     * root tag the store keeps the properties that step gave it.
     */
    private fun getDataStore(storeName: String, provider: DataStoreProviderId.JNDI, tomcatContextXml: XmlFile): RdbmsStore {
        val contextTag = tomcatContextXml.rootTag
        val dataStore = RdbmsStore(storeName, studioProject, provider)

        dataStoreManager.loadOrCreatePersistenceConfig(dataStore, false)

        if (contextTag != null) {
            loadRdbmsStoreProperties(contextTag, dataStore)
        }
        return dataStore
    }

    /**
     * Each Resource with a non-blank url and a raw name equal to the store's data source JNDI name
     * overwrites the properties, so the last matching tag wins.
     */
    private fun loadRdbmsStoreProperties(rootEl: XmlTag, dataStore: RdbmsStore) {
        val resourceTags = rootEl.findSubTags("Resource")
        for (tag in resourceTags) {
            val url = tag.getAttributeValue("url")
            val unescapedUrl = url?.let { CubaXmlUtil.unescape(it) }
            if (unescapedUrl != null && !unescapedUrl.isBlank() && dataStore.dataSourceJndiName == tag.getAttributeValue("name")) {
                val resourceManager = ResourceManager.findManager(rootEl)!!
                val dbProperties = resourceManager.createDbProperties(tag, dataStore.name)
                dataStore.dbProperties = dbProperties
            }
        }
    }

    /**
     * Returns an empty map if the file, root tag, manager or resource tag is missing; e.g. a tag
     * with name, url, driverClassName and maxIdle yields only driverClassName and maxIdle.
     */
    fun getAdditionalProperties(store: RdbmsStore): Map<String, String> {
        val tomcatContextXml = projectFiles.tomcatContextXml ?: return emptyMap()
        val contextTag = tomcatContextXml.rootTag ?: return emptyMap()

        val resourceManager = ResourceManager.findManager(contextTag) ?: return emptyMap()
        val resourceTag: XmlTag = resourceManager.findResourceTag(contextTag, store) ?: return emptyMap()

        val rValue = resourceTag.attributes
            .filter { !defaultAttributes.contains(it.name) }
            .mapNotNull { attr ->
                val attrValue = attr.value
                // Attributes without a value are dropped from the map.
                if (attrValue != null) {
                    attr.name!! to attrValue
                } else {
                    null
                }
            }.toMap()
        return rValue
    }

}
