/*
 * Models chart components of a screen layout and writes them as elements with the chart prefix.
 * When an element is written, the namespace URI is read from the root's xmlns:chart attribute. If
 * that is blank, it is built from the project's platform version and stored on the root, so later
 * chart elements reuse it. Chart types other than map viewer and pivot table keep their element as
 * raw XML in one property when read. On writing they replay that XML and then lay the edited
 * properties over it.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioXml;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ChartComponentModel extends ComponentModel {

    public static final String XMLNS = "xmlns:chart";

    /**
     * Attribute names stripped from the replayed XML when the model holds no value for them;
     * subclasses can supply another set through getKnownProperties.
     */
    public static final Set<String> knownProperties =
            Sets.newHashSet("width", "height", "enable", "stylename", "datasource", "visible");

    @Override
    protected Element appendChild(Element parentEl, App app) {
        String nsUri = appendChartXmlns(parentEl, app);
        return DomUtil.appendChild(parentEl, nsUri, "chart:" + getXmlName());
    }

    private String appendChartXmlns(Element element, App app) {
        Document doc = element.getOwnerDocument();
        Element rootElement = doc.getDocumentElement();
        // Reading the root first means only the first chart element written into a document
        // chooses the namespace; with no App the version passed on is empty.
        String xmlns = rootElement.getAttribute(XMLNS);
        if (StringUtils.isBlank(xmlns)) {
            String platformVersion = "";
            if (app != null) {
                Project project = app.getBean(Project.class);
                platformVersion = BaseProjectVersions.getMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
            }
            String defaultXmlns = StudioXml.getChartNamespace(platformVersion);
            rootElement.setAttribute(XMLNS, defaultXmlns);
            return defaultXmlns;
        }
        return xmlns;
    }

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> componentIds,
                                         List<String> tagsUsedByProperties) {
        // Map viewer and pivot table build child models the usual way; any other chart keeps the
        // whole element as a string in CHART_CHILDREN_XML, which _toXml later replays.
        if (!(this instanceof MapViewerModel) && !(this instanceof PivotTableModel)) {
            ComponentProperty property = GuiComponentProperties.CHART_CHILDREN_XML;
            String value = (String) property.fromXml(element);
            if (value != null) {
                properties.put(property, new PropertyValue(value));
            }
        } else {
            super.createChildrenFromXml(element, factory, componentIds, tagsUsedByProperties);
        }
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        if (!(this instanceof MapViewerModel) && !(this instanceof PivotTableModel)) {
            String xml = getStringProperty(GuiComponentProperties.CHART_CHILDREN_XML);
            // With no stored XML the generic writer builds the element instead.
            if (StringUtils.isBlank(xml)) {
                return super._toXml(parentEl, app);
            }

            // The stored element is parsed into its own document and has to be imported before it
            // can be appended under parentEl.
            Element element = StudioXml.parse(xml, false).getDocumentElement();
            Node importedNode = parentEl.getOwnerDocument().importNode(element, true);
            Element result = (Element) parentEl.appendChild(importedNode);

            // The namespace is ensured here because the imported element bypasses appendChild,
            // which otherwise sets it.
            appendChartXmlns(parentEl, app);

            if (!Strings.isNullOrEmpty(componentId)) {
                result.setAttribute("id", componentId);
            }

            Set<String> existProperties = new HashSet<>();
            for (ComponentProperty property : properties.keySet()) {
                if (property != GuiComponentProperties.CHART_CHILDREN_XML) {
                    existProperties.add(property.getProperty());
                    PropertyValue propertyValue = properties.get(property);
                    property.toXml(result, propertyValue, this, app);
                    // Precedence makes this (default and not MODIFIED) or PARENT, so an untouched
                    // default or an inherited value is dropped; removing after toXml also strips a
                    // copy that came in with the stored XML.
                    if (property.isDefaultValue(propertyValue.getValue(), this)
                            && propertyValue.getState() != InheritanceState.MODIFIED
                            || propertyValue.getState() == InheritanceState.PARENT) {
                        result.removeAttribute(property.getProperty());
                    }
                }
            }
            // Known attributes with no map entry are removed, so a width="300" left in the stored
            // XML disappears once the width property is absent.
            for (String knownProperty : getKnownProperties()) {
                if (!existProperties.contains(knownProperty)) {
                    result.removeAttribute(knownProperty);
                }
            }

            addIndexAttribute(result, app);
            return result;
        } else {
            return super._toXml(parentEl, app);
        }
    }

    protected Set<String> getKnownProperties() {
        return knownProperties;
    }
}
