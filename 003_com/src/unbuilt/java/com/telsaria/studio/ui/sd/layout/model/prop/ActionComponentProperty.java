/*
 * Offers the action ids that a component property can reference, as a strict list of options. The
 * list holds an empty entry, the screen's own action ids, and "componentId.actionId" for each
 * action of every component with an id that holds actions in the layout containing the component.
 * Reading the value turns null into an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.ActionDescriptor;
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

    public ActionComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, defaultValue, componentClass);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        // STRICT, so only the ids from getOptions are accepted.
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // TreeMap keeps the options sorted by key, so the empty choice sorts first. For screen
        // action "save" and table "t1" with action "create", the order is "", "save", "t1.create".
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");

        fillFromScreen(screen, options);
        // Screen actions are added first; a component entry with the same key would replace the
        // screen entry.
        fillFromComponents(component, options);

        return options;
    }

    private void fillFromScreen(Screen screen, Map<Object, String> options) {
        for (ActionDescriptor action : screen.getActions()) {
            options.put(action.getId(), action.getId());
        }
    }

    /**
     * When no enclosing Layout is found, only the screen actions and the empty choice are offered.
     */
    private void fillFromComponents(Component component, Map<Object, String> options) {
        Layout layout = ModelHelper.findLayout(component);
        if (layout != null) {
            iterateContainer(layout, options);
        }
    }

    private void iterateContainer(ComponentContainer cc, final Map<Object, String> options) {
        ModelHelper.acceptChildrenRecursively(cc, new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component component) {
                if (component instanceof GuiComponent.ActionsHolder && component instanceof GuiComponent) {
                    GuiComponent guiComponent = (GuiComponent) component;
                    // Components without an id are skipped, because their actions cannot be
                    // addressed by a prefix.
                    if (!Strings.isNullOrEmpty(guiComponent.getComponentId())) {

                        String prefix = guiComponent.getComponentId() + ".";
                        for (ActionDescriptor descriptor : ((GuiComponent.ActionsHolder) component).getActions()) {
                            String value = prefix + descriptor.getId();
                            options.put(value, value);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "", which matches the blank option key.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
