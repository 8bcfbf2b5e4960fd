/*
 * A dialog initializes a table dropped onto a new screen: it collects the data container, table id
 * and list actions, and for a Table also the multiselect and presentation flags. activateAndShow
 * binds the layout and table, offers only collection containers that have an id, loads action
 * types sorted by id, rebuilds the action checkboxes and shows the dialog. On confirmation,
 * commitBeforeClose adds an Actions component and a ButtonsPanel with one button per selected
 * action. applyProperties then replaces the columns element, generates columns from the container,
 * copies button ids into the buttonsPanel XML by matching the action attribute, and names columns
 * and actions in the tree. allActionTypes is shared state: it must be filled before
 * ActionsPanel.init reads it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch.ActionTypeInfo;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBCheckBox;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableInitEditor extends DataAwareEditor<AbstractTable> {
    private Component layout;
    /**
     * Filled by activateAndShow just before actionsRow.field.init reads it; an empty list gives an
     * empty actions panel.
     */
    List<ActionTypeInfo> allActionTypes = new ArrayList<>();

    private final ActionTypeSearch actionTypeSearch;
    private FormRowItem<ActionsPanel> actionsRow;
    private FormRowItem<JBCheckBox> multiselectRow;
    private FormRowItem<JBCheckBox> presentationRow;

    public TableInitEditor(Project project, Screen screen, String title) {
        super(project, screen, title);
        actionTypeSearch = ActionTypeSearch.getInstance(project);
    }

    @Override
    protected AbstractDataDatasource createNewDataContainer() {
        // A table's new data container is always a Collection.
        return ComponentInitializer.createNewComponent(Collection.class, locCaptionProvider, screen.getModule());
    }

    public AbstractTable getTable() {
        return dataAwareComponent;
    }

    @Override
    protected void postFillUi() {
        // activateAndShow, doValidateAll and commitBeforeClose all dereference these three row
        // fields, so they rely on postFillUi having run first.
        actionsRow = new FormRowItem<ActionsPanel>("Actions", contentPane) {
            @Override
            public ActionsPanel createField() {
                return new ActionsPanel();
            }
        };
        actionsRow.attachToGridBagPanel();
        multiselectRow = new FormRowItem<JBCheckBox>("Multiselect", contentPane) {
            @Override
            public JBCheckBox createField() {
                return new JBCheckBox();
            }
        };
        multiselectRow.attachToGridBagPanel();
        presentationRow = new FormRowItem<JBCheckBox>("Presentation", contentPane) {
            @Override
            public JBCheckBox createField() {
                return new JBCheckBox();
            }
        };
        presentationRow.attachToGridBagPanel();
    }

    @Override
    protected String getDataAwareIdCaption() {
        return "Table Id";
    }

    @Override
    public void applyProperties(ComponentHierarchy tree, @Nullable XmlTag compTag) {
        // Any existing columns element is removed before columns are generated from the data
        // container. With a null tag, as for extending screens, only the in-memory steps and tree
        // naming run.
        XmlTag columns = compTag == null ? null : compTag.findFirstSubTag("columns");
        if (columns != null) {
            columns.delete();
        }
        applyTableProperties(tree);
        if (compTag != null) {
            setButtonIdToTag(tree, compTag);
        }
        updateIdInTree(tree);
    }

    private void applyTableProperties(ComponentHierarchy tree) {
        DesignerComponentProcessor componentProcessor = tree.getComponentProcessor();
        // Without a component processor no columns are added and updateColumns is not called.
        if (componentProcessor != null) {
            ObjectInspector objectInspector = ObjectInspector.getInstance(project);
            //noinspection UnstableApiUsage
            List<TableColumn> tableColumns = objectInspector.getTableColumns(dataAwareComponent, GuiComponentProperties.DATA_CONTAINER);
            componentProcessor.add(tableColumns, dataAwareComponent);
            dataAwareComponent.updateColumns();
        }
    }

    private void updateIdInTree(ComponentHierarchy tree) {
        dataAwareComponent.getAllColumns().forEach(tree::setComponentNameAsId);
        dataAwareComponent.getActionComponents().forEach(tree::setComponentNameAsId);
    }

    private void setButtonIdToTag(@NotNull ComponentHierarchy tree, @NotNull XmlTag compTag) {
        XmlTag buttonsPanelTag = compTag.findFirstSubTag("buttonsPanel");
        if (buttonsPanelTag == null) return;
        // Maps each buttonsPanel sub-tag by its action attribute. If two sub-tags have the same
        // action value, Collectors.toMap throws IllegalStateException.
        Map<String, XmlTag> actionToButton = Arrays.stream(buttonsPanelTag.getSubTags())
                .filter(subTag -> subTag.getAttribute("action") != null)
                .collect(Collectors.toMap(
                        subTag -> subTag.getAttributeValue("action"),
                        subTag -> subTag
                ));
        for (Component component : dataAwareComponent) {
            if (!(component instanceof ButtonsPanel)) continue;
            for (Component innerComp : (ButtonsPanel) component) {
                if (!(innerComp instanceof Button)) continue;
                Button btn = (Button) innerComp;
                String compId = btn.getComponentId();
                String action = btn.getAction();
                // Buttons without an id or action are skipped. A button whose action has no
                // matching tag still gets its tree name; for example, action
                // "customersTable.create" with id "customersTableCreateBtn" sets that id on the
                // matching XML button.
                if (StringUtil.isEmpty(compId) || StringUtil.isEmpty(action)) continue;
                XmlTag button = actionToButton.get(action);
                if (button != null) {
                    CubaXmlUtil.setAttribute(button, "id", compId, true);
                }
                tree.setComponentName(innerComp, compId);
            }
        }
    }

    @Override
    public boolean activateAndShow(@NotNull Component layout, @NotNull Component table) {
        this.layout = layout;
        dataAwareComponent = (AbstractTable) table;
        // Only containers that have a non-empty id and are collections are offered.
        List<AbstractDataDatasource> containers = StreamEx.of(RootWindow.getInstance(layout).getAllDataDatasources())
                .filter(ds -> StringUtil.isNotEmpty(ds.getComponentId()))
                .filter(ds -> ds.isCollection())
                .toList();
        initDataContainer(containers);
        // Action types applicable to the ListComponent interface across all scopes, sorted by id
        // so the checkbox grid has a stable order.
        allActionTypes = StreamEx.of(actionTypeSearch.getAllActionTypes(GlobalSearchScope.allScope(this.project),
                "com.telsaria.cuba.gui.components.ListComponent"))
                .sorted(Comparator.comparing(ActionTypeInfo::getId))
                .toList();
        actionsRow.field.init();
        // The multiselect and presentation rows show only for Table, so they are hidden, for
        // example, for a DataGrid.
        boolean isTable = table instanceof Table;
        multiselectRow.setVisible(isTable);
        presentationRow.setVisible(isTable);
        return showAndGet();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = new ArrayList<>();
        // The superclass checks run only while the class row is enabled.
        if (classRow.isEnabled()) {
            result.addAll(super.doValidateAll());
        }
        java.util.Collection<String> actions = actionsRow.field.getSelectedActions();
        String tableId = dataAwareIdRow.field.getText();
        // Button ids and action references are built from the table id, so selected actions
        // require one.
        if (!actions.isEmpty() && StringUtil.isEmpty(tableId)) {
            result.add(new ValidationInfo("Table Id is required if actions are selected", dataAwareIdRow.field));
        }
        if (StringUtil.isNotEmpty(tableId) && getExistDataAwareIds().contains(tableId)) {
            result.add(new ValidationInfo("Table with Id '" + tableId + "' already exists", dataAwareIdRow.field));
        }
        return result;
    }

    @Override
    protected List<String> getExistDataAwareIds() {
        // Gathers the non-empty ids of every AbstractTable found recursively under the root
        // window's layout; the visitor returns true for every component it visits.
        RootWindow rootWindow = RootWindow.getInstance(layout);
        List<String> tableIds = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(rootWindow.getLayout(), component -> {
            if (component instanceof AbstractTable && StringUtil.isNotEmpty(((AbstractTable) component).getComponentId())) {
                tableIds.add(((AbstractTable) component).getComponentId());
            }
            return true;
        });
        return tableIds;
    }

    @Override
    protected void commitBeforeClose() {
        java.util.Collection<String> selectedActions = actionsRow.field.getSelectedActions();
        // With table id "customersTable" and action "create", this adds Action "create" and a
        // button with id "customersTableCreateBtn" and action "customersTable.create". The Actions
        // component is added to the table before the ButtonsPanel.
        if (!selectedActions.isEmpty()) {
            StudioComponents studioComponents = StudioComponents.getInstance(project);
            Actions actions = new Actions();
            selectedActions.forEach(actionName -> {
                Action action = new Action();
                action.setComponentId(actionName);
                action.setActionId(actionName);
                action.setComponentType(actionName);
                // The selected action id serves as the component id, action id and component type
                // alike.
                studioComponents.setActionClassFqn(action, actionName);
                actions.addComponent(action);
            });
            dataAwareComponent.addComponent(actions);
            ButtonsPanel buttonsPanel = new ButtonsPanel();
            buttonsPanel.setAlwaysVisible(true);
            selectedActions.forEach(actionName -> {
                Button button = new Button();
                button.setComponentId(dataAwareComponent.getComponentId() + StringUtil.capitalize(actionName) + "Btn");
                button.setAction(dataAwareComponent.getComponentId() + "." + actionName);
                buttonsPanel.addComponent(button);
            });
            dataAwareComponent.addComponent(buttonsPanel);
        }
        // Only a Table receives the two checkbox values; other AbstractTable types ignore them.
        if (dataAwareComponent instanceof Table) {
            ((Table) dataAwareComponent).setMultiselect(multiselectRow.field.isSelected());
            ((Table) dataAwareComponent).setPresentations(presentationRow.field.isSelected());
        }
    }

    @Override
    protected String getCaptionForContainerId() {
        return "Container id";
    }

    @Override
    protected String createDataAwareId(String dcId) {
        // The table id is the plural form of the container id plus "Table"; if
        // pluralForm("customer") gives "customers", the result is "customersTable".
        String plural = TemplateApi.getInstance(project).pluralForm(dcId);
        return plural + "Table";
    }


    class ActionsPanel extends StudioMigPanel {

        public ActionsPanel() {
            // Lays out the checkboxes two per row.
            super(new LC().insets("0px").fill().wrapAfter(2));
        }

        public void init() {
            // Clears previous checkboxes so that each call rebuilds the panel from the current
            // allActionTypes without duplicates.
            removeAll();
            for (ActionTypeInfo actionType : allActionTypes) {
                String id = actionType.getId();
                JBCheckBox checkBox = new JBCheckBox(id);
                // The component name holds the action id so that getSelectedActions can read it
                // back.
                checkBox.setName(id);
                checkBox.setToolTipText(actionType.getDescription());
                add(checkBox);
            }
        }

        public java.util.Collection<String> getSelectedActions() {
            // A LinkedHashSet keeps the checkbox order, which is sorted by id, and drops duplicate
            // names.
            Set<String> result = new LinkedHashSet<>();
            for (int i = 0; i < getComponentCount(); i++) {
                java.awt.Component checkInc = getComponent(i);
                if (checkInc instanceof JBCheckBox && ((JBCheckBox) checkInc).isSelected()) {
                    result.add(checkInc.getName());
                }
            }
            return result;
        }
    }
}
