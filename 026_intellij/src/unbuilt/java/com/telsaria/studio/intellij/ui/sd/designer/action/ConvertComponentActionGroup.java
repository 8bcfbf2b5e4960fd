/*
 * Adds a "Convert to" submenu to the screen layout designer that turns the single selected
 * component into a related component kind. A fixed table gives, for each target kind, the model
 * class to cast to, the component class to build, and a set of related component classes, all
 * passed to ConvertComponentInfo. Each table entry becomes one ConvertAction, and every action
 * shares the same ComponentHierarchy. update decides whether an action is shown for the current
 * selection. actionPerformed replaces the component in its parent and then carries over
 * datasource, options, id, expand and XML tag settings before telling the hierarchy the screen
 * changed.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ConvertComponentInfo;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.CurrencyField;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PasswordField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResizableTextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ButtonModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.CssLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.CurrencyFieldModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupTableModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.HBoxModel;
import com.telsaria.studio.ui.sd.layout.model.LinkButtonModel;
import com.telsaria.studio.ui.sd.layout.model.LookupFieldModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.MaskedFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PasswordFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.ResizableTextAreaModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.SuggestionFieldModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.TextAreaModel;
import com.telsaria.studio.ui.sd.layout.model.TextFieldModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.GroupDatasourceComponentModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ConvertComponentActionGroup extends DefaultActionGroup {
    /**
     * Used only to warn when a property cannot be set on the converted component or its parent; in
     * those cases the conversion still completes.
     */
    static final Logger log = Logger.getInstance(ConvertComponentActionGroup.class);

    /**
     * Each key is both the menu text of its action and the target kind. ImmutableMap keeps
     * insertion order, so the submenu lists actions in this order. Some entries share a model
     * class (GroupBox and HorizontalGroupBox use GroupBoxModel, both split panels use
     * SplitPanelModel, both scroll boxes use ScrollBoxLayoutModel), so only the component class
     * tells those targets apart.
     */
    private static final Map<String, ConvertComponentInfo> CONVERT_COMPONENT_INFOS = new ImmutableMap.Builder<String, ConvertComponentInfo>()
            .put("GroupTable", new ConvertComponentInfo(GroupTableModel.class, GroupTable.class, ImmutableSet.of(Table.class, TreeTable.class)))
            .put("Table", new ConvertComponentInfo(TableModel.class, Table.class, ImmutableSet.of(GroupTable.class, TreeTable.class)))
            .put("TreeTable", new ConvertComponentInfo(TreeTableModel.class, TreeTable.class, ImmutableSet.of(Table.class, GroupTable.class)))

            .put("LinkButton", new ConvertComponentInfo(LinkButtonModel.class, LinkButton.class, ImmutableSet.of(Button.class)))
            .put("Button", new ConvertComponentInfo(ButtonModel.class, Button.class, ImmutableSet.of(LinkButton.class)))

            .put("HBox", new ConvertComponentInfo(HBoxModel.class, HBox.class, ImmutableSet.of(VBox.class, HorizontalGroupBox.class, GroupBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("VBox", new ConvertComponentInfo(VBoxModel.class, VBox.class, ImmutableSet.of(HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, VerticalScrollBox.class, HorizontalScrollBox.class)))

            .put("LookupPickerField", new ConvertComponentInfo(LookupPickerFieldModel.class, LookupPickerField.class, ImmutableSet.of(PickerField.class, LookupField.class, SearchPickerField.class)))
            .put("PickerField", new ConvertComponentInfo(PickerFieldModel.class, PickerField.class, ImmutableSet.of(LookupPickerField.class, SearchPickerField.class, LookupField.class)))
            .put("SearchPickerField", new ConvertComponentInfo(SearchPickerFieldModel.class, SearchPickerField.class, ImmutableSet.of(PickerField.class, LookupPickerField.class, LookupField.class)))
            .put("LookupField", new ConvertComponentInfo(LookupFieldModel.class, LookupField.class, ImmutableSet.of(LookupPickerField.class, PickerField.class, SearchPickerField.class)))

            .put("GroupBox", new ConvertComponentInfo(GroupBoxModel.class, GroupBox.class, ImmutableSet.of(HorizontalGroupBox.class, VBox.class, HBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("HorizontalGroupBox", new ConvertComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class, ImmutableSet.of(GroupBox.class, HBox.class, VBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))

            .put("VerticalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class, ImmutableSet.of(HorizontalSplitPanel.class)))
            .put("HorizontalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class, ImmutableSet.of(VerticalSplitPanel.class)))

            .put("CssLayout", new ConvertComponentInfo(CssLayoutModel.class, CssLayout.class, ImmutableSet.of(VBox.class, HBox.class, FlowBox.class, GroupBox.class, HorizontalGroupBox.class, VerticalScrollBox.class, HorizontalScrollBox.class)))

            .put("HorizontalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class, ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, VerticalScrollBox.class)))
            .put("VerticalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class, ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, HorizontalScrollBox.class)))

            .put("TextField", new ConvertComponentInfo(TextFieldModel.class, TextField.class, ImmutableSet.of(TextArea.class, ResizableTextArea.class, MaskedField.class, SuggestionField.class, CurrencyField.class, PasswordField.class)))
            .put("TextArea", new ConvertComponentInfo(TextAreaModel.class, TextArea.class, ImmutableSet.of(TextField.class, ResizableTextArea.class)))
            .put("ResizableTextArea", new ConvertComponentInfo(ResizableTextAreaModel.class, ResizableTextArea.class, ImmutableSet.of(TextField.class, TextArea.class)))

            .put("MaskedField", new ConvertComponentInfo(MaskedFieldModel.class, MaskedField.class, ImmutableSet.of(TextField.class)))
            .put("SuggestionField", new ConvertComponentInfo(SuggestionFieldModel.class, SuggestionField.class, ImmutableSet.of(TextField.class)))
            .put("CurrencyField", new ConvertComponentInfo(CurrencyFieldModel.class, CurrencyField.class, ImmutableSet.of(TextField.class)))
            .put("PasswordField", new ConvertComponentInfo(PasswordFieldModel.class, PasswordField.class, ImmutableSet.of(TextField.class)))
            .build();

    /**
     * The true argument to DefaultActionGroup makes the group a popup submenu rather than inline
     * items.
     */
    public ConvertComponentActionGroup(ComponentHierarchy hierarchy) {
        super("Convert to", true);

        // One action per table entry; visibility filtering happens later in each action's update,
        // not here.
        for (Map.Entry<String, ConvertComponentInfo> entry : CONVERT_COMPONENT_INFOS.entrySet()) {
            add(new ConvertAction(entry.getKey(), entry.getValue(), hierarchy));
        }
    }

    /**
     * One "convert to X" menu item; holds the conversion info for X and computes its icon once so
     * update does not reload it.
     */
    public static class ConvertAction extends DumbAwareAction {
        private final ConvertComponentInfo convertInfo;
        private final Icon icon;
        /**
         * Only assigned in the constructor; it supplies the selection, the designer and all
         * editing operations.
         */
        private ComponentHierarchy hierarchy;

        public ConvertAction(String text, ConvertComponentInfo convertInfo, ComponentHierarchy hierarchy) {
            super(text);
            this.convertInfo = convertInfo;
            this.hierarchy = hierarchy;
            Icon defIcon = AllIcons.Nodes.Folder;
            Class<? extends Component> componentClass = convertInfo.getCastToComponentClass();
            // Falls back to the folder icon when the info has no component class, and passes the
            // same icon as the default when loading the designer icon.
            this.icon = componentClass == null ? defIcon : CubaIcons.loadSmallDesignerIcon(componentClass, defIcon);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // The selection size is not rechecked here; update shows the action only for exactly
            // one selected component, and an empty selection makes this a no-op.
            Collection<Component> components = hierarchy.getSelectedComponents();
            if (components.isEmpty()) {
                return;
            }

            Component component = components.iterator().next();
            // The conversion runs through UiWrapper with the selected component, the same way
            // update runs its validity check.
            UiWrapper.runComponent(component, () -> {
                convertComponentTo(component, convertInfo.getCastToModelClass(), convertInfo.getCastToComponentClass());
            });
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            // Hidden first so that every early return below leaves the action hidden.
            e.getPresentation().setVisible(false);

            Collection<Component> components = hierarchy.getSelectedComponents();
            // Zero or several selected components hide every conversion action.
            if (components.size() != 1) {
                return;
            }

            Component component = components.iterator().next();
            // Visible only when the selection is not reported as a parent by the hierarchy and the
            // conversion info accepts this component for the current screen.
            boolean visible = UiWrapper.computeComponent(component, () ->
                    !hierarchy.isComponentParent(components) &&
                            convertInfo.isValid(component, hierarchy.getScreen())
            );
            e.getPresentation().setVisible(visible);
            // The icon is set on every single-selection update, even when the action stays hidden.
            e.getPresentation().setIcon(icon);
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            // update is called on the event dispatch thread, where it reads the designer's
            // selection and hierarchy.
            return ActionUpdateThread.EDT;
        }

        /**
         * Converts one component in place and is also called recursively to turn a table's
         * datasource into a group datasource. Order matters: parent, index, expand value and XML
         * tag are read before the old component is removed, because removal detaches it from its
         * parent.
         */
        public void convertComponentTo(Component component,
                                        Class<? extends ComponentModel> castToModelClass, Class<? extends Component> castToComponentClass) {
            ScreenLayoutDesigner designer = hierarchy.getDesigner();
            // No designer or no model for the component means nothing is changed.
            if (designer == null) {
                return;
            }
            ComponentModelMapper mapper = designer.getComponentModelMapper();
            ComponentModel componentModel = mapper.getModel(component);
            if (componentModel == null) {
                return;
            }
            // The new component is built from this cast model, and its id becomes the new
            // component id.
            ComponentModel castedComponentModel = componentModel.castTo(castToModelClass);
            HasComponents parent = component.getParent();

            // Stays -1 when the parent is not an ordered layout. For example, the third child of a
            // VBox gets index 2 and the new component is added back at position 2.
            int index = -1;
            if (parent instanceof AbstractOrderedLayout) {
                index = ((AbstractOrderedLayout) parent).getComponentIndex(component);
            }
            // Read before deletion because the parent's expand setting may name this component's
            // id and is restored at the end.
            String expandValue = (String) GuiComponentProperties.EXPAND.getValue(parent);
            // A component with a writable XML tag keeps it: deletion is told not to drop the tag,
            // and convertComponent later uses it for the new component.
            XmlTag writableTag = null;
            if (component instanceof XmlTagOwner) {
                writableTag = ((XmlTagOwner) component).getWritableTag();
            }
            // Grid layouts keep the old component here and swap it in place through
            // replaceComponent below, so the new component takes the same grid cell.
            if (!(parent instanceof GridLayout)) {
                hierarchy.deleteComponent(component, writableTag == null);
            }

            Component castedComponent = mapper.createEditableComponent(castedComponentModel, castToComponentClass);
            // Gives the new component the model's id so the id handling and expand restore below
            // can find it.
            if (castedComponent instanceof Identifiable) {
                ((Identifiable) castedComponent).setComponentId(castedComponentModel.getId());
            }
            // Column refresh happens only when the source was already a table; converting a
            // non-table into a table skips it.
            if (castedComponent instanceof Table) {
                if (component instanceof AbstractTable) {
                    ((Table) castedComponent).updateColumns();
                }
                //check need convert datasource to groupDatasource
                PropertyValue<String> dsProperty = castedComponentModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
                // A GroupTable's datasource, when set, is looked up by id in the root window. The
                // first datasource with that id that is not already a GroupDatasourceComponent is
                // converted recursively, and the loop stops there.
                if (castedComponent instanceof GroupTable && dsProperty != null && dsProperty.getValue() != null) {
                    String dsId = dsProperty.getValue();

                    for (AbstractDatasourceComponent ds : ModelHelper.findRootWindowNN(parent).getAllDatasources()) {
                        if (Objects.equals(ds.getComponentId(), dsId) && !(ds instanceof GroupDatasourceComponent)) {
                            convertComponentTo(ds, GroupDatasourceComponentModel.class, GroupDatasourceComponent.class);
                            break;
                        }
                    }
                }
            } else if (castedComponent instanceof HasOptionsDatasource && component instanceof HasOptionsDatasource) {
                HasOptionsDatasource hasCastedOptions = (HasOptionsDatasource) castedComponent;
                HasOptionsDatasource hasOptions = (HasOptionsDatasource) component;

                String castOptionsDs = hasCastedOptions.getOptionsData();
                String optionsData = hasOptions.getOptionsData();
                if (StringUtils.isBlank(castOptionsDs) && StringUtils.isNotBlank(optionsData)) {
                    try {
                        GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY.setValue(castedComponent, optionsData);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        log.warn("Unable to set optionsDatasource property to cast component");
                    }
                }
            }

            // This flag is stored on the new component before addComponent runs, so that step can
            // read it; the existing tag is handled by convertComponent below.
            if (writableTag != null && castedComponent instanceof AbstractComponent) {
                FormHelper.putUserData((AbstractComponent) castedComponent, "isAddTag", false);
            }

            DesignerComponentProcessor componentProcessor = hierarchy.getComponentProcessor();
            // Grid parents get an in-place swap; any other parent gets the new component at the
            // saved index, or at index -1 when the parent was not ordered.
            if (parent instanceof GridLayout) {
                componentProcessor.replaceComponent((GridLayout) parent, component, castedComponent);
            } else {
                hierarchy.addComponent(castedComponent, index, parent, castedComponentModel);
            }

            // Runs only when a writable tag was captured; it passes the old tag owner together
            // with the new component.
            if (writableTag != null && component instanceof XmlTagOwner) {
                componentProcessor.convertComponent((XmlTagOwner) component, castedComponent);
            }
            // Expands the tree down to the new component and selects it, so the selection now
            // holds the converted component.
            hierarchy.expandItemsUp(castedComponent);
            hierarchy.selectValue(castedComponent);

            // The old component's id entry is removed before the new one is registered under the
            // same id, and the new component's name is then set from that id.
            String castedModelId = (castedComponent instanceof Identifiable) ? ((Identifiable) castedComponent).getComponentId() : null;
            if (castedModelId != null) {
                hierarchy.deleteComponentId(component);
                hierarchy.setComponentId(castedComponent, castedModelId);
                hierarchy.setComponentNameAsId(castedComponent);
            }
            // Restores the parent's expand setting when it named the converted component. For
            // example, if the parent had expand="ordersTable" and the new component's id is
            // "ordersTable", EXPAND is set on the parent to "ordersTable" again.
            if (StringUtils.isNotBlank(expandValue) && castedComponent instanceof Identifiable) {
                String id = ((Identifiable) castedComponent).getComponentId();
                if (Objects.equals(expandValue, id)) {
                    try {
                        GuiComponentProperties.EXPAND.setValue(parent, id);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        log.warn("Unable to set expand property to parent");
                    }
                }
            }
            // Called once, last, after every change to components, ids and tags is done.
            hierarchy.screenChanged();
        }
    }

}
