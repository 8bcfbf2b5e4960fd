/*
 * Fills the abstract hooks of the shared screen-XML factory for screens whose data section is a
 * data element holding instance and collection containers. Ids get a Dc suffix, fields go into a
 * form bound through dataContainer or optionsContainer, and entity queries sit inside a loader
 * element.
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
    public void bindFieldToDataObject(XmlTag field, String dataObjectId, boolean optionsDc) {
        field.setAttribute(optionsDc ? "optionsContainer" : "dataContainer", dataObjectId);
    }

    @NotNull
    @Override
    protected String getDataRootTagName() {
        return "data";
    }

    @Override
    protected XPathWrapper getDataObjectXPath(String dcId, Namespace namespace) {
        // Matches only collection or instance elements under cuba:data whose id equals the bound
        // dcId. The id is passed as a variable rather than pasted into the expression.
        String xPathStr = "//cuba:data//*[@id=$dcId and (name()='collection' or name()='instance')]";
        return new XPathWrapper(xPathStr, namespace)
                .bindVariable("dcId", dcId);
    }

    @NotNull
    @Override
    protected String createDataObjectId(String entityName) {
        return entityName + "Dc";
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
    protected void addQueryForEntity(XmlTag dataTag, String entityName) {
        // Each addSubTag returns the added tag, so the chain puts a loader inside dataTag and a
        // query inside the loader, then sets JPQL such as select e from Order e.
        dataTag
                .addSubTag(createTag("loader"), true)
                .addSubTag(createTag("query"), true)
                .getValue().setEscapedText("select e from " + entityName + " e");
    }
}
