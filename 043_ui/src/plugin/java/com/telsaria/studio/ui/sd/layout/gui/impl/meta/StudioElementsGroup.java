/*
 * Hidden meta component grouping StudioElement children under one XML name. It keeps XML naming, a
 * documentation link, a class name and a settable icon. It admits a child only if the child is a
 * StudioElement whose qualified class name has been registered with addAcceptedElementClass.
 * StudioComponent.getStudioElementsGroup finds instances among a container's direct children by
 * XML name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.EmptyVBoxComponent;
import com.vaadin.ui.Component;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class StudioElementsGroup extends EmptyVBoxComponent implements
        CssNotSupported,
        HasClassName,
        IdNotSupported,
        ResponsiveNotSupported,
        HasDocumentationURL,
        HasStudioElements,
        HasStudioIcon,
        HasXmlName {

    private String xmlName;
    private String xmlns;
    private String xmlnsPrefix;
    private String documentationURL;
    private String classQualifiedName;

    /**
     * Live set read by canContain; it starts empty, so nothing is accepted until classes are
     * added.
     */
    private Set<String> acceptedElementClasses = new HashSet<>();

    private Icon studioIcon;

    public StudioElementsGroup(String xmlName, String xmlns, String xmlnsPrefix, String documentationURL, String classQualifiedName) {
        this.xmlName = xmlName;
        this.xmlns = xmlns;
        this.xmlnsPrefix = xmlnsPrefix;
        this.documentationURL = documentationURL;
        this.classQualifiedName = classQualifiedName;

        // Not rendered on the canvas.
        setVisible(false);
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
        // The XML name stands in; no id property is consulted.
        return xmlName;
    }

    @Override
    public void addAcceptedElementClass(String elementClass) {
        acceptedElementClasses.add(elementClass);
    }

    @Override
    public Set<String> getAcceptedElementClasses() {
        return acceptedElementClasses;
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
    public void setStudioIcon(Icon studioIcon) {
        this.studioIcon = studioIcon;
    }

    @Override
    public boolean canContain(Component component) {
        // Same rule as the HasStudioElements default: components that are not StudioElement
        // instances and elements with unregistered class names are refused.
        return (component instanceof StudioElement)
                && getAcceptedElementClasses().contains(((StudioElement) component).getClassQualifiedName());
    }
}
