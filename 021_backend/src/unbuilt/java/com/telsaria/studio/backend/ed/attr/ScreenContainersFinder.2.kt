package com.telsaria.studio.backend.ed.attr

import com.telsaria.studio.backend.util.CubaXmlUtil
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.XmlPatterns
import com.intellij.patterns.XmlTagPattern
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ProcessingContext

/**
 * Matches every bound container, whether or not it shows any attribute.
 */
fun buildPossibleContainerPattern(dataObjectId: String): ElementPattern<XmlTag> {
    return StandardPatterns.or(
            tableBindToDataObject(dataObjectId),
            dataGridBindToDataObject(dataObjectId),
            fieldGroupBindToDataObject(dataObjectId),
            formBindToDataObject(dataObjectId),
            gridWithFieldBindToDataObject(dataObjectId))
}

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

    // Unlike the fieldGroup case, any tag name counts here, as long as its id or property equals
    // the attribute.
    val formField = StandardPatterns.or(
            tagWithAttribute("id", attributeName),
            tagWithAttribute("property", attributeName)
    )
    val form = formBindToDataObject(dsId)
            .withChild(StandardPatterns.or(tag("column").withChild(formField), formField))

    // Matches a property at any depth, so columns nested below the direct columns child are still
    // found.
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
 * A grid qualifies when any descendant tag is bound by datasource, whatever that tag is.
 */
private fun gridWithFieldBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    return tag().with(hasBindToDataSource(dataObjectId)).let { field ->
        tag("grid").with(hasDeepChild(field))
    }
}

// matches tags having a descendant that matches childPattern
private fun hasDeepChild(childPattern: XmlTagPattern.Capture): PatternCondition<XmlTag> {
    return object : PatternCondition<XmlTag>("HAS_DEEP_CHILD") {
        override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
            return CubaXmlUtil.findElements(xmlTag, childPattern).isNotEmpty()
        }
    }
}

private fun formBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    // Forms are matched only through dataContainer and field groups only through datasource.
    return tag("form").with(hasBindToDataContainer(dataObjectId))
}

private fun fieldGroupBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    return tag("fieldGroup").with(hasBindToDataSource(dataObjectId))
}

fun dataGridBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    return tag("dataGrid", "treeDataGrid").with(hasBindToDataObject(dataObjectId))
}

fun tableBindToDataObject(dataObjectId: String): XmlTagPattern.Capture {
    // A table counts as bound when a direct rows child carries the datasource, or when the table
    // itself carries the dataContainer.
    return tag("table", "groupTable", "treeTable")
            .andOr(
                    tag().withChild(tag("rows").with(hasBindToDataSource(dataObjectId))),
                    tag().with(hasBindToDataContainer(dataObjectId))
            )
}

fun tag(vararg tagName: String): XmlTagPattern.Capture {
    // With no names the pattern accepts any tag, which serves as the base for withChild and andOr.
    if (tagName.isEmpty()) {
        return XmlPatterns.xmlTag()
    }

    return XmlPatterns.xmlTag().withName(*tagName)
}

private fun hasBindToDataContainer(id: String) = hasBindToDataObject(id, "dataContainer")

private fun hasBindToDataSource(id: String) = hasBindToDataObject(id, "datasource")

/**
 * Either binding attribute is accepted here, because data grids may be bound through a datasource
 * or a data container.
 */
private fun hasBindToDataObject(id: String): PatternCondition<XmlTag> {
    val dataSource = hasBindToDataSource(id)
    val dataContainer = hasBindToDataContainer(id)

    return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
        override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
            return dataSource.accepts(xmlTag, context) || dataContainer.accepts(xmlTag, context)
        }

    }
}

private fun hasBindToDataObject(id: String, dataObjectType: String): PatternCondition<XmlTag> {
    return object : PatternCondition<XmlTag>("HAS_BIND_TO_DATA_OBJECT") {
        override fun accepts(xmlTag: XmlTag, context: ProcessingContext): Boolean {
            // A missing attribute yields null, which never equals the id, so only tags that carry
            // this attribute with exactly this value match.
            return id == xmlTag.getAttributeValue(dataObjectType)
        }
    }
}

private fun tagWithAttribute(attrName: String, attributeName: String): XmlTagPattern.Capture {
    return tag().withAttributeValue(attrName, attributeName)
}

fun <T : XmlElement> ElementPattern<T>.searchIn(tag: XmlTag): List<T> {
    return CubaXmlUtil.findElements(tag, this)
}
