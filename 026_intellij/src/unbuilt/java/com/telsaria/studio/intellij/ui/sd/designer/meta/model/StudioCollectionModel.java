/*
 * Models a collection tag whose sub-tags are items of the owning class. createChildrenFromXml
 * turns each sub-tag carrying the configured item name into an item model and hands every other
 * sub-tag to the general factory.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.model;

import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollection;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Objects;

@ForComponent(classes = StudioCollection.class, name = "studioCollection")
public class StudioCollectionModel extends StudioComponentModel {

    private String classQualifiedName;
    /**
     * Local tag name that marks an item, taken from the collection method by the model that
     * creates this collection.
     */
    private String collectionItemName;

    public StudioCollectionModel(String xmlName, String namespaceUri, String namespacePrefix,
                                 String documentationURL, String classQualifiedName, String collectionItemName) {
        super(xmlName, namespaceUri, namespacePrefix, documentationURL);
        this.classQualifiedName = classQualifiedName;
        this.collectionItemName = collectionItemName;
    }

    @Override
    public String getClassName() {
        return classQualifiedName;
    }

    public String getCollectionItemName() {
        return collectionItemName;
    }

    @Override
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory componentModelFactory, List<String> childrenTags) {
        for (XmlTag xmlTag : tag.getSubTags()) {
            ComponentModel model;
            // Compared with the local name, so a prefixed item tag still matches. For example,
            // with item name "column" inside a collection tag "columns", a column sub-tag becomes
            // an item whose collection tag name is "columns".
            if (Objects.equals(xmlTag.getLocalName(), collectionItemName)) {
                model = new StudioCollectionItemModel(collectionItemName, namespaceUri, namespacePrefix,
                        documentationURL, classQualifiedName, xmlName);
            } else {
                model = componentModelFactory._createModel(xmlTag);
            }
            // Unlike the class-based model, childrenTags is not consulted here, so no sub-tag is
            // held back for a property.
            childComponents.add(model);
            model.setParent(this);
            model.fromXml(xmlTag, componentModelFactory);
        }
    }
}
