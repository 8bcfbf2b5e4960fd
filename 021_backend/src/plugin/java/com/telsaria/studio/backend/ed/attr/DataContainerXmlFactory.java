/*
 * Supplies the data-container form of screen XML to the shared steps in DataObjectXmlFactory. Data
 * objects live under a "data" element as "instance" or "collection" tags whose ids end in "Dc".
 * Fields are grouped in a "form", and components bind through the dataContainer or
 * optionsContainer attribute.
 */
package com.telsaria.studio.backend.ed.attr;

import com.intellij.openapi.project.Project;
import com.intellij.patterns.XmlPatterns;
import com.intellij.patterns.XmlTagPattern;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class DataContainerXmlFactory extends DataObjectXmlFactory {
    DataContainerXmlFactory(Project project) {
        super(project);
    }

    @Override
    protected String getTableForAssociationAttributeTemplate() {
        return "sd/cuba_7_collectionAttributeTable.xml";
    }

    @Override
    protected String getFieldsElementName() {
        return "form";
    }

    @Override
    public void bindFieldToDataObject(XmlTag field, String dataObjectId, boolean options) {
        // The options flag picks the attribute that is written; for example, binding "customerDc"
        // with options true yields optionsContainer="customerDc".
        field.setAttribute(options ? "optionsContainer" : "dataContainer", dataObjectId);
    }

    @NotNull
    @Override
    protected String getDataRootTagName() {
        return "data";
    }

    @Override
    protected XmlTagPattern.Capture getDataObjectPattern(String dataContextId) {
        // Matches an instance or collection tag whose id equals the given id, nested anywhere
        // below a data element.
        return XmlPatterns.xmlTag()
                .withName("collection", "instance")
                .withAttributeValue("id", dataContextId)
                .inside(XmlPatterns.xmlTag().withName("data"));
    }

    @NotNull
    @Override
    protected String createDataObjectId(String propertyName) {
        // For property "items" this gives "itemsDc".
        return propertyName + "Dc";
    }

    @Override
    protected String getSingleTagName() {
        return "instance";
    }

    @Override
    protected String getCollectionTagName() {
        return "collection";
    }

    @Override
    protected void addQueryForEntity(XmlTag collectionTag, String entityName) {
        // The query sits inside a loader child rather than directly under the collection. Each
        // variable is reassigned to the tag that addSubTag returns, so the next child goes onto
        // the tag that is in the tree.
        XmlTag loader = createTag("loader");
        loader = collectionTag.addSubTag(loader, true);

        XmlTag query = createTag("query");
        query = loader.addSubTag(query, true);
        // For entity name "Order" the query text becomes "select e from Order e".
        query.getValue().setEscapedText(String.format("select e from %s e", entityName));
    }
}
