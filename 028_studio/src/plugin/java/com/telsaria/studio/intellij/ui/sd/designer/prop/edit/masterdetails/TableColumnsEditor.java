/*
 * Edits the column list of a screen-designer table or data grid as a master list, with a property
 * form for each column. activate() unpacks the current TableColumns value into TableColumnModel
 * rows. The user then edits those rows through forms built by ColumnFormFieldFactory. buildValue()
 * packs the rows back into a fresh TableColumns and gathers grouped rows under one TableGroup. The
 * dataGrid flag is fixed in the constructor and selects which attribute list drives the forms, the
 * master columns and validation. The grouping flag, set through setGrouping, is read by the same
 * steps. Listeners on the checkbox and options fields show, hide or clear dependent fields in the
 * same form.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.LinkInvokeNavigateField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.TableColumnModel;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.util.textCompletion.TextCompletionProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

public class TableColumnsEditor extends ObjectPropertyMasterDetailsEditor<TableColumnModel> {

    /**
     * Attributes offered in a column form in data grid mode; getKnownAttributes also returns this
     * list in that mode.
     */
    private static final List<String> dataGridKnownAttributes = Arrays.asList("id", "caption", "collapsed", "collapsible",
            "collapsingToggleCaption", "editable", "expandRatio", "formatter", "maximumWidth",
            "minimumWidth", "property", "resizable", "sortable", "width");

    /**
     * Names of the column aggregation settings; they appear only in tableKnownAttributes, so only
     * the plain table form offers them.
     */
    private static final String AGGREGATION_VALUE_DESCRIPTION = "aggregationValueDescription";
    private static final String AGGREGATION_TYPE = "aggregationType";
    private static final String AGGREGATION_EDITABLE = "aggregationEditable";
    private static final String AGGREGATION = "aggregation";
    private static final String AGGREGATION_STRATEGY_CLASS = "aggregationStrategyClass";

    /**
     * Attributes for a plain table column; createPropertiesForm works on a copy and drops "group"
     * and one of the two options attributes before building the form.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList("id", "align", "caption", "collapsed",
            "description", "editable", "optionsDatasource", "optionsContainer", "captionProperty",
            "formatter", "generator", "group", "link", "linkScreen", "linkInvoke", "linkScreenOpenType",
            "maxTextLength", "sortable", "visible", "width", AGGREGATION, AGGREGATION_EDITABLE, AGGREGATION_STRATEGY_CLASS,
            AGGREGATION_TYPE, AGGREGATION_VALUE_DESCRIPTION);

    final StudioProject studioProject;

    /**
     * When true, rows flagged as group are kept together in a single TableGroup and the group
     * field appears in the form; false until setGrouping is called.
     */
    private boolean grouping;

    /**
     * Chosen once in the constructor and read by nearly every method, so one editor instance never
     * switches between table and data grid mode.
     */
    final boolean dataGrid;

    /**
     * Both fields are assigned before init() runs, so any overridden method init() may reach reads
     * the chosen mode rather than the default false.
     */
    public TableColumnsEditor(Project project, boolean dataGrid) {
        super(project);
        studioProject = StudioProject.getInstance(project);
        this.dataGrid = dataGrid;
        init();
    }

    @Override
    protected JPanel createTable() {
        JPanel panel = super.createTable();
        // Allows several columns, including non-adjacent ones, to be selected in the master table
        // at once.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        return panel;
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<TableColumnModel> createPropertiesForm(TableColumnModel columnModel) {
        // The factory and the form point at each other: the factory's listeners and generator
        // action need the form to show, hide and read fields, so setForm runs before the bean is
        // bound.
        ColumnFormFieldFactory formFieldFactory = new ColumnFormFieldFactory(this);
        SimplePropertyForm<TableColumnModel> columnForm =  new SimplePropertyForm<>(formFieldFactory);
        formFieldFactory.setForm(columnForm);

        if (dataGrid) {
            columnForm.setBeanDataSource(columnModel, dataGridKnownAttributes);
        } else {
            // Copied because a list from Arrays.asList rejects remove(), and the shared static
            // list must stay unchanged for later forms and getKnownAttributes.
            List<String> fieldList = new ArrayList<>(tableKnownAttributes);
            if (!grouping) {
                fieldList.remove("group");
            }
            // Screens whose type is new use optionsContainer and others use optionsDatasource, so
            // only one of the pair is shown; for a new screen, "optionsDatasource" is dropped.
            fieldList.remove(screen.getType().isNew() ? "optionsDatasource" : "optionsContainer");
            columnForm.setBeanDataSource(columnModel, fieldList);
        }
        return columnForm;
    }

    @Override
    protected List<ColumnMetaInfo<TableColumnModel, ?>> createColumnMetaInfo() {
        // Every row shows its id. A data grid also shows property as the second master column,
        // because a grid column may be identified by property alone.
        List<ColumnMetaInfo<TableColumnModel, ?>> metaInfos = new ArrayList<>();
        metaInfos.add( new ColumnMetaInfo<>("id", TableColumnModel::getId, String.class));
        if (dataGrid) {
            metaInfos.add( new ColumnMetaInfo<>("property", TableColumnModel::getProperty, String.class));
        }
        return metaInfos;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return dataGrid ? dataGridKnownAttributes : tableKnownAttributes;
    }

    @Override
    protected ValueModel buildValue() {
        TableColumns tableColumns = new TableColumns();
        if (value != null) {
            for (Map.Entry<String, PropertyValue> e : value.getProperties().entrySet()) {
                PropertyValue v = e.getValue();
                tableColumns.getProperties().put(e.getKey(), new PropertyValue(v.getValue(), v.getState()));
            }
        }

        TableGroup group = null;
        // In table mode a row with an empty id is dropped entirely. In data grid mode such rows
        // are kept, since property can identify them.
        for (TableColumnModel model : this.model.getData()) {
            if (Strings.isNullOrEmpty(model.getId()) && !dataGrid) {
                continue;
            }
            // The TableGroup is created when the first group row is met and sits at that position
            // among the children; later group rows join it wherever they are. For example, rows
            // A(group), B, C(group) give children [TableGroup{A, C}, B].
            if (grouping && model.getGroup()) {
                if (group == null) {
                    group = new TableGroup();
                    tableColumns.getChildren().add(group);
                }
                group.getChildren().add(model.getItem());
            } else {
                tableColumns.getChildren().add(model.getItem());
            }
        }

        return tableColumns;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Runs the base checks first, then walks the rows in order with a set of ids already seen.
        // Only repeats of an id are reported: ids a, b, a yield one error, on the third row. A row
        // with an empty id skips the duplicate check. In data grid mode such a row must have a
        // property.
        List<ValidationInfo> infos = new ArrayList<>(super.doValidateAll());

        Set<String> columns = new HashSet<>();
        for (TableColumnModel model : this.model.getData()) {
            String id = model.getId();
            // A row may have no form yet, in which case its error is reported with no component
            // attached.
            AbstractPropertyForm<TableColumnModel> form = findFormByValue(model);

            if (!Strings.isNullOrEmpty(id)) { // user has specified custom id
                if (columns.contains(id)) {
                    infos.add(new ValidationInfo("Duplicated column: " + id, form == null ? null : form.getField("id")));
                }
                columns.add(id);
            } else if (dataGrid && Strings.isNullOrEmpty(model.getProperty())) {
                infos.add(new ValidationInfo("Either id or property should be specified for the column",
                        form == null ? null : form.getField("property")));
            }
        }

        return infos;
    }

    @Override
    protected void activate() {
        // A null value gives an empty master table rather than an error.
        if (value == null) {
            model.setData(Collections.emptyList());
        } else {
            // A non-null value is expected to be a TableColumns; any other type fails this cast.
            TableColumns tableColumns = (TableColumns) value;
            List<TableColumnModel> models = new ArrayList<>();
            // Grouped columns are loaded first and flagged true, so after a round trip through
            // buildValue the group sits at the top. Without grouping, any TableGroup contents are
            // not loaded at all.
            if (grouping) { //columns of the table group come first
                TableGroup tableGroup = tableColumns.getGroup();
                if (tableGroup != null) {
                    for (Object g : tableGroup.getChildren()) {
                        models.add(new TableColumnModel((TableColumn) g, true, dataGrid));
                    }
                }
            }
            // Only direct TableColumn children become rows flagged false; the TableGroup child
            // itself fails the instanceof check and is skipped here.
            for (ValueModel col : value.getChildren()) {
                if (col instanceof TableColumn) {
                    TableColumn tableColumn = (TableColumn) col;
                    models.add(new TableColumnModel(tableColumn, false, dataGrid));
                }
            }
            model.setData(models);
        }
    }

    @NotNull
    @Override
    protected TableColumnModel createNewItem() {
        // A new row starts as an empty column outside any group, in the editor's current mode.
        return new TableColumnModel(new TableColumn(), false, dataGrid);
    }

    @Override
    protected List<String> getDefaultFocusPropertyNames() {
        // Focus goes to id or property, whichever of the two the column form has.
        return Arrays.asList("id", "property");
    }

    /**
     * Builds one Swing component per attribute name for the column form and wires its value model,
     * validators and listeners. A name it does not recognise yields null.
     */
    static class ColumnFormFieldFactory implements FormFieldFactory<TableColumnModel> {

        final TableColumnsEditor editor;
        /**
         * Assigned after construction by setForm; the visibility listeners and the generator
         * action read it.
         */
        SimplePropertyForm<TableColumnModel> form;

        ColumnFormFieldFactory(TableColumnsEditor editor) {
            this.editor = editor;
        }

        @Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<TableColumnModel> model, String fieldName) {
            FormValueModel valueModel = model.getModel(fieldName);
            com.jgoodies.binding.value.ValueModel triggerChannel = model.getTriggerChannel();
            Runnable commitCallback = model::triggerCommit;
            // A required-field message is prepared for every field, but only the id (table mode)
            // and property fields attach it as a validator.
            String requiredMsg = MainResourceBundle.message("fieldRequiredMsg", fieldName);
            JComponent field = null;

            if ("id".equals(fieldName)) {
                // In a data grid the id is a plain, optional text field, because property can
                // identify the column. In a table the id is required and offers entity attribute
                // completion.
                if (editor.dataGrid) {
                    // Like the property field below, a change to this field is passed to the
                    // editor's master table through UpdateTableIdColumnListener.
                    valueModel.addModelValueChangeListener(editor.new UpdateTableIdColumnListener(editor, editor.table));
                    field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
                } else {
                    EntityAttributeAutoCompletionField entField = new EntityAttributeAutoCompletionField(editor.project,
                            new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils));
                    valueModel.addValidator(new RequiredValidator(requiredMsg, entField));
                    valueModel.addModelValueChangeListener(editor.new UpdateTableIdColumnListener(editor, editor.table));
                    JFormHelper.bindAndInit((EditorTextField) entField.getChildComponent(), valueModel, commitCallback);
                    field = entField;
                }
                ObjectPropertyHelper.disableInheritanceField(fieldName, model, field);
            } else if ("align".equals(fieldName)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList("LEFT", "CENTER", "RIGHT"), true, true);
            } else if ("caption".equals(fieldName) || "description".equals(fieldName)) {
                // Caption and description are localized message fields tied to the edited screen,
                // with their text box bound to the value model.
                field = new ScreenLocMessageField(editor.project, editor.screen);
                JFormHelper.bind(((LocMessageField) field).getTextField(), valueModel, triggerChannel, commitCallback);
            } else if ("collapsed".equals(fieldName) || "collapsible".equals(fieldName)
                    || "group".equals(fieldName) || "visible".equals(fieldName)
                    || "aggregationEditable".equals(fieldName) || "resizable".equals(fieldName) || "sortable".equals(fieldName)) {
                field = JFormHelper.createCheckBox(valueModel);
            } else if ("editable".equals(fieldName)) {
                field = JFormHelper.createCheckBox(valueModel);
                // Toggling editable shows or hides the options fields; see UpdateEditableListener.
                valueModel.addModelValueChangeListener(new ColumnFormFieldFactory.UpdateEditableListener(this));
            } else if ("optionsContainer".equals(fieldName) || "optionsDatasource".equals(fieldName)) {
                // The choices are the component ids of the collection data sources found in the
                // root window of the edited component.
                List<String> dataSources = ModelHelper.findRootWindowNN(editor.component).getAllDataDatasources().stream()
                        .filter(AbstractDataDatasource::isCollection)
                        .map(datasource -> datasource.getComponentId())
                        .collect(Collectors.toList());
                // Changing the options source retargets captionProperty completion; see
                // UpdateOptionsDataListener.
                valueModel.addModelValueChangeListener(new ColumnFormFieldFactory.UpdateOptionsDataListener(this));
                field = JFormHelper.createComboBox(valueModel, dataSources,true, true);
            } else if ("captionProperty".equals(fieldName)) {
                EntityAttributeTextCompletionProvider completionProvider =
                        new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils);
                // Completion for captionProperty is told not to use the component's own data
                // source; UpdateOptionsDataListener later gives it the chosen source id.
                completionProvider.setUseComponentDs(false);
                EntityAttributeAutoCompletionField entField = new EntityAttributeAutoCompletionField(editor.project, completionProvider);
                JFormHelper.bindAndInit((EditorTextField) entField.getChildComponent(), valueModel, commitCallback);
                field = entField;
            } else if ("formatter".equals(fieldName)) {
                // The formatter is not bound to the value model. The link opens
                // FormatterPropertyEditor and writes its result straight into the column model
                // through setFormatter.
                LinkLabel linkLabel = new LinkLabel("edit", null);
                TableColumnModel columnModel = model.getBean();
                // When the form has no bean, the link gets no listener and clicking it does
                // nothing.
                if (columnModel != null) {
                    linkLabel.setListener((linkLabel1, linkPressed) -> {
                        FormatterPropertyEditor propertyEditor = new FormatterPropertyEditor(editor.project);
                        propertyEditor.setScreen(editor.screen);
                        propertyEditor
                                .editProperty(columnModel.getFormatter(),
                                        newValue -> columnModel.setFormatter((FormatterValue) newValue));
                    }, null);
                }
                field = linkLabel;
            } else if ("expandRatio".equals(fieldName) || "width".equals(fieldName) || "maximumWidth".equals(fieldName)
                    || "minimumWidth".equals(fieldName) || "maxTextLength".equals(fieldName)) {
                field = JFormHelper.createIntegerField(valueModel);
            } else if ("aggregationStrategyClass".equals(fieldName)) {
                field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            } else if ("generator".equals(fieldName)) {
                NavigateTextField navigateTextField = new NavigateTextField(editor.codeNavigator);
                // The action receives the form so it can read the id field when no generator
                // method name has been typed.
                navigateTextField.setAction(new GeneratorNavigateAction(editor, navigateTextField, form, commitCallback));
                JFormHelper.bind(navigateTextField.getTextField(), valueModel, triggerChannel, commitCallback);
                field = navigateTextField;
            } else if ("link".equals(fieldName)) {
                field = JFormHelper.createCheckBox(valueModel);
                valueModel.addModelValueChangeListener(new ColumnFormFieldFactory.UpdateLinkListener(this));
            } else if ("linkInvoke".equals(fieldName)) {
                // Navigating from linkInvoke commits the form field and then the whole editor, so
                // the value is saved before the navigation happens.
                NavigateTextField navigateTextField = new LinkInvokeNavigateField(editor.project, editor.codeNavigator, () -> {
                    commitCallback.run();
                    editor.commit();
                });
                JFormHelper.bind(navigateTextField.getTextField(), valueModel, triggerChannel, commitCallback);
                field = navigateTextField;
            } else if ("linkScreen".equals(fieldName)) {
                List<String> windows = new ArrayList<>();
                // Offers the ids of all screens in the studio project as link targets.
                for (Screen screen : ScreenDesignHelper.getAllScreens(editor.studioProject)) {
                    windows.add(screen.getId());
                }
                field = JFormHelper.createComboBox(valueModel, windows, true, true);
            } else if ("linkScreenOpenType".equals(fieldName)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(ScreenOpenType.values()), true, true);
            } else if ("aggregation".equals(fieldName)) {
                field = JFormHelper.createCheckBox(valueModel);
                valueModel.addModelValueChangeListener(new ColumnFormFieldFactory.UpdateAggregationListener(this));
            } else if ("aggregationType".equals(fieldName)) {
                field = JFormHelper.createComboBox(valueModel,
                        Arrays.asList("SUM", "COUNT", "AVG", "MIN", "MAX"),
                        true, true);
            } else if ("aggregationValueDescription".equals(fieldName)) {
                field = new ScreenLocMessageField(editor.project, editor.screen);
                JFormHelper.bind(((LocMessageField) field).getTextField(), valueModel, triggerChannel, commitCallback);
            } else if ("collapsingToggleCaption".equals(fieldName)) {
                field = new ScreenLocMessageField(editor.project, editor.screen);
                JFormHelper.bind(((LocMessageField) field).getTextField(), valueModel, triggerChannel, commitCallback);
            } else if ("property".equals(fieldName)) {
                EntityAttributeAutoCompletionField entField = new EntityAttributeAutoCompletionField(editor.project,
                        new EntityAttributeTextCompletionProvider(editor.project, editor.dataAwarePropertyUtils));
                valueModel.addValidator(new RequiredValidator(requiredMsg, entField));
                // Index 1 matches the property column, which createColumnMetaInfo adds second in
                // data grid mode.
                valueModel.addModelValueChangeListener(editor.new UpdateTableIdColumnListener(editor, editor.table, 1));
                JFormHelper.bindAndInit((EditorTextField) entField.getChildComponent(), valueModel, commitCallback);
                ObjectPropertyHelper.disableInheritanceField(fieldName, model, entField);
                field = entField;
            }
            return field;
        }

        public void setForm(SimplePropertyForm<TableColumnModel> form) {
            this.form = form;
        }

        /**
         * Shows the four aggregation detail fields only while the aggregation checkbox is checked.
         * The new value is unboxed to a boolean.
         */
        static class UpdateAggregationListener implements PropertyChangeListener {

            final ColumnFormFieldFactory factory;

            UpdateAggregationListener(ColumnFormFieldFactory factory) {
                this.factory = factory;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                boolean show = (boolean) evt.getNewValue();
                String[] toShow = new String[] {
                        "aggregationEditable",
                        "aggregationType",
                        "aggregationValueDescription",
                        "aggregationStrategyClass"
                };
                for (String s : toShow) {
                    factory.form.setVisibleField(s, show);
                }
            }

        }

        /**
         * Shows the options and caption property fields only for editable columns. When editable
         * is cleared, any of them that is a TextAccessor has its text set to null, so a hidden
         * field keeps no text.
         */
        static class UpdateEditableListener implements PropertyChangeListener {
            final ColumnFormFieldFactory factory;

            UpdateEditableListener(ColumnFormFieldFactory factory) {
                this.factory = factory;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                boolean editable = (boolean) evt.getNewValue();
                String[] toShow = new String[]{
                        "optionsDatasource",
                        "optionsContainer",
                        "captionProperty"
                };
                for (String s : toShow) {
                    factory.form.setVisibleField(s, editable);
                    JComponent field = factory.form.getField(s);
                    // getField can return null for the options attribute that createPropertiesForm
                    // removed, hence the null check.
                    if (field != null) {
                        if (!editable) {
                            if (field instanceof TextAccessor) {
                                ((TextAccessor) field).setText(null);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Shows linkScreen, linkInvoke and linkScreenOpenType only while link is checked. When
         * link is unchecked, those that are TextAccessors are cleared.
         */
        static class UpdateLinkListener implements PropertyChangeListener {

            final ColumnFormFieldFactory factory;

            UpdateLinkListener(ColumnFormFieldFactory factory) {
                this.factory = factory;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                boolean link = (boolean) evt.getNewValue();
                String[] fieldNames = new String[] {
                        "linkScreen", "linkInvoke", "linkScreenOpenType"
                };
                for (String s : fieldNames) {
                    factory.form.setVisibleField(s, link);
                    JComponent field = factory.form.getField(s);
                    if (field instanceof TextAccessor) {
                        if (!link) {
                            ((TextAccessor) field).setText(null);
                        }
                    }
                }

            }
        }

        /**
         * Passes the newly chosen options source id, which may be null, to the captionProperty
         * completion provider. This happens only when that field is a visible
         * EntityAttributeAutoCompletionField; other provider types are left untouched.
         */
        static class UpdateOptionsDataListener implements PropertyChangeListener {
            final ColumnFormFieldFactory factory;

            UpdateOptionsDataListener(ColumnFormFieldFactory factory) {
                this.factory = factory;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String dsId = (String) evt.getNewValue();

                JComponent field = factory.form.getField("captionProperty");
                if (field instanceof EntityAttributeAutoCompletionField && field.isVisible()) {
                    TextCompletionProvider provider = ((EntityAttributeAutoCompletionField) field).getProvider();
                    if (!(provider instanceof EntityAttributeTextCompletionProvider)) {
                        return;
                    }
                    ((EntityAttributeTextCompletionProvider) provider).setDsId(dsId);
                }
            }
        }
    }

    /**
     * Navigates from a column's generator field to a generator method, filling in a method name
     * derived from the column id when none is typed.
     */
    static class GeneratorNavigateAction implements NavigateTextField.NavigateAction {
        private NavigateTextField generatorField;
        private SimplePropertyForm<TableColumnModel> form;
        private Runnable triggerCommit;
        final TableColumnsEditor editor;

        public GeneratorNavigateAction(TableColumnsEditor editor, NavigateTextField generatorField,
                                       SimplePropertyForm<TableColumnModel> form, Runnable triggerCommit) {
            this.editor = editor;
            this.generatorField = generatorField;
            this.form = form;
            this.triggerCommit = triggerCommit;
        }

        @Override
        public CodeNavigator.Context navigate(String text) {
            TextAccessor idField = ObjectPropertyHelper.getTextAccessorField(form, "id");
            // The signature uses the editor's entity class if one is known, otherwise the fallback
            // base entity class name.
            String clazz = editor.entity != null
                    ? editor.entity.getPackageName() + "." + editor.entity.getClassName()
                    : "com.telsaria.cuba.core.entity.Entity";
            String methodName = generatorField.getText();
            // An empty method name is derived from the id. If the converted id is "name", the
            // result is "generateNameCell". With no id either, the user is notified and null is
            // returned, so nothing is navigated.
            if (Strings.isNullOrEmpty(methodName)) {
                String id = idField.getText();
                if (Strings.isNullOrEmpty(id)) {
                    CubaNotificationsManager.showNotification(SdResourceBundle.message("MethodInvokeField.idOrMethodNameNeeded"));
                    return null;
                }
                id = Studio.convertToJavaIdentifier(id);
                char up = Character.toUpperCase(id.charAt(0));
                methodName = "generate" + up + id.substring(1) + "Cell";
                // Writing the generated name into the field shows the user which method is being
                // navigated to.
                generatorField.setText(methodName);
            } else {
                // A typed name is pushed into the form's model. Both branches then commit the
                // editor so the column is saved before navigation.
                triggerCommit.run();
            }
            editor.commit();
            // Asks the navigator, with create set, for a method returning the Component type that
            // takes one parameter named entity of type clazz.
            return new CodeNavigator.Context()
                    .setMethod(true).setName(methodName)
                    .setType("com.telsaria.cuba.gui.components.Component")
                    .addSignature(clazz)
                    .setCreate(true)
                    .setParamNames("entity");
        }
    }
}
