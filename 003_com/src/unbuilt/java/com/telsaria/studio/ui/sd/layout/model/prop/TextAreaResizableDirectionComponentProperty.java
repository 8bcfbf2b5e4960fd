/*
 * Models the resizable direction of a TextArea as a strict choice among the ResizableDirection
 * constants. Reading accepts the current "resizableDirection" attribute or the older boolean
 * "resizable" attribute, with NONE as the fallback. Writing happens only for projects in the base
 * projects group, and it then drops the older attribute so only one form remains.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea.ResizableDirection;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class TextAreaResizableDirectionComponentProperty extends ComponentProperty {

    /**
     * Filled once per instance in the enum's declared order, with each constant keyed by itself
     * and labelled by its toString.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public TextAreaResizableDirectionComponentProperty() {
        super("resizableDirection", Type.OBJECT, ResizableDirection.NONE, TextArea.class);

        for (ResizableDirection resizableDirection : ResizableDirection.values()) {
            options.put(resizableDirection, resizableDirection.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof TextArea) {
            TextArea ta = (TextArea)component;
            return ta.getResizableDirection();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // Parsing value.toString() lets both a ResizableDirection and its string form be applied;
        // null leaves the component unchanged.
        if (component instanceof TextArea && value != null) {
            ((TextArea) component).setResizableDirection(ResizableDirection.parse(value.toString()));
        }
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        Project project = app.lookup(Project.class);
        // With no Project available, or one outside the base projects group, nothing at all is
        // written.
        if (project != null && ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())) {
            super._toXml(componentElement, value, app);
            componentElement.removeAttribute("resizable");
        }
    }

    @Override
    public ResizableDirection fromXml(Element componentElement) {
        String resizableDirection = componentElement.getAttribute("resizableDirection");

        if (StringUtils.isNotEmpty(resizableDirection)) {
            return ResizableDirection.parse(resizableDirection);
        }

        // Reached only when resizableDirection is missing or empty; getAttribute yields an empty
        // string for a missing attribute.
        String resizable = componentElement.getAttribute("resizable");
        if (StringUtils.isNotEmpty(resizable)) {
            // Boolean.parseBoolean is true only for "true" in any case, so for example "yes" is
            // passed to parse as false.
            return ResizableDirection.parse(Boolean.parseBoolean(resizable));
        }

        return ResizableDirection.NONE;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }
}
