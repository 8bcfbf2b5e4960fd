/*
 * Supplies the datasource form of screen XML to the shared steps in DataObjectXmlFactory. Data
 * objects live under "dsContext" as datasource or collectionDatasource tags whose ids end in "Ds".
 * Fields are grouped in a "fieldGroup", and components bind through the datasource or
 * optionsDatasource attribute.
 */
package com.telsaria.studio.backend.ed.attr;

import com.intellij.openapi.project.Project;
import com.intellij.patterns.XmlPatterns;
import com.intellij.patterns.XmlTagPattern;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class DataSourceXmlFactory extends DataObjectXmlFactory {
    DataSourceXmlFactory(Project project) {
        super(project);
    }

    @Override
    protected String getTableForAssociationAttributeTemplate() {
        return "sd/collectionAttributeTable.xml";
    }

    @Override
    protected String getFieldsElementName() {
        return "fieldGroup";
    }

    @Override
    public void bindFieldToDataObject(XmlTag field, String dataObjectId, boolean options) {
        // With options true the field gets optionsDatasource, otherwise datasource, set to the
        // given id.
        field.setAttribute(options ? "optionsDatasource" : "datasource", dataObjectId);
    }

    @NotNull
    @Override
    protected String getDataRootTagName() {
        return "dsContext";
    }

    @Override
    protected XmlTagPattern.Capture getDataObjectPattern(String dataContextId) {
        // Four datasource tag names are accepted when searching, but only datasource and
        // collectionDatasource are ever created, through getSingleTagName and
        // getCollectionTagName.
        return XmlPatterns.xmlTag()
                .withName("collectionDatasource", "groupDatasource", "hierarchicalDatasource", "datasource")
                .inside(XmlPatterns.xmlTag().withName("dsContext"))
                .withAttributeValue("id", dataContextId);
    }

    @NotNull
    @Override
    protected String createDataObjectId(String propertyName) {
        // For property "items" this gives "itemsDs".
        return propertyName + "Ds";
    }

    @Override
    protected String getSingleTagName() {
        return "datasource";
    }

    @Override
    protected String getCollectionTagName() {
        return "collectionDatasource";
    }

    @Override
    protected void addQueryForEntity(XmlTag lookupTag, String entityName) {
        // Unlike the data-container form, the query goes directly under the lookup tag with no
        // loader. The tag returned by addSubTag is the one in the tree, so that is the one whose
        // text is set.
        XmlTag query = createTag("query");
        query = lookupTag.addSubTag(query, true);
        query.getValue().setEscapedText(String.format("select e from %s e", entityName));
    }
}
