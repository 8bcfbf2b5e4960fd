/*
 * Runs the validation rules over a screen layout and gathers their messages. The root gets only
 * its root rules, and every nested component, found depth-first, gets the component rules. The
 * root's children are then checked again against the dialog rules through a ReadOnlyContainer
 * sized from the dialog options. Messages come out in that order: root, components in visit order,
 * then dialog.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LayoutChecker {
    protected List<ValidationRule> componentRules;
    protected List<ValidationRule> rootRules;
    protected List<ValidationRule> dialogRules;

    public LayoutChecker() {
        componentRules = new ArrayList<>();
        // The root itself never reaches these rules, since visitComponents visits only what a
        // container holds, not the container.
        componentRules.add(new NestedLayoutRule());
        componentRules.add(new ScrollBoxChecker());
        componentRules.add(new ContainerSizeChecker());
        componentRules.add(new AlignmentNestingChecker());
        componentRules.add(new CommonLayoutRule());

        rootRules = new ArrayList<>();
        rootRules.add(new CommonLayoutRule());

        dialogRules = new ArrayList<>();
        dialogRules.add(new DialogHeightChecker());
        dialogRules.add(new DialogWidthChecker());
    }

    /**
     * checkRoot returns a fresh ArrayList, so adding the dialog messages to it works even though
     * rules may return immutable lists.
     */
    public List<ValidationMessage> check(RootComponent rootComponent, DialogOptions dialogOptions) {
        List<ValidationMessage> messages = checkRoot(rootComponent.getRoot());
        messages.addAll(checkDialog(rootComponent.getRoot(), dialogOptions));

        return messages;
    }

    private List<ValidationMessage> checkRoot(Component root) {
        List<ValidationMessage> messages = new ArrayList<>();

        for (ValidationRule rule : rootRules) {
            messages.addAll(rule.check(root, "window"));
        }

        // The root must be a Container or this cast throws ClassCastException; the same holds in
        // checkDialog.
        visitComponents(((Container) root), (component, containerId) -> {
            for (ValidationRule rule : componentRules) {
                messages.addAll(rule.check(component, containerId));
            }
        });

        return messages;
    }

    private List<ValidationMessage> checkDialog(Component root, DialogOptions dialogOptions) {
        List<ValidationMessage> messages = new ArrayList<>();
        ReadOnlyContainer readOnlyContainer = new ReadOnlyContainer((Container) root, dialogOptions);
        for (ValidationRule rule : dialogRules) {
            messages.addAll(rule.check(readOnlyContainer, "window"));
        }
        return messages;
    }

    private static void visitComponents(Container container, ComponentVisitor visitor) {
        visitComponents(container, visitor, "");
    }

    private static void visitComponents(Container container, ComponentVisitor visitor, String containerId) {
        Collection<GuiComponent> ownComponents = container.getOwnComponents();
        for (GuiComponent component : ownComponents) {
            String componentId = component.getComponentId();
            // The id falls back first to a Button's action, then to the simple class name, so an
            // unnamed component is still named in messages.
            if (componentId == null && component instanceof Button && (((Button) component).getAction() != null)) {
                componentId = ((Button) component).getAction();
            }
            if (componentId == null) {
                componentId = component.getClass().getSimpleName();
            }
            // The visitor gets the component's own qualified id, which rules print as the
            // container name.
            visitor.visit(component, containerId + componentId);

            if (component instanceof Container) {
                // only frames add their id as a prefix for nested components
                String nextContainerId = component instanceof IFrame ? (containerId + componentId + ".") : containerId;
                visitComponents((Container) component, visitor, nextContainerId);
            }
        }
    }


}
