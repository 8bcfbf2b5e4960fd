/*
 * Offers free-text options for naming an action. These are the screen-level action ids from the
 * root window, plus "componentId.actionId" for every component with an id that holds its own
 * actions. All ids are gathered inside UiWrapper.runComponent into a sorted set that starts with
 * an empty entry, so no action can be chosen. A null stored value is shown as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Property for actions.
 */
public class ActionComponentProperty extends StringComponentProperty {

    public ActionComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component parentComponent, Screen model) {
        // The TreeSet sorts and removes duplicates, and "" sorts first. For example, screen action
        // "save" and table "orders" with action "create" give "", "orders.create", "save".
        Set<Object> actions = new TreeSet<>();
        actions.add("");
        UiWrapper.runComponent(parentComponent, () -> {
            fillFromScreen(parentComponent, actions);
            fillFromComponents(parentComponent, actions);
        });
        return actions;
    }

    private void fillFromScreen(Component parentComponent, Set<Object> actions) {
        RootWindow rootWindow = RootWindow.getInstance(parentComponent);
        Actions screenActions = rootWindow.getActions();
        if (screenActions != null) {
            for (Action action : screenActions.getActions()) {
                String actID = action.getComponentId();
                // Screen actions without an id cannot be referenced and are skipped.
                if (StringUtils.isNotBlank(actID)) {
                    actions.add(actID);
                }
            }
        }
    }

    private void fillFromComponents(Component parentComponent, Set<Object> actions) {
        RootWindow rootWindow = ModelHelper.findRootWindowNN(parentComponent);
        Layout layout = rootWindow.getLayout();
        // When the root window has no layout, only screen-level actions are offered.
        if (layout != null) {
            iterateContainer(layout, actions);
        }
    }

    private void iterateContainer(ComponentContainer parentComponent, Set<Object> actions) {
        // Every descendant of the layout is visited, not only its direct children.
        UiWrapper.runComponent(parentComponent, () ->
                ModelHelper.acceptChildrenRecursively(parentComponent, component -> {
                    // A component needs both the actions-holder and the GuiComponent type. One
                    // without an id is skipped, because its actions cannot be prefixed.
                    if (component instanceof GuiComponent$ActionsHolder
                            && component instanceof GuiComponent) {
                        GuiComponent guiComponent = (GuiComponent) component;
                        if (!Strings.isNullOrEmpty(guiComponent.getComponentId())) {
                            String prefix = guiComponent.getComponentId() + ".";
                            GuiComponent$ActionsHolder holder = (GuiComponent$ActionsHolder) component;
                            for (com.telsaria.studio.backend.model.Action action : holder.getActions()) {
                                actions.add(prefix + action.getId());
                            }
                        }
                    }
                }));
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
