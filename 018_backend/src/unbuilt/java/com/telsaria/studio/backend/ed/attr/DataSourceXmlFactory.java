/*
 * Fills the abstract hooks of the shared screen-XML factory for screens whose data section is a
 * dsContext of datasources. Ids get a Ds suffix, fields sit in a fieldGroup bound through
 * datasource or optionsDatasource, and collections use collectionDatasource elements.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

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
    public void bindFieldToDataObject(XmlTag field, String dataObjectId, boolean optionsDs) {
        field.setAttribute(optionsDs ? "optionsDatasource" : "datasource", dataObjectId);
    }

    @NotNull
    @Override
    protected String getDataRootTagName() {
        return "dsContext";
    }

    @Override
    protected XPathWrapper getDataObjectXPath(String dsId, Namespace namespace) {
        // Any of four datasource element kinds under cuba:dsContext matches when its id equals the
        // bound dsId, so lookups also find group and hierarchical datasources.
        String xPathStr = "//cuba:dsContext//*[@id=$dsId and (name()='collectionDatasource' " +
                "or name()='groupDatasource' or name()='hierarchicalDatasource' or name()='datasource')]";
        return new XPathWrapper(xPathStr, namespace)
                .bindVariable("dsId", dsId);
    }

    @NotNull
    @Override
    protected String createDataObjectId(String entityName) {
        return entityName + "Ds";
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
    protected void addQueryForEntity(XmlTag dataTag, String entityName) {
        // Unlike the container variant, which adds a loader, the query goes directly inside the
        // datasource element, as in select e from Customer e.
        dataTag.addSubTag(createTag("query"), true)
                .getValue().setEscapedText("select e from " + entityName + " e");
    }
}
