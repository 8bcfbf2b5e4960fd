/*
 * Finds XML attribute values that refer to an entity class. The executor runs in a read action and
 * returns early for non-entity classes. Otherwise it hands the class to searchEntityByName, which
 * looks up the entity name. search then asks the cache for files containing that name as a word,
 * keeps the XML files inside the query scope, and walks each one, feeding references to the class
 * into the consumer. A shared stopped flag carries the consumer's request to end the search out of
 * the visitor and back as the return value.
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
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import org.jetbrains.uast.UClass
import org.jetbrains.uast.toUElement

class EntitySearcher : QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
    override fun execute(queryParameters: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>): Boolean =
        ReadAction.compute<Boolean, Throwable> {
            queryParameters.elementToSearch.toUElement().let {
                if(it is UClass) {
                    val psiClass = it.javaPsi
                    if(psiClass != null) {
                        // Non-entity classes are not handled here, and returning true lets other
                        // searchers go on.
                        if(!MetadataUtil.isEntity(psiClass)) return@compute true

                        val entityPsi = EntityPsi.getInstance(psiClass)
                        // false when the consumer asked to stop
                        return@compute searchEntityByName(queryParameters, entityPsi, consumer)
                    }
                }
            }
            true
        }

    /**
     * An entity with no name gets no search and returns true.
     */
    internal fun searchEntityByName(queryParameters: ReferencesSearch.SearchParameters, entityPsi: EntityPsi, consumer: Processor<in PsiReference>): Boolean {
        val entityName = MetadataUtil.getEntityName(entityPsi.psiClass)
        if(entityName != null) {
            return search(entityPsi.psiClass, queryParameters, entityName, consumer)
        }
        return true
    }

    private fun search(referencedClass: PsiClass, queryParameters: ReferencesSearch.SearchParameters, entityName: String, consumer: Processor<in PsiReference>): Boolean {
        val project = referencedClass.project
        val cacheManager = CacheManager.SERVICE.getInstance(project)
        // The cache is queried across the whole project, and the query's own scope is applied
        // afterward in the filter below.
        val dialogsAndMenuFiles = cacheManager.getFilesWithWord(
                entityName,
                // usage search context flags
                13.toShort(),
                GlobalSearchScope.allScope(project),
                true
            )
            .filterIsInstance<XmlFile>()

        // This is set once the consumer returns false. The visitor reads it too, so no further
        // file or reference is processed after that.
        var stopped = false
        dialogsAndMenuFiles
            .filter { queryParameters.effectiveSearchScope.contains(it.virtualFile) }
            .forEach {
                // This skips the remaining files, since forEach cannot break and return@forEach
                // only moves to the next element.
                if (stopped) return@forEach
                it.accept(object: XmlRecursiveElementVisitor() {
                    override fun visitXmlAttributeValue(value: XmlAttributeValue) {
                        for (reference in value.references) {
                            if(!stopped && reference.isReferenceTo(referencedClass) && !consumer.process(reference)) {
                                stopped = true
                            }
                        }

                        // Calling super keeps the recursive visitor descending into the value's
                        // children, until the consumer asks to stop.
                        if (!stopped) super.visitXmlAttributeValue(value)
                    }
                })
            }
        // A false result tells the caller that the consumer stopped the search.
        return !stopped
    }
}
