/*
 * Focus traversal policy that always names the given editor's table as the default component to
 * focus.
 */
package com.telsaria.studio.intellij.util.swing;

import com.intellij.openapi.wm.ex.LayoutFocusTraversalPolicyExt;

import java.awt.Component;
import java.awt.Container;

class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicyExt {
    final MasterDetailsEditor editor;

    MyFocusTraversalPolicy(MasterDetailsEditor editor) {
        this.editor = editor;
    }

    /**
     * The cycle root argument is ignored.
     */
    protected Component getDefaultComponentImpl(Container focusCycleRoot) {
        return editor.table;
    }
}
