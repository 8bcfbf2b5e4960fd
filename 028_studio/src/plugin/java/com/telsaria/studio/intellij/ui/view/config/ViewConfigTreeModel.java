/*
 * Builds and maintains a Swing tree that arranges the view items of a view configuration by
 * parent. An item goes under the item its parent lookup returns, or under the root when it has no
 * parent or points at itself. Each update gathers, sorts and groups the items in a non-blocking
 * read action off the UI thread. On the UI thread it then reconciles the existing nodes in place,
 * keeping matching nodes and firing one Swing event per insert, move or removal. After that,
 * filterNode prunes nodes that neither match the lowercased filter text nor have a matching
 * descendant. The updateScheduled flag allows one pending computation at a time, so a request
 * arriving meanwhile starts nothing new.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.ViewConfig;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.xml.GenericValue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

class ViewConfigTreeModel extends DefaultTreeModel {

    private static Logger logger = Logger.getInstance(ViewConfigTreeModel.class);

    /**
     * Set when a computation is submitted and cleared in the UI-thread step's finally block; while
     * true, scheduleUpdate returns at once.
     */
    private boolean updateScheduled = false;
    private ViewConfig viewConfig;
    /**
     * Kept lowercased by setFilterString; while it is empty, matchesFilter accepts every value,
     * because any string contains the empty string.
     */
    private String filterText = "";
    /**
     * Run after the next UI-thread step. A newer non-null callback passed to update replaces one
     * that has not yet run.
     */
    private Runnable updateCallback;

    /**
     * The root node wraps the config, and update starts the first fill asynchronously, so the tree
     * has no children until the UI-thread step runs.
     */
    ViewConfigTreeModel(ViewConfig viewConfig) {
        super(new RootNode(viewConfig));
        this.viewConfig = viewConfig;

        update();
    }

    public void update() {
        update(null);
    }

    /**
     * When the config has no root element, the children are cleared synchronously and the method
     * returns before storing the callback, so a callback given in that case never runs.
     */
    public void update(@Nullable Runnable updateCallback) {
        Views rootElement = viewConfig.getRootElement();
        if (rootElement == null) {
            ((DefaultMutableTreeNode) root).removeAllChildren();
            nodeStructureChanged(root);
            return;
        }

        // Only a non-null callback overwrites the field, so a plain update() keeps a callback that
        // is still pending.
        if (updateCallback != null) {
            this.updateCallback = updateCallback;
        }

        scheduleUpdate(rootElement);
    }

    private void scheduleUpdate(Views rootElement) {
        if (updateScheduled) {
            return;
        }
        updateScheduled = true;

        NonBlockingReadAction<Map<Object, List<ViewItem>>> readAction = ReadAction.nonBlocking(() -> {
            long start = System.currentTimeMillis();
            // Items are ordered by entity with null entities last, then by name ignoring case with
            // null names last. For example, names "beta", "Alpha" and null under one entity come
            // out as Alpha, beta, null. groupingBy keeps that encounter order inside each parent's
            // list, and updateNode uses it as the child order.
            Map<Object, List<ViewItem>> mappedViewItems = rootElement.getViews().stream()
                    .sorted((o1, o2) ->
                            Comparator
                                    .comparing((ViewItem v) -> Optional.ofNullable(v.getEntityByName())
                                            .map(GenericValue::getValue).orElse(null),
                                            Comparator.nullsLast(Entity::compareTo))
                                    .thenComparing(v -> Optional.ofNullable(v.getName())
                                            .map(GenericValue::getValue).orElse(null),
                                            Comparator.nullsLast(String::compareToIgnoreCase))
                                    .compare(o1, o2)

                    )
                    .collect(Collectors.groupingBy(this::computeParent));

            logger.debug("[perf] Collect children " + (System.currentTimeMillis() - start));
            return mappedViewItems;
        });

        // Runs on the UI thread, where Swing tree events must be fired. The callback runs once and
        // is then cleared.
        // kotlin-compiler's CancellablePromise has no onProcessed: the flag is cleared once the
        // UI-thread step has run.
        readAction.finishOnUiThread(ModalityState.NON_MODAL, mappedViewItems -> {
            // The finally block clears the flag even if updateNodes throws; without it, no later
            // update could ever be scheduled.
            try {
                updateNodes(mappedViewItems);

                // Reads the field, not a parameter, so the callback stored by the latest update
                // call is the one that runs.
                if (updateCallback != null) {
                    updateCallback.run();
                    updateCallback = null;
                }
            } finally {
                updateScheduled = false;
            }

        }).submit(AppExecutorUtil.getAppExecutorService());
    }

    private void updateNodes(Map<Object, List<ViewItem>> mappedViewItems) {
        long start = System.currentTimeMillis();

        // On the first fill the root has no children, so a single structure-changed event is fired
        // after the per-node events.
        boolean rootWasEmpty = root.getChildCount() == 0;
        updateNode((RootNode) root, mappedViewItems);

        // Filtering removes nodes from the tree itself. The next update re-inserts them from the
        // map and filters again, which is how clearing the filter brings them back.
        filterNode((RootNode) root);
        if (rootWasEmpty) {
            nodeStructureChanged(root);
        }

        logger.debug("[perf] Update nodes " + (System.currentTimeMillis() - start));
    }

    /**
     * Returns whether the node stays. A node stays if any descendant stays, and the root always
     * stays. After a removal, i is stepped back because the later children shift down by one.
     */
    private boolean filterNode(Node node) {
        boolean someChildSuitable = false;
        for (int i = 0; i < node.getChildCount(); i++) {
            Node child = (Node) node.getChildAt(i);
            if (filterNode(child)) {
                someChildSuitable = true;

            } else {
                node.remove(i);
                nodesWereRemoved(node, new int[]{i}, new Object[]{child});
                i--;
            }
        }

        if (!someChildSuitable && !(node instanceof RootNode)) {
            // Non-root nodes are always ViewNodes, since updateNode creates only those. A leaf
            // matches on the view name, then on the entity resolved by class and otherwise by
            // name. If neither resolves, it matches on the raw text of both attributes.
            ViewItem viewItem = ((ViewNode) node).getViewItem();
            if (matchesFilter(viewItem.getName().getValue())) {
                return true;
            }

            Entity entity = viewItem.getEntityByClass().getValue();
            if (entity == null) {
                entity = viewItem.getEntityByName().getValue();
            }

            if (entity != null) {
                return matchesFilter(entity.getClassName())
                        || matchesFilter(entity.getName());
            } else {
                if (matchesFilter(viewItem.getEntityByClass().getRawText())) {
                    return true;
                }
                if (matchesFilter(viewItem.getEntityByName().getRawText())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A null value becomes "", and the lowercased value is tested as a substring. For example,
     * filter "ord" against "CustomerOrder" gives "customerorder", which contains "ord", so it
     * matches.
     */
    private boolean matchesFilter(@Nullable String value) {
        return StringUtils.defaultString(value)
                .toLowerCase()
                .contains(filterText);
    }

    /**
     * Makes the parent's children equal the parent's list from the map, in order. Each item reuses
     * an equal existing child, which is moved to index i if needed, or gets a new node inserted at
     * i, and then recurses. Trailing leftovers are removed last. For example, children [A,B,C] and
     * list [B,A]: B moves from 1 to 0, giving [B,A,C]; A is already at 1; then C at index 2 is
     * removed.
     */
    @SuppressWarnings("unchecked")
    private void updateNode(Node<?> parent, Map<Object, List<ViewItem>> mappedViewItems) {
        List<ViewItem> children = mappedViewItems.get(parent.domElement);

        // No map entry means the node has no children. nodeChanged still refreshes the node's own
        // display.
        if (children == null) {
            if (parent.getChildCount() != 0) {
                parent.removeAllChildren();
                nodeStructureChanged(parent);
            }

            nodeChanged(parent);
            return;
        }

        int i = 0;
        for (ViewItem child : children) {
            Node childNode = parent.getNodeByDomElement(child);
            if (childNode == null) {
                childNode = new ViewNode(child);
                parent.insert(childNode, i);
                nodesWereInserted(parent, new int[]{i});

            } else {
                moveNodeIfNeeded(parent, childNode, i);
            }

            updateNode(childNode, mappedViewItems);
            i++;
        }

        if (i < parent.getChildCount()) {
            //remove not presented nodes
            for (int j = parent.getChildCount() - 1; j >= i; j--) {
                TreeNode child = parent.getChildAt(j);
                parent.remove(j);
                nodesWereRemoved(parent, new int[]{j}, new Object[]{child});
            }
        }

        nodeChanged(parent);
    }

    private void moveNodeIfNeeded(Node parent, Node childNode, int correctPosition) {
        // The old index is read before removal because the removal event must carry it.
        int oldPosition = parent.getIndex(childNode);
        if (oldPosition == correctPosition) {
            return;
        }

        parent.remove(childNode);
        nodesWereRemoved(parent, new int[]{oldPosition}, new Object[]{childNode});

        parent.insert(childNode, correctPosition);
        nodesWereInserted(parent, new int[]{correctPosition});
    }

    private Object computeParent(ViewItem view) {
        // Runs inside the read action for each item, so a cancelled non-blocking action stops here
        // by throwing.
        ProgressManager.checkCanceled();
        ViewItem parentViewItem = view.getParentViewItem();
        if (parentViewItem == null || parentViewItem.equals(view)) {// a view referring to itself goes to the root
            // The config is the same object held by RootNode, so updateNode(root) finds the
            // top-level items under this key.
            return viewConfig;
        }
        return parentViewItem;
    }

    public void setFilterString(String filterString) {
        // The filter is lowercased once here, so matchesFilter lowercases only the value. Any
        // string passed in is used as given, and a null argument fails on toLowerCase.
        filterText = filterString.toLowerCase();
        update();
    }

    public ViewNode getNodeByViewItem(ViewItem messageView) {
        // Returns null when no node holds the item.
        Node<?> result = ((Node<?>) root).getNodeByDomElementRecursive(messageView);
        return (ViewNode) result;
    }

    static class Node<T> extends DefaultMutableTreeNode {

        /**
         * Child lookups compare this value with equals.
         */
        protected final T domElement;

        Node(T domElement) {
            super();
            this.domElement = domElement;
        }

        @SuppressWarnings("unchecked")
        final <T> Node<T> getNodeByDomElement(T element) {
            for (int i = 0; i < getChildCount(); i++) {
                Node<?> childNode = (Node<?>) getChildAt(i);
                if (childNode.domElement.equals(element)) {
                    return (Node<T>) childNode;
                }
            }

            return null;
        }

        @SuppressWarnings("unchecked")
        final <T> Node<T> getNodeByDomElementRecursive(T element) {
            Node<T> child = getNodeByDomElement(element);
            if (child != null) {
                return child;
            }
            for (int i = 0; i < getChildCount(); i++) {
                Node<?> childNode = (Node<?>) getChildAt(i);
                child = childNode.getNodeByDomElementRecursive(element);
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
    }

    static class RootNode extends Node<ViewConfig> {

        RootNode(ViewConfig viewConfig) {
            super(viewConfig);
        }
    }

    public static class ViewNode extends Node<ViewItem> {

        ViewNode(ViewItem viewItem) {
            super(viewItem);
        }

        public ViewItem getViewItem() {
            return domElement;
        }
    }
}
