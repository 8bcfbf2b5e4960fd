/*
 * String property that suggests action references for a component. The references come from the
 * screen's own actions and from the actions held by components in the window layout. All
 * suggestions go into one sorted set that also holds an empty entry. They are gathered inside
 * UiWrapper.runComponent for the component, and the layout walk is wrapped again for its
 * container. An unset value reads back as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ActionComponentProperty extends StringComponentProperty
{
    public ActionComponentProperty(final String property, final Object defaultValue, final Class<?> acceptedComponents) {
        super(property, defaultValue, acceptedComponents);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(final Component component, final Screen screen) {
        // A TreeSet both sorts its entries in natural String order and drops repeats.
        final Set<Object> actions = new TreeSet<>();
        // The empty string sorts first, giving a blank choice ahead of every id.
        actions.add("");
        UiWrapper.runComponent(component, () -> {
            this.fillFromScreen(component, actions);
            this.fillFromComponents(component, actions);
        });
        return actions;
    }

    private void fillFromScreen(final Component component, final Set<Object> actions) {
        final RootWindow rootWindow = RootWindow.getInstance(component);
        final Actions screenActions = rootWindow.getActions();
        if (screenActions != null) {
            // Screen-level actions add their bare component id, and blank ids are skipped.
            for (final Action action : screenActions.getActions()) {
                final String actionId = action.getComponentId();
                if (StringUtils.isNotBlank(actionId)) {
                    actions.add(actionId);
                }
            }
        }
    }

    private void fillFromComponents(final Component component, final Set<Object> actions) {
        final RootWindow rootWindow = ModelHelper.findRootWindowNN(component);
        final Layout layout = rootWindow.getLayout();
        if (layout != null) {
            this.iterateContainer(layout, actions);
        }
    }

    private void iterateContainer(final ComponentContainer container, final Set<Object> actions) {
        UiWrapper.runComponent(container, () -> ModelHelper.acceptChildrenRecursively(container, el -> {
            // A component must have both an id and the ActionsHolder role. Example: table1 holding
            // actions create and edit adds table1.create and table1.edit.
            if (el instanceof GuiComponent.ActionsHolder && el instanceof GuiComponent) {
                final GuiComponent guiComponent = (GuiComponent)el;
                final String componentId = guiComponent.getComponentId();
                if (!Strings.isNullOrEmpty(componentId)) {
                    final String prefix = componentId + ".";
                    for (final Object action : ((GuiComponent.ActionsHolder)el).getActionComponents()) {
                        actions.add(prefix + ((Action)action).getActionId());
                    }
                }
            }
            // The visitor returns true for every element, including the ones it skips.
            return true;
        }));
    }

    @Override
    protected String getStringValue(final Component component) {
        // Turning null into an empty string lets an unset value match the blank option that
        // getOptions adds.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
