/*
 * Property whose value names an action. Its sorted option list holds an empty entry, the ids of
 * the screen-level actions and, for each component that holds actions and has an id, entries of
 * the form componentId.actionId. Screen actions come from the root window, and components from a
 * recursive walk of the root window's layout.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper.ComponentVisitor;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class ActionComponentProperty extends StringComponentProperty {


    public ActionComponentProperty(String property, Object defaultValue, Class<?> validComponent) {
        super(property, defaultValue, validComponent);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // The TreeMap keeps options sorted by text; the empty entry sorts first, and a repeated id
        // overwrites itself with the same string.
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");
        fillFromScreen(component, options);
        fillFromComponents(component, options);
        return options;
    }

    private void fillFromScreen(Component component, Map<Object, String> options) {
        RootWindow window = RootWindow.getInstance(component);
        Actions actions = window.getActions();
        if (actions != null) {
            for (Action action : actions.getActions()) {
                String id = action.getComponentId();
                // Actions without an id cannot be referenced and are skipped.
                if (StringUtils.isNotBlank(id)) {
                    options.put(id, id);
                }
            }
        }
    }

    private void fillFromComponents(Component component, Map<Object, String> options) {
        Layout layout = ModelHelper.findRootWindowNN(component).getLayout();
        // A window without a layout adds no component actions.
        if (layout != null) {
            iterateContainer(layout, options);
        }
    }

    private void iterateContainer(ComponentContainer container, Map<Object, String> options) {
        ModelHelper.acceptChildrenRecursively(container, new ComponentVisitor() {
            @Override
            public void visit(Component component) {
                if (component instanceof ActionsHolder && component instanceof GuiComponent) {
                    GuiComponent guiComponent = (GuiComponent) component;
                    String id = guiComponent.getComponentId();
                    if (!Strings.isNullOrEmpty(id)) {
                        // Example: a table "usersTable" holding action "create" yields the option
                        // "usersTable.create"; holders with no id add nothing.
                        id += ".";
                        List<com.telsaria.studio.backend.model.Action> actions = ((ActionsHolder) component).getActions();
                        for (com.telsaria.studio.backend.model.Action action : actions) {
                            String actionId = id + action.getId();
                            options.put(actionId, actionId);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected String getStringValue(Component component) {
        // A missing value is reported as an empty string so it matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
