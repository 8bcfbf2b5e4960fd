/*
 * A dialog that lets the user pick attributes for a designer table and adds one column per pick,
 * plus an optional custom column. `create` finds the enclosing table and resolves either a
 * key-value or value-collection datasource, whose property names fill the tree, or an entity view,
 * whose properties fill the tree. When the custom entry is picked, `commit` first shows
 * `AdditionalSettingsDialog` to collect a custom column id, an optional table id and a generator
 * flag. It then builds the columns, adds them to the table's `TableColumns` container (creating
 * that container if absent) and names them. When asked, it later looks up a `columnGenerator`
 * install point and creates or opens the matching handler in the screen's first controller.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.model.Entity;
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
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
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
import com.intellij.openapi.util.Pair;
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

public class AddColumnToTableDialog extends BrowseAttributeDialog {

    /**
     * Serves both as the label of the first tree node and as the marker that `commit` and the
     * settings dialog look for in the selection; its column id comes from the settings dialog, not
     * from this text.
     */
    private static final String CUSTOM_COLUMN_ID = "New Custom Column...";
    /**
     * Subject of the install point that `createGeneratorAndNavigate` picks from the scanned column
     * install points.
     */
    private static final String COLUMN_GENERATOR_NAME = "columnGenerator";

    /**
     * Set only for key-value or value-collection data; then `initTree` lists this datasource's
     * property names instead of view properties, and the owner view is null.
     */
    @Nullable
    private AbstractDataDatasource tableData;

    private AddColumnToTableDialog(@Nullable View ownerView, Project project, AbstractTable table, @Nullable AbstractDataDatasource tableData) {
        super(ownerView, project, table);
        this.tableData = tableData;
        init();
    }

    @Nullable
    public static AddColumnToTableDialog create(Project project, @NotNull Component targetComponent) {
        AbstractTable table = ModelHelper.findParentComponent(targetComponent, AbstractTable.class);
        if (table == null) return null;

        DataAwarePropertyUtils dataParser = new DataAwarePropertyUtils(table, project);
        AbstractDataDatasource tableData = dataParser.getDatasource(null,true);
        // These collection kinds have no entity view, so the dialog is built without one and takes
        // its attribute names from the datasource.
        if (tableData instanceof KeyValueCollection || tableData instanceof ValueCollectionDatasourceComponent) {
            return new AddColumnToTableDialog(null, project, table, tableData);
        }

        EntityAttributeTextCompletionProvider completionProvider = new EntityAttributeTextCompletionProvider(project, dataParser);
        // For entity-backed tables, the view comes from the completion provider's search element;
        // without one there is nothing to browse.
        Pair<Entity, View> searched = completionProvider.getSearchElement();
        View view = searched != null ? searched.second : null;
        return view != null ? new AddColumnToTableDialog(view, project, table, null) : null;
    }

    @Override
    protected void commit(List<String> selectedProperties) {
        // Built for every commit but shown only if the custom entry is selected. Otherwise
        // `isCommitted` stays false and every custom-related step below is skipped.
        AdditionalSettingsDialog dialog = new AdditionalSettingsDialog();
        dialog.activateAndShowIfNeeded(selectedProperties);
        // Cancelling the settings dialog with only the custom entry selected leaves nothing to
        // add. With other attributes also selected, the flow continues and the loop drops just the
        // custom entry.
        if (!dialog.isCommitted && selectedProperties.size() == 1 && CUSTOM_COLUMN_ID.equals(selectedProperties.get(0))) return;

        String tableId = dialog.getTableId();
        ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);
        // The table id is applied only on OK with non-empty text. The row is hidden when the table
        // already has an id, so the text then stays empty and the id is left alone.
        if (dialog.isCommitted && StringUtil.isNotEmpty(tableId))
            hierarchy.getTools().componentPropertyChange(table, ComponentProperties.ID, tableId);

        DesignerComponentProcessor componentProcessor = hierarchy.getComponentProcessor();
        Preconditions.checkNotNull(componentProcessor, "DesignerComponentProcessor is null");

        // Fetched before the columns are built, because this may first add a new `TableColumns`
        // container under the table.
        TableColumns tableColumns = getTableColumns(componentProcessor);
        List<TableColumn> columns = new ArrayList<>();
        TableColumn newColumn = null;
        // Example: the selection ["New Custom Column...", "name"] on a `DataGrid`, with the dialog
        // committed and column id "total", yields a column "total" and a column "name" with
        // property "name", both editable.
        for (String attrName : selectedProperties) {
            TableColumn column = new TableColumn();
            if (CUSTOM_COLUMN_ID.equals(attrName)) {
                if (!dialog.isCommitted) continue;

                column.setColumnId(dialog.getColumnId());
                newColumn = column;
            } else {
                // Only `DataGrid` columns get their property set; other tables rely on the column
                // id alone.
                if (table instanceof DataGrid) {
                    column.setProperty(attrName);
                }
                column.setColumnId(attrName);
            }
            if (table instanceof DataGrid) {
                //Always editable
                column.setEditable(true);
            }
            columns.add(column);
        }

        TableColumn finalNewColumn = newColumn;
        // A copy of the list is handed to the processor inside `runComponent` for the table. The
        // original list is still iterated afterwards for naming.
        UiWrapper.runComponent(table, () -> componentProcessor.addAll(new ArrayList<>(columns), tableColumns, -1));

        // Naming happens after `addAll`, once each column is in the hierarchy and `getComponentId`
        // can resolve it.
        for (Component component : columns) {
            hierarchy.setComponentName(component, hierarchy.getComponentId(component, false));
        }

        createGeneratorAndNavigate(dialog, finalNewColumn);
    }

    @Nullable
    final XmlFile getDescriptorFile() {
        XmlTag rootTag = table.getTag();
        if (rootTag == null) return null;

        PsiFile containingFile = rootTag.getContainingFile();
        return containingFile instanceof XmlFile ? (XmlFile) containingFile : null;
    }

    private void createGeneratorAndNavigate(AdditionalSettingsDialog dialog, TableColumn finalNewColumn) {
        // For a `DataGrid`, generators are created only when `platform_7_2_plus` reports true;
        // every other table type goes on to the next checks.
        if (table instanceof DataGrid && !PlatformVersion.platform_7_2_plus(project)) return;

        if (!dialog.isCommitted || !dialog.isCreateGenerator()) return;

        XmlTag xmlTag = table.getTag();
        if (xmlTag == null) return;

        PsiFile containingFile = xmlTag.getContainingFile();
        if (!(containingFile instanceof XmlFile)) return;

        // The lookup and handler creation are deferred with `invokeLater`, so they run after the
        // columns have been added.
        ApplicationManager.getApplication().invokeLater(() -> {
            PsiClassType componentType = HandlersUtil.getInstance(project).getComponentType((XmlFile)containingFile, xmlTag);
            String idAttr = HandlersUtil.getComponentPath(xmlTag);
            // Without a component path for the table tag, no install point can be scanned.
            if (StringUtil.isEmpty(idAttr)) return;

            // Among the install points scanned for this component type, path and custom column id,
            // the first one whose subject is `columnGenerator` is used.
            InstallPoint installPoint =
                    StreamEx.of(InstallPointsScanner.getInstance(project).scanColumnInstallPoints(componentType, idAttr, dialog.getColumnId()))
                            .findFirst(item -> COLUMN_GENERATOR_NAME.equals(item.getSubject()))
                            .orElse(null);
            if (installPoint == null) return;

            XmlTag rootTag = ((XmlFile) containingFile).getRootTag();
            if (rootTag == null) return;

            // Only the first controller found for the descriptor receives the handler; with none,
            // nothing is generated.
            List<PsiClass> controllers = ScreenDescriptorControllerLineMarkerType.findControllers(rootTag);
            if (!controllers.isEmpty()) {
                new SdInstallItem(project, controllers.get(0), finalNewColumn, installPoint)
                        .createHandlerMethodOrNavigate(null);
            }
        });
    }

    @NotNull
    private TableColumns getTableColumns(DesignerComponentProcessor componentProcessor) {
        TableColumns tableColumnsComponent = table.getTableColumnsComponent();
        if (tableColumnsComponent == null) {
            tableColumnsComponent = UiWrapper.computeComponent(table, () -> {
                TableColumns newTableColumns = new TableColumns();
                componentProcessor.add(newTableColumns, table);
                return newTableColumns;
            });
        }
        return tableColumnsComponent;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JComponent component = super.createCenterPanel();

        // Discontiguous selection lets the user pick several unrelated attributes at once.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        return component;
    }

    @Override
    protected void initTree(DefaultMutableTreeNode rootNode) {
        rootNode.removeAllChildren();

        rootNode.add(new StringNode(CUSTOM_COLUMN_ID));
        if (tableData == null) {
            initTree(rootNode, null, 0);
        } else {
            tableData.getProperties().stream()
                    .map(DatasourceProperty::getName)
                    .filter(name -> !existColumns.contains(name))
                    .forEach(prop -> rootNode.add(new StringNode(prop)));
        }
    }

    @Override
    protected boolean filterViewProperty(View.Property viewProperty) {
        String id = viewProperty.getFqn();
        return !existColumns.contains(id);
    }

    @Nullable
    @Override
    protected DefaultMutableTreeNode findSelectNode(@NotNull DefaultMutableTreeNode rootNode) {
        return super.findSelectNode(rootNode);
    }

    /**
     * Inner class that reads the outer dialog's project, table and descriptor file; it shares the
     * selection and results with `commit` through its getters and `isCommitted`.
     */
    class AdditionalSettingsDialog extends CubaDialogWrapper {

        private final XmlFile descriptorFile;
        protected JPanel contentPane;

        private static final String TABLE_ID_CAPTION = "Table id";
        private static final String COLUMN_ID_CAPTION = "Custom column id";
        private static final String CUSTOM_GENERATOR_CAPTION = "Create generator";

        private FormRowItem<JBTextField> tableIdRow;
        private FormRowItem<JBTextField> columnIdRow;
        private FormRowItem<JBCheckBox> columnGeneratorRow;

        /**
         * Becomes true only after OK passes `super.doOKAction`; cancel or never showing the dialog
         * leave it false.
         */
        boolean isCommitted = false;

        /**
         * Copy of the outer selection, kept so validation can reject a custom id equal to an
         * attribute being added in the same commit.
         */
        private List<String> selectedAttributes = new ArrayList<>();

        public AdditionalSettingsDialog() {
            super(AddColumnToTableDialog.this.project);
            this.descriptorFile = AddColumnToTableDialog.this.getDescriptorFile();

            setTitle("Additional Settings for Custom Column");
            init();
        }

        @Nullable
        @Override
        public JComponent getPreferredFocusedComponent() {
            // Focus goes to the table id when it is being asked for, otherwise to the column id.
            if (tableIdRow != null && tableIdRow.isVisible()) return tableIdRow.field;
            else if (columnIdRow != null) return columnIdRow.field;
            else return contentPane;
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            // Built once; later calls return the same panel, so the rows are created only on the
            // first call.
            if (contentPane == null) {
                contentPane = new PaintAwarePanel(new GridBagLayout());
                contentPane.setMinimumSize(new Dimension(400, 0));

                fillUi();
            }
            return contentPane;
        }

        private void fillUi() {

            tableIdRow = new FormRowItem<JBTextField>(TABLE_ID_CAPTION, contentPane) {
                @Override
                public JBTextField createField() {
                    return new JBTextField();
                }
            };
            tableIdRow.attachToGridBagPanel();

            columnIdRow = new FormRowItem<JBTextField>(COLUMN_ID_CAPTION, contentPane) {
                @Override
                public JBTextField createField() {
                    return new JBTextField();
                }
            };
            columnIdRow.attachToGridBagPanel();

            columnGeneratorRow = new FormRowItem<JBCheckBox>(CUSTOM_GENERATOR_CAPTION, contentPane) {
                @Override
                public JBCheckBox createField() {
                    return new JBCheckBox();
                }
            };
            columnGeneratorRow.attachToGridBagPanel();
            // Generator creation is on by default.
            columnGeneratorRow.field.setSelected(true);
        }

        public void activateAndShowIfNeeded(List<String> selectedProperties) {
            // Returns without showing the dialog unless the custom entry is in the selection.
            if (!selectedProperties.stream().anyMatch(item -> CUSTOM_COLUMN_ID.equals(item))) {
                return;
            }

            // The table id is asked for only when the table has no id yet.
            tableIdRow.setVisible(StringUtil.isEmpty(table.getComponentId()));
            selectedAttributes = new ArrayList<>(selectedProperties);

            show();
        }

        @Override
        protected void doOKAction() {
            super.doOKAction();
            isCommitted = true;
        }

        @NotNull
        @Override
        protected List<ValidationInfo> doValidateAll() {
            // Collects every error at once rather than stopping at the first.
            final List<ValidationInfo> infos = new ArrayList<>(super.doValidateAll());

            if (tableIdRow.isVisible()) {
                String tableId = tableIdRow.field.getText();
                if (StringUtil.isEmpty(tableId)) {
                    infos.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", TABLE_ID_CAPTION), tableIdRow.field));
                }
                // When the descriptor file is known, the typed table id is also checked by
                // `HandlersUtil.IdValidator` against that file.
                if (descriptorFile != null) {
                    final HandlersUtil.IdValidator idValidator = new HandlersUtil.IdValidator(descriptorFile);
                    final String errorText = idValidator.getErrorText(tableId);
                    if (errorText != null) {
                        infos.add(new ValidationInfo(errorText, tableIdRow.field));
                    }
                }
            }

            final String columnId = columnIdRow.field.getText();
            if (StringUtil.isEmpty(columnId)) {
                infos.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", COLUMN_ID_CAPTION), columnIdRow.field));
            }
            // An empty id also fails this check, so empty input reports two errors. An id such as
            // "1st" fails only here.
            if (!StringUtil.isJavaIdentifier(columnId)) {
                infos.add(new ValidationInfo(CubaResourceBundle.message("cuba.descriptor.validation.javaIdentifier"), columnIdRow.field));
            }

            final List<String> existingColumnIds = StreamEx.of(table.getAllColumns())
                    .map(TableColumn::getColumnId)
                    .toList();
            // Example: with "name" selected and custom id "name", the id is rejected even if no
            // column "name" exists yet.
            if (existingColumnIds.contains(columnId) || selectedAttributes.contains(columnId)) {
                infos.add(new ValidationInfo(SdResourceBundle.message("AddColumnToTableDialog.columnAlreadyExists"), columnIdRow.field));
            }

            return infos;
        }

        @Nullable
        public String getTableId() {
            return tableIdRow.field.getText();
        }

        @NotNull
        public String getColumnId() {
            return columnIdRow.field.getText();
        }

        /**
         * Reads the checkbox whether or not OK was pressed; callers check `isCommitted` first.
         */
        public boolean isCreateGenerator() {
            return columnGeneratorRow.field.isSelected();
        }
    }

}
