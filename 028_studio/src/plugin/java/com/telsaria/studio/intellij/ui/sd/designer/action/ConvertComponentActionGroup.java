/*
 * Offers a "Convert to" submenu in the layout designer that swaps the selected component for
 * another component type while keeping its model data, its position and its XML. The group holds
 * one ConvertAction per entry of a fixed table of target types. update shows an entry only when
 * its target fits the single selected component, and actionPerformed runs convertComponentTo
 * through UiWrapper.runComponent. The conversion removes or replaces the old component, builds the
 * new one from the cast model and carries over table columns, datasources and options datasources.
 * It then re-adds the component to the same parent and index, converts its XML and notifies the
 * screen.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ConvertComponentInfo;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.LinkButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ButtonModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.CssLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupTableModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.HBoxModel;
import com.telsaria.studio.ui.sd.layout.model.LinkButtonModel;
import com.telsaria.studio.ui.sd.layout.model.LookupFieldModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.GroupDatasourceComponentModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ConvertComponentActionGroup extends DefaultActionGroup {

    /**
     * Used only to warn when setting a property by reflection fails during a conversion.
     */
    static final Logger log = Logger.getInstance(ConvertComponentActionGroup.class);

    public ConvertComponentActionGroup(ComponentHierarchy hierarchy) {
        // The true flag makes the group appear as a popup submenu. Its entries follow the map's
        // insertion order, which ImmutableMap keeps.
        super("Convert to", true);
        for (Map.Entry<String, ConvertComponentInfo> entry : CONVERT_COMPONENT_INFOS.entrySet()) {
            add(new ConvertAction(entry.getKey(), entry.getValue(), hierarchy));
        }
    }

    /**
     * Each key is the menu caption. Each value gives the target model class, the target component
     * class and a set of related component classes handed to ConvertComponentInfo. Some targets
     * share one model class, such as GroupBox and HorizontalGroupBox on GroupBoxModel, so those
     * two differ only in the component class that convertComponentTo creates. Static
     * initialization completes before any constructor runs, so the constructor above can iterate
     * this map even though it is declared later.
     */
    private static final Map<String, ConvertComponentInfo> CONVERT_COMPONENT_INFOS = new ImmutableMap.Builder<String, ConvertComponentInfo>()
            .put("GroupTable", new ConvertComponentInfo(GroupTableModel.class, GroupTable.class, ImmutableSet.of(
                    Table.class, TreeTable.class)))
            .put("Table", new ConvertComponentInfo(TableModel.class, Table.class, ImmutableSet.of(
                    GroupTable.class, TreeTable.class)))
            .put("TreeTable", new ConvertComponentInfo(TreeTableModel.class, TreeTable.class, ImmutableSet.of(
                    Table.class, GroupTable.class)))
            .put("LinkButton", new ConvertComponentInfo(LinkButtonModel.class, LinkButton.class, ImmutableSet.of(
                    Button.class)))
            .put("Button", new ConvertComponentInfo(ButtonModel.class, Button.class,
                    ImmutableSet.of(LinkButton.class)))
            .put("HBox", new ConvertComponentInfo(HBoxModel.class, HBox.class, ImmutableSet.of(VBox.class,
                    HorizontalGroupBox.class, GroupBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("VBox", new ConvertComponentInfo(VBoxModel.class, VBox.class, ImmutableSet.of(HBox.class,
                    GroupBox.class, CssLayout.class, HorizontalGroupBox.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("LookupPickerField", new ConvertComponentInfo(LookupPickerFieldModel.class, LookupPickerField.class,
                    ImmutableSet.of(PickerField.class, LookupField.class, SearchPickerField.class)))
            .put("PikerField", new ConvertComponentInfo(PickerFieldModel.class, PickerField.class,
                    ImmutableSet.of(LookupPickerField.class, SearchPickerField.class, LookupField.class)))
            .put("SearchPikerField", new ConvertComponentInfo(SearchPickerFieldModel.class, SearchPickerField.class,
                    ImmutableSet.of(PickerField.class, LookupPickerField.class, LookupField.class)))
            .put("LookupField", new ConvertComponentInfo(LookupFieldModel.class, LookupField.class,
                    ImmutableSet.of(LookupPickerField.class, PickerField.class, SearchPickerField.class)))
            .put("GroupBox", new ConvertComponentInfo(GroupBoxModel.class, GroupBox.class,
                    ImmutableSet.of(HorizontalGroupBox.class, VBox.class, HBox.class,
                            CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("HorizontalGroupBox", new ConvertComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class,
                    ImmutableSet.of(GroupBox.class, HBox.class, VBox.class, CssLayout.class,
                            VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("VerticalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class,
                    ImmutableSet.of(HorizontalSplitPanel.class)))
            .put("HorizontalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class,
                    ImmutableSet.of(VerticalSplitPanel.class)))
            .put("CssLayout", new ConvertComponentInfo(CssLayoutModel.class, CssLayout.class,
                    ImmutableSet.of(VBox.class, HBox.class, FlowBox.class, GroupBox.class, HorizontalGroupBox.class,
                            VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("HorizontalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class,
                    ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, VerticalScrollBox.class)))
            .put("VerticalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class,
                    ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class,
                            HorizontalGroupBox.class, HorizontalScrollBox.class)))
            .build();

    /**
     * One menu entry that converts the selected component into the single target type described by
     * its ConvertComponentInfo.
     */
    public static class ConvertAction extends DumbAwareAction {
        private final ConvertComponentInfo convertInfo;
        private final Icon icon;
        private ComponentHierarchy hierarchy;

        public ConvertAction(String name, ConvertComponentInfo convertInfo, ComponentHierarchy hierarchy) {
            super(name);
            this.convertInfo = convertInfo;
            this.hierarchy = hierarchy;
            Class<?> componentClass = convertInfo.getCastToComponentClass();
            Icon defaultIcon = AllIcons.Nodes.Folder;
            // The icon is resolved once, from the target component class, with the folder icon as
            // fallback. The folder icon is used directly when no target class is given.
            this.icon = componentClass == null ? defaultIcon : ComponentTreeNode.getIcon(componentClass, defaultIcon);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Collection<Component> components = hierarchy.getSelectedComponents();
            // Only the first selected component is converted. update hides the entry unless
            // exactly one component is selected, so normally that first component is the whole
            // selection.
            if (components.isEmpty()) return;
            Component selectedComponent = components.iterator().next();
            UiWrapper.runComponent(selectedComponent, () -> convertComponentTo(selectedComponent,
                    convertInfo.getCastToModelClass(), convertInfo.getCastToComponentClass()));
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            // The entry is hidden first so that every early return leaves it invisible.
            e.getPresentation().setVisible(false);
            Collection<Component> components = hierarchy.getSelectedComponents();
            if (components.size() != 1) return;
            Component selectedComponent = components.iterator().next();
            // The entry is visible only when hierarchy.isComponentParent returns false for the
            // selection and the info accepts the component for the current screen. The check runs
            // through UiWrapper.computeComponent.
            Boolean visible = UiWrapper.computeComponent(selectedComponent, () -> !hierarchy.isComponentParent(components)
                    && convertInfo.isValid(selectedComponent, hierarchy.getScreen()));
            e.getPresentation().setVisible(visible);
            e.getPresentation().setIcon(icon);
        }

        public void convertComponentTo(Component selectedComponent, Class<? extends ComponentModel> convertToModel,
                                       Class<? extends Component> convertToComponent) {
            ComponentModelMapper mapper = hierarchy.getDesigner().getComponentModelMapper();
            ComponentModel oldModel = mapper.getModel(selectedComponent);
            // A component without a model is not converted; nothing changes.
            if (oldModel == null) {
                return;
            }
            // Properties of the new component, such as its id, columns and datasource below, are
            // read from this cast model.
            ComponentModel newModel = oldModel.castTo(convertToModel);

            HasComponents parent = selectedComponent.getParent();
            // The index inside an ordered layout lets the replacement land in the same slot. For
            // any other parent, -1 is passed on to addComponent.
            int position = -1;
            if (parent instanceof AbstractOrderedLayout) {
                position = ((AbstractOrderedLayout) parent).getComponentIndex(selectedComponent);
            }

            // The parent's expand setting is read before the old component is removed, so it can
            // be set again if it named the converted component.
            String expandValue = (String) GuiComponentProperties.EXPAND.getValue(parent);

            // Only tag owners carry a tag. Whether a tag exists decides the deletion flag, the
            // isAddTag mark and the XML conversion below.
            XmlTag tag = selectedComponent instanceof XmlTagOwner ? ((XmlTagOwner) selectedComponent).getTag() : null;
            if (!(parent instanceof GridLayout)) { // в гриде компоненты добавляются поверх существующих, значит изначальный удалять не надо
                // The second argument is true when the component has no XML tag.
                hierarchy.deleteComponent(selectedComponent, tag == null);
            }

            // The new component is built from the cast model as the target component class, then
            // given the model's id so the id comparisons below match.
            Component newComponent = mapper.createEditableComponent(newModel, convertToComponent);
            if (newComponent instanceof Identifiable) {
                ((Identifiable) newComponent).setComponentId(newModel.getId());
            }

            // Проставляем данные нужные только для Table
            if (newComponent instanceof Table) {
                // Columns are copied only when the model holds a non-null columns value.
                PropertyValue columnsValue =
                        newModel.getProperty(GuiComponentProperties.TABLE_COLUMNS);
                if (columnsValue != null && columnsValue.getValue() != null) {
                    ((Table) newComponent).setColumns((com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns) columnsValue.getValue());
                }

                PropertyValue datasourceProperty = newModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
                // A group table gets a group datasource: the datasource whose id matches the
                // table's is converted recursively, which runs this whole method for it, including
                // its own screenChanged. For example, converting a table bound to ordersDs scans
                // the root window for datasources with id ordersDs. One that is already a
                // GroupDatasourceComponent is skipped and the loop continues; the first other
                // match is converted and the loop stops.
                if (newComponent instanceof GroupTable && datasourceProperty != null && datasourceProperty.getValue() != null) {
                    String datasourceId = (String) datasourceProperty.getValue();
                    for (AbstractDatasourceComponent datasource : ModelHelper.findRootWindowNN(parent).getAllDatasources()) {
                        if (!Objects.equals(datasource.getComponentId(), datasourceId)) continue;
                        if (datasource instanceof GroupDatasourceComponent) continue;
                        convertComponentTo(datasource, GroupDatasourceComponentModel.class, GroupDatasourceComponent.class);
                        break;
                    }
                }
            } else if (newComponent instanceof HasOptionsDatasource && selectedComponent instanceof HasOptionsDatasource) {

                String newComponentOD = ((HasOptionsDatasource) newComponent).getOptionsData();
                String currentComponentOD = ((HasOptionsDatasource) selectedComponent).getOptionsData();

                if (StringUtils.isBlank(newComponentOD) && StringUtils.isNotBlank(currentComponentOD)) {
                    try {
                        GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY.setValue(newComponent, currentComponentOD);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        // A failed reflective set is logged and the conversion goes on without
                        // that value.
                        log.warn("Unable to set optionsDatasource property to cast component");
                    }
                }

            }

            if (tag != null && newComponent instanceof AbstractComponent) {
                // A component that replaces a tagged original gets isAddTag set to false before it
                // is added below; its XML is converted separately afterwards.
                FormHelper.putUserData(((AbstractComponent) newComponent), "isAddTag", false);
            }

            DesignerComponentProcessor componentProcessor = hierarchy.getComponentProcessor();
            // In a grid, replaceComponent puts the new component in the old one's cell. Elsewhere
            // the new component is added to the same parent at the saved index, together with its
            // model.
            if (parent instanceof GridLayout) {
                componentProcessor.replaceComponent(((GridLayout) parent), selectedComponent, newComponent);
            } else {
                hierarchy.addComponent(newComponent, position, parent, newModel);
            }

            if (tag != null && selectedComponent instanceof XmlTagOwner) {
                // XML conversion runs only after the new component is in the hierarchy, and
                // receives the old tag owner and the new component.
                componentProcessor.convertComponent((XmlTagOwner) selectedComponent, newComponent);
            }

            hierarchy.expandItemsUp(newComponent);
            // The expand value is set again only when it equals the new component's id. For
            // example, a parent expand value of ordersTable is restored when the model gave the
            // new table the id ordersTable; any other id leaves the parent untouched.
            if (StringUtils.isNotBlank(expandValue) && newComponent instanceof Identifiable) {
                String newComponentId = ((Identifiable) newComponent).getComponentId();
                if (Objects.equals(expandValue, newComponentId)) {
                    try {
                        GuiComponentProperties.EXPAND.setValue(parent, newComponentId);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        log.warn("Unable to set expand property to parent");
                    }
                }
            }

            // The screen is notified once, after all structural, property and XML changes are
            // done.
            hierarchy.screenChanged();
        }
    }
}
