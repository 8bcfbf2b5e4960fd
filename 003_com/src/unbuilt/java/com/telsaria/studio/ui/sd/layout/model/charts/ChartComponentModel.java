/*
 * Writes chart components into a layout XML document as elements with a "chart:" prefix, and
 * declares the chart namespace on the document root the first time it is needed. Map viewer and
 * pivot table models build and parse their children the same way as other components. Every other
 * chart keeps its whole child XML as one raw string property. On output, that string is parsed
 * again and imported into the target document. The model's own properties are then written over
 * it, and attributes that are default, inherited or no longer set are removed.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.R;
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
    /**
     * Name of the root attribute that declares the chart prefix; appendChartXmlns reads it to tell
     * whether the declaration already exists.
     */
    public static final String XMLNS = "xmlns:chart";

    /**
     * Attribute names that _toXml strips from imported chart XML when no property in the model
     * wrote them; subclasses can widen the set through getKnownProperties.
     */
    public static final Set<String> knownProperties = Sets.newHashSet("width", "height", "enable", "stylename", "datasource", "visible");

    @Override
    protected Element appendChild(Element root, App app) {
        // The namespace URI is resolved first, so the new element is created in the chart
        // namespace under the "chart:" prefix.
        return DomUtil.appendChild(root, appendChartXmlns(root, app), "chart:" + getXmlName());
    }

    /**
     * Returns the chart namespace URI, writing it onto the document element only when that
     * attribute is blank, so repeated calls reuse the first value.
     */
    private String appendChartXmlns(Element root, App app) {
        Element documentElement = root.getOwnerDocument().getDocumentElement();
        String xmlns = documentElement.getAttribute(XMLNS);
        if (StringUtils.isBlank(xmlns)) {
            String platformVersion = "";
            // With no App, the platform version stays empty and R.chartNamespace is called with
            // "".
            if (app != null) {
                platformVersion = ProjectGroups.platformNamespace(app.get(Project.class).getBaseProjectsGroup().getPlatformVersion());
            }
            xmlns = R.chartNamespace(platformVersion);
            documentElement.setAttribute(XMLNS, xmlns);
        }
        return xmlns;
    }

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> allKnownMetaProperties, List<String> allComponentIds) {
        // These two chart types hold structured child models, so they use the generic child
        // parsing; every other chart stores its children verbatim.
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            super.createChildrenFromXml(element, factory, allKnownMetaProperties, allComponentIds);
        } else {
            ComponentProperty prop = GuiComponentProperties.CHART_CHILDREN_XML;
            String xml = (String) prop.fromXml(element);
            // When the property yields null, nothing is stored, and _toXml later falls back to the
            // generic output.
            if (xml != null) {
                properties.put(prop, new PropertyValue(xml));
            }
        }
    }

    @Override
    protected Element _toXml(Element element, App app) {
        if (this instanceof MapViewerModel || this instanceof PivotTableModel) {
            return super._toXml(element, app);
        }

        String xml = getStringProperty(GuiComponentProperties.CHART_CHILDREN_XML);
        // Without stored raw XML there is nothing to import, so the element is built the generic
        // way.
        if (StringUtils.isBlank(xml)) {
            return super._toXml(element, app);
        }

        // The stored string is parsed into its own document, so its root must be imported before
        // it can be attached under element.
        Element newXml = R.parseXml(xml, false).getDocumentElement();
        Element el = (Element) element.appendChild(
                element.getOwnerDocument().importNode(newXml, true));
        // The namespace is ensured after the import because the imported subtree may use the chart
        // prefix while the root does not declare it yet.
        appendChartXmlns(element, app);

        if (!Strings.isNullOrEmpty(componentId))
            el.setAttribute("id", componentId);

        // Collects the attribute name of each property written below; the known-properties pass
        // uses it to find attributes the model no longer sets.
        Set<String> visited = new HashSet<>();
        for (Object obj : properties.keySet()) {
            if (obj == GuiComponentProperties.CHART_CHILDREN_XML) {
                continue;
            }
            ComponentProperty componentProperty = (ComponentProperty) obj;
            visited.add(componentProperty.getProperty());
            PropertyValue propertyValue = properties.get(componentProperty);
            componentProperty.toXml(
                    el, propertyValue, this, app);

            // An attribute is removed when its value is inherited from the parent, or when it
            // equals the default and was not explicitly modified. For example, a default width
            // with state MODIFIED is kept, while any PARENT value is always dropped.
            if (componentProperty.isDefaultValue(propertyValue.getValue(), this) && propertyValue.getState() != InheritanceState.MODIFIED
                    || propertyValue.getState() == InheritanceState.PARENT) {
                el.removeAttribute(componentProperty.getProperty());
            }
        }

        // Attributes left over from the raw XML are cleared. If the imported XML has width="200"
        // but the model has no width property, width is removed.
        for (String notExistedProp : getKnownProperties()) {
            if (!visited.contains(notExistedProp)) {
                el.removeAttribute(notExistedProp);
            }
        }

        addIndexAttribute(el, app);
        return el;
    }

    /**
     * Hook for subclasses that need a different set of attributes stripped on output.
     */
    protected Set<String> getKnownProperties() {
        return knownProperties;
    }
}
