/*
 * Works out which screen containers an entity attribute could still be added to, either for one
 * attribute or for every attribute of an entity. Each public entry point checks whether it is on
 * the event dispatch thread. If so, it runs the work in a modal, cancellable task that computes
 * under a read action and stores its answer in a result field; otherwise it computes directly on
 * the calling thread. Both computations take the entity's possible containers from
 * ScreenContainersFinder, collect the ones ruled out by composition, equivalence, cardinality and
 * layout rules, and return what is left.
 */
package com.telsaria.studio.intellij.ui.entity

import com.google.common.collect.ImmutableSet
import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo
import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.model.EntityAttribute.MappingType
import com.telsaria.studio.backend.util.CubaConstants
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.util.containers.MultiMap
import kotlin.jvm.JvmStatic

object EntityAttributesToScreensUtil {

    /**
     * View names that make a many-allowed container unusable for composition attributes; matched
     * by exact string.
     */
    private val excludedViewNames = ImmutableSet.of("_local", "_minimal", "_base")

    @JvmStatic
    fun getPossibleAttributeContainersInfo(project: Project, entity: Entity, attribute: EntityAttribute) : Collection<AttributesContainerInfo> {
        // On the dispatch thread a null result after the modal run means run never finished, for
        // example when cancelled, and is reported as ProcessCanceledException. The direct branch
        // takes no read action itself.
        return if (ApplicationManager.getApplication().isDispatchThread)
            GetPossibleAttributeContainersInfoTask(project, entity, attribute)
                    .also { ProgressManager.getInstance().run(it) }.result ?: throw ProcessCanceledException()
        else
            _getPossibleAttributeContainersInfo(project, entity, attribute)
    }

    @JvmStatic
    fun getPossibleMultipleAttributesContainersInfo(project: Project, entity: Entity) : MultiMap<EntityAttribute, AttributesContainerInfo> {
        // Same dispatch split as the single-attribute version; the direct branch passes no
        // indicator, so no progress text or fraction is set there.
        return if (ApplicationManager.getApplication().isDispatchThread)
            GetPossibleMultipleAttributesContainersInfoTask(project, entity)
                    .also { ProgressManager.getInstance().run(it) }.result ?: throw ProcessCanceledException()
        else
            _getPossibleMultipleAttributesContainersInfo(project, entity)
    }

    /**
     * Rules applied to each possible container: composition attributes exclude many-allowed
     * containers with an excluded view name. Any container whose tag is equivalent to one already
     * holding the attribute is excluded. For many-cardinality attributes, non-layout containers
     * are excluded. For those attributes a layout container stays only if its datasource class
     * equals the entity's fqn and no current container sits on the same screen with the id of the
     * attribute's collection datasource. For other attributes, layout containers are excluded.
     */
    private fun _getPossibleAttributeContainersInfo(project: Project, entity: Entity, attribute: EntityAttribute) : Collection<AttributesContainerInfo> {
        // The embedded attribute's type is cast to Entity; if that entity has no attributes of its
        // own, nothing can be placed, so the finder is never queried.
        if (attribute.isEmbedded && (attribute.type as Entity).attributes.isEmpty()){
            return emptyList()
        }
        val containersFinder = ScreenContainersFinder.getInstance(project)
        val possibleContainerInfoList = containersFinder.getPossibleContainers(entity)

        ProgressManager.checkCanceled()
        val currentContainersWithAttribute = containersFinder.getContainersWithAttribute(entity, attribute)

        ProgressManager.checkCanceled()
        // A set, so a container excluded by several rules is still counted once; insertion order
        // does not affect the result.
        val inapplicableContainers = LinkedHashSet<AttributesContainerInfo>()
        if (attribute.mappingType == MappingType.COMPOSITION) {
            for (possibleContainer in possibleContainerInfoList) {
                ProgressManager.checkCanceled()
                if (possibleContainer.isAllowedForMany && excludedViewNames.contains(possibleContainer.viewName)){
                    inapplicableContainers.add(possibleContainer)
                }
            }
        }

        // Example: a single-valued attribute with containers A (layout) and B (non-layout), where
        // B's tag is not equivalent to any current container, ends with only B, because the final
        // else-branch drops A.
        for (possibleContainer in possibleContainerInfoList) {
            ProgressManager.checkCanceled()

            for (containerWithAttribute in currentContainersWithAttribute) {
                ProgressManager.checkCanceled()

                if (possibleContainer.getTag().isEquivalentTo(containerWithAttribute.getTag())) {
                    inapplicableContainers.add(possibleContainer)
                }
            }

            val cardinality = attribute.cardinality
            val isLayoutContainer = "layout" == possibleContainer.containerType
            // A null cardinality is treated like a single-valued one, so only the layout check
            // below applies.
            if (cardinality != null && cardinality.isMany()) {
                if (isLayoutContainer) {
                    val datasourceClass = possibleContainer.datasource.getAttributeValue("class")
                    if (datasourceClass != null && entity.fqn == datasourceClass) {
                        // Looks for the first collection-datasource subtag whose property
                        // attribute names this attribute; if there is none, or it has no id, the
                        // layout container stays applicable.
                        val tag = possibleContainer.datasource.subTags.firstOrNull { CubaConstants.COLLECTION_DATASOURCE_TAGS.contains(it.name) && it.getAttributeValue("property") == attribute.name }
                        val id = tag?.getAttributeValue("id")
                        if (id != null) {
                            val currentlyDefinedContainer = currentContainersWithAttribute.firstOrNull { it.screen == possibleContainer.screen && it.datasourceId == id }
                            if (currentlyDefinedContainer != null) {
                                inapplicableContainers.add(possibleContainer)
                            }
                        }
                    } else {
                        inapplicableContainers.add(possibleContainer)
                    }
                } else {
                    inapplicableContainers.add(possibleContainer)
                }
            } else if (isLayoutContainer) {
                inapplicableContainers.add(possibleContainer)
            }
        }
        // List minus set keeps the order of the possible containers and drops every element found
        // in the set by equality.
        return possibleContainerInfoList - inapplicableContainers
    }

    /**
     * Applies the same rules as the single-attribute version to each attribute in turn, collecting
     * survivors under that attribute in a MultiMap. An attribute with no surviving container never
     * gets putValue and so has no values in the result. Cancellation is checked once per attribute
     * rather than inside the inner loops. The indicator is optional and only drives progress
     * display.
     */
    private fun _getPossibleMultipleAttributesContainersInfo(project: Project, entity: Entity, indicator: ProgressIndicator? = null) : MultiMap<EntityAttribute, AttributesContainerInfo> {
        val containersFinder = ScreenContainersFinder.getInstance(project)

        if (indicator != null) indicator.text = "Searching screens..."

        // Possible containers depend only on the entity, so they are fetched once and reused for
        // every attribute.
        val possibleContainerInfoList = containersFinder.getPossibleContainers(entity)

        ProgressManager.checkCanceled()

        val result = MultiMap.create<EntityAttribute, AttributesContainerInfo>()

        if (indicator != null) indicator.text = "Searching screens for attributes..."
        if (indicator != null) indicator.isIndeterminate = false

        // The fraction is index over attribute count, e.g. with 4 attributes it takes 0, 0.25,
        // 0.5, 0.75 and never reaches 1 inside the loop. With no attributes the loop body never
        // runs, so there is no division by zero.
        val size = entity.attributes.size.toDouble()
        entity.attributes.forEachIndexed { index, attribute ->
            try {
                if (indicator != null) indicator.fraction = (index / size)
                if (indicator != null) indicator.text2 = attribute.name

                if (attribute.isEmbedded && (attribute.type as Entity).attributes.isEmpty()){
                    // Returns from the lambda only, so just this attribute is skipped, like
                    // continue.
                    return@forEachIndexed
                }

                val currentContainersWithAttribute = containersFinder.getContainersWithAttribute(entity, attribute)

                val inapplicableContainers = LinkedHashSet<AttributesContainerInfo>()
                if (attribute.mappingType == MappingType.COMPOSITION) {
                    for (possibleContainer in possibleContainerInfoList) {
                        if (possibleContainer.isAllowedForMany && excludedViewNames.contains(possibleContainer.viewName)){
                            inapplicableContainers.add(possibleContainer)
                        }
                    }
                }

                for (possibleContainerInfo in possibleContainerInfoList) {

                    for (containerWithAttribute in currentContainersWithAttribute) {

                        if (possibleContainerInfo.getTag().isEquivalentTo(containerWithAttribute.getTag())) {
                            inapplicableContainers.add(possibleContainerInfo)
                        }
                    }

                    val cardinality = attribute.cardinality
                    val isLayoutContainer = "layout" == possibleContainerInfo.containerType
                    if (cardinality != null && cardinality.isMany()) {
                        if (isLayoutContainer) {
                            val datasourceClass = possibleContainerInfo.datasource.getAttributeValue("class")
                            if (datasourceClass != null && entity.fqn == datasourceClass) {
                                val tag = possibleContainerInfo.datasource.subTags.firstOrNull { CubaConstants.COLLECTION_DATASOURCE_TAGS.contains(it.name) && it.getAttributeValue("property") == attribute.name }
                                val id = tag?.getAttributeValue("id")
                                if (id != null) {
                                    val currentlyDefinedContainer = currentContainersWithAttribute.firstOrNull { it.screen == possibleContainerInfo.screen && it.datasourceId == id }
                                    if (currentlyDefinedContainer != null) {
                                        inapplicableContainers.add(possibleContainerInfo)
                                    }
                                }
                            } else {
                                inapplicableContainers.add(possibleContainerInfo)
                            }
                        } else {
                            inapplicableContainers.add(possibleContainerInfo)
                        }
                    } else if (isLayoutContainer) {
                        inapplicableContainers.add(possibleContainerInfo)
                    }
                }
                (possibleContainerInfoList - inapplicableContainers).forEach { containerInfo ->
                    result.putValue(attribute, containerInfo)
                }

                // A cancellation thrown here, or by the finder calls above, propagates out of
                // forEachIndexed and ends the whole computation.
                ProgressManager.checkCanceled()
            } catch (e: ProcessCanceledException) {
                throw e
            }
        }
        return result
    }

    // kotlin-compiler's Task.WithResult has neither a constructor nor compute, so the tasks below
    // keep compute's result themselves; a cancelled task leaves it null.
    private class GetPossibleAttributeContainersInfoTask(
            project: Project,
            private val entity: Entity,
            private val attribute: EntityAttribute): Task.Modal(project, "Searching screens", true) {
        /**
         * Null until run has finished compute; the public caller reads it after
         * ProgressManager.run returns.
         */
        var result: Collection<AttributesContainerInfo>? = null

        /**
         * Invoked by ProgressManager while the modal progress dialog is shown; an exception from
         * compute leaves result null.
         */
        override fun run(indicator: ProgressIndicator) {
            result = compute(indicator)
        }

        @Throws(Exception::class)
        fun compute(indicator: ProgressIndicator): Collection<AttributesContainerInfo> {
            // Wraps the search in a read action because the task body runs off the dispatch
            // thread.
            return ApplicationManager.getApplication().runReadAction(Computable<Collection<AttributesContainerInfo>> {
                _getPossibleAttributeContainersInfo(project, entity, attribute)
            })
        }
    }

    private class GetPossibleMultipleAttributesContainersInfoTask(
            project: Project,
            private val entity: Entity)
    : Task.Modal(project, "Searching screens", true) {
        var result: MultiMap<EntityAttribute, AttributesContainerInfo>? = null

        /**
         * Same pattern as the single-attribute task: result stays null unless compute completes.
         */
        override fun run(indicator: ProgressIndicator) {
            result = compute(indicator)
        }

        @Throws(Exception::class)
        fun compute(indicator: ProgressIndicator): MultiMap<EntityAttribute, AttributesContainerInfo> {
            return ApplicationManager.getApplication().runReadAction(Computable<MultiMap<EntityAttribute, AttributesContainerInfo>> {
                // Passes the task's indicator through so the search text, per-attribute fraction
                // and attribute name are shown in the modal dialog.
                _getPossibleMultipleAttributesContainersInfo(project, entity, indicator)
            })
        }
    }
}
