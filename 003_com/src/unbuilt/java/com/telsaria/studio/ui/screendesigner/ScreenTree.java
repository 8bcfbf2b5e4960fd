/*
 * Hierarchical container behind the screen navigator. The constructor groups the project's
 * template-based screens by module and, for each module with a screen config, puts those screens,
 * descriptors for their message packs, the menu config and the main message pack into a set
 * ordered by ScreenComparator, then hands it to a CategoryTreeBuilder kept per module.
 * getChildren, getParent and rootItemIds walk those builders: modules lead to category nodes,
 * which lead to wrapper items (ScreenItem, MessagesNode, MenuConfigItem) created anew on each
 * call. When only one module has any category roots, that module's contents are shown as the roots
 * instead of the module.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.AbstractHierarchicalContainer;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.container2.CategoryTreeBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

class ScreenTree extends AbstractHierarchicalContainer {
    /**
     * Keys are compared by description, so two modules with equal descriptions share one entry and
     * the later put replaces the earlier builder.
     */
    private Map<Module, CategoryTreeBuilder<SourceFile>> moduleContents = new TreeMap<>(Comparator.comparing(Module::getDescription));

    ScreenTree(Project project, DataService dataService) {
        Map<Module, List<Screen>> screens = new HashMap<>();

        for (Screen screen : project.getScreens()) {
            List<Screen> screenList = screens.get(screen.getModule());
            if (screenList == null) {
                screenList = new ArrayList<>();
                screens.put(screen.getModule(), screenList);
            }
            // The module's list is created for every screen, but only template-based screens go
            // into it, so a module can map to an empty list.
            if (screen.isBasedOnTemplate())
                screenList.add(screen);
        }

        for (Module module : project.getModules()) {
            if (module.getScreenConfig() == null)
                continue;

            // Duplicates by comparator are dropped on add, so the order of the adds below decides
            // which of two equal-comparing entries survives.
            TreeSet<SourceFile> set = new TreeSet<>(new ScreenComparator());

            // Modules with no template-based screens still get a tree, made of their menu config
            // and main pack.
            final List<Screen> moduleScreens = Optional.ofNullable(screens.get(module)).orElse(new ArrayList<>());
            moduleScreens.stream()
                    .filter(screen -> StringUtils.isNotBlank(screen.getMessagesPack()))
                    .forEach(screen -> {
                        String messagesPack = screen.getMessagesPack();
                        Path messagesRoot = Messages.getPackDir(module, messagesPack);
                        // messagesPack is already non-blank from the filter; a descriptor is
                        // skipped when getPackDir returns null.
                        if (messagesPack != null && messagesRoot != null)
                            set.add(new ScreenDescriptor(module, messagesRoot, messagesPack, false));
                    });
            set.addAll(moduleScreens);

            // Only web and desktop modules contribute a menu config entry.
            if ((module instanceof WebModule || module instanceof DesktopModule) && module.getMenuConfig() != null) {
                set.add(module.getMenuConfig());
            }

            // The main pack is added after the per-screen packs, so if it compares equal to one of
            // them the earlier, non-primary descriptor is the one kept.
            String messagesPack = dataService.getMainMessagesPack(module);
            if (messagesPack != null) {
                Path messagesRoot = Messages.getPackDir(module, messagesPack);
                set.add(new ScreenDescriptor(module, messagesRoot, messagesPack, true));
            }

            CategoryTreeBuilder<SourceFile> categoryTreeBuilder = new CategoryTreeBuilder<>(set, true, true, module);
            moduleContents.put(module, categoryTreeBuilder);
        }
    }

    private Collection<?> collectModuleChildren(CategoryTreeBuilder<SourceFile> builder) {
        // Category roots first, then any menu configs among the builder's leaves, wrapped with a
        // null parent category so they hang directly under the module.
        List<Object> modulerModels = new ArrayList<>(builder.getRoots());
        modulerModels.addAll(builder.getLeaves().stream()
                .filter(l -> l instanceof MenuConfig)
                .map(m -> new MenuConfigItem((MenuConfig) m, null))
                .collect(Collectors.toList()));
        return modulerModels;
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        if (itemId instanceof Module) {
            // Lookup goes through the description comparator, so any Module with the same
            // description finds this builder.
            final CategoryTreeBuilder<SourceFile> categoryContent = moduleContents.get(itemId);
            return collectModuleChildren(categoryContent);
        } else if (itemId instanceof CategoryNode) {
            CategoryNode<SourceFile> categoryNode = (CategoryNode<SourceFile>) itemId;
            ArrayList<?> categoryNodeChildren = new ArrayList<>(categoryNode.getChildren());
            // Raw cast so child categories are sorted by natural ordering; this needs them to be
            // mutually Comparable, else ClassCastException.
            Collections.sort((List)categoryNodeChildren);
            List<SourceFile> categoryNodeItems = new ArrayList<>(categoryNode.getItems());
            List<Object> categoryChildren = new ArrayList<>(categoryNodeChildren);
            // Items keep the category's order; fresh wrappers are made on every call, which is why
            // tree lookups rely on wrapper equality such as MessagesNode's path-based equals.
            for (SourceFile item : categoryNodeItems) {
                if (item instanceof Screen)
                    categoryChildren.add(new ScreenItem((Screen) item, categoryNode));
                else if (item instanceof ScreenDescriptor) {
                    ScreenDescriptor screenDescriptor = (ScreenDescriptor) item;
                    categoryChildren.add(new MessagesNode(screenDescriptor.getPath(), categoryNode, screenDescriptor.getModule(), screenDescriptor.isPrimary()));
                } else if (item instanceof MenuConfig) {
                    categoryChildren.add(new MenuConfigItem((MenuConfig) item, categoryNode));
                }
            }
            return categoryChildren;
        } else {
            return Collections.emptyList();
        }
    }

    public Object getParent(Object itemId) {
        if (itemId instanceof CategoryNode) {
            // A nested category reports its parent category; a top-level one reports its data
            // object instead.
            final CategoryNode parent = ((CategoryNode) itemId).getParent();
            if (parent != null) {
                return parent;
            } else {
                return ((CategoryNode) itemId).getData();
            }
        } else if (itemId instanceof NavigatorItem) {
            return ((NavigatorItem) itemId).getDescriptor();
        } else {
            return null;
        }
    }

    @Override
    public Collection<?> rootItemIds() {
        // A module counts as empty when its builder has no roots, even if it has leaves such as a
        // menu config; with no non-empty modules the result is an empty list.
        final List<Module> nonEmptyModules = moduleContents.keySet().stream()
                .filter(module -> !moduleContents.get(module).getRoots().isEmpty())
                .collect(Collectors.toList());
        // with a single non-empty module its contents are shown directly as roots
        if (nonEmptyModules.size() == 1) {
            return collectModuleChildren(moduleContents.get(nonEmptyModules.get(0)));
        }
        return nonEmptyModules;
    }

    public boolean areChildrenAllowed(Object itemId) {
        // Categories always allow children; the three wrapper types are leaves; any other item,
        // including modules, allows children.
        if (itemId instanceof CategoryNode)
            return true;
        if (itemId instanceof ScreenItem || itemId instanceof MessagesNode || itemId instanceof MenuConfigItem)
            return false;
        return true;
    }

    public boolean isRoot(Object itemId) {
        // True for any Module even when rootItemIds returned a single module's contents instead of
        // modules.
        return itemId instanceof Module;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Answers by type only, without checking whether the module or category actually has
        // entries.
        return itemId instanceof Module || itemId instanceof CategoryNode;
    }
}
