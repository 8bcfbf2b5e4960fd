/*
 * Base model for chart components, whose XML tags use a chart namespace prefix declared on the
 * file's root tag. Map viewer and pivot table models use the generic child handling. Every other
 * chart keeps its whole child XML as one raw string property. createChildrenFromXml reads that
 * string, and _toXml parses it back into a tag and lays the model's own attributes over it.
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
     * Attribute names a chart tag may carry. On write, any of these that no ordered property wrote
     * is removed from the tag rebuilt from stored text.
     */
    public static final Set<String> knownProperties = Sets.newHashSet("width", "height", "enable", "stylename", "datasource", "visible");

    @Override
    protected XmlTag appendChild(XmlTag parent) {
        // The namespace comes from appendChartXmlns and is null when the parent has no file root
        // tag.
        return CubaXmlUtil.addSubTag(parent, appendChartXmlns(parent), getXmlName());
    }

    /**
     * Returns the chart namespace already declared on the root tag. If none is declared, it
     * declares one derived from the project's platform major.minor version and returns that. A
     * non-blank declaration is never replaced.
     */
    private String appendChartXmlns(XmlTag parent) {
        XmlTag rootTag = CubaXmlUtil.getFileRootTag(parent);
        if (rootTag == null) {
            return null;
        } else {
            String version = rootTag.getAttributeValue(XMLNS);
            if (StringUtils.isBlank(version)) {
                String chartNamespace = StudioXml.getChartNamespace(PlatformVersion.getMajorMinorNN(PlatformVersion.getVersion(StudioProject.getInstance(parent.getProject()).getProject())));
                rootTag.setAttribute(XMLNS, chartNamespace);
                return chartNamespace;
            }
            return version;
        }
    }

    // chart only flow.

    @Override
    protected void createChildrenFromXml(XmlTag xml, ComponentModelFactory factory, Set<String> ids, List<String> aliens) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            super.createChildrenFromXml(xml, factory, ids, aliens);
        } else {
            ComponentProperty chartsChildrenProp = GuiComponentProperties.CHART_CHILDREN_XML;
            // Child tags are not turned into models; the text is stored as a property and
            // re-emitted by _toXml.
            String xmlChildren = (String) chartsChildrenProp.fromXml(xml);
            if (xmlChildren != null) {
                properties.put(chartsChildrenProp, new PropertyValue(xmlChildren));
            }
        }
    }

    @Override
    @NotNull
    protected XmlTag _toXml(XmlTag parent) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            return super._toXml(parent);
        } else {
            String xmlChildren = getStringProperty(GuiComponentProperties.CHART_CHILDREN_XML);
            // Without stored child XML the chart is written the generic way.
            if (StringUtils.isBlank(xmlChildren))
                return super._toXml(parent);

            XmlElementFactory elementFactory = XmlElementFactory.getInstance(parent.getProject());
            XmlTag element = elementFactory.createTagFromText(xmlChildren);
            // The tag built from the stored text becomes the chart element, so its attributes are
            // the starting point that the loop below overwrites or clears.
            XmlTag target = parent.addSubTag(element, false);

            // Called for its side effect: it makes sure the root declares the chart namespace, as
            // appendChild does.
            appendChartXmlns(parent);

            if (!Strings.isNullOrEmpty(componentId)) {
                target.setAttribute("id", componentId);
            }

            Set<String> writtenProperties = new HashSet<>();
            for (ComponentProperty property : getOrderedPropertyKeys()) {
                // The raw XML is the element itself, not an attribute.
                if (property == GuiComponentProperties.CHART_CHILDREN_XML) {
                    continue;
                }

                writtenProperties.add(property.getProperty());

                PropertyValue propertyValue = properties.get(property);
                propertyToXml(target, property);

                // After writing, the attribute is removed again when the value equals the default
                // and was not marked modified, or when its state is PARENT. Only explicitly set
                // values stay on the tag.
                if ((property.isDefaultValue(propertyValue.getValue(), this) && (propertyValue.getState() != InheritanceState.MODIFIED))
                        || propertyValue.getState() == InheritanceState.PARENT) {
                    target.setAttribute(property.getProperty(), null);
                }
            }

            // Clears known attributes left over from the stored text that no property covered. For
            // example, a 'height' in the text with no height property among the ordered keys is
            // removed.
            for (String knownProperty : getKnownProperties()) {
                if (!writtenProperties.contains(knownProperty)) {
                    target.setAttribute(knownProperty, null);
                }
            }

            addIndexAttribute(target);

            return target;
        }
    }

    protected Set<String> getKnownProperties() {
        return knownProperties;
    }
}
