/*
 * Locates the UI components in a project's screen XML descriptors that are bound to an entity's
 * data objects, either as places where new attributes could be added or as places that already
 * show a given attribute. The public entry points walk the project's screens and search each
 * screen's root tag. For screens that extend an ancestor, they also search the processed root tag
 * in extension mode. The searches are IntelliJ XmlPatterns combined with custom PatternConditions
 * on datasource and dataContainer attributes, run through CubaXmlUtil.findElements. Each hit
 * becomes an AttributesContainerInfo, and removeSameComponents drops repeats of a container id and
 * datasource id pair.
 */
package com.telsaria.studio.backend.ed.attr

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.ViewPsi
import com.telsaria.studio.backend.screen.dommodel.DataContainerItem
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.backend.util.union
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.XmlTagPattern
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ProcessingContext
import com.intellij.util.xml.DomManager
import org.apache.commons.lang3.StringUtils

/**
 * Obtained per project through getInstance; every field is a read-only per-project helper, so the
 * class keeps no mutable state between calls.
 */
class ScreenContainersFinder(project: Project) {

    /**
     * Supplies the screens scanned by the public methods and the entity list used for the
     * referencing-entity search.
     */
    private val studioProject = StudioProject.getInstance(project)
    /**
     * Gives an entity's data object elements in a document; every container search starts from
     * these.
     */
    private val attributeModifyUtil = ScreenAttributeModifyUtil.getInstance(project)
    /**
     * Creates new standalone tags for the ancestor chain built by getParentComponent, so the chain
     * is built from fresh tags rather than the screen's own ones.
     */
    private val xmlElementFactory = XmlElementFactory.getInstance(project)

    /**
     * Resolves DOM elements for data object tags so getInlineView can read an inline view.
     */
    private val domManager = DomManager.getDomManager(project)

    companion object {
        @JvmField
        val DEFAULT_FIELD_WIDTH = "350px"

        // Tag names whose containers get the many-cardinality flag; in the private
        // getPossibleContainers the flag is also cleared on lookup screens.
        private val componentsAllowedForManyCardinality = arrayOf("fieldGroup", "grid", "groupTable", "table")

        @JvmStatic
        fun getInstance(project: Project): ScreenContainersFinder {
            return ServiceManager.getService(project, ScreenContainersFinder::class.java)
        }
    }

    /**
     * Screens without a root tag are filtered out first because the internal overload dereferences
     * rootTag with !!. Collecting into a set drops entries equal under AttributesContainerInfo's
     * equality.
     */
    fun getPossibleContainers(entity: Entity): Set<AttributesContainerInfo> {
        return studioProject.screens.asSequence()
                .filter { it.rootTag != null }
                .flatMap { getPossibleContainers(entity, it).asSequence() }
                .toSet()
    }

    fun getPossibleScreenDescriptors(entity: Entity): List<XmlFile> {
        val screenDescriptorFiles = mutableListOf<XmlFile>()

        for (screen in studioProject.screens) {
            val screenDescriptor = screen.descriptor
            // Each descriptor file is listed at most once. A screen whose descriptor is already
            // listed is skipped before any search, while a descriptor that produced no containers
            // stays eligible for the next screen using it.
            if (screenDescriptor != null && !screenDescriptorFiles.contains(screenDescriptor)) {
                if (screen.rootTag == null) {
                    continue
                }

                val containersForEntity = getPossibleContainers(entity, screen)
                if (containersForEntity.isNotEmpty()) {
                    screenDescriptorFiles.add(screenDescriptor)
                }
            }
        }

        return screenDescriptorFiles
    }

    /**
     * True when the search under the given tag finds at least one tag that, somewhere below it,
     * has a tag whose id or property equals attributeId. For example, a fieldGroup holding <field
     * property="name"/> satisfies attributeId "name".
     */
    fun containerContainsChildWithIdOrProperty(tag: XmlTag, attributeId: String): Boolean {
        val attrCondition = StandardPatterns.or(
                tagWithAttribute("id", attributeId),
                tagWithAttribute("property", attributeId)
        )

        val deepAttributePattern = tag().with(hasDeepChild(attrCondition))

        val capture = CubaXmlUtil.findElements(tag, deepAttributePattern)

        return capture.isNotEmpty()
    }

    /**
     * Unlike the set-returning getPossibleContainers, the results stay a list, so equal entries
     * from different screens are kept.
     */
    fun getContainersWithAttribute(entity: Entity, attribute: EntityAttribute): List<AttributesContainerInfo> {
        return studioProject.screens.asSequence()
                .filter { it.rootTag != null }
                .flatMap { getContainersWithAttribute(entity, attribute, it).asSequence() }
                .toList()
    }

    /**
     * Precondition: screen.rootTag is non-null, and processedRootTag is non-null whenever the
     * screen has an ancestor; both are dereferenced with !!. The own document is always searched
     * for the entity in normal mode.
     */
    internal fun getPossibleContainers(entity: Entity,
                                       screen: Screen): List<AttributesContainerInfo> {
        val initialDocument = screen.rootTag!!

        val containersInfo = mutableListOf<AttributesContainerInfo>()
        containersInfo.addAll(getPossibleContainers(entity, screen, initialDocument, false))

        val parentEntity = entity.parent
        if (parentEntity != null && screen.ancestorScreen != null) {
            val parentDocument = screen.processedRootTag!!

            // The processed document is searched for the parent entity first, and only when that
            // finds nothing is it searched for the entity itself.
            val possibleContainers = getPossibleContainers(parentEntity, screen, parentDocument, true)
            if (possibleContainers.isNotEmpty()) {
                containersInfo.addAll(possibleContainers)
            } else {
                containersInfo.addAll(getPossibleContainers(entity, screen, parentDocument, true))
            }

            // Deduplication runs only in this branch; results from the own document alone are
            // returned as found.
            removeSameComponents(containersInfo)
        }

        return containersInfo
    }

    /**
     * Returns an empty list when the screen has no root tag. The own document is searched in
     * normal mode; for composition attributes, it also adds the table or data grid that shows the
     * nested collection. Extending screens repeat these searches on the processed document, first
     * for the entity and then for its parent, or for the entity again when isReplaceParent is set.
     */
    internal fun getContainersWithAttribute(entity: Entity,
                                            attribute: EntityAttribute,
                                            screen: Screen): List<AttributesContainerInfo> {
        val mainDocument = screen.rootTag ?: return emptyList()
        val attributeName = attribute.name

        val containersInfo = mutableListOf<AttributesContainerInfo>()
        containersInfo.addAll(getContainersWithAttribute(entity, screen, mainDocument, attributeName, false))
        if (attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
            val compositionContainer = getContainerWithCompositionAttribute(entity, screen, mainDocument, attribute)
            if (compositionContainer != null) {
                containersInfo.add(compositionContainer)
            }
        }

        if (screen.ancestorScreen != null) {
            val parentDocument = screen.processedRootTag
            if (parentDocument != null) {
                containersInfo.addAll(getContainersWithAttribute(entity, screen, parentDocument, attributeName, true))
                if (attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
                    val compositionContainer = getContainerWithCompositionAttribute(entity, screen, parentDocument, attribute)
                    if (compositionContainer != null) {
                        containersInfo.add(compositionContainer)
                    }
                }

                // When the entity has no parent and does not replace one, the second search is
                // skipped. The processed document is searched once for the entity and once more
                // for this parent.
                val parentEntity = if (entity.isReplaceParent) entity else entity.parent
                if (parentEntity != null) {
                    containersInfo.addAll(
                            getContainersWithAttribute(parentEntity, screen, parentDocument, attributeName, true))
                }
                // Composition containers on the processed document are looked up for the parent
                // only when there is a parent entity to search for.
                if (parentEntity != null && attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
                    val compositionContainer = getContainerWithCompositionAttribute(parentEntity, screen, parentDocument, attribute)
                    if (compositionContainer != null) {
                        containersInfo.add(compositionContainer)
                    }
                }

                // Deduplication covers everything gathered so far; entries added by the
                // referencing-entity loop below are not deduplicated.
                removeSameComponents(containersInfo)
            }
        }

        // containers of entities that reference this entity
        val projectEntities = studioProject.projectEntities
        // Each project entity that has a class-typed attribute whose type is this entity triggers
        // one search of the own document, in normal mode, with the same attribute name. The break
        // limits this to one search per referencing entity even when several of its attributes
        // point here.
        for (projectEntity in projectEntities) {
            val projectEntityAttributes = projectEntity.getAllAttributes()
            for (projectEntityAttribute in projectEntityAttributes) {
                if (projectEntityAttribute.isClass && projectEntityAttribute.type == entity) {
                    containersInfo.addAll(getContainersWithAttribute(projectEntity, screen, mainDocument, attributeName, false))
                    break
                }
            }
        }

        return containersInfo
    }

    /**
     * Finds the first data object tag inside dsContext or data whose class is the entity's fqn and
     * that has a direct collectionDatasource or collection child whose property is the attribute
     * name. It then finds the first table or data grid bound to that data object's id. Returns
     * null for non-composition attributes, a missing tag or a data object without an id; a hit
     * carries an empty view string and a false many-cardinality flag.
     */
    private fun getContainerWithCompositionAttribute(entity: Entity,
                                                     screen: Screen,
                                                     document: XmlTag,
                                                     attribute: EntityAttribute): AttributesContainerInfo? {
        val attributeName = attribute.name
        if (attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
            val dsTag = StandardPatterns.or(
                    tag()
                            .inside(tag("dsContext"))
                            .withAttributeValue("class", entity.fqn)
                            .withChild(tag("collectionDatasource").withAttributeValue("property", attributeName)),
                    tag()
                            .inside(tag("data"))
                            .withAttributeValue("class", entity.fqn)
                            .withChild(tag("collection").withAttributeValue("property", attributeName))
            ).searchIn(document).firstOrNull()

            if (dsTag != null) {
                val dsId = dsTag.getAttributeValue("id") ?: return null

                val dataTag = StandardPatterns.or(
                        tableBindToDataObject(dsId),
                        dataGridBindToDataObject(dsId)
                ).searchIn(document).firstOrNull()

                if (dataTag != null) {
                    return AttributesContainerInfo(screen, dataTag, "", dsId, false)
                }
            }
        }

        return null
    }

    /**
     * Starts from the entity's data objects unioned with the suitable collection data objects, so
     * collection data objects are searched as well; isExt is passed inverted to
     * getDataObjectElements.
     */
    private fun getContainersWithAttribute(entity: Entity,
                                           screen: Screen,
                                           document: XmlTag,
                                           attributeName: String,
                                           isExt: Boolean): List<AttributesContainerInfo> {
        val result = mutableListOf<AttributesContainerInfo>()

        val dataObjects = attributeModifyUtil.getDataObjectElements(entity, document, !isExt)
        val suitableDataObjects = union(dataObjects, attributeModifyUtil.getSuitableCollectionDataObjects(entity, document))

        var embeddedAttributes: ArrayList<String>? = null

        // Only the entity's own attributes are checked here. For an embedded entity attribute,
        // each property name of its _local view is prefixed with the attribute name: "address"
        // with view properties city and street gives ["address.city", "address.street"], so
        // containers that list the embedded fields one by one can match.
        val propertyInfo = entity.attributes.firstOrNull { it.name == attributeName }
        if (propertyInfo != null) {
            val type = propertyInfo.type
            if (propertyInfo.isEmbedded && type != null && type is Entity) {
                embeddedAttributes = ArrayList()
                val view = type.getView("_local")
                // A missing view yields an empty list, which allEmbeddedPropertiesExists turns
                // into a pattern that never matches.
                val properties = view?.properties ?: emptyList()
                embeddedAttributes.addAll(properties.map { attributeName + "." + it.name })
            }
        }

        for (dataObject in suitableDataObjects) {

            val property = dataObject.getAttributeValue("property")
            val dsId = dataObject.getAttributeValue("id")
            val dsView = dataObject.getAttributeValue("view")

            // Data objects without a non-blank id are skipped, because every binding pattern
            // compares against that id.
            if (dsId == null || dsId.isBlank()) {
                continue
            }

            // When the data object is itself the collection for a many-cardinality attribute,
            // every table bound to it counts as a container and is flagged many. Otherwise,
            // components are matched by columns, fields or properties that name the attribute.
            if (property == attributeName && propertyInfo != null && propertyInfo.isCardinalityMany) {
                val tag = tableBindToDataObject(dsId)
                CubaXmlUtil.findElements(document, tag).forEach {
                    result.add(AttributesContainerInfo(screen, it, StringUtils.defaultString(dsView), dsId, true))
                }
            } else {
                val tags = CubaXmlUtil.findElements(document, buildContainersWithAttributePattern(dsId, attributeName, embeddedAttributes))
                for (tag in tags) {
                    val tagName = tag.name
                    // Here the many flag depends only on the tag name; there is no lookup-screen
                    // check.
                    val isMany = componentsAllowedForManyCardinality.contains(tagName)
                    result.add(AttributesContainerInfo(screen, tag, StringUtils.defaultString(dsView), dsId, isMany))
                }
            }
        }

        return result
    }

    /**
     * Removes later entries that repeat an earlier (containerId, datasourceId) pair, in place;
     * entries with a null containerId are never removed. Example: two entries with containerId
     * "ordersTable" and datasourceId "ordersDs" leave one, while the same container with
     * datasource "linesDs" stays.
     */
    private fun removeSameComponents(result: MutableList<AttributesContainerInfo>) {
        val containerIdIdsPairs = HashSet<Pair<String?, String?>>()
        val containersInfoToRemove = ArrayList<AttributesContainerInfo>()
        for (containerInfo in result) {
            for (pair in containerIdIdsPairs) {
                val containerId = pair.first
                val datasourceId = pair.second
                if (containerId != null && containerId == containerInfo.containerId && datasourceId == containerInfo.datasourceId) {
                    containersInfoToRemove.add(containerInfo)
                }
            }
            containerIdIdsPairs.add(containerInfo.containerId to containerInfo.datasourceId)
        }

        result.removeAll(containersInfoToRemove)
    }

    /**
     * For each data object with a non-blank id, records every table, data grid, field group, form
     * or grid bound to it. Each uses the data object's view attribute or, when that attribute is
     * absent, its inline view. On editor screens the first layout tag becomes a default container,
     * flagged many and storing the data object as its datasource; it is created once, for the
     * first data object reaching this point.
     */
    private fun getPossibleContainers(entity: Entity, screen: Screen,
                                      document: XmlTag, isExt: Boolean): List<AttributesContainerInfo> {
        val result = mutableListOf<AttributesContainerInfo>()

        val dataObjects = attributeModifyUtil.getDataObjectElements(entity, document, !isExt)
        var defaultContainer: AttributesContainerInfo? = null
        for (dataObject in dataObjects) {

            val dsId = dataObject.getAttributeValue("id")
            if (dsId == null || dsId.isBlank()) {
                continue
            }

            val dsView = dataObject.getAttributeValue("view")
            var inlineViewPsi: ViewPsi? = null
            // The inline view is consulted only when the view attribute is absent; an empty view
            // attribute is passed on as it is.
            if (dsView == null) {
                inlineViewPsi = getInlineView(dataObject)
            }

            if (screen.isEditor && defaultContainer == null) {
                val layoutTags = CubaXmlUtil.findElements(document, tag("layout"))
                val layout = layoutTags.firstOrNull()
                if (layout != null) {
                    defaultContainer = if (inlineViewPsi == null)
                        AttributesContainerInfo(screen, layout, dsView, dsId, true)
                    else
                        AttributesContainerInfo(screen, layout, inlineViewPsi, dsId, true)
                    defaultContainer.datasource = dataObject
                    result.add(defaultContainer)
                }
            }

            val tags = CubaXmlUtil.findElements(document, buildPossibleContainerPattern(dsId))
            for (tag in tags) {
                val tagName = tag.name
                // Lookup screens never get the many flag, not even for tables.
                val isMany = componentsAllowedForManyCardinality.contains(tagName) && !screen.isLookup
                val id = tag.getAttributeValue("id")
                // In extension mode only components with a non-empty id are kept, and each gets a
                // copy of its ancestor chain up to layout as its hierarchy element.
                if (isExt && !StringUtils.isNotEmpty(id)) {
                    continue
                }
                val containerInfo = if (inlineViewPsi == null)
                    AttributesContainerInfo(screen, tag, dsView, dsId, isMany)
                else
                    AttributesContainerInfo(screen, tag, inlineViewPsi, dsId, isMany)

                if (isExt) {
                    containerInfo.setHierarchyElement(getParentComponent(tag))
                }

                result.add(containerInfo)
            }
        }

        return result
    }

    /**
     * Checks the direct children for a view tag before asking the DOM manager, so data objects
     * without an inline view skip the DOM lookup. Returns null when the DOM element is not a
     * DataContainerItem or has no view.
     */
    private fun getInlineView(xmlTag: XmlTag): ViewPsi? {
        if (xmlTag.children.none { it is XmlTag && it.name == "view" }) {
            return null
        }

        val domElement = domManager.getDomElement(xmlTag) as? DataContainerItem ?: return null
        return domElement.view?.let { ViewPsi.getInstance(it) }
    }

    // Copies the ancestors of the component up to the layout tag (ids only) into a nested tag chain
    private fun getParentComponent(componentNode: XmlTag): XmlTag? {
        // Walks up from the component's parent, wrapping the chain built so far in a fresh tag for
        // each ancestor, so the outermost result tag is the ancestor nearest the layout.
        // Precondition: a layout ancestor exists, else the walk reaches null and !! throws.
        // Example: layout > vbox id="box" > groupBox > table gives <vbox
        // id="box"><groupBox/></vbox>; a component directly under layout gives null.
        var parentTag: XmlTag? = null
        var parentNode: XmlTag

        var nodeId: XmlTag? = componentNode.parentTag

        while (nodeId!!.name != "layout") {
            val tagName = nodeId.name
            val node = newTag(tagName)
            val idAttr = nodeId.getAttribute("id")
            if (idAttr != null) {
                node.setAttribute("id", idAttr.value)
            }

            if (parentTag == null) {
                parentNode = node
            } else {
                parentNode = node
                parentNode.addSubTag(parentTag, false)
            }
            nodeId = nodeId.parentTag
            parentTag = parentNode
        }

        return parentTag
    }

    /**
     * The tag name is placed into the text unescaped, so it has to be a valid XML name; callers
     * pass names of existing tags.
     */
    private fun newTag(tagName: String): XmlTag {
        val text = String.format("<%s />", tagName)
        return xmlElementFactory.createTagFromText(text)
    }

    /**
     * A tag matches when it is any of these five kinds bound to the data object id; each kind
     * checks its own binding attribute, as defined by the helpers below.
     */
    private fun buildPossibleContainerPattern(dataObjectId: String): ElementPattern<XmlTag> {
        return StandardPatterns.or(
                tableBindToDataObject(dataObjectId),
                dataGridBindToDataObject(dataObjectId),
                fieldGroupBindToDataObject(dataObjectId),
                formBindToDataObject(dataObjectId),
                gridWithFieldBindToDataObject(dataObjectId)
        )
    }

    /**
     * Matches a component already showing attributeName on dsId. This is a table or data grid with
     * a columns child holding a column of that id, or a datasource-bound fieldGroup whose field
     * has that id or property. It also covers a dataContainer-bound form with such a child, or a
     * data grid with any descendant of that property. Example: <table
     * dataContainer="ordersDc"><columns><column id="customer"/></columns></table> matches
     * "ordersDc" and "customer".
     */
    private fun buildContainersWithAttributePattern(dsId: String,
                                                    attributeName: String,
                                                    embeddedAttributes: List<String>? = null): ElementPattern<XmlTag> {


        var tableWithColumn: ElementPattern<XmlTag> = StandardPatterns.or(
                tag("columns").withChild(tag("column").withAttributeValue("id", attributeName)),
                allEmbeddedPropertiesExists(embeddedAttributes, "id", "column")
        )

        // andOr requires the field tag name together with one of the two attribute matches.
        var fieldGroupWithColumn: ElementPattern<XmlTag> = tag("field").andOr(
                tagWithAttribute("id", attributeName),
                tagWithAttribute("property", attributeName)
        )

        var embeddedInFieldGroup: ElementPattern<XmlTag> = StandardPatterns.or(
                allEmbeddedPropertiesExists(embeddedAttributes, "property"),
                allEmbeddedPropertiesExists(embeddedAttributes, "id")
        )

        val formPattern: ElementPattern<XmlTag> = StandardPatterns.or(
                tagWithAttribute("id", attributeName),
                tagWithAttribute("property", attributeName)
        )
        var embeddedInForm: ElementPattern<XmlTag> = StandardPatterns.or(
                allEmbeddedPropertiesExists(embeddedAttributes, "property"),
                allEmbeddedPropertiesExists(embeddedAttributes, "id")
        )

        val hasPropertyEqualsName: ElementPattern<XmlTag> = tagWithAttribute("property", attributeName)

        // The right-hand side still refers to the earlier field pattern, because Kotlin evaluates
        // it before the reassignment; moving this line above its definition would change what
        // matches.
        fieldGroupWithColumn = StandardPatterns.or(
                fieldGroupBindToDataObject(dsId).withChild(StandardPatterns.or(
                        tag("column").withChild(fieldGroupWithColumn),
                        fieldGroupWithColumn,
                        embeddedInFieldGroup
                )) as ElementPattern<XmlTag>,
                embeddedInFieldGroup
        )

        // As with field groups, the inner embeddedInForm is the earlier value, evaluated before
        // the reassignment.
        embeddedInForm = StandardPatterns.or(
                formBindToDataObject(dsId).withChild(StandardPatterns.or(
                        tag("column").withChild(formPattern),
                        formPattern,
                        embeddedInForm
                )) as ElementPattern<XmlTag>,
                embeddedInForm
        )


        // Unlike the table case, the property may sit at any depth below the data grid.
        val dataGridWithDeepProperty = dataGridBindToDataObject(dsId).with(hasDeepChild(hasPropertyEqualsName))

        tableWithColumn = StandardPatterns.or(
                tableBindToDataObject(dsId).withChild(tableWithColumn),
                dataGridBindToDataObject(dsId).withChild(tableWithColumn)
        )

        val resultingPattern = StandardPatterns.or(
                tableWithColumn,
                fieldGroupWithColumn,
                embeddedInForm,
                dataGridWithDeepProperty
        )

        return resultingPattern
    }


    /**
     * Only datasource bindings count; a grid qualifies when any descendant is bound to the data
     * object.
     */
    private fun gridWithFieldBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
        val fieldBondToDataSource = tag().with(hasBindToDataSource(dataObjectId))

        return tag("grid").with(hasDeepChild(fieldBondToDataSource))
    }


    /**
     * Runs a full CubaXmlUtil search below every candidate tag, so each use of this condition
     * repeats a search per candidate.
     */
    private fun hasDeepChild(childPattern: ElementPattern<XmlTag>): PatternCondition<XmlTag> {
        return object : PatternCondition<XmlTag>("HAS_DEEP_CHILD") {
            override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
                return CubaXmlUtil.findElements(xmlTag, childPattern).isNotEmpty()
            }
        }
    }

    /**
     * Forms are matched only by their dataContainer attribute.
     */
    private fun formBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
        return tag("form").with(hasBindToDataContainer(dataObjectId))
    }

    /**
     * Field groups are matched only by their datasource attribute.
     */
    private fun fieldGroupBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
        return tag("fieldGroup").with(hasBindToDataSource(dataObjectId))
    }

    /**
     * Data grids and tree data grids accept either binding attribute.
     */
    private fun dataGridBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
        return tag("dataGrid", "treeDataGrid").with(hasBindToDataObject(dataObjectId))
    }

    /**
     * Tables match by a rows child bound through datasource or by a dataContainer attribute on the
     * table tag itself.
     */
    private fun tableBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
        return tag("table", "groupTable", "treeTable").andOr(
                tag().withChild(tag("rows").with(hasBindToDataSource(dataObjectId))),
                tag().with(hasBindToDataContainer(dataObjectId))
        )
    }

    /**
     * A null or empty name list gives a pattern that never matches, so the embedded alternatives
     * drop out for non-embedded attributes. Otherwise the tag must have, for every name, a child
     * whose attributeName attribute equals that name; with no placeholder names, the child's tag
     * name is unconstrained.
     */
    private fun allEmbeddedPropertiesExists(columnIds: List<String>?,
                                            attributeName: String,
                                            vararg placeHolderName: String): ElementPattern<XmlTag> {
        if (columnIds != null && columnIds.isNotEmpty()) {
            return StandardPatterns.and(*columnIds.map {
                tag().withChild(tag(*placeHolderName).withAttributeValue(attributeName, it))
            }.toTypedArray())
        }

        return StandardPatterns.alwaysFalse()
    }

    /**
     * With no names given, the pattern accepts a tag of any name.
     */
    private fun tag(vararg tagName: String): XmlTagPattern.Capture {
        return if (tagName.isEmpty()) XmlPatterns.xmlTag() else XmlPatterns.xmlTag().withName(*tagName)
    }

    private fun hasBindToDataContainer(id: String): PatternCondition<XmlTag> {
        return hasBindToDataObject(id, "dataContainer")
    }

    private fun hasBindToDataSource(id: String): PatternCondition<XmlTag> {
        return hasBindToDataObject(id, "datasource")
    }

    /**
     * Accepts a tag bound to the id through either datasource or dataContainer.
     */
    private fun hasBindToDataObject(id: String): PatternCondition<XmlTag> {
        val bindToDataSource = hasBindToDataSource(id)
        val bindToDataContainer = hasBindToDataContainer(id)
        return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
            override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
                return bindToDataSource.accepts(xmlTag, context) ||
                        bindToDataContainer.accepts(xmlTag, context)
            }
        }
    }

    /**
     * Compares against the raw attribute value; a missing attribute yields null, which never
     * equals the id.
     */
    private fun hasBindToDataObject(id: String, dataObjectType: String): PatternCondition<XmlTag> {
        return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
            override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
                return id == xmlTag.getAttributeValue(dataObjectType)
            }
        }
    }

    /**
     * attrName is the XML attribute to test, and attributeName is the value it must equal.
     */
    private fun tagWithAttribute(attrName: String, attributeName: String): XmlTagPattern.Capture {
        return tag().withAttributeValue(attrName, attributeName)
    }

    /**
     * Lets a pattern be applied to a tag in pattern-first style, as used for the composition
     * lookups.
     */
    private fun <T : XmlElement> ElementPattern<T>.searchIn(tag: XmlTag): List<T> {
        return CubaXmlUtil.findElements(tag, this)
    }
}
