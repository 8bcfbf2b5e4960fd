/*
 * Serializes chart components into XML under a "chart:" prefix whose namespace is declared once on
 * the document root. MapViewerModel and PivotTableModel use the generic child handling of
 * ComponentModel. Other charts keep their child markup as a raw XML string in the
 * CHART_CHILDREN_XML property. On writing, that XML is imported into the document, its attributes
 * are overwritten from the model's properties, and known attributes the model does not set are
 * stripped.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public abstract class ChartComponentModel extends ComponentModel {
    public static final String XMLNS = "xmlns:chart";

    /**
     * Attribute names stripped from imported chart XML when the model has no value for them;
     * subclasses can replace the set through getKnownProperties.
     */
    public static final Set<String> knownProperties = Sets.newHashSet("width", "height", "enable",
            "stylename", "datasource", "visible");

    @Override
    protected Element appendChild(Element parent, App project) {
        return DomUtil.appendChild(parent, appendChartXmlns(parent, project), "chart:" + getXmlName());
    }

    /**
     * The namespace is read from the xmlns:chart attribute of the root. When blank, it is derived
     * from the project's platform version (empty when project is null) and stored on the root, so
     * later calls reuse it.
     */
    private String appendChartXmlns(Element element, App project) {
        Element rootElement = element.getOwnerDocument().getDocumentElement();
        String chartXmlns = rootElement.getAttribute(XMLNS);
        if (StringUtils.isBlank(chartXmlns)) {
            String platformVersion = "";
            if (project != null) {
                Project metaProject = project.getBean(Project.class);
                platformVersion = ProjectGroups.formatPlatformVersion(metaProject.getBaseProjectsGroup().getPlatformVersion());
            }
            chartXmlns = XmlParser.getChartNamespace(platformVersion);
            rootElement.setAttribute(XMLNS, chartXmlns);
        }

        return chartXmlns;
    }

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory componentModelFactory, Set<String> knownTags, List<String> knownAttributes) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            super.createChildrenFromXml(element, componentModelFactory, knownTags, knownAttributes);
        } else {
            ComponentProperty p = GuiComponentProperties.CHART_CHILDREN_XML;
            String xml = p.fromXml(element);
            // Nothing is stored when CHART_CHILDREN_XML yields null, so the property stays absent.
            if (xml != null) {
                properties.put(p, new PropertyValue(xml));
            }
        }
    }

    @Override
    protected Element _toXml(Element element, App project) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            return super._toXml(element, project);
        } else {
            String chartChildrenXml = getStringProperty(GuiComponentProperties.CHART_CHILDREN_XML);

            // With no stored chart XML the generic serialization is used.
            if (StringUtils.isBlank(chartChildrenXml)) {
                return super._toXml(element, project);
            } else {
                Element chartElement = XmlParser.parse(chartChildrenXml, false).getDocumentElement();
                // importNode with a deep copy is needed because the parsed element belongs to a
                // different document.
                Element targetElement = (Element) element.appendChild(element.getOwnerDocument().importNode(chartElement, true));

                // The imported element was not created through appendChild, so the namespace
                // declaration on the root is ensured here.
                appendChartXmlns(element, project);
                if (!Strings.isNullOrEmpty(componentId)) {
                    targetElement.setAttribute("id", componentId);
                }

                Set<String> setProperties = new HashSet<>();
                for (ComponentProperty property : properties.keySet()) {
                    if (property == GuiComponentProperties.CHART_CHILDREN_XML) {
                        continue;
                    }
                    setProperties.add(property.getProperty());
                    PropertyValue propertyValue = properties.get(property);
                    property.toXml(targetElement, propertyValue, this, project);

                    // Reads as (default and not OVERRIDDEN) or INHERITED. toXml skipped such
                    // values, but the imported XML may still carry the attribute, so it is removed
                    // here; a default-valued property in state OVERRIDDEN keeps its attribute.
                    if (property.isDefaultValue(propertyValue.getValue(), this) && propertyValue.getState() != InheritanceState.OVERRIDDEN
                            || propertyValue.getState() == InheritanceState.INHERITED)
                        targetElement.removeAttribute(property.getProperty());
                }
                //--- Delete unset chart properties attributes from target element
                for (String knownProperty : getKnownProperties()) {
                    // Example: if the imported XML has height="200" but the model holds no height
                    // property, the height attribute is removed.
                    if (!setProperties.contains(knownProperty))
                        targetElement.removeAttribute(knownProperty);
                }

                addIndexAttribute(targetElement, project);

                return targetElement;
            }
        }
    }

    protected Set<String> getKnownProperties() {
        return knownProperties;
    }
}
