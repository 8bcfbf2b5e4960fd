/*
 * Lets the user pick attributes from a table's data source or entity view and adds them as columns
 * to that table in the screen designer. The custom-column entry opens a second settings dialog for
 * the table id, the column id and whether to create a generator. create finds the enclosing table
 * and chooses between a key-value data source and an entity view. initTree and filterViewProperty
 * fill the tree and hide attributes that are already columns. commit runs the settings dialog, may
 * set the table id, makes sure a columns container exists and adds the new columns, then defers
 * generator creation to a later UI event.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.codeinsight.markerprovider.xml.ScreenDescriptorControllerLineMarkerType;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.handler.SdInstallItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.BrowseAttributeDialog;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.BrowseAttributeDialog.StringNode;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueCollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.vaadin.ui.Component;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for adding columns to tables.
 */
public class AddColumnToTableDialog extends BrowseAttributeDialog {

    /**
     * Serves both as the label of the first tree node and as the marker that commit and the
     * settings dialog look for in the selected list. Any selected string equal to it is treated as
     * the custom column.
     */
    private static final String CUSTOM_COLUMN_ID = "New Custom Column...";
    /**
     * An install point is used for the custom column only if its subject equals this name.
     */
    private static final String COLUMN_GENERATOR_NAME = "columnGenerator";
    /**
     * Non-null only for key-value or value-collection data sources, where the view is null
     * instead. initTree switches between its two fill modes on this field.
     */
    @Nullable
    private AbstractDataDatasource tableData;

    /**
     * Assigns tableData before init(), which builds the dialog's UI.
     */
    private AddColumnToTableDialog(@Nullable View view, Project project,
                                   AbstractTable table, @Nullable AbstractDataDatasource tableData) {
        super(view, project, table);
        this.tableData = tableData;
        init();
    }

    /**
     * Returns null when the target has no AbstractTable parent, or when no entity view can be
     * resolved for a table bound to other data. Key-value and value-collection sources skip the
     * view lookup entirely.
     */
    @Nullable
    public static AddColumnToTableDialog create(Project project, @NotNull Component targetComponent) {
        AbstractTable table = ModelHelper.getParentOfType(targetComponent, AbstractTable.class, true);
        if (table == null) {
            return null;
        }

        DataAwarePropertyUtils dataAwarePropertyUtils = new DataAwarePropertyUtils(table, project);
        AbstractDataDatasource datasource = dataAwarePropertyUtils.getDatasource(null, true);
        if (datasource instanceof KeyValueCollection || datasource instanceof ValueCollectionDatasourceComponent) {
            return new AddColumnToTableDialog(null, project, table, datasource);
        }

        EntityAttributeTextCompletionProvider completionProvider = new EntityAttributeTextCompletionProvider(
                project, dataAwarePropertyUtils);
        View view = completionProvider.getView();
        if (view == null) {
            return null;
        }

        return new AddColumnToTableDialog(view, project, table, null);
    }

    @Override
    protected void commit(List<String> selectedFqnsList) {
        AdditionalSettingsDialog dialog = new AdditionalSettingsDialog(this);
        dialog.activateAndShowIfNeeded(selectedFqnsList);

        // Stop only when the custom entry was the sole selection and the settings dialog was
        // cancelled. For a selection of the custom entry plus "name" with Cancel, the loop below
        // skips the custom entry and still adds "name".
        if (!dialog.isCommitted && selectedFqnsList.size() == 1 && CUSTOM_COLUMN_ID.equals(selectedFqnsList.get(0))) {
            return;
        }

        String tableId = dialog.getTableId();
        // The table id field stays empty when the settings dialog was never shown or the id row
        // was hidden, so the id is only changed when the user actually typed one and accepted the dialog.
        if (dialog.isCommitted && StringUtil.isNotEmpty(tableId)) {
            ObjectInspector.getInstance(project).componentPropertyChange(table, ComponentProperties.ID, tableId);
        }

        // The processor must exist before getTableColumns runs, because that method may use it to
        // create the columns container.
        ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);
        DesignerComponentProcessor componentProcessor = componentHierarchy.getComponentProcessor();
        Preconditions.checkNotNull(componentProcessor, "DesignerComponentProcessor is null");
        TableColumns tableColumns = getTableColumns(componentProcessor);

        TableColumn customColumn = null;
        List<TableColumn> columnsToAdd = new ArrayList<>();
        for (String fqn : selectedFqnsList) {
            TableColumn column = new TableColumn();
            if (CUSTOM_COLUMN_ID.equals(fqn)) {
                if (!dialog.isCommitted) {
                    continue;
                }
                column.setColumnId(dialog.getColumnId());
                customColumn = column;
            } else {
                // DataGrid columns get the attribute as their property as well as their id. Other
                // tables only get the id.
                if (table instanceof DataGrid) {
                    column.setProperty(fqn);
                }
                column.setColumnId(fqn);
            }
            // Also applies to the custom column, so every column added to a DataGrid is editable.
            if (table instanceof DataGrid) {
                column.setEditable(true);
            }
            columnsToAdd.add(column);
        }

        // All new columns go through one addAll call inside the table's UiWrapper scope.
        UiWrapper.runComponent(table, () -> componentProcessor.addAll(columnsToAdd, tableColumns, -1));
        // Runs after addAll, so the columns are already in the hierarchy when their ids are set
        // from their names.
        for (Component column : columnsToAdd) {
            componentHierarchy.setComponentNameAsId(column);
        }

        // customColumn is null unless the custom entry was selected and the dialog was accepted.
        // createGeneratorAndNavigate returns before using it unless isCommitted is true, and that
        // happens only on that same path.
        createGeneratorAndNavigate(dialog, customColumn);
    }

    /**
     * Returns the XML file that holds the table's writable tag, or null when either is missing.
     * The settings dialog uses it to check table ids against the descriptor.
     */
    @Nullable
    final XmlFile getDescriptorFile() {
        XmlTag writableTag = table.getWritableTag();
        if (writableTag == null) {
            return null;
        }

        PsiFile containingFile = writableTag.getContainingFile();
        return containingFile instanceof XmlFile ? (XmlFile) containingFile : null;
    }

    private void createGeneratorAndNavigate(AdditionalSettingsDialog settings, TableColumn customColumn) {
        // For a DataGrid, a generator is only created when PlatformVersion reports 7.2 or later.
        if (table instanceof DataGrid && !PlatformVersion.platform_7_2_plus(project)) {
            return;
        }

        // The user must have accepted the settings dialog and left the generator box checked.
        if (!settings.isCommitted || !settings.isCreateGenerator()) {
            return;
        }

        XmlTag writableTag = table.getWritableTag();
        if (writableTag == null) {
            return;
        }

        PsiFile containingFile = writableTag.getContainingFile();
        if (!(containingFile instanceof XmlFile)) {
            return;
        }

        // Deferred with invokeLater so the lookups and the handler creation run in a later UI
        // event, after commit has returned. Each missing piece (path, install point, root tag,
        // controller) silently ends the action.
        ApplicationManager.getApplication().invokeLater(() -> {
            PsiClassType screenClass = HandlersUtil.getInstance(project).getComponentType((XmlFile) containingFile, writableTag);
            String componentPath = HandlersUtil.getComponentPath(writableTag);
            if (StringUtil.isEmpty(componentPath)) {
                return;
            }

            // Install points are scanned for the new column id, and the first one whose subject is
            // the generator name is used.
            InstallPoint columnInstallPoint = StreamEx.of(InstallPointsScanner.getInstance(project)
                    .scanColumnInstallPoints(screenClass, componentPath, settings.getColumnId()))
                    .findFirst(point -> COLUMN_GENERATOR_NAME.equals(point.getSubject()))
                    .orElse(null);

            if (columnInstallPoint == null) {
                return;
            }

            XmlTag rootTag = ((XmlFile) containingFile).getRootTag();
            if (rootTag == null) {
                return;
            }

            // When several controllers are found, only the first one gets the handler method.
            List<PsiClass> controllers = ScreenDescriptorControllerLineMarkerType.findControllers(rootTag);
            if (controllers.isEmpty()) {
                return;
            }

            SdInstallItem installItem = new SdInstallItem(project, controllers.get(0), customColumn, columnInstallPoint);
            installItem.createHandlerMethodOrNavigate(null);
        });
    }

    /**
     * Returns the table's existing columns container. If there is none, it creates one, adds it to
     * the table through the processor inside computeComponent, and returns it, so the result is
     * never null.
     */
    @NotNull
    private TableColumns getTableColumns(DesignerComponentProcessor componentProcessor) {
        TableColumns tableColumnsComponent = table.getTableColumnsComponent();
        if (tableColumnsComponent == null) {
            TableColumns columns = UiWrapper.computeComponent(table, () -> {
                TableColumns newColumns = new TableColumns();
                componentProcessor.add(newColumns, table);
                return newColumns;
            });
            return columns;
        }
        return tableColumnsComponent;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JComponent component = super.createCenterPanel();
        // Discontiguous selection lets the user pick several attributes at once; commit receives
        // them all as one list.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        return component;
    }

    /**
     * The custom entry is always added first. With no tableData, filling is left to the inherited
     * view-based overload. A KeyValueDatasource adds only property names that are not already
     * columns. Any other data source type shows only the custom entry.
     */
    @Override
    protected void initTree(DefaultMutableTreeNode rootNode) {
        rootNode.removeAllChildren();
        rootNode.add(new StringNode(CUSTOM_COLUMN_ID));

        if (tableData == null) {
            initTree(rootNode, null, 0);
            return;
        }

        if (tableData instanceof NoGuiComponent.KeyValueDatasource) {
            ((NoGuiComponent.KeyValueDatasource) tableData).getProperties().stream()
                    .map(DatasourceProperty::getName)
                    .filter(propertyName -> !existColumns.contains(propertyName))
                    .forEach(propertyName -> rootNode.add(new StringNode(propertyName)));
        }
    }

    /**
     * An attribute whose fqn already appears among the table's columns is left out of the tree.
     */
    @Override
    protected boolean filterViewProperty(View.Property property) {
        String fqn = property.getFqn();
        return !existColumns.contains(fqn);
    }

    @Nullable
    @Override
    protected DefaultMutableTreeNode findSelectNode(@NotNull DefaultMutableTreeNode rootNode) {
        return super.findSelectNode(rootNode);
    }

    /**
     * Asks for the custom column's settings. isCommitted becomes true only when OK is pressed, and
     * commit reads it to decide what to add and whether to create a generator.
     */
    static class AdditionalSettingsDialog extends CubaDialogWrapper {
        private final XmlFile descriptorFile;
        protected JPanel contentPane;

        private static final String TABLE_ID_CAPTION = "Table id";
        private static final String COLUMN_ID_CAPTION = "Custom column id";
        private static final String CUSTOM_GENERATOR_CAPTION = "Create generator";

        private FormRowItem<JBTextField> tableIdRow;
        private FormRowItem<JBTextField> columnIdRow;
        private FormRowItem<JBCheckBox> columnGeneratorRow;
        boolean isCommitted = false;
        final AddColumnToTableDialog owner;

        public AdditionalSettingsDialog(AddColumnToTableDialog dialog) {
            super(dialog.project);
            this.owner = dialog;
            // Captured once when the dialog is built. If it is null, table id uniqueness is not
            // checked.
            descriptorFile = dialog.getDescriptorFile();

            setTitle("Additional Settings for Custom Column");
            init();
            setResizable(false);
        }


        /**
         * Focuses the table id field when it is shown, otherwise the column id field, falling back
         * to the panel.
         */
        @Nullable
        @Override
        public JComponent getPreferredFocusedComponent() {
            if (tableIdRow != null && tableIdRow.isVisible()) {
                return tableIdRow.field;
            }
            return columnIdRow != null ? columnIdRow.field : contentPane;
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            // The panel is built once, and fillUi adds rows in grid-bag order: table id, column
            // id, generator checkbox.
            if (contentPane == null) {
                contentPane = new PaintAwarePanel(new GridBagLayout());
                contentPane.setMinimumSize(new Dimension(400, 0));
                fillUi();
            }
            return contentPane;
        }

        private void fillUi() {
            tableIdRow = new FormRowItem<JBTextField>(TABLE_ID_CAPTION, contentPane) {
                @NotNull
                @Override
                protected JBTextField createComponent() {
                    return new JBTextField();
                }
            };
            tableIdRow.attachToGridBagPanel();

            columnIdRow = new FormRowItem<JBTextField>(COLUMN_ID_CAPTION, contentPane) {
                @NotNull
                @Override
                protected JBTextField createComponent() {
                    return new JBTextField();
                }
            };
            columnIdRow.attachToGridBagPanel();

            columnGeneratorRow = new FormRowItem<JBCheckBox>(CUSTOM_GENERATOR_CAPTION, contentPane) {
                @NotNull
                @Override
                protected JBCheckBox createComponent() {
                    return new JBCheckBox();
                }

                @Override
                protected int getGridWidth() {
                    // REMAINDER makes the checkbox row fill the rest of the grid row.
                    return GridBagConstraints.REMAINDER;
                }

                @Nullable
                @Override
                protected String getComment() {
                    return "A column handler method will be created in the screen controller";
                }
            };
            columnGeneratorRow.attachToGridBagPanel();
            // Generator creation is checked by default, so accepting the dialog without touching
            // it creates a handler.
            columnGeneratorRow.field.setSelected(true);
        }

        /**
         * Shows nothing unless the custom entry is among the selections. The table id row is shown
         * only when the table has no id yet.
         */
        public void activateAndShowIfNeeded(List<String> selectedItemsFqns) {
            boolean acceptedMeta = selectedItemsFqns.stream().noneMatch(fqn -> CUSTOM_COLUMN_ID.equals(fqn));
            if (acceptedMeta) {
                return;
            }

            tableIdRow.setVisible(StringUtil.isEmpty(owner.table.getComponentId()));
            show();
        }

        @Override
        protected void doOKAction() {
            // Only the OK path sets the flag. Cancel or closing the window leaves it false.
            super.doOKAction();
            isCommitted = true;
        }

        @NotNull
        @Override
        protected List<ValidationInfo> doValidateAll() {
            // Table id rules apply only when its row is visible. An empty id can report both the
            // required-field error and any IdValidator error.
            List<ValidationInfo> errors = new ArrayList<>(super.doValidateAll());
            if (tableIdRow.isVisible()) {
                String tableId = tableIdRow.field.getText();
                if (StringUtil.isEmpty(tableId)) {
                    errors.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", TABLE_ID_CAPTION), tableIdRow.field));
                }
                if (descriptorFile != null) {
                    HandlersUtil.IdValidator idValidator = new HandlersUtil.IdValidator(descriptorFile);
                    String errorText = idValidator.getErrorText(tableId);
                    if (errorText != null) {
                        errors.add(new ValidationInfo(errorText, tableIdRow.field));
                    }
                }
            }

            // An empty column id gets two errors, since "" is both missing and not a Java
            // identifier. "1col" gets only the identifier error.
            String columnId = columnIdRow.field.getText();
            if (StringUtil.isEmpty(columnId)) {
                errors.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", COLUMN_ID_CAPTION), columnIdRow.field));
            }

            if (!StringUtil.isJavaIdentifier(columnId)) {
                errors.add(new ValidationInfo(CubaResourceBundle.message("cuba.descriptor.validation.javaIdentifier"), columnIdRow.field));
            }

            // Rejects a column id that matches the id of any column the table already has.
            List<String> existsColumnIds = StreamEx.of(owner.table.getAllColumns()).map(TableColumn::getColumnId).toList();
            if (existsColumnIds.contains(columnId)) {
                errors.add(new ValidationInfo(SdResourceBundle.message("AddColumnToTableDialog.columnAlreadyExists"), columnIdRow.field));
            }
            return errors;
        }

        /**
         * Also returns the field's text when the row is hidden. That text is empty then, and
         * commit ignores it.
         */
        @Nullable
        public String getTableId() {
            return tableIdRow.field.getText();
        }

        @NotNull
        public String getColumnId() {
            return columnIdRow.field.getText();
        }

        public boolean isCreateGenerator() {
            return columnGeneratorRow.field.isSelected();
        }
    }
}
