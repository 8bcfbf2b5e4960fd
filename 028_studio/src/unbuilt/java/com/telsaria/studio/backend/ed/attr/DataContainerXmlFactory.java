/*
 * Supplies the data-container flavour of screen XML for the data-object factory. Data objects are
 * instance or collection tags under a data root, and forms are bound through dataContainer or
 * optionsContainer attributes. Ids get a "Dc" suffix, and new collections receive a loader with a
 * select-all query.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

import org.intellij.plugins.xpathView.util.Namespace;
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
    public void bindFieldToDataObject(XmlTag form, String dcId, boolean options) {
        // The same tag takes optionsContainer when options is true, and dataContainer otherwise.
        form.setAttribute(options ? "optionsContainer" : "dataContainer", dcId);
    }

    @NotNull
    @Override
    protected String getDataRootTagName() {
        return "data";
    }

    @Override
    protected XPathWrapper getDataObjectXPath(String datasourceId, Namespace namespace) {
        // Searches anywhere under cuba:data for a collection or instance with the given id; the id
        // is bound as a variable, not concatenated into the expression.
        return new XPathWrapper("//cuba:data//*[@id=$dcId and (name()='collection' or name()='instance')]", namespace)
                .bindVariable("dcId", datasourceId);
    }

    @NotNull
    @Override
    protected String createDataObjectId(String propertyName) {
        // For the property "lines" this gives "linesDc".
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
    protected void addQueryForEntity(XmlTag collection, String entityName) {
        // Builds a loader containing a query; for the entity name "Order" the query text is
        // "select e from Order e".
        XmlTag loaderTag = collection.addSubTag(createTag("loader"), true);
        XmlTag queryTag = loaderTag.addSubTag(createTag("query"), true);
        queryTag.getValue().setEscapedText("select e from " + entityName + " e");
    }
}
