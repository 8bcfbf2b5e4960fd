/*
 * Top-level tree node for one Target, holding that target's install points and the first segments
 * of their component ids. getCaption supplies the label shared by the renderer and speed search.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate;

import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.TreeChooser;
import com.intellij.util.containers.FactoryMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

class GroupNode extends TreeChooser.Node {

    private static final long serialVersionUID = -1053845168146050854L;

    /**
     * Decides both the caption here and the documentation text the step shows when this group is
     * selected.
     */
    final Target type;

    /**
     * Keyed by the first segment of a component id. Getting an absent key builds a ComponentNode
     * and adds it as a child, so points sharing a first segment share one node.
     */
    Map<String, ComponentNode> componentNodes = FactoryMap.create(this::createChild);

    GroupNode(@Nullable DefaultMutableTreeNode parent, Target type) {
        super(parent);
        this.type = type;
    }

    /**
     * A target not covered by the switch leaves the caption empty, so such a group is rendered
     * with no label.
     */
    String getCaption() {
        String caption = "";
        switch (type) {
            case COMPONENT:
                caption = "Components delegates";
                break;
            case CONTROLLER:
                caption = "Controller delegates";
                break;
            case PARENT_CONTROLLER:
                caption = "Parent controller delegates";
                break;
            case FRAME:
                caption = "Frame delegates";
                break;
            case DATA_LOADER:
                caption = "Data loaders delegates";
                break;
            case DATA_CONTAINER:
                caption = "Data containers delegates";
                break;
            case DATA_CONTEXT:
                caption = "Data context delegates";
                break;
        }
        return caption;
    }

    @Override
    protected List<String> getSpeedSearchMatchingParts() {
        return Collections.singletonList(getCaption());
    }

    private ComponentNode createChild(String s) {
        ComponentNode node = new ComponentNode(s);
        add(node);
        return node;
    }
}
