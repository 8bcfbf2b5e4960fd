/*
 * Builds the property editors that the UI screen designer opens for component properties, with one
 * factory method per editor kind, each returning the editor as an ObjectPropertyHandler or a
 * subtype of it. Most methods construct the editor with an IntelliJ Project and then pass in
 * context through setters: the Screen being edited, the designer Component that owns the property,
 * and sometimes a CodeNavigator. The Project comes from one of three places: the adapter's own
 * field, the Screen's getProject(), or a Project argument. Only createValidatorsEditor has
 * branching logic, where it maps the component's type to a validator category. Each create method
 * builds a new editor, and nothing is cached between calls.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.DatasourceValuePropertiesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.DsAliasEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.FilterPropertyConditionEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.JsDependenciesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTableAggregationEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTableColumnsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTableInclusionsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTablePropertiesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTablePropertiesListEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTableRenderersEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.PivotTableRowsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable.RelatedEntitiesPropertiesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.AggregationEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.DayNamesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.FilterPropertiesConditionPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.HtmlBoxTemplateContentEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.JpqlEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.MonthNamesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.PivotTableFunctionEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.PivotTableRendererOptionsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.ResourceEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.SuggestionFieldQueryEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.ValidatorPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.ActionsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.FilterCustomConditionEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.FormatterPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.PivotTableAggregationsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.PivotTableDerivedPropertiesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.RendererPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.TableColumnsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.ValidatorsPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;

/**
 * Implements the UiDesignerAdapter contract that the layout designer calls, so the designer can
 * obtain editors without constructing them itself.
 */
public class UiDesignerAdapterImpl implements UiDesignerAdapter {

    /**
     * Assigned once in the constructor. It is handed to every editor whose method neither reads
     * the project from the Screen nor receives one as an argument.
     */
    private Project project;

    public UiDesignerAdapterImpl(Project project) {
        this.project = project;
    }

    /**
     * Asks IntelliJ's ServiceManager for the adapter held as a service of the given project
     * instead of creating one, so callers for the same project share the platform-managed
     * instance.
     */
    public static UiDesignerAdapterImpl getInstance(Project project) {
        return ServiceManager.getService(project, UiDesignerAdapterImpl.class);
    }

    @Override
    public TableColumnsEditor createTableColumnEditor(Component component, Screen screen, CodeNavigator projectNavigator, boolean editColumns, boolean isGrouping) {
        // editColumns is fixed at construction, while grouping, screen, component and navigator
        // are supplied afterwards through setters.
        TableColumnsEditor tableColumnsEditor = new TableColumnsEditor(this.project, editColumns);
        tableColumnsEditor.setScreen(screen);
        tableColumnsEditor.setGrouping(isGrouping);
        tableColumnsEditor.setComponent(component);
        tableColumnsEditor.setCodeNavigator(projectNavigator);
        return tableColumnsEditor;
    }

    @Override
    public ActionsEditor createActionsEditor(Component component, Screen screen, CodeNavigator projectNavigator, String[] standardActions, String[] disabledActions) {
        // The caller's disabledActions array is the value passed to setDisabledColumns; the
        // standard action list is set first and the rest of the context after it.
        ActionsEditor actionsEditor = new ActionsEditor(this.project);
        actionsEditor.setStandardActions(standardActions);
        actionsEditor.setScreen(screen);
        actionsEditor.setDisabledColumns(disabledActions);
        actionsEditor.setComponent(component);
        actionsEditor.setCodeNavigator(projectNavigator);
        return actionsEditor;
    }

    /**
     * Picks a validator category from the component's runtime class and builds the editor with the
     * Screen's own project, so a null screen fails at getProject().
     */
    public ObjectPropertyHandler createValidatorsEditor(Component component, Screen screen, CodeNavigator projectNavigator) {
        ValidatorModel.ValidatorsType type;

        // The tests run in order and the first match wins. In Vaadin, AbstractSelect extends
        // AbstractField, so the select check must stay above the AbstractField check. For example,
        // a ComboBox gets COLLECTION_VALIDATOR_TYPE, a TextField gets CONSTRAINT_VALIDATOR_TYPE,
        // and a Label, which is not a field, falls through to BASE_VALIDATOR_TYPE.
        if (component instanceof DateField || component instanceof TimeField) {
            type = ValidatorModel.ValidatorsType.DATE_VALIDATORS_TYPE;
        } else if (component instanceof AbstractSelect) {
            type = ValidatorModel.ValidatorsType.COLLECTION_VALIDATOR_TYPE;
        } else if (component instanceof AbstractField){
            type = ValidatorModel.ValidatorsType.CONSTRAINT_VALIDATOR_TYPE;
        } else {
            // Fallback for any component that is neither a date or time field nor any kind of
            // Vaadin field.
            type = ValidatorModel.ValidatorsType.BASE_VALIDATOR_TYPE;
        }

        ValidatorsPropertyEditor validatorsEditor = new ValidatorsPropertyEditor(screen.getProject(), type);
        validatorsEditor.setScreen(screen);
        return validatorsEditor;
    }

    @Override
    public ObjectPropertyHandler createAggregationEditor(Component component, Screen screen) {
        // The component is a constructor argument here, and the project is the adapter's own.
        AggregationEditor aggregationEditor = new AggregationEditor(component, project);
        // Only the screen is set after construction; no setter supplies a code navigator for this
        // editor.
        aggregationEditor.setScreen(screen);
        return aggregationEditor;
    }

    /**
     * Same context as the table columns editor except for the editColumns and grouping flags, but
     * the project is taken from the screen, not the adapter field.
     */
    public ObjectPropertyHandler createFieldGroupEditor(Component component, Screen screen, CodeNavigator projectNavigator) {
        FieldGroupEditor fieldGroupEditor = new FieldGroupEditor(screen.getProject());
        fieldGroupEditor.setScreen(screen);
        fieldGroupEditor.setComponent(component);
        fieldGroupEditor.setCodeNavigator(projectNavigator);
        return fieldGroupEditor;
    }

    public ObjectPropertyHandler createFilterCustomConditionEditor(Component component, Screen screen) {
        // Takes its project from the screen and gets screen and component but no code navigator.
        FilterCustomConditionEditor filterCustomConditionEditor = new FilterCustomConditionEditor(screen.getProject());
        filterCustomConditionEditor.setScreen(screen);
        filterCustomConditionEditor.setComponent(component);
        return filterCustomConditionEditor;
    }

    /**
     * The parameter shadows the field, so the editor receives the caller's project rather than the
     * one this adapter was created for; no screen or component is set.
     */
    public ObjectPropertyHandler createSuggestionFieldQueryEditor(Project project) {
        return new SuggestionFieldQueryEditor(project);
    }

    public ObjectPropertyHandler createDayNamesEditor(Screen screen) {
        // Uses the adapter's own project and needs only the screen as further context.
        DayNamesEditor dayNamesEditor = new DayNamesEditor(project);
        dayNamesEditor.setScreen(screen);
        return dayNamesEditor;
    }

    public ObjectPropertyHandler createHtmlBoxTemplateContentEditor() {
        // Receives no screen or component, only the adapter's project.
        return new HtmlBoxTemplateContentEditor(project);
    }

    /**
     * Like the suggestion query editor, this uses the Project argument, which shadows the
     * adapter's field.
     */
    public ObjectPropertyHandler createJsDependenciesEditor(Project project) {
        return new JsDependenciesEditor(project);
    }

    /**
     * Also built from the Project argument rather than the adapter's field, with no further
     * context.
     */
    public ObjectPropertyHandler createDatasourceValuePropertiesEditor(Project project) {
        return new DatasourceValuePropertiesEditor(project);
    }

    /**
     * Parameter order here is screen then component, the reverse of
     * createRelatedEntitiesPropertiesEditor and several others, so callers must match arguments
     * carefully.
     */
    public ObjectPropertyHandler createDsAliasEditor(Screen screen, Component component) {
        DsAliasEditor dsAliasEditor = new DsAliasEditor(screen.getProject());
        dsAliasEditor.setScreen(screen);
        dsAliasEditor.setComponent(component);
        return dsAliasEditor;
    }

    /**
     * Same screen-then-component order and screen-derived project as the datasource alias editor
     * above.
     */
    public ObjectPropertyHandler createFilterPropertyConditionEditor(Screen screen, Component component) {
        FilterPropertyConditionEditor filterPropertyConditionEditor = new FilterPropertyConditionEditor(screen.getProject());
        filterPropertyConditionEditor.setScreen(screen);
        filterPropertyConditionEditor.setComponent(component);
        return filterPropertyConditionEditor;
    }

    /**
     * Component-then-screen order, with the adapter's own project rather than the screen's.
     */
    public ObjectPropertyHandler createRelatedEntitiesPropertiesEditor(Component component, Screen screen) {
        RelatedEntitiesPropertiesEditor editor = new RelatedEntitiesPropertiesEditor(project);
        editor.setScreen(screen);
        editor.setComponent(component);
        return editor;
    }

    /**
     * Built the same way as the related entities editor: adapter project, then screen, then
     * component.
     */
    public ObjectPropertyHandler createFilterPropertiesConditionPropertyEditor(Component component, Screen screen) {
        FilterPropertiesConditionPropertyEditor editor = new FilterPropertiesConditionPropertyEditor(project);
        editor.setScreen(screen);
        editor.setComponent(component);
        return editor;
    }

    public ObjectPropertyHandler createValidatorPropertyEditor() {
        // Only the adapter's project is given; no screen or component context is set.
        return new ValidatorPropertyEditor(project);
    }

    public ObjectPropertyHandler createMonthNamesEditor(Screen screen) {
        // Mirrors createDayNamesEditor: adapter project plus the screen.
        MonthNamesEditor monthNamesEditor = new MonthNamesEditor(project);
        monthNamesEditor.setScreen(screen);
        return monthNamesEditor;
    }

    public ObjectPropertyHandler createPivotTableAggregationEditor(Screen screen) {
        // Uses the adapter's project and sets the screen after construction.
        PivotTableAggregationEditor pivotTableAggregationEditor = new PivotTableAggregationEditor(project);
        pivotTableAggregationEditor.setScreen(screen);
        return pivotTableAggregationEditor;
    }

    public ObjectPropertyHandler createPivotTableRenderersEditor(Screen screen) {
        // Only the adapter's project reaches this editor's constructor.
        return new PivotTableRenderersEditor(project);
    }

    public ObjectPropertyHandler createPivotTableRendererOptionsEditor(Screen screen) {
        // Built from the adapter's project alone; no setter is called on the new editor.
        return new PivotTableRendererOptionsEditor(project);
    }

    public ObjectPropertyHandler createPivotTableFunctionEditor(String javaScriptPropertySignature) {
        // The JavaScript signature string is fixed at construction, and no screen is attached.
        return new PivotTableFunctionEditor(project, javaScriptPropertySignature);
    }

    public ObjectPropertyHandler createPivotTablePropertiesEditor(Screen screen) {
        // Adapter project plus screen, set after construction.
        PivotTablePropertiesEditor pivotTablePropertiesEditor = new PivotTablePropertiesEditor(project);
        pivotTablePropertiesEditor.setScreen(screen);
        return pivotTablePropertiesEditor;
    }

    public ObjectPropertyHandler createPivotTableRowsEditor(Screen screen) {
        // Unlike the pivot properties editor just above, the project here comes from the screen.
        PivotTableRowsEditor pivotTableRowsEditor = new PivotTableRowsEditor(screen.getProject());
        pivotTableRowsEditor.setScreen(screen);
        return pivotTableRowsEditor;
    }

    public ObjectPropertyHandler createPivotTableDerivedPropertiesEditor(Screen screen) {
        // Screen-derived project, then the screen itself through the setter.
        PivotTableDerivedPropertiesEditor pivotTableDerivedPropertiesEditor = new PivotTableDerivedPropertiesEditor(screen.getProject());
        pivotTableDerivedPropertiesEditor.setScreen(screen);
        return pivotTableDerivedPropertiesEditor;
    }

    public ObjectPropertyHandler createPivotTableInclusionsEditor(Screen screen, String partialJsSignature) {
        // Adapter project and partial signature go to the constructor, and the screen is set
        // afterwards.
        PivotTableInclusionsEditor pivotTableInclusionsEditor = new PivotTableInclusionsEditor(project, partialJsSignature);
        pivotTableInclusionsEditor.setScreen(screen);
        return pivotTableInclusionsEditor;
    }

    public ObjectPropertyHandler createPivotTableAggregationsEditor(Screen screen) {
        // Project taken from the screen, like the other pivot editors imported from the
        // masterdetails package.
        PivotTableAggregationsEditor pivotTableAggregationsEditor = new PivotTableAggregationsEditor(screen.getProject());
        pivotTableAggregationsEditor.setScreen(screen);
        return pivotTableAggregationsEditor;
    }

    public ObjectPropertyHandler createPivotTableColumnsEditor(Screen screen) {
        // Screen-derived project, with the screen set afterwards.
        PivotTableColumnsEditor pivotTableColumnsEditor = new PivotTableColumnsEditor(screen.getProject());
        pivotTableColumnsEditor.setScreen(screen);
        return pivotTableColumnsEditor;
    }

    public ObjectPropertyHandler createPivotTablePropertiesListEditor(Screen screen, String partialJsSignature) {
        // Same inputs as the inclusions editor, but the project is read from the screen instead of
        // the adapter field.
        PivotTablePropertiesListEditor pivotTablePropertiesListEditor =
                new PivotTablePropertiesListEditor(screen.getProject(), partialJsSignature);
        pivotTablePropertiesListEditor.setScreen(screen);
        return pivotTablePropertiesListEditor;
    }

    public ObjectPropertyHandler createResourceEditor(Screen screen) {
        // Adapter project plus screen.
        ResourceEditor resourceEditor = new ResourceEditor(project);
        resourceEditor.setScreen(screen);
        return resourceEditor;
    }

    public ObjectPropertyHandler createJpqlEditor(Component component) {
        // The only editor here that receives a component but no screen.
        JpqlEditor jpqlEditor = new JpqlEditor(project);
        jpqlEditor.setComponent(component);
        return jpqlEditor;
    }

    @Override
    public ObjectPropertyHandler createFormatterEditor(Screen screen) {
        // Interface method: adapter project plus screen, with no component.
        FormatterPropertyEditor formatterPropertyEditor = new FormatterPropertyEditor(project);
        formatterPropertyEditor.setScreen(screen);
        return formatterPropertyEditor;
    }

    @Override
    public ObjectPropertyHandler createRendererEditor(Screen screen, Component component) {
        // Interface method: adapter project, then the screen and the component set in that order.
        RendererPropertyEditor rendererPropertyEditor = new RendererPropertyEditor(project);
        rendererPropertyEditor.setScreen(screen);
        rendererPropertyEditor.setComponent(component);
        return rendererPropertyEditor;
    }
}
