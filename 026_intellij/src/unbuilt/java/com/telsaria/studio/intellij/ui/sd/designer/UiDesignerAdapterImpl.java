/*
 * Builds the property editors that the screen designer opens for component properties, with one
 * factory method per editor kind, each returning its editor as an ObjectPropertyHandler. An
 * instance is bound to one IDE project, either built directly or looked up as a project service
 * through getInstance. Most methods create the editor with a project, then hand it the screen and,
 * where given, the designer component it edits, and return it. The project comes from one of three
 * places depending on the method: the stored field, the screen's own project, or a project
 * argument from the caller. Only the validators method picks a configuration from the component's
 * runtime type.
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
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.FilterCustomConditionEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.FormatterPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.PivotTableAggregationsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.PivotTableDerivedPropertiesEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails.RendererPropertyEditor;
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

public class UiDesignerAdapterImpl implements UiDesignerAdapter {

    /**
     * Project fixed at construction and used by every method that neither reads the screen's
     * project nor takes a project argument, so it matters even when a screen is supplied.
     */
    private Project project;

    public UiDesignerAdapterImpl(Project project) {
        this.project = project;
    }

    /**
     * Returns the instance the IntelliJ service manager holds for this project, so callers share
     * one adapter per project instead of constructing their own; this relies on the class being
     * registered as a project service.
     */
    public static UiDesignerAdapterImpl getInstance(Project project) {
        return ServiceManager.getService(project, UiDesignerAdapterImpl.class);
    }

    @Override
    public ObjectPropertyHandler createValidatorsEditor(Component id, Screen screen, CodeNavigator codeNavigator) {
        // Chosen by the first matching type check below, so the order of the checks decides the
        // result for a component that matches more than one.
        ValidatorModel.ValidatorsType validatorsType;

        // Date and time fields are tested first, so they get the date validator set even if they
        // also extend one of the types tested later.
        if(id instanceof DateField || id instanceof TimeField) {
            validatorsType = ValidatorModel.ValidatorsType.DATE_VALIDATORS_TYPE;
        } else if(id instanceof AbstractSelect) {
            validatorsType = ValidatorModel.ValidatorsType.COLLECTION_VALIDATOR_TYPE;
        } else if(id instanceof AbstractField) {
            validatorsType = ValidatorModel.ValidatorsType.CONSTRAINT_VALIDATOR_TYPE;
        } else {
            // Any other component, including a null one (instanceof is false for null), falls back
            // to the base validator set.
            validatorsType = ValidatorModel.ValidatorsType.BASE_VALIDATOR_TYPE;
        }

        // The editor takes the screen's project rather than the stored one, so screen must not be
        // null here; the chosen type is fixed at construction and cannot be changed later through
        // this method.
        ValidatorsPropertyEditor validatorsPropertyEditor = new ValidatorsPropertyEditor(screen.getProject(), validatorsType);
        validatorsPropertyEditor.setScreen(screen);
        validatorsPropertyEditor.setComponent(id);
        return validatorsPropertyEditor;
    }

    @Override
    public ObjectPropertyHandler createAggregationEditor(Component id, Screen screen) {
        // Unlike most editors here, this one receives the component through its constructor,
        // together with the stored project, and only the screen through a setter.
        AggregationEditor aggregationEditor = new AggregationEditor(id, project);
        aggregationEditor.setScreen(screen);
        return aggregationEditor;
    }

    @Override
    public ObjectPropertyHandler createFieldGroupEditor(Component component, Screen screen, CodeNavigator codeNavigator) {
        // Built from the screen's project, so screen must not be null.
        FieldGroupEditor fieldGroupEditor = new FieldGroupEditor(screen.getProject());
        fieldGroupEditor.setScreen(screen);
        fieldGroupEditor.setComponent(component);
        // This is the only editor in the class that is given the code navigator.
        fieldGroupEditor.setCodeNavigator(codeNavigator);
        return fieldGroupEditor;
    }

    @Override
    public ObjectPropertyHandler createFilterCustomConditionEditor(Component id, Screen screen) {
        FilterCustomConditionEditor filterCustomConditionEditor = new FilterCustomConditionEditor(screen.getProject());
        filterCustomConditionEditor.setScreen(screen);
        filterCustomConditionEditor.setComponent(id);
        return filterCustomConditionEditor;
    }

    @Override
    public ObjectPropertyHandler createSuggestionFieldQueryEditor(Project project) {
        // Uses the project passed by the caller, not the adapter's stored project, and sets no
        // screen or component.
        return new SuggestionFieldQueryEditor(project);
    }

    @Override
    public ObjectPropertyHandler createDayNamesEditor(Screen screen) {
        // Built from the stored project and given the screen, but no component.
        DayNamesEditor dayNamesEditor = new DayNamesEditor(project);
        dayNamesEditor.setScreen(screen);
        return dayNamesEditor;
    }

    @Override
    public ObjectPropertyHandler createHtmlBoxTemplateContentEditor() {
        // Neither screen nor component is set, so this editor works from the stored project alone.
        return new HtmlBoxTemplateContentEditor(project);
    }

    @Override
    public ObjectPropertyHandler createJsDependenciesEditor(Project project) {
        // Like the suggestion query editor, this uses the caller's project rather than the stored
        // one.
        return new JsDependenciesEditor(project);
    }

    @Override
    public ObjectPropertyHandler createDatasourceValuePropertiesEditor(Project project) {
        // Also built from the caller's project, with no screen or component attached.
        return new DatasourceValuePropertiesEditor(project);
    }

    @Override
    public ObjectPropertyHandler createDsAliasEditor(Screen screen, Component component) {
        // Takes the screen's project, so a null screen fails before the editor exists.
        DsAliasEditor dsAliasEditor = new DsAliasEditor(screen.getProject());
        dsAliasEditor.setScreen(screen);
        dsAliasEditor.setComponent(component);
        return dsAliasEditor;
    }

    @Override
    public ObjectPropertyHandler createFilterPropertyConditionEditor(Screen screen, Component component) {
        // Same wiring as the alias editor: screen's project, then screen, then component.
        FilterPropertyConditionEditor filterPropertyConditionEditor = new FilterPropertyConditionEditor(screen.getProject());
        filterPropertyConditionEditor.setScreen(screen);
        filterPropertyConditionEditor.setComponent(component);
        return filterPropertyConditionEditor;
    }

    @Override
    public ObjectPropertyHandler createRelatedEntitiesPropertiesEditor(Component component, Screen screen) {
        // Uses the stored project rather than the screen's, although both a screen and a component
        // are set afterwards.
        RelatedEntitiesPropertiesEditor relatedEntitiesPropertiesEditor = new RelatedEntitiesPropertiesEditor(project);
        relatedEntitiesPropertiesEditor.setScreen(screen);
        relatedEntitiesPropertiesEditor.setComponent(component);
        return relatedEntitiesPropertiesEditor;
    }

    @Override
    public ObjectPropertyHandler createFilterPropertiesConditionPropertyEditor(Component component, Screen screen) {
        // Same wiring as the related-entities editor: stored project, then screen and component.
        FilterPropertiesConditionPropertyEditor conditionPropertyEditor = new FilterPropertiesConditionPropertyEditor(project);
        conditionPropertyEditor.setScreen(screen);
        conditionPropertyEditor.setComponent(component);
        return conditionPropertyEditor;
    }

    @Override
    public ObjectPropertyHandler createValidatorPropertyEditor() {
        // Editor for a single validator, built from the stored project with no screen or
        // component.
        return new ValidatorPropertyEditor(project);
    }

    @Override
    public ObjectPropertyHandler createMonthNamesEditor(Component component, Screen screen) {
        // Receives both the screen and the component, unlike the day names editor, which gets only
        // the screen.
        MonthNamesEditor monthNamesEditor = new MonthNamesEditor(project);
        monthNamesEditor.setScreen(screen);
        monthNamesEditor.setComponent(component);
        return monthNamesEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableAggregationEditor(Screen screen) {
        // Pivot aggregation editor from the stored project; only the screen is attached.
        PivotTableAggregationEditor aggregationEditor = new PivotTableAggregationEditor(project);
        aggregationEditor.setScreen(screen);
        return aggregationEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableRenderersEditor(Screen screen) {
        // Built from the stored project alone; no screen or component is set on it.
        return new PivotTableRenderersEditor(project);
    }

    @Override
    public ObjectPropertyHandler createPivotTableRendererOptionsEditor(Screen screen) {
        // Also built from the stored project alone, with nothing set after construction.
        return new PivotTableRendererOptionsEditor(project);
    }

    @Override
    public ObjectPropertyHandler createPivotTableFunctionEditor(String jsFunction) {
        // The JavaScript function text goes straight into the constructor along with the stored
        // project; no screen or component is attached.
        return new PivotTableFunctionEditor(project, jsFunction);
    }

    @Override
    public ObjectPropertyHandler createPivotTablePropertiesEditor(Screen screen) {
        // Stored project plus screen, no component.
        PivotTablePropertiesEditor tablePropertiesEditor = new PivotTablePropertiesEditor(project);
        tablePropertiesEditor.setScreen(screen);
        return tablePropertiesEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableRowsEditor(Screen screen) {
        // Unlike the pivot properties editor above, this one takes the screen's project.
        PivotTableRowsEditor pivotTableRowsEditor = new PivotTableRowsEditor(screen.getProject());
        pivotTableRowsEditor.setScreen(screen);
        return pivotTableRowsEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableDerivedPropertiesEditor(Screen screen) {
        // Screen's project, then the screen itself; no component.
        PivotTableDerivedPropertiesEditor derivedPropertiesEditor = new PivotTableDerivedPropertiesEditor(screen.getProject());
        derivedPropertiesEditor.setScreen(screen);
        return derivedPropertiesEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableInclusionsEditor(Screen screen, String propertyName) {
        // The property name is fixed at construction together with the stored project, while the
        // properties list editor further down pairs the name with the screen's project instead.
        PivotTableInclusionsEditor inclusionsEditor = new PivotTableInclusionsEditor(project, propertyName);
        inclusionsEditor.setScreen(screen);
        return inclusionsEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableAggregationsEditor(Screen screen) {
        // Built from the screen's project, so screen must not be null.
        PivotTableAggregationsEditor aggregationsEditor = new PivotTableAggregationsEditor(screen.getProject());
        aggregationsEditor.setScreen(screen);
        return aggregationsEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTableColumnsEditor(Screen screen) {
        // Same pattern as the rows editor: screen's project, then the screen.
        PivotTableColumnsEditor pivotTableColumnsEditor = new PivotTableColumnsEditor(screen.getProject());
        pivotTableColumnsEditor.setScreen(screen);
        return pivotTableColumnsEditor;
    }

    @Override
    public ObjectPropertyHandler createPivotTablePropertiesListEditor(Screen screen, String propertyName) {
        // Property name and screen's project both go into the constructor; the screen is then
        // attached through its setter.
        PivotTablePropertiesListEditor propertiesListEditor = new PivotTablePropertiesListEditor(screen.getProject(), propertyName);
        propertiesListEditor.setScreen(screen);
        return propertiesListEditor;
    }

    @Override
    public ObjectPropertyHandler createResourceEditor(Screen screen) {
        // Stored project plus screen; no component.
        ResourceEditor resourceEditor = new ResourceEditor(project);
        resourceEditor.setScreen(screen);
        return resourceEditor;
    }

    @Override
    public ObjectPropertyHandler createJpqlEditor(Component component) {
        // The JPQL editor is given the component but never a screen.
        JpqlEditor jpqlEditor = new JpqlEditor(project);
        jpqlEditor.setComponent(component);
        return jpqlEditor;
    }

    @Override
    public ObjectPropertyHandler createFormatterEditor(Screen screen) {
        // Formatter editor from the stored project with only the screen attached.
        FormatterPropertyEditor formatterPropertyEditor = new FormatterPropertyEditor(project);
        formatterPropertyEditor.setScreen(screen);
        return formatterPropertyEditor;
    }

    @Override
    public ObjectPropertyHandler createRendererEditor(Screen screen, Component component) {
        // Stored project, then screen and component, in the same order as the other editors that
        // take both.
        RendererPropertyEditor rendererPropertyEditor = new RendererPropertyEditor(project);
        rendererPropertyEditor.setScreen(screen);
        rendererPropertyEditor.setComponent(component);
        return rendererPropertyEditor;
    }
}
