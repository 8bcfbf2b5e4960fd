/*
 * Models one item tag inside a studio collection and holds the owning class name and the
 * collection's tag name. getAllProperties passes both, together with the tag's namespace, prefix
 * and project, to the helper to get the item's properties. isValid accepts studio properties only
 * when they belong to the owning class.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.model;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollectionItem;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.Objects;

@ForComponent(classes = StudioCollectionItem.class, name = "studioCollectionItem")
public class StudioCollectionItemModel extends StudioComponentModel {

    private String classQualifiedName;
    /**
     * XML name of the collection model that created this item, which StudioCollectionModel passes
     * from its own xmlName.
     */
    private String collectionTagName;

    public StudioCollectionItemModel(String xmlName, String namespaceUri, String namespacePrefix,
            String documentationURL, String classQualifiedName, String collectionTagName) {
        super(xmlName, namespaceUri, namespacePrefix, documentationURL);
        this.classQualifiedName = classQualifiedName;
        this.collectionTagName = collectionTagName;
    }

    @Override
    public String getClassName() {
        return classQualifiedName;
    }

    public String getCollectionTagName() {
        return collectionTagName;
    }

    @Override
    protected Collection<ComponentProperty> getAllProperties(XmlTag tag) {
        return StudioComponentsHelper.getAllCollectionItemProperties(classQualifiedName, collectionTagName,
                tag.getNamespace(), tag.getNamespacePrefix(), tag.getProject());
    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        // Same matching rule as the other studio models: owning class names must be equal, nulls
        // included, and other properties go to the parent class's rule.
        if (property instanceof StudioProperty) {
            return Objects.equals(classQualifiedName, ((StudioProperty) property).getClassQualifiedName());
        }
        return super.isValid(property);
    }
}
