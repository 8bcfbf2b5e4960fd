/*
 * Inserts the item selected in the palette's item list into the first selected node of the
 * component hierarchy. It builds a fresh component through the palette, passes it to the
 * hierarchy's drop handler under UiWrapper.runComponent for the target component, and notifies the
 * hierarchy only when that drop succeeds. The action is bound to plain Enter and is always
 * enabled.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.google.common.base.Preconditions;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.vaadin.ui.Component;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class AddToDesignAction extends AnAction {
    final ComponentPalette palette;

    AddToDesignAction(ComponentPalette palette) {
        super("Add to Design");
        this.palette = palette;
        // Plain Enter with no modifiers. The palette separately binds the same key on its item
        // list, so both routes lead to addComponentToModel.
        CustomShortcutSet shortcutSet = new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        setShortcutSet(shortcutSet);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        addComponentToModel();
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        // Enabled unconditionally because addComponentToModel already does nothing when no item or
        // no tree node is selected.
        event.getPresentation().setEnabled(true);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    private void addComponentToModel() {
        Item item = palette.myItemList.getSelectedValue();
        if (item != null) {
            ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(palette.project);

            // Only the first selected ComponentTreeNode becomes the target, and an empty selection
            // leaves the design untouched.
            StreamEx.of(componentHierarchy.getSelectedNodes(ComponentTreeNode.class, null))
                    .findFirst()
                    .ifPresent(targetNode -> {
                        // The component is created before the target component is checked. When
                        // the node has no component, the new instance is dropped unused.
                        Component vaadinComponent = palette.createComponent(item);
                        Component targetComponent = targetNode.getComponent();
                        if (targetComponent != null) {
                            UiWrapper.runComponent(targetComponent, () -> {
                                ComponentHierarchyDropHandler dropHandler = componentHierarchy.getDropHandler();
                                Preconditions.checkNotNull(dropHandler, "Component Hierarchy Drop Handler is null");
                                boolean addResult = dropHandler.handleDropFromComponentPalette(targetNode, vaadinComponent, -1);
                                // postAddedComponent runs only when the drop handler reports that
                                // the component was actually added.
                                if (addResult) {
                                    componentHierarchy.postAddedComponent(targetNode);
                                }
                            });
                        }
                    });
        }

    }

}
