/*
 * Swing tree model that shows a view config's views as a hierarchy, each view placed under its
 * parent view and filtered by a lowercase search text. update reads and sorts the views in a
 * background read action, groups them by parent, and then on the UI thread reconciles the existing
 * nodes in place before pruning the ones the filter rejects. Because nodes are reconciled,
 * existing node objects are kept, and every insert, move or removal fires its DefaultTreeModel
 * event. While a pass is pending, further update calls are dropped, so later changes are picked up
 * only by a later call.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.ViewConfig;
import com.intellij.openapi.application.ModalityState;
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
     * Set when a pass is submitted and cleared in onProcessed once that pass has been processed.
     */
    private boolean updateScheduled = false;
    private ViewConfig viewConfig;
    /**
     * Kept lowercased; the empty default matches every string, because contains("") is always
     * true.
     */
    private String filterText = "";
    private Runnable updateCallback;

    ViewConfigTreeModel(ViewConfig viewConfig) {
        super(new RootNode(viewConfig));
        this.viewConfig = viewConfig;
        update();
    }

    public void update() {
        update(null);
    }

    public void update(@Nullable Runnable updateCallback) {
        Views views = viewConfig.getRootElement();
        // With no root element the tree is cleared at once: no pass is scheduled, and the callback
        // is neither stored nor run.
        if (views == null) {
            ((DefaultMutableTreeNode) this.root).removeAllChildren();
            nodeStructureChanged(this.root);
            return;
        }

        // A null callback keeps any previously stored one. A callback given while a pass is
        // pending runs when that pass finishes, because the field is read at completion.
        if (updateCallback != null) {
            this.updateCallback = updateCallback;
        }
        scheduleUpdate(views);
    }

    private void scheduleUpdate(Views views) {
        if (updateScheduled) {
            return;
        }
        updateScheduled = true;

        ReadAction
                .nonBlocking(() -> {
                    long t = System.currentTimeMillis();
                    List<ViewItem> viewList = views.getViews();

                    // Views are sorted by entity value in natural order, then by name ignoring
                    // case, with nulls last in both cases; views "b" and "A" of the same entity
                    // come out as A, b. groupingBy keeps that order within each parent's list.
                    // Top-level views are keyed by the view config itself, which is the key
                    // updateNode looks up for the root.
                    Map<Object, List<ViewItem>> viewsMap = viewList.stream()
                            .sorted((item1, item2) ->
                                    Comparator.comparing(
                                            (ViewItem item) -> Optional.ofNullable(item.getEntityByName())
                                                    .map(GenericValue::getValue)
                                                    .orElse(null), Comparator.nullsLast(Comparator.naturalOrder()))
                                            .thenComparing(item ->
                                                    Optional.ofNullable(item.getName())
                                                            .map(GenericValue::getValue)
                                                            .orElse(null), Comparator.nullsLast(String::compareToIgnoreCase))
                                            .compare(item1, item2)
                            )
                            .collect(Collectors.groupingBy(this::computeParent));
                    logger.debug("[perf] Collect children " + (System.currentTimeMillis() - t));
                    return viewsMap;
                })
                .finishOnUiThread(ModalityState.NON_MODAL, viewsMap -> {
                    updateNodes(viewsMap);
                    if (updateCallback != null) {
                        updateCallback.run();
                        updateCallback = null;
                    }
                })
                .submit(AppExecutorUtil.getAppExecutorService())
                .onProcessed(ignore -> updateScheduled = false);
    }

    private void updateNodes(Map<Object, List<ViewItem>> viewsMap) {
        long t = System.currentTimeMillis();

        boolean isRootChanged = false;
        // A childless root means a first fill or a fill after clearing, so one full structure
        // event is sent after the nodes are built.
        if (this.root.getChildCount() == 0) {
            isRootChanged = true;
        }

        updateNode((RootNode) this.root, viewsMap);

        // Filtering runs after reconciling. Nodes removed here are recreated by the next
        // updateNode because they are still in the grouped map.
        filterNode((RootNode) this.root);

        if (isRootChanged) {
            nodeStructureChanged(this.root);
        }

        logger.debug("[perf] Update nodes " + (System.currentTimeMillis() - t));
    }

    /**
     * Depth-first: a node is kept if it or any descendant matches, and the root is always kept.
     * After a removal, i is decremented so the child that shifted into slot i is checked; for
     * children [a,b,c] with b rejected, c is checked next at index 1. A view matches on its name,
     * then on a resolved entity's class name or name, and otherwise on the raw text of both entity
     * attributes.
     */
    private boolean filterNode(Node node) {
        boolean isMatched = false;
        for (int i = 0; i < node.getChildCount(); i++) {
            Node child = (Node) node.getChildAt(i);
            boolean isChildMatch = filterNode(child);
            if (isChildMatch) {
                isMatched = true;
            } else {
                node.remove(i);
                nodesWereRemoved(node, new int[]{i}, new Object[]{child});
                i--;
            }
        }
        if (isMatched || node instanceof RootNode) {
            return true;
        }
        ViewItem item = ((ViewNode) node).getViewItem();
        if (matchesFilter(item.getName().getValue())) {
            return true;
        }

        Entity entity = item.getEntityByClass().getValue();
        if (entity == null)
            entity = item.getEntityByName().getValue();

        if (entity != null) {
            return matchesFilter(entity.getClassName())
                    || matchesFilter(entity.getName());
        } else {
            if (matchesFilter(item.getEntityByClass().getRawText())) {
                return true;
            }
            if (matchesFilter(item.getEntityByName().getRawText())) {
                return true;
            }
            return false;
        }
    }

    private boolean matchesFilter(@Nullable String str) {
        // A null string becomes empty, so it matches only when the filter text is empty.
        return StringUtils.defaultString(str).toLowerCase().contains(filterText);
    }

    private void updateNode(Node node, Map<Object, List<ViewItem>> viewsMap) {
        // A node with no group loses all its children. Otherwise each sorted item reuses the node
        // found for its DOM element, or a new node is inserted, and that node is moved to position
        // i. Leftover children beyond i are removed from the end backwards so the indexes stay
        // valid. For example, children [A,B,C] with new list [C,A] become [C,A,B] after moving C
        // from 2 to 0, then B is removed at index 2.
        List<ViewItem> viewItems = viewsMap.get(node.domElement);
        if (viewItems == null) {
            if (node.getChildCount() != 0) {
                node.removeAllChildren();
                nodeStructureChanged(node);
            }
            nodeChanged(node);
            return;
        }

        int i = 0;
        for (ViewItem viewItem : viewItems) {
            Node childNode = node.getNodeByDomElement(viewItem);
            if (childNode == null) {
                childNode = new ViewNode(viewItem);
                node.insert(childNode, i);
                nodesWereInserted(node, new int[]{i});
            } else {
                moveNodeIfNeeded(node, childNode, i);
            }
            updateNode(childNode, viewsMap);
            i++;
        }

        if (i < node.getChildCount()) {
            for (int j = node.getChildCount() - 1; j >= i; j--) {
                TreeNode viewNode = node.getChildAt(j);
                node.remove(j);
                nodesWereRemoved(node, new int[]{j}, new Object[]{viewNode});
            }
        }
        nodeChanged(node);
    }

    private void moveNodeIfNeeded(Node parentNode, Node node, int toIndex) {
        int fromIndex = parentNode.getIndex(node);
        if (fromIndex == toIndex)
            return;

        // A move is reported as a removal followed by an insertion, each with its own event.
        parentNode.remove(node);
        nodesWereRemoved(parentNode, new int[]{fromIndex}, new Object[]{node});

        parentNode.insert(node, toIndex);
        nodesWereInserted(parentNode, new int[]{toIndex});
    }

    private Object computeParent(ViewItem viewItem) {
        // Lets the non-blocking read action abort during grouping when it is cancelled.
        ProgressManager.checkCanceled();

        ViewItem parentViewItem = viewItem.getParentViewItem();
        // A view that names itself as its parent is treated as top-level, so a node is never
        // nested under itself.
        if (parentViewItem == null || parentViewItem.equals(viewItem)) {
            return viewConfig;
        } else {
            return parentViewItem;
        }
    }

    public void setFilterString(String filterString) {
        // Lowercased once here, so matchesFilter only needs to lowercase the candidate string.
        this.filterText = filterString.toLowerCase();
        update();
    }

    public ViewNode getNodeByViewItem(ViewItem viewItem) {
        // Searches the whole current tree, so nodes the filter has pruned cannot be found.
        return (ViewNode) ((Node) this.root).getNodeByDomElementRecursive(viewItem);
    }
}
