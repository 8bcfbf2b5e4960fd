package com.telsaria.studio.intellij.ui.view.config;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node bound to one DOM element. Children are looked up with equals on that element, so
 * domElement must not be null.
 */
class ViewConfigTreeModel$Node<T> extends DefaultMutableTreeNode {

    protected final T domElement;

    ViewConfigTreeModel$Node(T domElement) {
        super();
        this.domElement = domElement;
    }

    @SuppressWarnings("unchecked")
    final <T> ViewConfigTreeModel$Node<T> getNodeByDomElement(T element) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewConfigTreeModel$Node<?> childNode = (ViewConfigTreeModel$Node<?>) getChildAt(i);
            if (childNode.domElement.equals(element)) {
                return (ViewConfigTreeModel$Node<T>) childNode;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    final <T> ViewConfigTreeModel$Node<T> getNodeByDomElementRecursive(T element) {
        ViewConfigTreeModel$Node<T> child = getNodeByDomElement(element);
        if (child != null) {
            return child;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ViewConfigTreeModel$Node<?> childNode = (ViewConfigTreeModel$Node<?>) getChildAt(i);
            child = (ViewConfigTreeModel$Node<T>) childNode.getNodeByDomElementRecursive(element);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
