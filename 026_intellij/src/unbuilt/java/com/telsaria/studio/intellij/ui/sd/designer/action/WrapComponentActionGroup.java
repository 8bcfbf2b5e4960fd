/*
 * Builds the "Wrap into" popup group, holding one WrapAction per entry of a fixed
 * caption-to-container map, and shares its hierarchy with those actions. The group's update
 * decides whether the whole submenu is shown, while each action's own update filters further by
 * container type. Both run their checks through UiWrapper with the first selected component, and
 * both start from hidden.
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
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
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
import com.telsaria.studio.ui.sd.layout.model.TableGroupModel;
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
     * Shared with WrapAction, which logs here when the expand property cannot be moved.
     */
    static final Logger log = Logger.getInstance(WrapComponentActionGroup.class);

    /**
     * Package-private because every WrapAction reads selection, processor and designer through
     * this field.
     */
    final ComponentHierarchy hierarchy;
    /**
     * Must equal the literal "Group" that WrapAction.update checks to limit this entry to table
     * columns.
     */
    private static final String GROUP_ID = "Group";
    /**
     * ImmutableMap keeps insertion order, so the submenu lists entries in this order; several
     * captions share one model class, e.g. both scroll boxes use ScrollBoxLayoutModel, and only
     * the container class tells them apart.
     */
    private static final Map<String, WrapComponentInfo> WRAP_COMPONENT_INFOS = ImmutableMap.<String, WrapComponentInfo>builder().
            put("Accordion", new WrapComponentInfo(AccordionModel.class, Accordion.class)).
            put("CssLayout", new WrapComponentInfo(CssLayoutModel.class, CssLayout.class)).
            put("FlowBox", new WrapComponentInfo(FlowBoxModel.class, FlowBox.class)).
            put("GroupBox", new WrapComponentInfo(GroupBoxModel.class, GroupBox.class)).
            put("HBox", new WrapComponentInfo(HBoxModel.class, HBox.class)).
            put("HorizontalGroupBox", new WrapComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class)).
            put("HorizontalScrollBox", new WrapComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class)).
            put("HorizontalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class)).
            put("TabSheet", new WrapComponentInfo(TabSheetModel.class, TabSheet.class)).
            put("VBox", new WrapComponentInfo(VBoxModel.class, VBox.class)).
            put("VerticalScrollBox", new WrapComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class)).
            put("VerticalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class)).
            put(GROUP_ID, new WrapComponentInfo(TableGroupModel.class, TableGroup.class)).

            build();

    public WrapComponentActionGroup(ComponentHierarchy hierarchy) {
        // The true flag makes the group show as a popup submenu.
        super("Wrap into", true);
        this.hierarchy = hierarchy;

        // one wrap action per container type
        for (Map.Entry<String, WrapComponentInfo> entry : WRAP_COMPONENT_INFOS.entrySet()) {
            add(new WrapAction(this, entry.getKey(), entry.getValue()));
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Hidden by default, so an empty selection leaves the submenu hidden.
        e.getPresentation().setVisible(false);

        Collection<Component> selectedComponents = hierarchy.getSelectedComponents();
        if (selectedComponents.isEmpty()) {
            return;
        }

        // Hidden if any selected component is itself a Layout or has no Layout ancestor; otherwise
        // the hierarchy checks must pass, and a selection of two or more inside a GridLayout is
        // hidden, e.g. two buttons in a grid hide it while one button may show it.
        boolean visible = UiWrapper.computeComponent(selectedComponents.iterator().next(),
                () -> selectedComponents.stream()
                        .anyMatch(component -> ModelHelper.findParentComponent(component, Layout.class) == null
                            || component instanceof Layout)
                            ? false
                            : hierarchy.checkComponent(selectedComponents)
                            && !hierarchy.isTab(selectedComponents)
                            && !hierarchy.isInnerButtonsPanel(selectedComponents)
                            && !hierarchy.hasAnotherParent(selectedComponents)
                            && (selectedComponents.size() <= 1 ||
                            !selectedComponents.stream()
                                    .anyMatch(component -> component.getParent() instanceof GridLayout)));

        e.getPresentation().setVisible(visible);
    }
}
