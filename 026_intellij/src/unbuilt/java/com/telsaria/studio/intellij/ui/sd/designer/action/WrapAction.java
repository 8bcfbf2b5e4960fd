/*
 * Implements one "wrap into container" menu entry for the screen designer. update decides from the
 * current selection whether the entry is shown, and actionPerformed moves the selected sibling
 * components into a container placed where the first of them stood. Selection, component processor
 * and designer all come from the owning group's hierarchy, so the action keeps no selection state
 * of its own. Wrapping runs in a fixed order: obtain or create the container, add a tab if the
 * container needs one, move each component while keeping its alignment and expand setting, then
 * rewrite tags and report the screen change.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.WrapComponentInfo;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.TabModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The group creates one instance per map entry; the caption is also matched as text in update
 * ("Group", "SplitPanel"), so renaming a caption changes which selections show the entry.
 */
class WrapAction extends DumbAwareAction {
    private final String caption;
    private final WrapComponentInfo wrapInfo;
    private final Icon icon;
    /**
     * A sample instance of the container type, built once, used only to ask a SelectiveContainer
     * parent whether it may hold this type; it stays null when there is no class or construction
     * fails, and then that check is skipped.
     */
    private Component toWrapComp;
    final WrapComponentActionGroup actionGroup;

    public WrapAction(WrapComponentActionGroup actionGroup, String caption, WrapComponentInfo wrapInfo) {
        super(caption);
        this.actionGroup = actionGroup;
        this.caption = caption;
        this.wrapInfo = wrapInfo;

        Class<? extends HasComponents> containerClass = wrapInfo.getContainerClass();
        Icon defaultIcon = AllIcons.Nodes.Folder;
        // Falls back to the folder icon when no container class is known; the same default is
        // passed to the designer icon loader.
        icon = containerClass == null ? defaultIcon : CubaIcons.loadSmallDesignerIcon(containerClass, defaultIcon);

        // Reflection errors are swallowed so the action is still created for a container lacking
        // an accessible no-argument constructor.
        try {
            toWrapComp = containerClass == null ? null : containerClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            toWrapComp = null;
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Collection<Component> selectedComponents = actionGroup.hierarchy.getSelectedComponents();
        if (selectedComponents.isEmpty())
            return;

        // The first selected component is the context passed to UiWrapper; the selection is copied
        // into a List because wrapComponentInto needs one.
        UiWrapper.runComponent(selectedComponents.iterator().next(),
                () -> wrapComponentInto(new ArrayList<>(selectedComponents), wrapInfo.getContainerModelClass(), wrapInfo.getContainerClass()));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Hidden first, so every early return below leaves the entry hidden.
        e.getPresentation().setVisible(false);

        final Collection<Component> selectedComponents = actionGroup.hierarchy.getSelectedComponents();
        if (selectedComponents.isEmpty()) {
            return;
        }

        Component component = selectedComponents.iterator().next();
        boolean visible = UiWrapper.computeComponent(component, () -> {
            // Hidden when the hierarchy reports isComponentParent for the selection; split-panel
            // captions are also hidden for more than two components, e.g. three selected with
            // "HorizontalSplitPanel".
            if (actionGroup.hierarchy.isComponentParent(selectedComponents)
                    || (selectedComponents.size() > 2 && StringUtil.contains(caption, "SplitPanel")))
                return false;

            com.vaadin.ui.HasComponents parent = component.getParent();

            // Every selected component must share the first one's parent; Objects.equals lets two
            // null parents count as equal.
            if (!selectedComponents.stream()
                    .allMatch(otherComponent -> Objects.equals(parent, otherComponent.getParent())))
                return false;

            // Asks a restricting parent about the sample container, so a parent that refuses,
            // e.g., a TabSheet hides that entry.
            if (toWrapComp != null && parent instanceof SelectiveContainer
                    && !((SelectiveContainer) parent).canContain(toWrapComp)) {
                return false;
            }

            // "Group" shows only for a table column that sits inside a GroupTable and is not
            // already in a TableGroup; every other caption is hidden for table columns.
            if ("Group".equals(caption)) {
                return component instanceof TableColumn
                        && !(parent instanceof TableGroup)
                        && ModelHelper.findParentComponent(component, GroupTable.class) != null;
            }

            return !(component instanceof TableColumn);
        });
        e.getPresentation().setVisible(visible);
        // The icon is only set once a non-empty selection has been evaluated.
        e.getPresentation().setIcon(icon);
    }

    /**
     * Relies on update having ensured all components share one parent; that parent is read from
     * the first component and reused for every component.
     */
    private void wrapComponentInto(List<Component> components, Class<? extends ComponentModel> containerModelClass,
                                   Class<? extends HasComponents> containerClass) {
        DesignerComponentProcessor componentProcessor = actionGroup.hierarchy.getComponentProcessor();
        if (componentProcessor == null) {
            throw new IllegalArgumentException("DesignerComponentProcessor is null");
        }

        final Component firstComponent = components.stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No component to wrap"));

        final ComponentModelMapper componentModelMapper = actionGroup.hierarchy.getDesigner().getComponentModelMapper();

        HasComponents containerComponent = null;
        String containerName = null;
        HasComponents parent = firstComponent.getParent();

        // Grouping table columns reuses an existing TableGroup child of the TableColumns parent,
        // named "group"; if none is found, the block below creates one.
        if (firstComponent instanceof TableColumn
                && TableGroup.class.isAssignableFrom(containerClass)
                && parent instanceof TableColumns) {
            containerComponent = ModelHelper.findChild(parent, TableGroup.class);
            containerName = "group";
        }

        if (containerComponent == null) {
            try {
                // The model is built by reflection; its XML name becomes containerName, later used
                // to build the container's id.
                ComponentModel componentModel = containerModelClass.newInstance();
                containerComponent = componentModelMapper.createEditableComponent(componentModel, containerClass);
                containerName = componentModel.getXmlName();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            // In GridLayout and split panels the container takes the first component's slot, with
            // "isDeletePrevTag" set false on it; elsewhere it is added at that component's index
            // in an ordered layout, or at -1 otherwise.
            if (parent instanceof GridLayout || parent instanceof AbstractSplitPanel) {
                FormHelper.putUserData((AbstractComponent) containerComponent, "isDeletePrevTag", false);
                componentProcessor.replaceComponent((ComponentContainer) parent, firstComponent, containerComponent);
            } else {
                int index = -1;
                if (parent instanceof AbstractOrderedLayout)
                    index = ((AbstractOrderedLayout) parent).getComponentIndex(firstComponent);
                actionGroup.hierarchy.addComponent(containerComponent, index, parent);
            }
        }

        HasComponents targetContainer = containerComponent;

        // TabSheet and Accordion get a new Tab with id "tab" at position 0, and the components go
        // into that tab instead of the sheet.
        if (targetContainer instanceof TabSheet || targetContainer instanceof Accordion) {
            Component tab = componentModelMapper.createEditableComponent(new TabModel(), Tab.class);
            actionGroup.hierarchy.setComponentId(tab, "tab", true);

            if (targetContainer instanceof TabSheet) {
                componentProcessor.addTab((Tab) tab, (TabSheet) targetContainer, Tab.class.getSimpleName(), 0);
            } else {
                componentProcessor.addTab((Tab) tab, (Accordion) targetContainer, Tab.class.getSimpleName(), 0);
            }

            targetContainer = (HasComponents) tab;
        }

        String expandComponentId = null;
        for (Component component : components) {
            // Read afresh on each pass, so once an earlier pass points the parent's expand at the
            // container, later components no longer match it.
            String expandProperty = GuiComponentProperties.EXPAND.getValue(parent);
            // Alignment is read while the component is still in the parent, before the removal
            // below.
            Alignment alignment = null;
            if (parent instanceof AbstractOrderedLayout) {
                alignment = ((AbstractOrderedLayout) parent).getComponentAlignment(component);
            }

            // GridLayout and split-panel parents are skipped here because replaceComponent already
            // displaced the first component there.
            if (parent instanceof ComponentContainer
                    && !(parent instanceof GridLayout || parent instanceof AbstractSplitPanel)) {
                componentProcessor.remove(component, (ComponentContainer) parent, false);
            }

            String componentId = null;
            if (component instanceof Identifiable && targetContainer instanceof Identifiable) {
                componentId = ((Identifiable) component).getComponentId();
                // When the parent expands this component and the target is not a Tab, the
                // container gets a unique id from componentId + "_" + containerName, e.g. "name"
                // and "group" give "name_group" before uniquing; it is set only once.
                if (StringUtils.isNotBlank(expandProperty)
                        && !(targetContainer instanceof Tab)
                        && Objects.equals(expandProperty, componentId)) {
                    if (expandComponentId == null) {
                        expandComponentId = actionGroup.hierarchy.makeUniqueId(targetContainer, componentId + "_" + containerName);
                        actionGroup.hierarchy.setComponentId(targetContainer, expandComponentId, true);
                    }
                }
            }
            if (component instanceof AbstractComponent) {
                // Marks the moved component with "isAddTag" false.
                FormHelper.putUserData((AbstractComponent) component, "isAddTag", false);
            }
            actionGroup.hierarchy.addComponent(component, -1, targetContainer);
            if (alignment != null && targetContainer instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) targetContainer).setComponentAlignment(component, alignment);
            }
            actionGroup.hierarchy.expandItemsUp(component);
            // The container now expands the moved component and the old parent expands the
            // container; reflection failures are only logged.
            if (componentId != null && expandComponentId != null && Objects.equals(expandProperty, componentId)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(targetContainer, componentId);
                    GuiComponentProperties.EXPAND.setValue(parent, expandComponentId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    WrapComponentActionGroup.log.warn("Unable to set expand property");
                }
            }
        }

        // Tags are rewritten for all moved components only after every one has been moved, then
        // the screen change is reported.
        componentProcessor.wrapTags(components, targetContainer);
        actionGroup.hierarchy.screenChanged();
    }
}
