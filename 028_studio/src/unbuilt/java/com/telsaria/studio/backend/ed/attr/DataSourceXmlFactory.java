/*
 * Supplies the datasource-style names and templates that DataObjectXmlFactory uses when writing
 * screen XML. Data objects live under a dsContext root, generated fields go into a fieldGroup, and
 * entities become datasource or collectionDatasource tags. A data object is found by id among four
 * datasource element kinds, and each new one gets a select-all query for its entity class.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;

import org.intellij.plugins.xpathView.util.Namespace;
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
    public void bindFieldToDataObject(XmlTag fieldTag, String dataSourceName, boolean options) {
        // The options flag picks which attribute name is written, optionsDatasource or datasource;
        // the same data source name is stored either way.
        fieldTag.setAttribute(options ? "optionsDatasource" : "datasource", dataSourceName);
    }

    @NotNull @Override protected String getDataRootTagName() {
        return "dsContext";
    }

    @Override protected XPathWrapper getDataObjectXPath(String dataObjectId,
                                                        Namespace namespace) {
        // The id is bound as the XPath variable dsId rather than concatenated into the expression,
        // and only the four listed element names under dsContext can match.
        return new XPathWrapper("//cuba:dsContext//*[@id=$dsId and (name()='collectionDatasource' or name()='groupDatasource' or name()='hierarchicalDatasource' or name()='datasource')]", namespace)
                .bindVariable("dsId", dataObjectId);
    }

    @Override
    @NotNull
    protected String createDataObjectId(String entityName) {
        // For example, the entity name "customer" gives the id "customerDs".
        return entityName + "Ds";
    }

    @Override protected String getSingleTagName() {
        return "datasource";
    }

    @Override protected String getCollectionTagName() {
        return "collectionDatasource";
    }

    @Override
    protected void addQueryForEntity(XmlTag dataSourceTag, String entityClassName) {
        XmlTagValue value = dataSourceTag.addSubTag(createTag("query"), true).getValue();
        // For the class name "sample.Order" the query text becomes "select e from sample.Order e",
        // stored through setEscapedText so XML special characters are escaped.
        value.setEscapedText("select e from " + entityClassName + " e");
    }
}
