/*
 * Hidden meta component for one entry of an XML collection, carrying XML naming, a documentation
 * link, a class name and a collection tag name. It also stores property values keyed by property
 * name, returning EMPTY for names never set. Its icon is resolved once in the constructor from a
 * fixed resource path. StudioCollection.canContain admits it only when its XML name equals that
 * collection's item name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.EmptyVBoxComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.intellij.openapi.util.IconLoader;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioCollectionItem extends EmptyVBoxComponent implements
        CssNotSupported,
        HasClassName,
        IdNotSupported,
        ResponsiveNotSupported,

        HasDocumentationURL,
        HasStudioIcon,
        HasXmlName,
        StudioPropertyHolder {

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;
    private String classQualifiedName;

    private String collectionTagName;

    private Icon studioIcon;

    /**
     * Property name to stored value; a second setPropertyValue for the same name replaces the
     * first.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    public StudioCollectionItem(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL, String classQualifiedName, String collectionTagName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.classQualifiedName = classQualifiedName;
        this.collectionTagName = collectionTagName;

        // Not rendered on the canvas.
        setVisible(false);

        // nullable
        studioIcon = IconLoader.findIcon(
                "/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png",
                getClass(),
                false,
                false
        );
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    @Nullable
    public String getXmlns() {
        return xmlns;
    }

    @Nullable
    public String getXmlnsPrefix() {
        return xmlnsPrefix;
    }

    @Override
    public String getInsteadOfIdValue() {
        // Uses the XML name regardless of any stored id property.
        return xmlName;
    }

    @Override
    public String getDocumentationURL() {
        return documentationURL;
    }

    @Override
    public String getClassQualifiedName() {
        return classQualifiedName;
    }

    public String getCollectionTagName() {
        return collectionTagName;
    }

    @Override
    public void setPropertyValue(StudioProperty property, Object value) {
        // Builds the stored PropertyValue from the property's type and the raw value and keys it
        // by property name.
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String propertyName) {
        // Missing names give the shared EMPTY value instead of null.
        return propertyValues.getOrDefault(propertyName, EMPTY);
    }

    @Override
    public Icon getStudioIcon() {
        return studioIcon;
    }

    @Override
    public void setStudioIcon(Icon icon) {

    }
}
