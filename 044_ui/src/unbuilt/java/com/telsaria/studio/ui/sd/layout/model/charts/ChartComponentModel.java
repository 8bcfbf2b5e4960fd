/*
 * Base for chart-type layout components whose tags are written under a chart namespace declared on
 * the file's root tag. On first use the namespace URI is derived from the platform's major.minor
 * version and stored on the root, and later charts reuse it. Map viewer and pivot table models
 * build and write children the generic way. Every other chart keeps its whole child XML as one raw
 * string property and rebuilds its tag from that text on save, then lays the edited attributes
 * over it.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class ChartComponentModel extends ComponentModel {

    public static final String XMLNS = "xmlns:chart";

    /**
     * Attributes a chart tag may carry over from its stored text; on save, any of these without a
     * matching model property is removed. Subclasses can widen the set through getKnownProperties.
     */
    public static final Set<String> knownProperties = Sets.newHashSet("width", "height", "enable", "stylename", "datasource", "visible");

    @Override
    protected XmlTag appendChild(XmlTag parent) {
        String xmlns = appendChartXmlns(parent);
        return CubaXmlUtil.addSubTag(parent, xmlns, getXmlName());
    }

    /**
     * Returns null when the parent has no file root tag; otherwise it returns the root's existing
     * namespace URI or the one it has just set.
     */
    private String appendChartXmlns(XmlTag parent) {
        XmlTag root = CubaXmlUtil.getFileRootTag(parent);
        if (root == null)
            return null;
        String xmlns = root.getAttributeValue(XMLNS);
        if (StringUtils.isBlank(xmlns)) {
            String version = PlatformVersion.getVersion(StudioProject.getInstance(parent.getProject()).getProject());
            xmlns = StudioXml.getChartNamespace(PlatformVersion.getMajorMinor(version));
            root.setAttribute(XMLNS, xmlns);
        }
        return xmlns;
    }

    @Override
    protected void createChildrenFromXml(XmlTag xmlTag, ComponentModelFactory componentModelFactory,
                                         Set<String> usedTag, List<String> descriptionErrors) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            super.createChildrenFromXml(xmlTag, componentModelFactory, usedTag, descriptionErrors);
        } else {
            // Child markup is kept verbatim as one string and not turned into child models, so
            // nested chart settings survive unchanged.
            ComponentProperty childrenProp = GuiComponentProperties.CHART_CHILDREN_XML;
            String xmlChildrenTags = (String) childrenProp.fromXml(xmlTag);

            if (xmlChildrenTags != null) {
                properties.put(childrenProp,
                        new PropertyValue(xmlChildrenTags));
            }
        }
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parent) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            return super._toXml(parent);
        } else {
            String subTags = getStringProperty(GuiComponentProperties.CHART_CHILDREN_XML);
            // Without stored markup, generic serialization is used instead.
            if (StringUtils.isBlank(subTags)) {
                return super._toXml(parent);
            }
            // The tag is rebuilt from the stored text, so it holds whatever attributes and
            // children that text had until the steps below overwrite or remove them.
            XmlTag xmlElement = XmlElementFactory.getInstance(parent.getProject()).createTagFromText(subTags);
            XmlTag xmlTag = parent.addSubTag(xmlElement, false);
            appendChartXmlns(parent);
            if (!Strings.isNullOrEmpty(componentId))
                xmlTag.setAttribute("id", componentId);
            Set<String> addedAttributes = new HashSet<>();
            for (ComponentProperty componentProperty : getOrderedPropertyKeys()) {
                if (componentProperty == GuiComponentProperties.CHART_CHILDREN_XML)
                    continue;
                addedAttributes.add(componentProperty.getProperty());
                PropertyValue propertyValue = properties.get(componentProperty);
                propertyToXml(xmlTag, componentProperty);
                // Each property is written first and then removed when it holds its default and
                // was not explicitly modified, or when its value is inherited from the parent;
                // e.g. a default width that was never edited leaves no attribute.
                if (componentProperty.isDefaultValue(propertyValue.getValue(), this)
                        && (propertyValue.getState() != InheritanceState.MODIFIED) ||
                        propertyValue.getState() == InheritanceState.PARENT) {
                    xmlTag.setAttribute(componentProperty.getProperty(), null);
                }
            }
            // Removes known attributes left in the stored text that are not among the model's
            // property keys, e.g. a height written in the text but absent from the properties.
            for (String knownAttribute : getKnownProperties()) {
                if (!addedAttributes.contains(knownAttribute))
                    xmlTag.setAttribute(knownAttribute, null);
            }
            addIndexAttribute(xmlTag);
            return xmlTag;
        }
    }

    protected Set<String> getKnownProperties() {
        return knownProperties;
    }
}
