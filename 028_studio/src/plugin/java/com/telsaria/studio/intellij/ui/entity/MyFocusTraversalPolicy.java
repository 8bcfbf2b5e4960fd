/*
 * A focus traversal policy whose starting component in a focus cycle is whatever the given
 * EntityPropertiesPanel reports as preferred, leaving all other traversal to
 * LayoutFocusTraversalPolicyExt.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.openapi.wm.ex.LayoutFocusTraversalPolicyExt;

import java.awt.Component;
import java.awt.Container;

class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicyExt {
    final EntityPropertiesPanel entityPropertiesPanel;

    MyFocusTraversalPolicy(EntityPropertiesPanel entityPropertiesPanel) {
        this.entityPropertiesPanel = entityPropertiesPanel;
    }

    public final Component getDefaultComponentImpl(Container focusCycleRoot) {
        return entityPropertiesPanel.getPreferredFocusedComponent();
    }
}
