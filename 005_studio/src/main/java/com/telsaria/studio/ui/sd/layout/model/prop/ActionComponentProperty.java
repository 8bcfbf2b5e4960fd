/*
 * String property whose editor offers a fixed list of action ids. The list holds an empty entry,
 * every action declared on the screen, and every action of each component with an id in the
 * enclosing layout, written as componentId.actionId. Options go into a TreeMap, so they are sorted
 * and duplicate ids collapse into one entry.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Map;
import java.util.TreeMap;

public class ActionComponentProperty extends StringComponentProperty {

    public ActionComponentProperty(String property, Object defaultValue,
                                   Class<?> validBaseClass) {
        super(property, defaultValue, validBaseClass);
    }

    @Override
    public OptionsType getOptionsType() {
        // STRICT means the value must be one of the entries returned by getOptions.
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new TreeMap<>();
        // The empty key lets the user clear the value.
        result.put("", "");
        fillFromScreen(screen, result);
        fillFromComponents(component, result);
        return result;
    }

    private void fillFromScreen(Screen screen, Map<Object, String> result) {
        for (Action action : screen.getActions()) {
            result.put(action.getId(), action.getId());
        }
    }

    private void fillFromComponents(Component component, Map<Object, String> result) {
        // With no layout found, only the screen's actions are offered.
        Layout layout = ModelHelper.findLayout(component);
        if (layout != null) {
            iterateContainer(layout, result);
        }
    }

    private void iterateContainer(ComponentContainer container, Map<Object, String> result) {
        ModelHelper.acceptChildrenRecursively(container, new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component child) {
                if (child instanceof GuiComponent.ActionsHolder && child instanceof GuiComponent) {
                    GuiComponent guiComponent = (GuiComponent) child;
                    // Components without an id are skipped, since their actions could not be given
                    // a prefix.
                    if (!Strings.isNullOrEmpty(guiComponent.getComponentId())) {
                        // Example: a component with id "table" holding action "create" adds
                        // "table.create" as both key and label.
                        String prefix = guiComponent.getComponentId() + ".";
                        for (Action action : ((GuiComponent.ActionsHolder) child).getActions()) {
                            String id = prefix + action.getId();
                            result.put(id, id);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "" so that an unset value matches the empty option added in getOptions.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
