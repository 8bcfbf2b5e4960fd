/*
 * Menu entry that wraps the designer's selected components into a new container of one kind,
 * described by a WrapComponentInfo. The entry reads the selection, designer and component
 * processor through its owning WrapComponentActionGroup's hierarchy. Work on the Vaadin components
 * runs through UiWrapper, with the first selected component as context. wrapComponentInto creates
 * the container and puts it where the first component sat. It then moves each selected component
 * into it, carrying over alignment and the parent's expand setting, and finally asks the processor
 * to wrap the XML tags before reporting that the screen changed.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.WrapComponentInfo;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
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

class WrapAction extends DumbAwareAction {
    private String caption;
    private WrapComponentInfo wrapInfo;
    private final Icon icon;
    /**
     * Owning group; its hierarchy field supplies the selection in update and every step of the
     * wrap.
     */
    final WrapComponentActionGroup group;

    public WrapAction(WrapComponentActionGroup group, String caption, WrapComponentInfo wrapInfo) {
        super(caption);
        this.group = group;
        this.caption = caption;
        this.wrapInfo = wrapInfo;

        Class containerClass = wrapInfo.getContainerClass();
        // Without a container class the icon is a folder, and getIcon also receives the folder as
        // its fallback.
        icon = containerClass == null ? AllIcons.Nodes.Folder : ComponentTreeNode.getIcon(containerClass, AllIcons.Nodes.Folder);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Collection<Component> selectedComponents = group.hierarchy.getSelectedComponents();
        if (selectedComponents.isEmpty()) {
            return;
        }
        // A new ArrayList is built from the selection, so the wrap works on a List in the
        // selection's iteration order.
        UiWrapper.runComponent(selectedComponents.iterator().next(),
                () -> wrapComponentInto(new ArrayList<>(selectedComponents), wrapInfo.getContainerModelClass(), wrapInfo.getContainerClass()));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Hidden first, so an empty selection leaves the entry invisible.
        e.getPresentation().setVisible(false);
        Collection<Component> selectedComponents = group.hierarchy.getSelectedComponents();
        if (selectedComponents.isEmpty()) {
            return;
        }

        // Hidden when hierarchy.isComponentParent reports true. Split panel entries, matched by
        // their caption, are hidden for three or more components: two selected stay visible, three
        // hide HorizontalSplitPanel.
        boolean visible = UiWrapper.computeComponent(selectedComponents.iterator().next(), () ->
                !group.hierarchy.isComponentParent(selectedComponents)
                && !(selectedComponents.size() >= 3 && StringUtils.contains(caption, "SplitPanel")));
        e.getPresentation().setVisible(visible);
        e.getPresentation().setIcon(icon);
    }

    /**
     * Throws IllegalArgumentException when the processor is missing or the list is empty. The
     * first component decides the parent and the position of the new container.
     */
    private void wrapComponentInto(List<Component> components,
                                   Class<? extends ComponentModel> containerModelClass,
                                   Class<? extends HasComponents> containerClass) {
        DesignerComponentProcessor componentProcessor = group.hierarchy.getComponentProcessor();
        if (componentProcessor == null) {
            throw new IllegalArgumentException("DesignerComponentProcessor is null");
        }

        Component firstComponent = components.stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No component to wrap"));
        ComponentModelMapper componentModelMapper = group.hierarchy.getDesigner().getComponentModelMapper();
        ComponentModel containerModel;
        try {
            // The model class needs an accessible no-argument constructor; any failure is rethrown
            // unchecked.
            containerModel = containerModelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Component wrapComponent = (HasComponents) componentModelMapper.createEditableComponent(containerModel, containerClass);
        HasComponents parent = firstComponent.getParent();

        // Under these parents the container takes the first component's slot through
        // replaceComponent instead of being added next to it.
        if (parent instanceof GridLayout || parent instanceof AbstractSplitPanel) {
            // Replace the component in place, keeping its previous tag
            FormHelper.putUserData((AbstractComponent) wrapComponent, "isDeletePrevTag", false);
            componentProcessor.replaceComponent((ComponentContainer) parent, firstComponent, wrapComponent);
        } else {
            // Stays -1 for parents that are not ordered layouts. In an ordered layout the
            // container goes at the first component's index, so 2 if that component was the third
            // child.
            int idx = -1;
            if (parent instanceof AbstractOrderedLayout) {
                idx = ((AbstractOrderedLayout) parent).getComponentIndex(firstComponent);
            }
            group.hierarchy.addComponent(wrapComponent, idx, parent);
        }

        // For tab sheets and accordions, a Tab with id tab is added at position 0 and becomes
        // wrapComponent, so the loop below adds the components to that tab.
        if (wrapComponent instanceof TabSheet || wrapComponent instanceof Accordion) {
            Tab wrapTab = (Tab) componentModelMapper.createEditableComponent(new TabModel(), Tab.class);
            group.hierarchy.setComponentId(wrapTab, "tab", true);
            if (wrapComponent instanceof TabSheet) {
                componentProcessor.addTab(wrapTab, (TabSheet) wrapComponent, "Tab", 0);
            } else {
                componentProcessor.addTab(wrapTab, (Accordion) wrapComponent, "Tab", 0);
            }
            wrapComponent = wrapTab;
        }
        // id is the container's new id. It is set at most once, for the first component whose id
        // equals the parent's expand value.
        String id = null;
        for (Component component : components) {
            // expand is read from the original parent on each pass, before that component is
            // removed from it.
            String expand = (String) GuiComponentProperties.EXPAND.getValue(parent);
            Alignment alignment = null;
            if (parent instanceof AbstractOrderedLayout) {
                alignment = ((AbstractOrderedLayout) parent).getComponentAlignment(component);
            }

            // Grid and split panel parents skip removal, matching the replaceComponent branch
            // above.
            if (parent instanceof ComponentContainer
                    && !(parent instanceof GridLayout)
                    && !(parent instanceof AbstractSplitPanel)) {
                componentProcessor.remove(component, (ComponentContainer) parent, false);
            }

            String componentId = null;
            if (component instanceof Identifiable && wrapComponent instanceof Identifiable) {
                componentId = ((Identifiable) component).getComponentId();
                // Example: if the parent expands table1 and table1 is wrapped, the container gets
                // a unique id built from table1, an underscore and the model's XML name. Tabs
                // never receive this id.
                if (StringUtils.isNotBlank(expand) && !(wrapComponent instanceof Tab) && Objects.equals(expand, componentId) && id == null) {
                    id = group.hierarchy.makeUniqueId(wrapComponent, componentId + "_" + containerModel.getXmlName());
                    group.hierarchy.setComponentId(wrapComponent, id, true);
                }
            }
            if (component instanceof AbstractComponent) {
                // The flag is set on each moved component before it is re-added; its XML tag is
                // moved by wrapTags after the loop.
                FormHelper.putUserData((AbstractComponent) component, "isAddTag", false);
            }
            // An index of -1 appends, so the components keep their list order inside the
            // container.
            group.hierarchy.addComponent(component, -1, (HasComponents) wrapComponent);

            if (alignment != null && wrapComponent instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) wrapComponent).setComponentAlignment(component, alignment);
            }
            group.hierarchy.expandItemsUp(component);
            // When the moved component was the parent's expanded one, the container now expands
            // that component and the parent expands the container. Reflection failures are only
            // logged.
            if (componentId != null && id != null && Objects.equals(expand, componentId)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(wrapComponent, componentId);
                    GuiComponentProperties.EXPAND.setValue(parent, id);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    WrapComponentActionGroup.log.warn("Unable to set expand property");
                }
            }
        }

        // Runs once, after every component has been moved, with the tab itself as the target when
        // a tab was created.
        componentProcessor.wrapTags(components, (HasComponents) wrapComponent);
        group.hierarchy.screenChanged();
    }
}
