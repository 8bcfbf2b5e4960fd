/*
 * Leaf tree item that wraps one Screen together with the package node it was listed under, so
 * ScreenTree can answer getParent for screens.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.util.TreeNode;

class ScreenNode {

    private Screen screen;
    private TreeNode<Screen> parentNode;

    ScreenNode(Screen screen, TreeNode<Screen> parentNode) {
        this.screen = screen;
        this.parentNode = parentNode;
    }

    public Screen getScreen() {
        return screen;
    }

    public TreeNode<Screen> getParentNode() {
        return parentNode;
    }

    @Override
    public String toString() {
        return screen.toString();
    }

    /**
     * Equality and hash depend on the screen alone and ignore the parent node. As a result,
     * wrappers rebuilt on each getChildren call still match earlier ones.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScreenNode that = (ScreenNode) o;

        if (!screen.equals(that.screen)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return screen.hashCode();
    }
}
