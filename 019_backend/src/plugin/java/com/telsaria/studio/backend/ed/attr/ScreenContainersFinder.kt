/*
 * Finds the tags in screen descriptors that can show attributes of an entity: tables, data grids,
 * field groups, forms and grids bound by id to one of that entity's datasources or data
 * containers. The public entry points walk the project's screens, skip those without a root tag,
 * and hand each screen to internal functions. Those functions search the screen's own root tag
 * and, when the screen has an ancestor, also its processed root tag as an extension document.
 * Matching builds IntelliJ XmlTagPattern trees from small helpers and runs them through
 * CubaXmlUtil.findElements. Each hit becomes an AttributesContainerInfo holding the screen, tag,
 * view, data object id and whether the container accepts collection attributes.
 */
package com.telsaria.studio.backend.ed.attr

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.model.EntityAttribute.MappingType
import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.ViewPsi
import com.telsaria.studio.backend.screen.dommodel.DataContainerItem
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.backend.util.union
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.StandardPatterns.or
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.XmlTagPattern
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.XmlElementFactory
import com.intellij.util.ProcessingContext
import com.intellij.util.xml.DomManager
import org.apache.commons.lang3.StringUtils

/**
 * looks for Xml tags corresponding datasources of selected entity
 */
class ScreenContainersFinder(project: Project) {

    /**
     * These services are fetched once, when the finder is constructed. attributeModifyUtil
     * supplies an entity's data object tags, xmlElementFactory creates the detached tags used by
     * getParentComponent, and domManager resolves inline views.
     */
    private val studioProject: StudioProject = StudioProject.getInstance(project)
    private val attributeModifyUtil: ScreenAttributeModifyUtil = ScreenAttributeModifyUtil.getInstance(project)
    private val xmlElementFactory: XmlElementFactory = XmlElementFactory.getInstance(project)
    private val domManager: DomManager = DomManager.getDomManager(project)

    companion object {
        const val DEFAULT_FIELD_WIDTH = "350px"
        // Only these tag names get supportsCollection = true. treeTable, dataGrid, treeDataGrid
        // and form containers are therefore reported as not accepting collection attributes, even
        // though the patterns below match them.
        private val componentsAllowedForManyCardinality = arrayOf("fieldGroup", "grid", "groupTable", "table")

        // Returns the instance registered as a service for the project instead of building a new
        // finder.
        @JvmStatic
        fun getInstance(project: Project): ScreenContainersFinder =
                project.getService(ScreenContainersFinder::class.java)
    }

    /**
     * find containers capable of containing attributes of passed entity
     *
     * @param entity entity for which need to find containers
     * @return Set of containers
     */
    fun getPossibleContainers(entity: Entity): Set<AttributesContainerInfo> =
            studioProject.screens.asSequence()
                    .filter { it.rootTag != null }
                    .flatMap { screen ->
                        getPossibleContainers(entity, screen).asSequence()
                    }
                    .toSet()


    /**
     * returns screen.xml PsiFiles corresponding to screens containing possible containers for the entity
     */
    fun getPossibleScreenDescriptors(entity: Entity): List<XmlFile> {
        // A list rather than a set, so descriptors keep the order of studioProject.screens.
        val result = mutableListOf<XmlFile>()

        for (screen in studioProject.screens) {
            val descriptor = screen.descriptor
            // A descriptor that is already collected is skipped before the costly search, so each
            // descriptor appears at most once. Screens without a root tag are left out because
            // getPossibleContainers(entity, screen) dereferences rootTag with !!.
            if (descriptor != null && !result.contains(descriptor) && screen.rootTag != null) {
                // The full container search runs only to test whether it finds anything.
                if (getPossibleContainers(entity, screen).isNotEmpty())
                    result.add(descriptor)
            }
        }
        return result
    }

    /**
     * Returns true when some element under tag has an id or property attribute equal to
     * attributeId, such as a field or column already showing the attribute.
     */
    fun containerContainsChildWithIdOrProperty(tag: XmlTag, attributeId: String): Boolean {
        val pattern = or(
                tagWithAttribute("id", attributeId),
                tagWithAttribute("property", attributeId)
        )

        // With hasDeepChild, an element found by the search must itself have a matching
        // descendant. The result is non-empty only when findElements, run from tag, reaches an
        // element that contains an id/property match.
        val fullPattern = tag().with(hasDeepChild(pattern))

        val componentInContainer = CubaXmlUtil.findElements(tag, fullPattern)
        return componentInContainer.isNotEmpty()
    }

    /**
     * @param entity
     * @param attribute
     * @return containers that can display specified attribute of entity
     */
    fun getContainersWithAttribute(entity: Entity, attribute: EntityAttribute): List<AttributesContainerInfo> =
            studioProject.screens.asSequence()
                    .filter { it.rootTag != null }
                    .flatMap { screen ->
                        getContainersWithAttribute(entity, attribute, screen).asSequence()
                    }
                    .toList()

    /**
     * @param entity
     * @param screen
     * @return all containers that support one of entity attributes
     */
    internal fun getPossibleContainers(entity: Entity, screen: Screen): List<AttributesContainerInfo> {
        // The precondition is a non-null rootTag, and both public callers check it. Any other
        // caller gets an NPE on a screen without a root tag.
        val document = screen.rootTag!!
        val containers = getPossibleContainers(entity, screen, document, false).toMutableList()
        // The inherited search runs only when the entity has a parent and the screen extends an
        // ancestor screen. Otherwise only the screen's own document is searched.
        if (entity.parent != null && screen.ancestorScreen != null) {
            val parentEntity = entity.parent
            // Throws when an extending screen has no processed root tag. The sibling
            // getContainersWithAttribute skips that case instead.
            val extDocument = screen.processedRootTag!!
            var possibleInheritedContainers = getPossibleContainers(parentEntity, screen, extDocument, true)
            if (possibleInheritedContainers.isEmpty()) {
                possibleInheritedContainers = getPossibleContainers(entity, screen, extDocument, true)
            }
            containers.addAll(possibleInheritedContainers)
            // The same component can be found in both the own and the processed document, so
            // repeated (containerId, datasourceId) pairs are dropped after merging.
            removeSameComponents(containers)
        }
        return containers
    }

    /**
     * @param entity
     * @param attribute
     * @param screen
     * @return all containers that can display specified attribute
     */
    internal fun getContainersWithAttribute(entity: Entity, attribute: EntityAttribute, screen: Screen): List<AttributesContainerInfo> {
        // Unlike getPossibleContainers(entity, screen), a screen without a root tag yields an
        // empty list here.
        val document = screen.rootTag ?: return emptyList<AttributesContainerInfo>()
        val containers = getContainersWithAttribute(entity, screen, document, attribute.name, false).toMutableList()
        // A composition attribute can also be shown by a table or data grid bound to the parent
        // data object whose nested collection has this attribute as its property.
        // getContainerWithCompositionAttribute finds at most one such container per document.
        if (attribute.mappingType == MappingType.COMPOSITION) {
            val compositionContainer = getContainerWithCompositionAttribute(entity, screen, document, attribute)
            if (compositionContainer != null) {
                containers.add(compositionContainer)
            }
        }
        // The extension document is searched with isExtension = true, both for the entity and for
        // the entity of the super screen.
        if (screen.ancestorScreen != null) {
            val extensionDocument = screen.processedRootTag
            if (extensionDocument != null) {
                containers.addAll(getContainersWithAttribute(entity, screen, extensionDocument, attribute.name, true))
                if (attribute.mappingType == MappingType.COMPOSITION) {
                    val compositionContainer = getContainerWithCompositionAttribute(entity, screen, extensionDocument, attribute)
                    if (compositionContainer != null) {
                        containers.add(compositionContainer)
                    }
                }

                // When the entity has no parent and does not replace one, this search is skipped.
                val entityOfSuperScreen =
                        if (entity.isReplaceParent) entity
                        else entity.parent

                // When isReplaceParent is true, this repeats the earlier entity search on the same
                // document, so duplicates are expected. removeSameComponents below drops them.
                if (entityOfSuperScreen != null) {
                    containers.addAll(getContainersWithAttribute(entityOfSuperScreen, screen, extensionDocument, attribute.name, true))
                }
                if (entityOfSuperScreen != null && attribute.mappingType == MappingType.COMPOSITION) {
                    val compositionContainer = getContainerWithCompositionAttribute(entityOfSuperScreen, screen, extensionDocument, attribute)
                    if (compositionContainer != null) {
                        containers.add(compositionContainer)
                    }
                }
                // Deduplication runs only in this branch. Containers added by the loop below are
                // not deduplicated.
                removeSameComponents(containers)
            }
        }
        // For each project entity with a class-typed attribute whose type is this entity, the base
        // document is also searched for containers of that owning entity. The search still uses
        // the original attribute name. The break keeps it to one search per owning entity.
        for (projectEntity in studioProject.getProjectEntities()) {
            for (entityAttribute in projectEntity.allAttributes) {
                if (entityAttribute.isClass && entityAttribute.type == entity) {
                    containers.addAll(getContainersWithAttribute(projectEntity, screen, document, attribute.name, false))
                    break
                }
            }
        }
        return containers
    }

    /**
     * Returns the first table or data grid bound to a data object of the entity, where that data
     * object nests a collection for the attribute. Returns null when none exists or the data
     * object has no id.
     */
    private fun getContainerWithCompositionAttribute(entity: Entity,
                                                     screen: Screen, document: XmlTag,
                                                     attribute: EntityAttribute): AttributesContainerInfo? {
        if (attribute.mappingType == MappingType.COMPOSITION) {
            // Datasource style: a tag inside dsContext whose class is the entity's fqn, with a
            // collectionDatasource child whose property is the attribute name.
            val collectionInDatasourceContext = tag()
                    .inside(tag("dsContext"))
                    .withAttributeValue("class", entity.fqn)
                    .withChild(tag("collectionDatasource")
                            .withAttributeValue("property", attribute.name))

            // Data container style: the same shape inside data, with a collection child instead.
            val collectionInContainerContext = tag()
                    .inside(tag("data"))
                    .withAttributeValue("class", entity.fqn)
                    .withChild(tag("collection")
                            .withAttributeValue("property", attribute.name))

            val collectionCollectionPattern = or(collectionInDatasourceContext, collectionInContainerContext)

            // Only the first matching data object is used.
            val dataObjectTag = searchIn(collectionCollectionPattern, document).firstOrNull() ?: return null

            // The id read here is that of the outer data object carrying the class attribute, not
            // of the nested collection. Tables are therefore looked up by the parent's id.
            val datasourceId = dataObjectTag.getAttributeValue("id") ?: return null

            val containerTagPattern = or(
                    tableBindToDataObject(datasourceId),
                    dataGridBindToDataObject(datasourceId)
            )

            val containerTags = searchIn(containerTagPattern, document)

            if (!containerTags.isEmpty()) {
                // The composition container gets an empty view string and supportsCollection =
                // false.
                return AttributesContainerInfo(screen, containerTags[0], "", datasourceId, false)
            }
        }
        return null
    }

    private fun getContainersWithAttribute(entity: Entity, screen: Screen,
                                           document: XmlTag, attributeName: String, isExtension: Boolean): List<AttributesContainerInfo> {
        val containers = mutableListOf<AttributesContainerInfo>()
        // Data object tags for the entity. The third argument is the inverse of isExtension.
        val dsElements = attributeModifyUtil.getDataObjectElements(entity, document, !isExtension)
        val containersWithAttribute = attributeModifyUtil.getSuitableCollectionDataObjects(entity, document)

        // Both kinds of data object are combined into one iterable before the loop.
        val foundDsElements = dsElements.union(containersWithAttribute)

        var embeddedAttributes: ArrayList<String>? = null

        // The attribute is looked up in entity.attributes by name. When the entity does not
        // declare it, entityAttribute is null and no embedded paths or cardinality checks apply.
        val entityAttribute = entity.attributes.firstOrNull { it.name == attributeName }
        if (entityAttribute != null) {
            val attributeType = entityAttribute.type
            // For an embedded entity attribute, the paths of its _local view are collected. For
            // example, attribute address with local properties city and zip gives ["address.city",
            // "address.zip"]. The patterns can then match containers listing every one of those
            // paths.
            if (entityAttribute.isEmbedded && attributeType is Entity) {
                embeddedAttributes = ArrayList()
                val localView = attributeType.getView("_local")
                embeddedAttributes.addAll(if (localView == null || localView.properties == null)
                    emptyList()
                else
                    localView.properties.asSequence().map {
                        "$attributeName.${it.name}"
                    }.toList())
            }
        }

        for (dsElement in foundDsElements) {
            val property = dsElement.getAttributeValue("property")
            val dataObjectId = dsElement.getAttributeValue("id")
            val view = dsElement.getAttributeValue("view")

            // Data objects without a usable id cannot be referenced by components, so they are
            // skipped.
            if (dataObjectId.isNullOrBlank()) continue

            // When the data object itself is the nested collection for a many-cardinality
            // attribute, each table bound to it is a container. All such tables are marked as
            // supporting collections, whatever their tag name.
            if (property == attributeName && entityAttribute != null && entityAttribute.isCardinalityMany) {
                val tableTags = CubaXmlUtil.findElements(document, tableBindToDataObject(dataObjectId))
                for (tableTag in tableTags) {
                    containers.add(AttributesContainerInfo(screen, tableTag, StringUtils.defaultString(view), dataObjectId, true))
                }
            } else {
                // Otherwise only components bound to this data object that already show the
                // attribute, or all of its embedded paths, are returned. supportsCollection comes
                // from the tag name.
                val dataObjectInnerBindings = CubaXmlUtil.findElements(document,
                        buildContainersWithAttributePattern(dataObjectId, attributeName, embeddedAttributes))
                for (componentNode in dataObjectInnerBindings) {
                    val tagName = componentNode.name
                    val supportsCollection = componentsAllowedForManyCardinality.contains(tagName)
                    containers.add(AttributesContainerInfo(
                            screen, componentNode, StringUtils.defaultString(view), dataObjectId, supportsCollection))
                }
            }
        }

        return containers
    }

    /**
     * Keeps the first entry for each (containerId, datasourceId) pair and removes later entries
     * with the same pair from result. An entry with a null containerId is never treated as a
     * repeat.
     */
    private fun removeSameComponents(result: MutableList<AttributesContainerInfo>) {
        val ids = hashSetOf<Pair<String?, String?>>()
        val differentIds = mutableListOf<AttributesContainerInfo>()


        for (containerInfo in result) {
            // The pair of the current entry is added only after this check, so a first occurrence
            // never matches itself. For example, entries A(c1, ds1), B(c1, ds1) and C(null, ds1)
            // mark only B.
            for ((first, second) in ids) {
                if (first != null && first == containerInfo.containerId
                        && second == containerInfo.datasourceId) {
                    differentIds.add(containerInfo)
                }
            }
            ids.add(containerInfo.containerId to containerInfo.datasourceId)
        }
        result.removeAll(differentIds)
    }

    private fun getPossibleContainers(entity: Entity, screen: Screen, document: XmlTag, isExtension: Boolean): List<AttributesContainerInfo> {
        val containers = mutableListOf<AttributesContainerInfo>()
        // Unlike getContainersWithAttribute, only these data object elements are scanned here, not
        // the suitable collection data objects.
        val dataObjectTags = attributeModifyUtil.getDataObjectElements(entity, document, !isExtension)

        // In editor screens, the first layout tag is offered once as a collection-capable
        // container. It is tied to the first data object that has a non-blank id. This variable
        // ensures it is added at most once per call.
        var containerWithCollectionBound: AttributesContainerInfo? = null
        for (dataObject in dataObjectTags) {
            val dataObjectId = dataObject.getAttributeValue("id")
            if (dataObjectId.isNullOrBlank()) continue
            val view = dataObject.getAttributeValue("view")
            var inlineView: ViewPsi? = null
            // An inline view is resolved only when the data object has no view attribute. A view
            // attribute, when present, takes precedence.
            if (view == null) {
                inlineView = getInlineView(dataObject)
            }

            if (screen.isEditor && containerWithCollectionBound == null) {
                // Only the first layout tag found in the document is used. Without one, no layout
                // container is added.
                val layout = CubaXmlUtil.findElements(document, tag("layout")).firstOrNull()
                if (layout != null) {
                    containerWithCollectionBound = if (inlineView == null)
                        AttributesContainerInfo(screen, layout, view, dataObjectId, true)
                    else
                        AttributesContainerInfo(screen, layout, inlineView, dataObjectId, true)
                    // The data object tag is attached to the layout container, so later code can
                    // reach the datasource itself.
                    containerWithCollectionBound.datasource = dataObject
                    containers.add(containerWithCollectionBound)
                }
            }

            val possibleContainers = CubaXmlUtil.findElements(document, buildPossibleContainerPattern(dataObjectId))

            for (componentNode in possibleContainers) {
                val tagName = componentNode.name
                // Lookup screens never report collection support, even for tables and field
                // groups.
                val supportsCollection = componentsAllowedForManyCardinality.contains(tagName) && !screen.isLookup
                val id = componentNode.getAttributeValue("id")

                // In extension documents, components without an id are left out entirely.
                if (isExtension && !StringUtils.isNotEmpty(id))
                    continue
                val possibleContainer =
                        if (inlineView == null) AttributesContainerInfo(screen, componentNode, view, dataObjectId, supportsCollection)
                        else AttributesContainerInfo(screen, componentNode, inlineView, dataObjectId, supportsCollection)
                // For extension documents, the container also records a detached copy of its
                // wrapper chain up to layout, built by getParentComponent.
                if (isExtension)
                    possibleContainer.setHierarchyElement(getParentComponent(componentNode))
                containers.add(possibleContainer)
            }
        }

        return containers
    }

    /**
     * Returns null when the data object has no child view tag, or when its DOM element is not a
     * DataContainerItem with a view.
     */
    private fun getInlineView(dataObject: XmlTag): ViewPsi? {
        val hasInlineView = dataObject.children.any { it is XmlTag && it.name == "view" }
        if (hasInlineView) {
            val domElement = domManager.getDomElement(dataObject)
            val view = when (domElement) {
                is DataContainerItem -> domElement.view
                else -> null
            } ?: return null
            return ViewPsi.getInstance(view)
        }
        return null
    }


    /**
     * Returns parent component of specified in document
     * (currently returns complete component hierarchy as one element)
     *
     * @param componentNode XML node containing component
     * @return node representing component, which will host new collection container
     */
    private fun getParentComponent(componentNode: XmlTag): XmlTag? {
        // Rebuilds the ancestors between the component and layout as detached tags that keep only
        // their name and id. Each outer wrapper contains the inner one. For layout > groupBox id=g
        // > hbox > table, the result is <groupBox id="g"><hbox/></groupBox>. For a component
        // placed directly under layout, the result is null.
        var child: XmlTag? = null
        var parent: XmlTag = componentNode.parentTag!!
        // Throws an NPE when the root is reached without meeting a layout tag.
        while (parent.name != "layout") {
            val wrapperComponent = newTag(parent.name!!)
            val id = parent.getAttribute("id")
            if (id != null) {
                wrapperComponent.setAttribute("id", id.value)
            }
            if (child != null) {
                wrapperComponent.addSubTag(child, false)
            }
            child = wrapperComponent
            parent = parent.parentTag!!
        }
        return child
    }

    /**
     * Creates an empty, unattached tag with the given name through the XML element factory.
     */
    private fun newTag(name: String): XmlTag = xmlElementFactory.createTagFromText(String.format("<%s />", name))

    /**
     * Any component kind bound to dataObjectId matches, whether or not it already shows a given
     * attribute.
     */
    private fun buildPossibleContainerPattern(dataObjectId: String): ElementPattern<XmlTag> {
        return or(
                tableBindToDataObject(dataObjectId),
                dataGridBindToDataObject(dataObjectId),
                fieldGroupBindToDataObject(dataObjectId),
                formBindToDataObject(dataObjectId),
                gridWithFieldBindToDataObject(dataObjectId)
        )
    }

    private fun buildContainersWithAttributePattern(dsId: String, attributeName: String): ElementPattern<XmlTag> {
        return buildContainersWithAttributePattern(dsId, attributeName, null)
    }

    private fun buildContainersWithAttributePattern(dsId: String, attributeName: String, embeddedAttributes: List<String>?): ElementPattern<XmlTag> {
        // A table bound to dsId that has a columns child with a column whose id is attributeName.
        // It also matches when it has a column child for every embedded path.
        val tableWithColumn = tableBindToDataObject(dsId)
                .withChild(
                        or(
                                tag("columns").withChild(tag("column").withAttributeValue("id", attributeName)),
                                allEmbeddedPropertiesExists(embeddedAttributes, "id", "column")
                        )
                )

        val dataGridWithColumn = dataGridBindToDataObject(dsId)
                .withChild(
                        or(
                                tag("columns").withChild(tag("column").withAttributeValue("id", attributeName)),
                                allEmbeddedPropertiesExists(embeddedAttributes, "id", "column")
                        )
                )

        // embedded attributes may also be matched outside of the bound container
        val embeddedFields = or(
                allEmbeddedPropertiesExists(embeddedAttributes, "property"),
                allEmbeddedPropertiesExists(embeddedAttributes, "id")
        )

        // A field group bound by datasource to dsId, with a field whose id or property is
        // attributeName, either directly or inside a column. The trailing embeddedFields
        // alternative matches without any binding check.
        val fieldGroupWithField = or(
                fieldGroupBindToDataObject(dsId)
                        .withChild(
                                or(tag("column").withChild(tag("field").andOr(
                                        tagWithAttribute("id", attributeName),
                                        tagWithAttribute("property", attributeName)
                                )),
                                        tag("field").andOr(
                                                tagWithAttribute("id", attributeName),
                                                tagWithAttribute("property", attributeName)
                                        ),
                                        embeddedFields)
                        ),
                embeddedFields
        )

        // A data grid with any descendant whose property is attributeName. This catches columns
        // not nested in the exact columns/column shape above.
        val dataGridWithProperty =
                dataGridBindToDataObject(dsId)
                        .with(hasDeepChild(tagWithAttribute("property", attributeName)))

        // Same pattern as embeddedFields, built separately for the form branch.
        val embeddedFormFields = or(
                allEmbeddedPropertiesExists(embeddedAttributes, "property"),
                allEmbeddedPropertiesExists(embeddedAttributes, "id")
        )

        // A form bound by dataContainer to dsId. Its child may be of any tag name with id or
        // property equal to attributeName, or a column containing one. As for field groups,
        // all-embedded-paths matches also count.
        val formWithField = or(
                formBindToDataObject(dsId)
                        .withChild(
                                or(tag("column")
                                        .withChild(or(
                                                tagWithAttribute("id", attributeName),
                                                tagWithAttribute("property", attributeName)
                                        )),
                                        or(
                                                tagWithAttribute("id", attributeName),
                                                tagWithAttribute("property", attributeName)
                                        ),
                                        embeddedFormFields)
                        ),
                embeddedFormFields
        )

        // Any one of the five shapes is enough for a tag to count as a container showing the
        // attribute.
        return or(
                tableWithColumn,
                dataGridWithColumn,
                fieldGroupWithField,
                formWithField,
                dataGridWithProperty
        )
    }

    /**
     * Matches a grid tag that has a descendant, of any name, bound by its datasource attribute to
     * dataObjectId.
     */
    private fun gridWithFieldBindToDataObject(dataObjectId: String): XmlTagPattern.Capture =
            tag()
                    .with(hasBindToDataSource(dataObjectId))
                    .let {
                        tag("grid").with(hasDeepChild(it))
                    }


    /**
     * The condition holds when CubaXmlUtil.findElements, started at the tested tag, finds at least
     * one element matching childPattern.
     */
    private fun hasDeepChild(childPattern: ElementPattern<XmlTag>): PatternCondition<XmlTag> {
        return object : PatternCondition<XmlTag>("HAS_DEEP_CHILD") {
            override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean =
                    CubaXmlUtil.findElements(xmlTag, childPattern).isNotEmpty()
        }
    }

    /**
     * Forms match only through the dataContainer attribute, never through datasource.
     */
    private fun formBindToDataObject(dataObjectId: String): XmlTagPattern.Capture =
            tag("form").with(hasBindToDataContainer(dataObjectId))

    /**
     * Field groups match only through the datasource attribute.
     */
    private fun fieldGroupBindToDataObject(dataObjectId: String): XmlTagPattern.Capture =
            tag("fieldGroup").with(hasBindToDataSource(dataObjectId))

    /**
     * Data grids and tree data grids match through either a datasource or a dataContainer
     * attribute.
     */
    private fun dataGridBindToDataObject(dataObjectId: String): XmlTagPattern.Capture =
            tag("dataGrid", "treeDataGrid").with(hasBindToDataObject(dataObjectId))

    /**
     * A table matches when a rows child carries datasource = id, or when the table itself carries
     * dataContainer = id.
     */
    private fun tableBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
        return tag("table", "groupTable", "treeTable")
                .andOr(
                        tag().withChild(tag("rows").with(hasBindToDataSource(dataObjectId))),
                        tag().with(hasBindToDataContainer(dataObjectId)))
    }

    /**
     * With a null or empty list, returns a pattern that matches no tag, so the alternatives using
     * it drop out. Otherwise, for example, ["address.city", "address.zip"] with "id" and "column"
     * gives a tag that has a column child with id address.city and another with id address.zip.
     * With no placeholder names, children of any name count.
     */
    private fun allEmbeddedPropertiesExists(columnIds: List<String>?, attributeName: String, vararg placeHolderName: String): ElementPattern<XmlTag> {
        if (columnIds == null || columnIds.isEmpty()) {
            return tag().andNot(tag())
        }
        val embeddedAttributes = columnIds.map {
            tag().withChild(tag(*placeHolderName).withAttributeValue(attributeName, it))
        }
        return embeddedAttributes.reduce { all, pattern -> all.and(pattern) }
    }

    /**
     * With no names, any XML tag matches. With names, the tag must have one of them.
     */
    private fun tag(vararg tagName: String): XmlTagPattern.Capture =
            if (tagName.isEmpty())
                XmlPatterns.xmlTag()
            else
                XmlPatterns.xmlTag().withName(*tagName)


    /**
     * Binding through the attribute named dataContainer.
     */
    private fun hasBindToDataContainer(id: String) =
            hasBindToDataObject(id, "dataContainer")


    /**
     * Binding through the attribute named datasource.
     */
    private fun hasBindToDataSource(id: String) =
            hasBindToDataObject(id, "datasource")


    /**
     * Accepts a tag bound to id through either attribute. A tag carrying both matches if either
     * one equals id.
     */
    private fun hasBindToDataObject(id: String): PatternCondition<XmlTag> {
        val hasBindToDatasource = hasBindToDataSource(id)
        val hasBindToDataContainer = hasBindToDataContainer(id)
        return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
            override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
                return hasBindToDatasource.accepts(xmlTag, context)
                        || hasBindToDataContainer.accepts(xmlTag, context)
            }
        }
    }


    /**
     * Exact string comparison. A missing attribute gives null, which never equals id.
     */
    private fun hasBindToDataObject(id: String, dataObjectType: String): PatternCondition<XmlTag> {
        return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
            override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
                return id == xmlTag.getAttributeValue(dataObjectType)
            }
        }
    }

    /**
     * Any tag whose attrName attribute equals the given value.
     */
    private fun tagWithAttribute(attrName: String, attributeName: String): XmlTagPattern.Capture =
            tag().withAttributeValue(attrName, attributeName)


    /**
     * Thin typed wrapper over CubaXmlUtil.findElements, used for the composition searches.
     */
    private fun <T : XmlElement> searchIn(pattern: ElementPattern<T>, document: XmlTag): List<T> {
        return CubaXmlUtil.findElements(document, pattern)
    }

}
