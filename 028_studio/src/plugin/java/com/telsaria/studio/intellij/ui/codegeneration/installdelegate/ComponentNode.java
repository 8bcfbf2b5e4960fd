/*
 * Tree node for one segment of a dotted component id, building child segment nodes on demand
 * beneath itself.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate;

import com.telsaria.studio.intellij.ui.TreeChooser;
import com.intellij.util.containers.FactoryMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class ComponentNode extends TreeChooser.Node {

    String componentId;

    /**
     * Getting a missing id calls createChild, which creates the node and attaches it, so each
     * segment name appears once under this node.
     */
    Map<String, ComponentNode> componentNodes = FactoryMap.create(this::createChild);

    public ComponentNode(String componentId) {
        this.componentId = componentId;
    }

    @Override
    protected List<String> getSpeedSearchMatchingParts() {
        return Collections.singletonList(componentId);
    }

    private ComponentNode createChild(String s) {
        ComponentNode node = new ComponentNode(s);
        add(node);
        return node;
    }
}
