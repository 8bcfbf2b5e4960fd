/*
 * Dialog that sets up a table component on a screen layout: it lets the user pick or create a
 * collection data container, set the table id and tick standard list actions, and for a Table it
 * also sets the multiselect and presentation flags. fillUi builds the rows and wires the two
 * listeners. activateAndShow loads containers and action types from the layout and opens the
 * dialog. doOKAction writes the choices into the table, adding an Actions element and a
 * ButtonsPanel with one button per chosen action. The listeners work directly on the
 * package-visible rows and fields, so they rely on fillUi having created them.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentSelecterImpl;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableInitEditor extends DataContainerInitEditor {
    final LocCaptionProvider locCaptionProvider;
    private final ActionTypeSearch actionTypeSearch;

    /**
     * Label of the last combo entry; DataContainerListener compares against it to tell the
     * create-new choice from a real container id.
     */
    public static final String CREATE_NEW_DATA_CONTAINER = "Create new data container";
    /**
     * Sorted ids of action types that apply to list components; filled in activateAndShow and read
     * by ActionsPanel.init.
     */
    List<String> allActionTypes = new ArrayList<>();
    private Component layout;
    /**
     * Holds only containers that are collections and have a non-empty id; both the combo and the
     * id lookups draw on this list.
     */
    private List<AbstractDataDatasource> dataContainers = new ArrayList<>();
    FormRowItem<ComboBox<String>> dataContainerRow;

    private FormRowItem<ActionsPanel> actionsRow;
    private FormRowItem<JBCheckBox> multiselectRow;
    private FormRowItem<JBCheckBox> presentationRow;
    AbstractTable table;
    FormRowItem<JBTextField> tableIdRow;

    public TableInitEditor(Project project, Screen screen, String title) {
        super(project, screen);
        actionTypeSearch = ActionTypeSearch.getInstance(project);
        isCtrlEnterCommitShortcut = true;
        locCaptionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(project));
        setTitle(title);

        init();
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Returning null means the dialog's size and position are not remembered between openings.
        return null;
    }

    public AbstractTable getTable() {
        return table;
    }

    @Override
    protected void fillUi() {
        dataContainerRow = new FormRowItem<ComboBox<String>>("Data container", contentPane) {
            @Override
            public ComboBox<String> createField() {
                return new ComboBox<>();
            }
        };
        dataContainerRow.field.addActionListener(new DataContainerListener(this));
        dataContainerRow.attachToGridBagPanel();
        super.fillUi();
        // Hooked up only after super.fillUi, which is where the inherited rows such as classRow
        // are set up.
        classRow.field.addActionListener(new TableIdChangeListener(this));
        
        tableIdRow = new FormRowItem<JBTextField>("Table id", contentPane) {
            @Override
            public JBTextField createField() {
                return new JBTextField();
            }
        };
        tableIdRow.attachToGridBagPanel();

        actionsRow = new FormRowItem<ActionsPanel>("Actions", contentPane) {
            @Override
            public ActionsPanel createField() {
                // Passes the editor itself so the panel can read allActionTypes each time its init
                // runs.
                return new ActionsPanel(TableInitEditor.this);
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
    public boolean activateAndShow(@NotNull Component layout, @NotNull Component table) {
        // layout is kept for getExistTableIds, which walks the whole root window starting from it.
        this.layout = layout;
        this.table = (AbstractTable) table;

        //fill data containers fields
        RootWindow root = RootWindow.getInstance(layout);
        this.dataContainers = StreamEx.of(root.getAllDataDatasources())
                .filter(a -> StringUtil.isNotEmpty(a.getComponentId()) && a.isCollection())
                .toList();

        // Only action types tied to ListComponent are offered; each is reduced to its id and
        // sorted, and the checkbox panel is then rebuilt from this list.
        allActionTypes = StreamEx.of(actionTypeSearch.getAllActionTypes(
                GlobalSearchScope.allScope(project),
                "com.telsaria.cuba.gui.components.ListComponent"
        )).map(ActionTypeSearch.ActionTypeInfo::getId).sorted().toList();

        actionsRow.field.init();
        // The combo lists an empty entry first, then each container id, then the create-new entry.
        dataContainerRow.field.addItem(null);

        for (AbstractDataDatasource datasource : dataContainers) {
            dataContainerRow.field.addItem(datasource.getComponentId());
        }
        dataContainerRow.field.addItem(CREATE_NEW_DATA_CONTAINER);
        // index 0 is the empty item
        dataContainerRow.field.setSelectedIndex(1);
        // Multiselect and presentation apply only to Table, so their rows are hidden for other
        // table kinds.
        boolean vaadinTable = table instanceof Table;

        multiselectRow.setVisible(vaadinTable);
        presentationRow.setVisible(vaadinTable);

        // Returns true only when the dialog is closed with OK.
        return showAndGet();
    }

    public String getDataContainerValue() {
        return (String) dataContainerRow.field.getSelectedItem();
    }

    @Nullable
    public AbstractDataDatasource findDataContainer(@NotNull String dcId) {
        // Matches on component id and returns the first hit, or null if there is none.
        return StreamEx.of(dataContainers).findFirst(d -> Objects.equals(dcId, d.getComponentId())).orElse(null);
    }

    @NotNull
    public AbstractDataDatasource findDataContainerNN(@NotNull String dcId) {
        AbstractDataDatasource datasource = findDataContainer(dcId);
        if (datasource == null) {
            throw new IllegalStateException("Data Container with id '" + dcId + "' notFound");
        }
        return datasource;
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> validationInfoList = new ArrayList<>();
        if (classRow.isEnabled()){
            validationInfoList.addAll(super.doValidateAll());
        }
        Collection<String> actions = actionsRow.field.getSelectedActions();
        String tableId = tableIdRow.field.getText();
        if (!actions.isEmpty() && StringUtil.isEmpty(tableId)) {
            validationInfoList.add(new ValidationInfo("Table Id is required if actions are selected", tableIdRow.field));
        }
        if (StringUtil.isNotEmpty(tableId) && getExistTableIds().contains(tableId)) {
            validationInfoList.add(new ValidationInfo("Table with Id '" + tableId + "' already exists", tableIdRow.field));
        }
        return validationInfoList;
    }

    /**
     * Walks every component under the root window and collects the non-empty ids of all tables.
     */
    final List<String> getExistTableIds() {
        RootWindow root = RootWindow.getInstance(layout);
        List<String> existingIds = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(root, item -> {
            if (item instanceof AbstractTable && StringUtil.isNotEmpty(((AbstractTable) item).getComponentId())) {
                existingIds.add(((AbstractTable) item).getComponentId());
            }
        });
        return existingIds;
    }

    @Override
    protected void doOKAction() {
        // Does nothing while the OK action is disabled.
        if (!getOKAction().isEnabled()) {
            return;
        }

        StudioComponentSearch componentSearch = StudioComponentSearch.getInstance(project);
        String dc = (String) dataContainerRow.field.getSelectedItem();
        // Only a newly created container is committed through the base class; an existing one is
        // just referenced by its id.
        if (classRow.isEnabled() && CREATE_NEW_DATA_CONTAINER.equals(dc)) {
            super.commit();
        }

        String dcId = dataContainer == null
                ? null
                : dataContainer.getComponentId();

        // Falls back to the combo text when there is no current container or it has no id; with
        // the empty entry both are null, so the table gets a null container.
        if (StringUtil.isEmpty(dcId)) {
            dcId = dc;
        }
        table.setDataContainer(dcId);

        String tableId = tableIdRow.field.getText();
        // An empty text field clears the table's id instead of setting an empty string.
        table.setComponentId(StringUtil.isEmpty(tableId) ? null : tableId);
        Collection<String> actionTypes = actionsRow.field.getSelectedActions();
        if (!actionTypes.isEmpty()) {
            // Each ticked type becomes an action whose component id, action id and type are all
            // the type name. The class name comes from a project search and stays null when no
            // class is found.
            Actions actions = new Actions();
            for(String actionType : actionTypes) {
                Action action = new Action();
                action.setComponentId(actionType);
                action.setActionId(actionType);
                action.setComponentType(actionType);
                PsiClass studioAction = componentSearch.findStudioActionByType(actionType);
                action.setClassQualifiedName(studioAction != null ? studioAction.getQualifiedName() : null);
                actions.addComponent(action);
            }
            table.addComponent(actions);

            ButtonsPanel buttonsPanel = new ButtonsPanel();
            buttonsPanel.setAlwaysVisible(true);

            for(String actionType : actionTypes) {
                Button button = new Button();
                // Button ids and action references are built from the table id, so table fooTable
                // with type create gives button fooTableCreateBtn bound to fooTable.create.
                button.setComponentId(table.getComponentId() + StringUtil.capitalize(actionType) + "Btn");
                button.setAction(table.getComponentId() + "." + actionType);
                buttonsPanel.addComponent(button);
            }
            table.addComponent(buttonsPanel);
        }

        // Only Table has the multiselect and presentation settings; other AbstractTable kinds skip
        // them.
        if (table instanceof Table) {
            ((Table) table).setMultiselect(multiselectRow.field.isSelected());
            ((Table) table).setPresentations((presentationRow.field.isSelected()));
        }

        close(OK_EXIT_CODE);
    }

    @Override
    protected String getCaptionForContainerId() {
        return "Container id";
    }

    /**
     * Locks or unlocks the four inherited container rows together; DataContainerListener unlocks
     * them only for a new container.
     */
    final void setEnableDcFields(boolean enabled) {
        classRow.setEnabled(enabled);
        idRow.setEnabled(enabled);
        loaderIdRow.setEnabled(enabled);
        viewRow.setEnabled(enabled);
    }
}
