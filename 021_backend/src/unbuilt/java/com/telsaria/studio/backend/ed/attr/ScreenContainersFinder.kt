/*
 * Searches a project's screen XML descriptors for UI components that show, or could show, an
 * entity's attributes, and returns them as AttributesContainerInfo records. ScreenContainersFinder
 * walks every screen, gets the entity's data-object tags through ScreenAttributeModifyUtil, and
 * matches components against element patterns built by the top-level functions at the end of the
 * file. For screens that have an ancestor screen, the processed root tag is searched again with
 * isExt set. In that pass, possible containers without an id are skipped and the ones kept record
 * their enclosing layout chain. For such screens, repeated pairs of container id and datasource id
 * are dropped after the main and inherited results are merged.
 */
package com.telsaria.studio.backend.ed.attr

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.CubaXmlUtil
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.apache.commons.lang3.StringUtils
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.XmlTagPattern
import com.intellij.psi.xml.XmlElement
import com.intellij.util.ProcessingContext

/**
 * Project-level service that reads screens through StudioProject and creates no state of its own
 * beyond the three helpers below, so repeated calls rescan the screen XML each time.
 */
class ScreenContainersFinder(project: Project) {

    private val studioProject = StudioProject.getInstance(project)
    private val attributeModifyUtil = ScreenAttributeModifyUtil.getInstance(project)
    /**
     * Used only by newTag to build the detached tags that getParentComponent assembles.
     */
    private val xmlElementFactory = XmlElementFactory.getInstance(project)

    companion object {
        // Component tag names whose AttributesContainerInfo is created with the many-cardinality
        // flag set; any other matched component gets false.
        val componentsAllowedForManyCardinality = arrayOf("fieldGroup", "grid", "form")

        const val DEFAULT_FIELD_WIDTH: String = "250px"

        @JvmStatic
        fun getInstance(project: Project): ScreenContainersFinder {
            // Returns the instance registered with the project's ServiceManager rather than a new
            // object, so callers share one finder per project.
            return ServiceManager.getService(project, ScreenContainersFinder::class.java)
        }
    }

    fun getPossibleContainers(entity: Entity): Collection<AttributesContainerInfo> {
        // A set, so entries that AttributesContainerInfo's own equality treats as the same are
        // collapsed when several screens yield them.
        val containers = HashSet<AttributesContainerInfo>()
        studioProject.screens.forEach { screen ->
            if (screen.rootTag != null) {
                containers.addAll(getPossibleContainers(entity, screen))
            }
        }
        return containers
    }

    fun getPossibleScreenDescriptors(entity: Entity): List<XmlFile> {
        val descriptors: MutableList<XmlFile> = ArrayList()
        studioProject.screens.forEach { screen ->
            val descriptor = screen.descriptor
            // The contains check keeps a descriptor shared by several screens in the list only
            // once, added by the first of those screens that has at least one possible container.
            if (descriptor != null && !descriptors.contains(descriptor) && screen.rootTag != null) {
                val containers = getPossibleContainers(entity, screen)
                if (!containers.isEmpty()) {
                    descriptors.add(descriptor)
                }
            }
        }
        return descriptors
    }

    /**
     * Unlike getPossibleContainers, the result is a list, so the same component can appear once
     * per screen or lookup that finds it.
     */
    fun getContainersWithAttribute(entity: Entity, attribute: EntityAttribute): List<AttributesContainerInfo> {
        val result: MutableList<AttributesContainerInfo> = ArrayList()

        studioProject.screens.forEach { screen ->
            if (screen.rootTag != null) {
                result.addAll(getContainersWithAttribute(entity, attribute, screen))
            }
        }

        return result
    }

    private fun getPossibleContainers(entity: Entity, screen: Screen): List<AttributesContainerInfo> {
        val result: MutableList<AttributesContainerInfo> = ArrayList()

        // The screen's own XML is searched as a main document, so isExt is false and components
        // without an id are kept.
        val mainDocument = screen.rootTag
        result.addAll(getPossibleContainers(entity, screen, mainDocument, false))

        val parentEntity = entity.parent
        // Inherited containers are looked up only when the entity has a parent entity and the
        // screen extends another screen; the ancestor's processed XML is then searched as an
        // extension.
        if (parentEntity != null && screen.ancestorScreen != null) {
            val ancestorDocument = screen.processedRootTag
            var inheritedContainers = getPossibleContainers(parentEntity, screen, ancestorDocument, true)
            // Falls back to the entity itself when no container in the ancestor document is bound
            // to the parent entity.
            if (inheritedContainers.isEmpty()) {
                inheritedContainers = getPossibleContainers(entity, screen, ancestorDocument, true)
            }
            result.addAll(inheritedContainers)

            // Both lookups can return the same component, so later entries repeating a container
            // id and datasource id pair are dropped.
            removeSameComponents(result)
        }

        return result
    }

    private fun getContainersWithAttribute(entity: Entity, attribute: EntityAttribute, screen: Screen): List<AttributesContainerInfo> {
        val screenContainersInfo: MutableList<AttributesContainerInfo> = ArrayList()

        val mainDocument = screen.rootTag ?: return emptyList()

        // Direct match: components bound to this entity's data objects that list the attribute by
        // name.
        screenContainersInfo.addAll(getContainersWithAttribute(entity, screen, mainDocument, attribute.name, false))

        // A composition attribute can also be shown by a table or data grid bound to the data
        // object declaring the nested collection, found by getContainerWithCompositionAttribute.
        if (attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
            getContainerWithCompositionAttribute(entity, screen, mainDocument, attribute)?.run {
                screenContainersInfo.add(this)
            }
        }

        if (screen.ancestorScreen != null) {
            val ancestorDocument = screen.processedRootTag
            if (ancestorDocument != null) {
                screenContainersInfo.addAll(getContainersWithAttribute(entity, screen, ancestorDocument, attribute.name, true))

                if (attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
                    getContainerWithCompositionAttribute(entity, screen, ancestorDocument, attribute)?.run {
                        screenContainersInfo.add(this)
                    }
                }

                // An entity that replaces its parent is looked up under its own class. Otherwise
                // the parent is used, and this lookup is skipped if there is none.
                val inheritedEntity = if (entity.isReplaceParent) entity else entity.parent
                if (inheritedEntity != null) screenContainersInfo.addAll(getContainersWithAttribute(inheritedEntity, screen, ancestorDocument, attribute.name, true))
                if (inheritedEntity != null && attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
                    getContainerWithCompositionAttribute(inheritedEntity, screen, ancestorDocument, attribute)?.run {
                        screenContainersInfo.add(this)
                    }
                }

                // Deduplication runs only in this branch and before the nested-path search below,
                // so entries added after it are not checked.
                removeSameComponents(screenContainersInfo)
            }
        }

        val allEntities = studioProject.entities
        // Finds other entities that hold this entity through a class-typed attribute and searches
        // their data objects for the dotted path; for example an Order attribute customer of type
        // Customer and attribute email give the path "customer.email".
        for (allEntity in allEntities) {
            for (allEntityAttribute in allEntity.allAttributes) {
                if (allEntityAttribute.isClass && allEntityAttribute.type == entity) {
                    screenContainersInfo.addAll(getContainersWithAttribute(allEntity, screen, mainDocument, allEntityAttribute.name + "." + attribute.name, false))
                }
            }
        }

        return screenContainersInfo
    }

    /**
     * Matches, in old dsContext or newer data sections, the first tag whose class is the entity's
     * fqn and that has a collectionDatasource or collection child with property equal to the
     * attribute name.
     */
    private fun getContainerWithCompositionAttribute(entity: Entity, screen: Screen,
                                                     document: XmlTag,
                                                     attribute: EntityAttribute): AttributesContainerInfo? {
        if (attribute.mappingType == EntityAttribute.MappingType.COMPOSITION) {
            val datasourcePatterns = StandardPatterns.or(
                    tag()
                            .inside(tag("dsContext"))
                            .withAttributeValue("class", entity.fqn)
                            .withChild(tag("collectionDatasource")
                                    .withAttributeValue("property", attribute.name)
                            ),
                    tag()
                            .inside(tag("data"))
                            .withAttributeValue("class", entity.fqn)
                            .withChild(tag("collection")
                                    .withAttributeValue("property", attribute.name)
                            )
            )

            val datasourceTag = datasourcePatterns.searchIn(document).firstOrNull()
            if (datasourceTag != null) {
                // The id read here is that of the outer data-object tag, not of the nested
                // collection child, and the table or data grid must be bound to that outer id.
                val dataSource = datasourceTag.getAttributeValue("id") ?: return null

                val spatterns = StandardPatterns.or(tableBindToDataObject(dataSource), dataGridBindToDataObject(dataSource))
                val componentTag = spatterns.searchIn(document).firstOrNull()
                if (componentTag != null) {
                    // Only the first matching component is returned, with an empty view name and
                    // the many-cardinality flag false.
                    return AttributesContainerInfo(screen, componentTag, "", dataSource, false)
                }
            }
        }

        return null
    }

    private fun getContainersWithAttribute(entity: Entity, screen: Screen,
                                           document: XmlTag,
                                           attributeName: String, isExt: Boolean): List<AttributesContainerInfo> {
        val containerWithAttribute = mutableListOf<AttributesContainerInfo>()

        // Data objects for the entity plus the suitable collection data objects are both searched;
        // the third argument is true only for the screen's own document.
        val datasources = ArrayList<XmlTag>(attributeModifyUtil.getDataObjectElements(entity, document, !isExt))
        datasources.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, document))

        for (datasource in datasources) {
            // Data objects without an id are skipped, and the blank check below also skips ids
            // made only of whitespace.
            val datasourceId = datasource.getAttributeValue("id") ?: continue
            val viewName = datasource.getAttributeValue("view")

            if (StringUtils.isNotBlank(datasourceId)) {
                val tags = CubaXmlUtil.findElements(document, buildContainersWithAttributePattern(datasourceId, attributeName))
                for (tag in tags) {
                    val name = tag.name
                    // The attribute pattern matches only table, data grid, fieldGroup and form
                    // tags, so this flag can be true here only for fieldGroup and form.
                    val isAllowsManyCardinality = componentsAllowedForManyCardinality.contains(name)

                    // A missing view attribute is stored as an empty string through defaultString.
                    containerWithAttribute.add(
                            AttributesContainerInfo(screen, tag, StringUtils.defaultString(viewName), datasourceId,
                                    isAllowsManyCardinality)
                    )
                }
            }
        }

        return containerWithAttribute
    }

    // Removes entries whose container id and datasource id pair has already been seen
    private fun removeSameComponents(result: MutableList<AttributesContainerInfo>) {
        // Pairs already seen; an entry is removed only when a cached pair has a non-null container
        // id equal to its own and the same datasource id, so entries with a null container id are
        // never removed. For example (A, ds1), (A, ds1), (null, ds1), (null, ds1) loses only the
        // second (A, ds1) entry.
        val cache = HashSet<Pair<String?, String?>>()
        val removeList = ArrayList<AttributesContainerInfo>()

        result.forEach { containerInfo ->
            cache.forEach { item ->
                if (item.first != null && item.first == containerInfo.containerId && item.second == containerInfo.datasourceId) {
                    removeList.add(containerInfo)
                }
            }
            cache.add(Pair(containerInfo.containerId, containerInfo.datasourceId))
        }

        // Removal goes through removeAll, so it relies on AttributesContainerInfo's equality to
        // identify the entries collected above.
        result.removeAll(removeList)
    }

    private fun getPossibleContainers(entity: Entity, screen: Screen,
                                      document: XmlTag?,
                                      isExt: Boolean): List<AttributesContainerInfo> {
        val result: MutableList<AttributesContainerInfo> = ArrayList()

        // The crossing collection data objects are appended to the list returned here before
        // iterating, as in the attribute search.
        val datasources = attributeModifyUtil.getDataObjectElements(entity, document, !isExt)
        val crossDsCollection = attributeModifyUtil.getSuitableCollectionDataObjects(entity, document)
        datasources.addAll(crossDsCollection)
        for (datasource in datasources) {
            val datasourceId: String = datasource.getAttributeValue("id") ?: continue
            if (datasourceId.isBlank()) {
                continue
            }

            val viewName: String = datasource.getAttributeValue("view") ?: ""

            val pattern = buildPossibleContainerPattern(datasourceId)

            // Document is required to be non-null at this point, and the non-null assertion throws
            // if it is null.
            for (tag in CubaXmlUtil.findElements(document!!, pattern)) {
                val componentName = tag.name

                val isAllowsManyCardinality = componentsAllowedForManyCardinality.contains(componentName)
                val tagId = tag.getAttributeValue("id")
                // In an inherited document, only components with a non-empty id are offered as
                // containers.
                if (isExt && !StringUtils.isNotEmpty(tagId)) {
                    continue
                }

                val attributesContainerInfo = AttributesContainerInfo(
                        screen,
                        tag,
                        viewName,
                        datasourceId,
                        isAllowsManyCardinality)

                if (isExt) {
                    // For inherited containers, the copied chain of enclosing tags up to layout is
                    // stored as the hierarchy element.
                    attributesContainerInfo.hierarchyElement = getParentComponent(tag)
                }

                result.add(attributesContainerInfo)
            }
        }

        return result
    }

    // Copies the chain of enclosing tags up to "layout", keeping only their ids, nested as in the source
    private fun getParentComponent(componentNode: XmlTag): XmlTag? {
        // Built innermost first: each newly copied ancestor wraps the copy made so far. For layout
        // > vbox id=box > hbox > table, the result is a vbox with id box wrapping an empty hbox; a
        // component directly under layout yields null.
        var resultTag: XmlTag? = null
        var testTag = componentNode.parentTag
        // The walk assumes a layout ancestor and asserts that each parent is non-null on the way
        // up.
        while ("layout" != testTag!!.name) {
            val newTag = newTag(testTag.name)

            val idAttr: XmlAttribute? = testTag.getAttribute("id")
            if (idAttr != null)
                newTag.setAttribute("id", idAttr.value)

            if (resultTag == null) {
                resultTag = newTag
            } else {
                newTag.addSubTag(resultTag, false)
                resultTag = newTag
            }
            testTag = testTag.parentTag
        }
        return resultTag
    }

    /**
     * Creates a detached empty tag, for example "<hbox />" for name hbox.
     */
    private fun newTag(name: String): XmlTag = xmlElementFactory
            .createTagFromText(String.format("<%s />", name))

}

/**
 * Matches any table, data grid, fieldGroup or form bound to the data object, or any grid that
 * holds a tag bound to it through a datasource attribute.
 */
fun buildPossibleContainerPattern(dataObjectId: String): ElementPattern<XmlTag> {
    return StandardPatterns.or(
            tableBindToDataObject(dataObjectId),
            dataGridBindToDataObject(dataObjectId),
            fieldGroupBindToDataObject(dataObjectId),
            formBindToDataObject(dataObjectId),
            gridWithFieldBindToDataObject(dataObjectId))
}

/**
 * Matches only components bound to the data object that already show attributeName, either as a
 * column id or as an id or property of a field.
 */
fun buildContainersWithAttributePattern(dsId: String, attributeName: String): ElementPattern<XmlTag> {
    val table = tableBindToDataObject(dsId)
            .withChild(
                    tag("columns")
                            .withChild(tag("column").withAttributeValue("id", attributeName))
            )

    val dataGrid = dataGridBindToDataObject(dsId)
            .withChild(
                    tag("columns")
                            .withChild(tag("column").withAttributeValue("id", attributeName))
            )

    // a field may be placed directly in the container or inside a column
    val field = tag("field").andOr(
            tagWithAttribute("id", attributeName),
            tagWithAttribute("property", attributeName)
    )
    val fieldGroup = fieldGroupBindToDataObject(dsId)
            .withChild(StandardPatterns.or(tag("column").withChild(field), field))

    // Any tag, whatever its name, with an id or property equal to attributeName, either directly
    // inside the form or inside one of its columns.
    val formField = StandardPatterns.or(
            tagWithAttribute("id", attributeName),
            tagWithAttribute("property", attributeName)
    )
    val form = formBindToDataObject(dsId)
            .withChild(StandardPatterns.or(tag("column").withChild(formField), formField))

    // Also accepts a data grid whose descendants include any tag with a matching property, not
    // only the direct columns/column id form used above.
    val dataGridWithDataGridColumn = dataGridBindToDataObject(dsId)
            .with(hasDeepChild(tagWithAttribute("property", attributeName)))

    return StandardPatterns.or(
            table,
            dataGrid,
            fieldGroup,
            form,
            dataGridWithDataGridColumn
    )
}

/**
 * Only the datasource attribute is checked for the nested tag; a grid holding a tag bound through
 * dataContainer is not matched.
 */
private fun gridWithFieldBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    return tag().with(hasBindToDataSource(dataObjectId)).let { field ->
        tag("grid").with(hasDeepChild(field))
    }
}

// matches tags having a descendant that matches childPattern
private fun hasDeepChild(childPattern: XmlTagPattern.Capture): PatternCondition<XmlTag> {
    // The search is done with CubaXmlUtil.findElements under the tested tag and succeeds when it
    // finds at least one match.
    return object : PatternCondition<XmlTag>("HAS_DEEP_CHILD") {
        override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
            return CubaXmlUtil.findElements(xmlTag, childPattern).isNotEmpty()
        }
    }
}

private fun formBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    // Forms are matched only through their dataContainer attribute.
    return tag("form").with(hasBindToDataContainer(dataObjectId))
}

private fun fieldGroupBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    // Field groups are matched only through their datasource attribute.
    return tag("fieldGroup").with(hasBindToDataSource(dataObjectId))
}

fun dataGridBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    // Data grids match when either their datasource or their dataContainer attribute equals the
    // id.
    return tag("dataGrid", "treeDataGrid").with(hasBindToDataObject(dataObjectId))
}

fun tableBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    // Two binding styles: a rows child with datasource equal to the id, or the table's own
    // dataContainer attribute; for example a table with rows datasource "ordersDs" matches
    // "ordersDs".
    return tag("table", "groupTable", "treeTable")
            .andOr(
                    tag().withChild(tag("rows").with(hasBindToDataSource(dataObjectId))),
                    tag().with(hasBindToDataContainer(dataObjectId))
            )
}

fun tag(vararg tagName: String): XmlTagPattern.Capture {
    // With no names the pattern accepts any XML tag; otherwise it accepts a tag with any one of
    // the given names.
    if (tagName.isEmpty()) {
        return XmlPatterns.xmlTag()
    }

    return XmlPatterns.xmlTag().withName(*tagName)
}

private fun hasBindToDataContainer(id: String) = hasBindToDataObject(id, "dataContainer")

private fun hasBindToDataSource(id: String) = hasBindToDataObject(id, "datasource")

private fun hasBindToDataObject(id: String): PatternCondition<XmlTag> {
    val dataSource = hasBindToDataSource(id)
    val dataContainer = hasBindToDataContainer(id)

    return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
        override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
            // True when the tag names the id in either its datasource or its dataContainer
            // attribute.
            return dataSource.accepts(xmlTag, context) || dataContainer.accepts(xmlTag, context)
        }

    }
}

private fun hasBindToDataObject(id: String, dataObjectType: String): PatternCondition<XmlTag> {
    return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
        override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
            // A missing attribute yields null, which never equals the id, so unbound tags are
            // rejected.
            return id == xmlTag.getAttributeValue(dataObjectType)
        }
    }
}

private fun tagWithAttribute(attrName: String, attributeName: String): XmlTagPattern.Capture {
    return tag().withAttributeValue(attrName, attributeName)
}

/**
 * Lets any element pattern run a CubaXmlUtil.findElements search under the given tag;
 * getContainerWithCompositionAttribute uses it and takes only the first match.
 */
fun <T : XmlElement> ElementPattern<T>.searchIn(tag: XmlTag): List<T> {
    return CubaXmlUtil.findElements(tag, this)
}
