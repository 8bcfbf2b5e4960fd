/*
 * Read-only Vaadin hierarchical container that presents the project's screens. Modules are the
 * roots, TreeNode packages built by TreeBuilder sit below them, and each package lists its screens
 * as ScreenNode leaves plus at most one MessagesNode. The module-to-package map is fixed at
 * construction. Leaves, by contrast, are recreated on every getChildren call and rely on their
 * value-based equals to be recognised as the same item. Structural edits throw
 * UnsupportedOperationException, and getItemIds gets its answer by walking the whole tree from the
 * roots.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.util.TreeBuilder;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ScreenTree implements Container.Hierarchical {

    /**
     * Keys are ordered by ModuleComparator, that is by module description, which fixes the order
     * of rootItemIds.
     */
    private Map<Module, List<TreeNode<Screen>>> screensByModule = new TreeMap<>(new ModuleComparator(this));

    ScreenTree(Project project) {
        // The first pass groups screens by module. A module gets an entry even when none of its
        // screens is based on a template, because only those screens are added to its list.
        Map<Module, List<Screen>> map = new HashMap<>();
        for (Screen screen : project.getScreens()) {
            List<Screen> list = map.get(screen.getModule());
            if (list == null) {
                list = new ArrayList<>();
                map.put(screen.getModule(), list);
            }
            if (screen.isBasedOnTemplate()) {
                list.add(screen);
            }
        }
        // Only modules with a screen config become roots. A module with such a config but no
        // listed screens still appears, with an empty list of packages.
        for (Module module : project.getModules()) {
            if (module.getScreenConfig() != null) {
                List<Screen> screens = map.get(module);
                if (screens == null) {
                    screens = new ArrayList<>();
                }
                // dropLastCrumb true turns each screen reference into its directory path. compact
                // true merges chains of single-child packages into dotted names.
                TreeBuilder<Screen> builder = new TreeBuilder<>(screens, true, true);
                List<TreeNode<Screen>> roots = builder.getRoots();
                screensByModule.put(module, roots);
            }
        }
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        if (itemId instanceof Module)
            return screensByModule.get(itemId);

        // Subpackages come first, then screens, each group sorted. TreeNode sorts by name, and
        // Screen sorts by its own ordering.
        if (itemId instanceof TreeNode) {
            TreeNode<Screen> node = (TreeNode<Screen>) itemId;
            List subtrees = new ArrayList<Object>(node.getChildren());
            Collections.sort(subtrees);
            List<Screen> screens = new ArrayList<Screen>(node.getItems());
            Collections.sort(screens);
            List<Object> result = new ArrayList<Object>(subtrees);
            for (Screen screen : screens) {
                result.add(new ScreenNode(screen, node));
            }
            // The messages location is looked up from the first screen's module and the package's
            // dotted full name. A package with no direct screens therefore never gets a messages
            // node.
            if (!screens.isEmpty()) {
                Module module = screens.get(0).getModule();
                Path messagesLocation = Messages.getDefaultPropertiesPath(module, node.getFullName());
                if (messagesLocation != null) {
                    MessagesNode messagesNode = new MessagesNode(messagesLocation, node, module);
                    result.add(messagesNode);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public Object getParent(Object itemId) {
        if (itemId instanceof TreeNode) {
            // A package without a parent node is a root package, and its module is found by
            // scanning every module's root list.
            TreeNode<Screen> node = ((TreeNode) itemId).getParent();
            if (node != null)
                return node;
            for (Map.Entry<Module, List<TreeNode<Screen>>> entry : screensByModule.entrySet()) {
                if (entry.getValue().contains(itemId)) {
                    return entry.getKey();
                }
            }
        } else if (itemId instanceof ScreenNode) {
            return ((ScreenNode) itemId).getParentNode();
        } else if (itemId instanceof MessagesNode) {
            return ((MessagesNode) itemId).getParentNode();
        }
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return screensByModule.keySet();
    }

    @Override
    public boolean setParent(Object o, Object o2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // Packages, modules and any other id may have children; only screen and messages leaves
        // may not.
        if (itemId instanceof TreeNode)
            return true;
        else if (itemId instanceof ScreenNode || itemId instanceof MessagesNode)
            return false;
        else return true;
    }

    @Override
    public boolean setChildrenAllowed(Object o, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object itemId) {
        return itemId instanceof Module;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Modules report children even when their package list is empty.
        return itemId instanceof Module || itemId instanceof TreeNode;
    }

    @Override
    public Item getItem(Object o) {
        // Each call wraps the id in a new BeanItem, so item properties come from the id object's
        // bean getters.
        return o == null ? null : new BeanItem(o);
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        Set<Object> result = new HashSet<>();
        for (Object rootId : rootItemIds()) {
            collectItemIds(rootId, result);
        }
        return result;
    }

    /**
     * Adds the id and recurses depth-first. The set collapses items that compare equal, such as
     * rebuilt leaf wrappers.
     */
    private void collectItemIds(Object rootId, Set<Object> result) {
        result.add(rootId);
        if (hasChildren(rootId)) {
            for (Object childId : getChildren(rootId)) {
                collectItemIds(childId, result);
            }
        }
    }

    @Override
    public Property getContainerProperty(Object o, Object o1) {
        return null;
    }

    @Override
    public Class<?> getType(Object o) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object o) {
        return true;
    }

    @Override
    public Item addItem(Object o) {
        return null;
    }

    @Override
    public Object addItem() {
        return null;
    }

    @Override
    public boolean removeItem(Object o) {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object o, Class<?> aClass, Object o1) {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object o) {
        return false;
    }

    @Override
    public boolean removeAllItems() {
        return false;
    }

}
