/*
 * Hidden meta component describing an XML collection, holding XML naming, a documentation link and
 * a class name. It accepts as children only StudioCollectionItem components whose XML name equals
 * the configured collection item name. Its studio icon is looked up once in the constructor from a
 * fixed resource path. StudioComponent.getStudioCollection finds instances among a container's
 * direct children by XML name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.EmptyVBoxComponent;
import com.intellij.openapi.util.IconLoader;
import com.vaadin.ui.Component;

import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class StudioCollection extends EmptyVBoxComponent implements
        CssNotSupported,
        HasClassName,
        IdNotSupported,
        ResponsiveNotSupported,

        HasDocumentationURL,
        HasStudioIcon,
        HasXmlName {

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;
    private String classQualifiedName;

    /**
     * Expected XML name of child items; compared in canContain.
     */
    private String collectionItemName;

    private Icon studioIcon;

    public StudioCollection(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL, String classQualifiedName, String collectionItemName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.classQualifiedName = classQualifiedName;
        this.collectionItemName = collectionItemName;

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
        // Always the XML name; no id property is consulted.
        return xmlName;
    }

    public String getCollectionItemName() {
        return collectionItemName;
    }

    @Override
    public String getDocumentationURL() {
        return documentationURL;
    }

    @Override
    public String getClassQualifiedName() {
        return classQualifiedName;
    }

    @Override
    public Icon getStudioIcon() {
        return studioIcon;
    }

    @Override
    public void setStudioIcon(Icon icon) {

    }

    @Override
    public boolean canContain(Component component) {
        // Objects.equals matches names exactly and treats two nulls as equal, so a null
        // collectionItemName accepts only items whose XML name is also null; any component that is
        // not an item is refused.
        return (component instanceof StudioCollectionItem)
                && Objects.equals(collectionItemName, ((StudioCollectionItem) component).getXmlName());
    }
}
