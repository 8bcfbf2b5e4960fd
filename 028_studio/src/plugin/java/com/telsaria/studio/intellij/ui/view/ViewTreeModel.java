/*
 * Shows a view's properties as a checkable Swing tree whose check and enable state lives in the
 * ViewBuilder, not in the nodes. The model's top-level children come from the view's properties,
 * and each checked node lists its sub-properties as children. Rebuilds reuse existing nodes keyed
 * by property FQN, so only added and removed nodes fire structure events. System properties get
 * nodes only while showSystemProperties is set; while systemProperties is set, top-level system
 * nodes are forced checked and disabled. A ViewPropertiesListener attached to this model
 * republishes the builder's result on each tree event, so any check change that updates nodes also
 * updates propertiesModel.
 */
package com.telsaria.studio.intellij.ui.view;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.util.Consumer;
import com.intellij.util.ui.tree.TreeModelAdapter;
import com.jgoodies.binding.value.AbstractValueModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.Nullable;

public class ViewTreeModel extends DefaultTreeModel {
    /**
     * Displayed top-level nodes keyed by property FQN; rebuilt on each update, so hidden
     * properties have no entry.
     */
    private Map<String, ViewTreeNode> nodeMap = new LinkedHashMap<>();
    private View view;
    AbstractValueModel propertiesModel;
    ViewBuilder viewBuilder;
    private final TreeModelAdapter treeModelListener
        = new ViewPropertiesListener(this);
    private List<String> customIdAttributeNames;
    /**
     * Read by ViewTreeNode.update as well, so the same filter applies at every depth.
     */
    boolean showSystemProperties;
    /**
     * When set, system properties are forced checked and disabled; see
     * handleSystemPropertiesChanged.
     */
    private boolean systemProperties;

    public ViewTreeModel(AbstractValueModel propertiesModel,
                         ViewBuilder viewBuilder,
                         List<String> customIdAttributeNames,
                         boolean showSystemProperties,
                         boolean systemProperties) {
        // The root is a plain node with no property; only its children are ViewTreeNodes.
        super(new DefaultMutableTreeNode());
        this.propertiesModel = propertiesModel;
        this.viewBuilder = viewBuilder;
        this.view = viewBuilder.displayView();
        this.customIdAttributeNames = customIdAttributeNames;
        this.showSystemProperties = showSystemProperties;
        this.systemProperties = systemProperties;
        // Nodes are built and system flags applied before the listener is attached, so events
        // fired during construction do not write to propertiesModel.
        update();
        handleSystemPropertiesChanged();
        addTreeModelListener(treeModelListener);
    }

    public void replaceViewBuilder(ViewBuilder viewBuilder) {
        this.viewBuilder = viewBuilder;
        this.view = viewBuilder.displayView();
        // The listener is detached while nodes are rebuilt for the new builder, so those events do
        // not reach propertiesModel; it is reattached afterwards.
        removeTreeModelListener(treeModelListener);
        update();
        handleSystemPropertiesChanged();
        addTreeModelListener(treeModelListener);
    }

    public void update() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        // existing nodes are reused by FQN; whatever is left over afterwards gets removed
        Map<String, ViewTreeNode> prevNodes = new LinkedHashMap<>(nodeMap);
        nodeMap.clear();

        for (View.Property property : view.getProperties()) {
            // A hidden system property gets no node; if it had one, the node stays in prevNodes
            // and is removed below.
            if (!isSystem(property, view.getEntity()) || showSystemProperties) {
                // Removing from prevNodes marks the node as kept; its property is replaced and its
                // children are rebuilt recursively.
                ViewTreeNode oldNode = prevNodes.remove(property.getFqn());
                if (oldNode != null) {
                    oldNode.property = property;
                    oldNode.update();
                    nodeMap.put(property.getFqn(), oldNode);
                } else {
                    ViewTreeNode currentNode = new ViewTreeNode(this, property);
                    nodeMap.put(property.getFqn(), currentNode);
                    root.add(currentNode);
                    // New nodes are appended, so the index reported is taken after the add.
                    nodesWereInserted(root, new int[]{root.getIndex(currentNode)});
                }
            }
        }

        if (!prevNodes.isEmpty()) {
            // Indices are gathered before any removal, because getIndex returns -1 once a node is
            // detached.
            int[] indices = new int[prevNodes.size()];
            int i = 0;
            for (ViewTreeNode node : prevNodes.values()) {
                indices[i++] = root.getIndex(node);
            }
            // Sorted ascending, with removed aligned to match: leftovers at indices 4 and 1 give
            // indices [1, 4] and removed [child 1, child 4].
            Arrays.sort(indices);
            Object[] removed = new Object[indices.length];
            for (int j = 0; j < indices.length; j++) {
                removed[j] = root.getChildAt(indices[j]);
            }
            prevNodes.values().forEach(root::remove);
            nodesWereRemoved(root, indices, removed);
        }

        nodeChanged(root);
    }

    /**
     * Visits every displayed node depth-first, each parent before its children; hidden properties
     * are never visited.
     */
    private void traverse(Consumer<ViewTreeNode> consumer) {
        for (ViewTreeNode node : nodeMap.values()) {
            consumer.consume(node);
            node.traverse(consumer);
        }
    }

    public void setShowSystemProperties(boolean showSystemProperties) {
        this.showSystemProperties = showSystemProperties;
        // Runs before update, while hidden system nodes still exist, so optional system properties
        // are unchecked in the builder before their nodes are dropped.
        if (!showSystemProperties) {
            traverse(node -> {
                View.Property property = node.property;
                if (isOptionalSystemProperty(property)) {
                    viewBuilder.uncheck(property);
                    nodeChanged(node);
                }
            });
        }
        update();
        handleSystemPropertiesChanged();
    }

    public void setSystemProperties(boolean systemProperties) {
        this.systemProperties = systemProperties;
        // While system properties are hidden the flag is only stored;
        // setShowSystemProperties(true) applies it later through handleSystemPropertiesChanged.
        if (!showSystemProperties)
            return;
        handleSystemPropertiesChanged();
    }

    /**
     * Only top-level nodes in nodeMap are touched, not nested ones. Turning the flag on checks and
     * disables every system property; turning it off re-enables only the optional ones, so other
     * system properties stay disabled.
     */
    private void handleSystemPropertiesChanged() {
        if (systemProperties) {
            for (ViewTreeNode node : nodeMap.values()) {
                if (isSystem(node.property, view.getEntity())) {
                    viewBuilder.check(node.property);
                    viewBuilder.disable(node.property);
                    nodeChanged(node);
                }
            }
        } else {
            for (ViewTreeNode node : nodeMap.values()) {
                View.Property property = node.property;
                if (isSystem(property, view.getEntity()) && isOptionalSystemProperty(property)) {
                    viewBuilder.enable(property);
                    nodeChanged(node);
                }
            }
        }
    }

    private boolean isOptionalSystemProperty(View.Property property) {
        return ViewController.OPTIONAL_SYSTEM_PROPERTIES.contains(property.getName());
    }

    /**
     * Because && binds tighter than ||, a null entity still matches by plain name. Otherwise the
     * key is entity name plus property name, so entity Order and property code give Order.code.
     */
    final boolean isSystem(View.Property property, @Nullable Entity entity) {
        return CubaConstants.SYSTEM_ATTR_NAMES.contains(property.getName())
                || entity != null
                && customIdAttributeNames.contains(entity.getName() + '.' + property.getName());
    }

    /**
     * Matches by equals, not by FQN, and refreshes each matching node's children.
     */
    public void updatePropertyNode(View.Property property) {
        traverse(node -> {
            if (node.property.equals(property)) {
                node.update();
            }
        });
    }

    /**
     * Returns the first match in traverse order, or null if none is displayed. The one-element
     * array lets the lambda store the result, and later nodes are skipped once it is set.
     */
    public View.Property getPropertyByFqn(String fqn) {
        View.Property[] property = new View.Property[1];
        traverse(node -> {
            if (property[0] != null) {
                return;
            }
            if (fqn.equals(node.property.getFqn())) {
                property[0] = node.property;
            }
        });
        return property[0];
    }

    /**
     * A tree node whose checked state is read from and written to the model's ViewBuilder on each
     * call, so it always reflects the builder.
     */
    public static class ViewTreeNode extends CheckedTreeNode {
        private Map<String, ViewTreeNode> nodeMap = new LinkedHashMap<>();
        View.Property property;
        final ViewTreeModel model;

        ViewTreeNode(ViewTreeModel model, View.Property property) {
            super(property);
            this.model = model;
            this.property = property;
            update();
        }

        public View.Property getProperty() {
            return property;
        }

        public boolean isChecked() {
            return model.viewBuilder.isChecked(property);
        }

        public void setChecked(boolean checked) {
            // Disabled properties, such as system properties forced on, ignore check toggling.
            if (model.viewBuilder.isDisabled(property)) {
                return;
            }

            if (checked) {
                // A fresh empty set is passed on every check.
                model.viewBuilder.onCheck(property, new HashSet<>());
            } else {
                model.viewBuilder.uncheck(property);
            }
            // Rebuilds this node's children, showing sub-properties after a check and removing all
            // of them after an uncheck.
            update();
        }

        /**
         * Works like ViewTreeModel.update, one level down: children are reused by FQN, new ones
         * are inserted, and leftovers are removed with sorted indices.
         */
        public void update() {
            Map<String, ViewTreeNode> prevNodes = new LinkedHashMap<>(nodeMap);
            nodeMap.clear();

            // sub-properties are shown only for checked nodes
            if (isChecked()) {
                for (View.Property subProperty : property.getSubProperties()) {
                    // System status of a sub-property is judged against this node's property
                    // entity, not the view's entity.
                    if (!model.isSystem(subProperty, property.getEntity())
                            || model.showSystemProperties) {
                        ViewTreeNode oldNode = prevNodes.remove(subProperty.getFqn());
                        if (oldNode != null) {
                            oldNode.property = subProperty;
                            oldNode.update();
                            nodeMap.put(subProperty.getFqn(), oldNode);
                        } else {
                            ViewTreeNode currentNode = new ViewTreeNode(model, subProperty);
                            nodeMap.put(subProperty.getFqn(), currentNode);
                            add(currentNode);
                            model.nodesWereInserted(this, new int[]{getIndex(currentNode)});
                        }
                    }
                }
            }

            if (!prevNodes.isEmpty()) {
                int[] indices = new int[prevNodes.size()];
                int i = 0;
                for (ViewTreeNode node : prevNodes.values()) {
                    indices[i++] = getIndex(node);
                }
                Arrays.sort(indices);
                Object[] removed = new Object[indices.length];
                for (int j = 0; j < indices.length; j++) {
                    removed[j] = getChildAt(indices[j]);
                }
                prevNodes.values().forEach(this::remove);
                model.nodesWereRemoved(this, indices, removed);
            }

            // A change event is fired only for a node left with no children.
            if (nodeMap.isEmpty()) {
                model.nodeChanged(this);
            }
        }

        /**
         * Depth-first over this node's displayed children, each before its own subtree.
         */
        void traverse(Consumer<ViewTreeNode> consumer) {
            for (ViewTreeNode node : nodeMap.values()) {
                consumer.consume(node);
                node.traverse(consumer);
            }
        }
    }
}
