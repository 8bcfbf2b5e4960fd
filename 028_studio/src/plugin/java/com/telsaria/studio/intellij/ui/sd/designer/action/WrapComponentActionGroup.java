/*
 * Popup group, captioned Wrap into, that holds one WrapAction for each container kind in a fixed
 * table mapping a caption to its model and component classes. The group keeps the
 * ComponentHierarchy that its actions read through their group field. update decides whether the
 * whole submenu appears for the current selection, and each WrapAction's own update can still hide
 * single entries.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.WrapComponentInfo;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.AccordionModel;
import com.telsaria.studio.ui.sd.layout.model.CssLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.FlowBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.HBoxModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.TabSheetModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WrapComponentActionGroup extends DefaultActionGroup {
    /**
     * Shared with WrapAction, which logs here when it cannot set the expand property.
     */
    static final Logger log = Logger.getInstance(WrapComponentActionGroup.class);

    /**
     * Package-private so WrapAction can read the selection, designer and processor from it.
     */
    ComponentHierarchy hierarchy;

    /**
     * Keys double as menu captions, and ImmutableMap keeps insertion order, so entries appear in
     * the order listed. Several kinds share a model class: both scroll boxes use
     * ScrollBoxLayoutModel, both split panels use SplitPanelModel, and GroupBox and
     * HorizontalGroupBox use GroupBoxModel. They differ only in the component class.
     */
    private static final Map<String, WrapComponentInfo> WRAP_COMPONENT_INFOS =
            new ImmutableMap.Builder<String, WrapComponentInfo>()
                    .put("Accordion", new WrapComponentInfo(AccordionModel.class, Accordion.class))
                    .put("CssLayout", new WrapComponentInfo(CssLayoutModel.class, CssLayout.class))
                    .put("FlowBox", new WrapComponentInfo(FlowBoxModel.class, FlowBox.class))
                    .put("GroupBox", new WrapComponentInfo(GroupBoxModel.class, GroupBox.class))
                    .put("HBox", new WrapComponentInfo(HBoxModel.class, HBox.class))
                    .put("HorizontalGroupBox", new WrapComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class))
                    .put("HorizontalScrollBox", new WrapComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class))
                    .put("HorizontalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class))
                    .put("TabSheet", new WrapComponentInfo(TabSheetModel.class, TabSheet.class))
                    .put("VBox", new WrapComponentInfo(VBoxModel.class, VBox.class))
                    .put("VerticalScrollBox", new WrapComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class))
                    .put("VerticalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class))
                    .build();

    public WrapComponentActionGroup(ComponentHierarchy hierarchy) {
        // The second argument makes the group a popup submenu rather than inline entries.
        super("Wrap into", true);
        this.hierarchy = hierarchy;
        for (Map.Entry<String, WrapComponentInfo> entry : WRAP_COMPONENT_INFOS.entrySet()) {
            add(new WrapAction(this, entry.getKey(), entry.getValue()));
        }

    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Hidden first, so an empty selection leaves the submenu invisible.
        e.getPresentation().setVisible(false);
        Collection<Component> selectedComponents = hierarchy.getSelectedComponents();
        if (selectedComponents.isEmpty()) {
            return;
        }

        boolean visible = UiWrapper.computeComponent(selectedComponents.iterator().next(), () -> {

            // Wrapping is ruled out if any selected component is itself a Layout, or if
            // findParentComponent finds no Layout above it.
            boolean notPossibleWrap = selectedComponents.stream()
                    .anyMatch(component -> ModelHelper.findParentComponent(component, Layout.class) == null
                            || component instanceof Layout);

            // The remaining conditions come from the hierarchy. The last one lets a GridLayout
            // child be wrapped only alone: one selected grid cell shows the menu, two hide it.
            return !notPossibleWrap
                    && hierarchy.checkComponent(selectedComponents)
                    && !hierarchy.isTab(selectedComponents)
                    && !hierarchy.isInnerButtonsPanel(selectedComponents)
                    && !hierarchy.hasAnotherParent(selectedComponents)
                    && (selectedComponents.size() <= 1
                    || !selectedComponents.stream().anyMatch(c -> c.getParent() instanceof GridLayout));
        });
        e.getPresentation().setVisible(visible);
    }
}
