/*
 * Models a specific permission XML config through its DOM root and walks the permissions and
 * categories it declares, along with those of every config it includes. The companion's
 * traverseConfig drives each walk. It visits root permissions first, then nested categories, then
 * included configs in turn, and stops as soon as the processor returns false. findPermission and
 * findCategory are processors over that walk that capture the first match. Edits run inside a
 * write command and attach the new element to the found category or, failing that, to the root
 * category.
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

/**
 * Incorporates business logic around specific permission config.
 * It supports merging of included config files.
 * In case of a multi-module project it may contain permissions declared in other config files.
 *
 * The class is immutable and always represents an actual state of a config.
 * If you modify an underlying config file directly, a new instance of this class
 * (and the whole model), can be created via the [create] factory method.
 */
class SpecificPermissionConfig private constructor(configXml: XmlFile) : CubaConfigImpl(configXml) {

    companion object {

        /**
         * Creates and caches instance of this class.
         */
        fun create(configXml: XmlFile): SpecificPermissionConfig {
            return MetadataUtil.raPsiCached(configXml) { SpecificPermissionConfig(configXml) }
        }

        internal fun traverseConfig(config: SpecificPermissionConfig, processor: SpecificPermissionProcessor): Boolean {
            // doPreventingRecursion returns null when this config is already being traversed
            // higher up the stack, as happens with cyclic includes; the elvis at the end turns
            // that into true so the outer walk carries on.
            return RecursionManager.doPreventingRecursion(config, false) {
                // A file whose DOM root cannot be resolved counts as empty and lets the walk
                // continue.
                val configRoot = config.configRoot ?: return@doPreventingRecursion true
                val permissions = configRoot.rootCategory.permissions.asSequence().map { SpecificPermission(it) }
                for (permission in permissions) {
                    if (!processor.processPermission(permission)) {
                        return@doPreventingRecursion false
                    }
                }
                val categories = configRoot.rootCategory.categories.asSequence().map { SpecificPermissionCategory(it) }
                for (category in categories) {
                    // Each category walks its own subtree with the same processor; a false result
                    // from it ends the whole traversal, not just this category.
                    if (!category.traverse(processor)) {
                        return@doPreventingRecursion false
                    }
                }
                // Included configs are visited after this file's own content, one by one, so when
                // a match exists both here and in an include, the local one is found first.
                for (included in config.includes) {
                    if (!traverseConfig(included, processor)) {
                        return@doPreventingRecursion false
                    }
                }
                true
            } ?: true
        }
    }

    internal val includes: List<SpecificPermissionConfig>
        get() {
            val document = getDocument()
            // The list is cached against the XmlFile passed as the dependency below, so it is
            // rebuilt only after that file changes.
            return CachedValuesManager.getCachedValue(document) {
                val item = getConfigRoot(document)
                val configs: List<SpecificPermissionConfig> =
                    item?.run {
                        val instance = SearchHelper.getInstance(document.project)
                        // Includes whose file attribute is unset or cannot be found in the
                        // document's resolve scope are dropped rather than failing.
                        includes.mapNotNull { include ->
                            include.file.value
                                ?.let { instance.findFile(it, XmlFile::class.java, document.resolveScope) }
                        }
                            .map { create(it) }
                    } ?: emptyList()

                CachedValueProvider.Result(configs, document)
            }

        }

    val configRoot: PermissionConfigRootItem?
        get() = document.element
            ?.let { getConfigRoot(it) }

    fun addPermission(parentCategoryId: String?, permissionId: String) {
        val document = getDocument()
        WriteCommandAction.writeCommandAction(document.project)
            .withName("Create Specific Permission")
            .run<RuntimeException> {
                save()

                val category = findCategory(parentCategoryId)
                // When parentCategoryId is null or matches no category, the new permission goes to
                // the root category; if the file has no root either, nothing is added.
                // findCategory also searches included configs, so the parent may live in another
                // file.
                val item = category?.configItem ?: getConfigRoot(getDocument())?.rootCategory
                item?.addPermission()?.id?.value = permissionId
            }
    }

    fun addCategory(parentCategoryId: String?, categoryId: String) {
        val document = getDocument()
        WriteCommandAction.writeCommandAction(document.project)
            .withName("Create Specific Permission Category")
            .run<RuntimeException> {
                save()

                val category = findCategory(parentCategoryId)
                val item = category?.configItem ?: getConfigRoot(getDocument())?.rootCategory
                item?.addCategory()?.id?.value = categoryId
            }
    }

    fun traversePermissions(processor: Processor<SpecificPermission>) {
        return traversePermissions(object : SpecificPermissionProcessor {
            override fun processPermission(permission: SpecificPermission): Boolean {
                return processor.process(permission)
            }
        })
    }

    fun traversePermissions(processor: SpecificPermissionProcessor) {
        traverseConfig(this, processor)
    }

    fun findPermission(id: String): SpecificPermission? {
        // AtomicReference is only a mutable holder the anonymous processor can write to; it stays
        // empty, giving null, when no id matches.
        val reference = AtomicReference<SpecificPermission>()
        traversePermissions(object : SpecificPermissionProcessor {
            override fun processPermission(permission: SpecificPermission): Boolean {
                return if (permission.id == id) {
                    reference.set(permission)
                    false
                } else {
                    true
                }
            }
        })

        return reference.get()
    }

    fun findCategory(categoryId: String?): SpecificPermissionCategory? {
        // A null id yields null, which addPermission and addCategory treat as "use the root
        // category".
        if (categoryId == null) {
            return null
        }

        val reference = AtomicReference<SpecificPermissionCategory>()
        traversePermissions(object : SpecificPermissionProcessor {
            // Only enterCategory is overridden, so permissions go through the interface default,
            // which returns true and keeps the walk going.
            override fun enterCategory(category: SpecificPermissionCategory): Boolean {
                return if (category.id == categoryId) {
                    reference.set(category)
                    false
                } else {
                    true
                }
            }
        })

        return reference.get()
    }

    internal fun getConfigRoot(document: XmlFile): PermissionConfigRootItem? {
        return DomManager.getDomManager(document.project)
            .getFileElement(document, PermissionConfigRootItem::class.java)
            ?.rootElement
    }
}
