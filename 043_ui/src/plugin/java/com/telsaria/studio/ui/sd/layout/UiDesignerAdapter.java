/*
 * Project-level service that creates the property editors of the screen designer, each returned as
 * an ObjectPropertyHandler. Callers obtain the implementation through the static lookup and pass
 * in what a given editor needs, most often the edited component, the screen and a code navigator.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

public interface UiDesignerAdapter {

    /**
     * Returns the implementation registered as a project service; being a static interface method,
     * it is called on the interface itself and is not inherited by implementations.
     */
    public static UiDesignerAdapter getInstance(Project project) {
        return ServiceManager.getService(project, UiDesignerAdapter.class);
    }

    /**
     * The explicit public modifier changes nothing, since interface methods are public anyway.
     */
    public ObjectPropertyHandler createActionsEditor(Component comp, Screen screen, CodeNavigator codeNavigator, String[] emptyStateAttr, String[] applyToSelAttr);

    ObjectPropertyHandler createValidatorsEditor(Component comp, Screen screen, CodeNavigator codeNavigator);

    ObjectPropertyHandler createFieldGroupEditor(Component comp, Screen screen, CodeNavigator codeNavigator);

    ObjectPropertyHandler createTableColumnEditor(Component comp, Screen screen, CodeNavigator codeNavigator, boolean editColumns, boolean isGrouping);

    ObjectPropertyHandler createAggregationEditor(Component comp, Screen screen);

    ObjectPropertyHandler createFilterCustomConditionEditor(Component comp, Screen screen);

    ObjectPropertyHandler createSuggestionFieldQueryEditor(Project project);

    ObjectPropertyHandler createDayNamesEditor(Screen screen);

    /**
     * Takes no arguments, like the validator property editor below.
     */
    ObjectPropertyHandler createHtmlBoxTemplateContentEditor();

    ObjectPropertyHandler createJsDependenciesEditor(Project project);

    ObjectPropertyHandler createDatasourceValuePropertiesEditor(Project project);

    ObjectPropertyHandler createDsAliasEditor(Screen screen, Component dialogParent);

    ObjectPropertyHandler createFilterPropertyConditionEditor(Screen screen, Component dialogParent);

    ObjectPropertyHandler createRelatedEntitiesPropertiesEditor(Component propertyOwner, Screen screen);

    ObjectPropertyHandler createFilterPropertiesConditionPropertyEditor(Component propertyOwner, Screen screen);

    ObjectPropertyHandler createValidatorPropertyEditor();

    ObjectPropertyHandler createMonthNamesEditor(Screen screen);

    /**
     * Most pivot table editors need only the screen; the inclusions and properties-list variants
     * also take a property descriptor name, and the function editor takes only that name.
     */
    ObjectPropertyHandler createPivotTableAggregationEditor(Screen screen);

    ObjectPropertyHandler createPivotTableRenderersEditor(Screen screen);

    ObjectPropertyHandler createPivotTableRendererOptionsEditor(Screen screen);

    ObjectPropertyHandler createPivotTableFunctionEditor(String objPropDescName);

    ObjectPropertyHandler createPivotTablePropertiesEditor(Screen screen);

    ObjectPropertyHandler createPivotTableRowsEditor(Screen screen);

    ObjectPropertyHandler createPivotTableDerivedPropertiesEditor(Screen screen);

    ObjectPropertyHandler createPivotTableInclusionsEditor(Screen screen, String objPropDescrName);

    ObjectPropertyHandler createPivotTableAggregationsEditor(Screen screen);

    ObjectPropertyHandler createPivotTableColumnsEditor(Screen screen);

    ObjectPropertyHandler createPivotTablePropertiesListEditor(Screen screen, String objPropDescrName);

    ObjectPropertyHandler createResourceEditor(Screen screen);

    ObjectPropertyHandler createJpqlEditor(Component comp);

    ObjectPropertyHandler createFormatterEditor(Screen screen);

    ObjectPropertyHandler createRendererEditor(Screen screen, Component comp);
}
