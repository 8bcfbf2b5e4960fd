/*
 * Wraps one permission config XML file so callers can walk, search and edit the permissions and
 * categories it defines, along with those of the files it includes. traverseConfig drives every
 * walk: root-level permissions first, then each top-level category, then each included config in
 * order, ending as soon as any step returns false. findPermission and findCategory run this walk
 * and stop at the first id match. includes turns include entries into configs and caches the list
 * on the document. addPermission and addCategory run inside a write command and place the new item
 * under the found category or the root category.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.telsaria.studio.backend.model.CubaConfigImpl
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.RecursionManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.Processor
import com.intellij.util.xml.DomManager
import java.util.concurrent.atomic.AtomicReference

class SpecificPermissionConfig private constructor(configXml: XmlFile) : CubaConfigImpl(configXml) {
    companion object {
        fun create(configXml: XmlFile): SpecificPermissionConfig {
            // The constructor is private, so every instance is made here.
            return MetadataUtil.raPsiCached(configXml) { SpecificPermissionConfig(configXml) }
        }

        internal fun traverseConfig(config: SpecificPermissionConfig, processor: SpecificPermissionProcessor): Boolean {
            // Guards against cyclic includes between config files
            return RecursionManager.doPreventingRecursion(config, false) {
                // A file with no config root counts as fully walked, so the walk moves on instead
                // of stopping.
                val configRoot = config.configRoot ?: return@doPreventingRecursion true
                for (permission in configRoot.rootCategory.permissions.asSequence().map { SpecificPermission(it) }) {
                    if (!processor.processPermission(permission)) {
                        // A stop from the processor ends the whole walk: the includes of this
                        // config and of the configs that include it are skipped.
                        return@doPreventingRecursion false
                    }
                }
                for (category in configRoot.rootCategory.categories.asSequence().map { SpecificPermissionCategory(it) }) {
                    // A false from a category's own walk is passed up unchanged and ends the whole
                    // walk.
                    if (!category.traverse(processor)) return@doPreventingRecursion false
                }
                for (include in config.includes) {
                    if (!traverseConfig(include, processor)) return@doPreventingRecursion false
                }
                true
            } ?: true
        }
    }

    /**
     * Returns the first permission with this id in walk order, or null if none matches. If a file
     * and one of its includes both define an id, the file's own entry wins because includes are
     * walked last.
     */
    fun findPermission(id: String): SpecificPermission? {
        // The holder lets the anonymous processor hand its match back out.
        val reference = AtomicReference<SpecificPermission>()
        traversePermissions(object : SpecificPermissionProcessor {
            override fun processPermission(permission: SpecificPermission): Boolean {
                if (permission.id == id) {
                    reference.set(permission)
                    // Returning false stops the walk right after the first match.
                    return false
                }
                return true
            }
        })
        return reference.get()
    }

    /**
     * Adapts a platform Processor; only permissions reach it, because category hooks keep their
     * defaults.
     */
    fun traversePermissions(processor: Processor<SpecificPermission>) {
        traversePermissions(object : SpecificPermissionProcessor {
            override fun processPermission(permission: SpecificPermission) = processor.process(permission)
        })
    }

    fun traversePermissions(processor: SpecificPermissionProcessor) {
        traverseConfig(this, processor)
    }

    /**
     * The list is cached on the document and rebuilt when the document changes, because the result
     * depends only on that document.
     */
    internal val includes: List<SpecificPermissionConfig>
        get() {
            val document = document
            return CachedValuesManager.getCachedValue(document) {
                val configRoot = getConfigRoot(document)
                        ?: return@getCachedValue CachedValueProvider.Result(emptyList(), document)
                val searchHelper = SearchHelper.getInstance(document.project)

                // Include entries with no file value, or whose file is not found in the document's
                // resolve scope, are dropped silently.
                val references = configRoot.includes.mapNotNull { include ->
                    include.file.value?.let {
                        searchHelper.findFile(it, XmlFile::class.java, document.resolveScope)
                    }
                }.map { create(it) }
                CachedValueProvider.Result(references, document)
            }
        }

    fun addPermission(parentCategoryId: String?, permissionId: String) {
        val commandName = "Create Specific Permission"
        WriteCommandAction.writeCommandAction(document.project).withName(commandName).run<RuntimeException> {
            save()
            val category = findCategory(parentCategoryId)
            // If the parent id is null or matches no category, the permission goes under the root
            // category; if the file has no config root, nothing is added.
            val owner: PermissionOwner? = category?.configItem
                    ?: getConfigRoot(document)?.rootCategory
            owner?.addPermission()?.id?.value = permissionId
        }
    }

    fun addCategory(parentCategoryId: String?, categoryId: String) {
        val commandName = "Create Specific Permission Category"
        WriteCommandAction.writeCommandAction(document.project).withName(commandName)
                .run<RuntimeException> {
                    // As in addPermission, save runs before the parent lookup.
                    save()
                    val category = findCategory(parentCategoryId)
                    val owner: PermissionOwner? = category?.configItem
                            ?: getConfigRoot(document)?.rootCategory
                    // Uses the same parent fallback as addPermission.
                    owner?.addCategory()?.id?.value = categoryId
                }
    }

    val configRoot: PermissionConfigRootItem?
        get() {
            // Returns null when the document has no element behind it.
            val root = document.element as XmlFile? ?: return null
            return getConfigRoot(root)
        }

    fun findCategory(categoryId: String?): SpecificPermissionCategory? {
        // A null id returns null at once, without walking.
        if (categoryId == null) return null
        val reference = AtomicReference<SpecificPermissionCategory>()
        traversePermissions(object : SpecificPermissionProcessor {
            // Only category entries are checked; permissions use the default hook and never stop
            // the walk.
            override fun enterCategory(category: SpecificPermissionCategory): Boolean {
                if (category.id == categoryId) {
                    reference.set(category)
                    return false
                }
                return true
            }
        })
        return reference.get()
    }

    /**
     * Returns null when the file is not mapped to the permission-config DOM model.
     */
    private fun getConfigRoot(document: XmlFile): PermissionConfigRootItem? {
        val fileElement = DomManager.getDomManager(document.project)
                .getFileElement(document, PermissionConfigRootItem::class.java)
        return fileElement?.rootElement
    }
}
