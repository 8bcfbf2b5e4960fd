/*
 * Finds XML attribute values that refer to an entity class through its entity name. Under a read
 * action, execute resolves the searched element to a class and drops anything that is not an
 * entity. searchEntityByName then looks up the entity name. search takes the files the word cache
 * lists for that name and keeps the XML files inside the effective scope. It visits their
 * attribute values and passes each reference that resolves to the class to the consumer. A shared
 * stopped flag ends the work once the consumer declines, and only then is the result false.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiReference
import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.impl.cache.CacheManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch.SearchParameters
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import org.jetbrains.uast.UClass
import org.jetbrains.uast.toUElement

/**
 * Implements searching references between cuba entity classes (fqn names)
 * and entity names in related XML files
 *
 * @see com.telsaria.studio.backend.model.EntityPsi
 */
class EntitySearcher : QueryExecutor<PsiReference, SearchParameters>  {

    /**
     * Returns true so the overall search continues with other executors, unless the consumer asked to stop.
     */
    override fun execute(queryParameters: SearchParameters, consumer: Processor<in PsiReference>): Boolean = ReadAction.compute<Boolean, RuntimeException> {
        val clazz = queryParameters.elementToSearch.navigationElement.toUElement() as? UClass
        val psiClass = clazz?.javaPsi

        // For an entity, the if has no else and yields Unit, so let returns non-null and the elvis
        // fires only when psiClass is null.
        psiClass?.let {
            if (!MetadataUtil.isEntity(it)) {
                return@compute true
            }
        } ?: return@compute true

        val entityPsi = EntityPsi.getInstance(psiClass)

        return@compute searchEntityByName(queryParameters, entityPsi, consumer)
    }

    /**
     * False once the consumer asked to stop.
     */
    private fun searchEntityByName(queryParameters: SearchParameters, entityPsi: EntityPsi, consumer: Processor<in PsiReference>): Boolean {
        val entityName = MetadataUtil.getEntityName(entityPsi.psiClass)
        // An entity without a name reports nothing and returns true, so the search goes on.
        entityName ?: return true

        return search(entityPsi.psiClass, queryParameters, entityName, consumer)
    }

    private fun search(referencedClass: PsiClass, queryParameters: SearchParameters, entityName: String, consumer: Processor<in PsiReference>): Boolean {
        val project = referencedClass.project
        val cacheManager = CacheManager.SERVICE.getInstance(project)
        // usage search context mask
        val files = cacheManager.getFilesWithWord(entityName, 13, GlobalSearchScope.allScope(project), true)
        var stopped = false

        files
                .filterIsInstance<XmlFile>()
                .forEach {
                    // The cache lookup covers all scope, so each file is checked here against the
                    // effective scope; files after a stop are skipped because forEach cannot
                    // break.
                    if (!stopped && queryParameters.effectiveSearchScope.contains(it.virtualFile)) {
                        it.accept(object : XmlRecursiveElementVisitor() {
                            // Each attribute value reference that resolves to the entity class is
                            // reported. Visiting stops once process returns false.
                            override fun visitXmlAttributeValue(value: XmlAttributeValue) {
                                // The recursive visitor keeps walking the rest of the file after a
                                // stop, so this guard skips the remaining attribute values.
                                if (stopped) return
                                value.references.forEach {
                                    if (!stopped && it.isReferenceTo(referencedClass)) {
                                        if (!consumer.process(it)) stopped = true
                                    }
                                }
                                // Returning before super also skips this value's children once
                                // stopped.
                                if (stopped) return
                                super.visitXmlAttributeValue(value)
                            }
                        })
                    }
                }
        // True means either the consumer accepted every reference or no references were found.
        return !stopped
    }

}
