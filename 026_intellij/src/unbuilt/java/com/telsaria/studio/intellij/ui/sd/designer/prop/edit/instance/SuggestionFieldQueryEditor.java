/*
 * Edits a suggestion field query value through a five-field form: an entity class combo, a view
 * combo, a checkbox, a search string format text field and a JPQL editor field. The project model
 * and search helper fetched in the constructor feed two lookups. getEntityFqnMap collects
 * selectable entities keyed by fully qualified name, and getViewNames resolves an entity name to
 * its view names. The entity combo writes through a converter, so the form keeps a plain FQN
 * string while the user picks Entity objects. An EntityClassListener is attached to the entity
 * field's value changes.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.util.EditorFieldFactory;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SuggestionFieldQuery;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.ui.EditorTextField;
import com.jgoodies.binding.value.Converter;
import com.jgoodies.binding.value.ConverterValueModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class SuggestionFieldQueryEditor extends ObjectPropertyInstanceEditor {
    private StudioProject studioProject;
    private SearchHelper searchHelper;

    public SuggestionFieldQueryEditor(Project project) {
        super(project);

        studioProject = StudioProject.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
    }

    @Override
    protected ValueModel newValue() {
        return new SuggestionFieldQuery();
    }

    @Override
    protected void createPropertiesForm() {
        // The parent setup runs before the form is bound to the bean returned by
        // getValueModelBean.
        super.createPropertiesForm();

        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        return new MyValueModelBean(valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // Each id selects a branch in createFormComponent; an id without a branch there gets a
        // null component.
        return Arrays.asList("entityClass", "view", "escapeValueForLike", "searchStringFormat", "query");
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> presentationModel, String id) {
        JComponent res = null;
        FormValueModel formModel = presentationModel.getModel(id);
        com.jgoodies.binding.value.ValueModel contextModel = presentationModel.getTriggerChannel();
        Runnable onComponentValueChange = presentationModel::triggerCommit;

        if ("entityClass".equals(id)) {
            // The map is built each time this component is created, so entities added to the
            // project later appear only when createFormComponent runs again.
            Map<String, Entity> entityFqnMap = getEntityFqnMap();
            List<Entity> options = new ArrayList<>(entityFqnMap.values());
            // the form stores the entity FQN, the combo box shows entities
            ConverterValueModel converterModel = new ConverterValueModel(formModel, new Converter() {
                @Override
                public Object convertFromSubject(Object value) {
                    if (value == null)
                        return null;
                    // A stored FQN that is not in the map converts to null, so the combo shows no
                    // selection instead of an unknown entity.
                    return entityFqnMap.get(value);
                }

                @Override
                public Object convertToSubject(Object value) {
                    // Writing back stores only the selected entity's getFqn string, never the
                    // Entity object.
                    return ((Entity) value).getFqn();
                }
            });
            FormTypeComboBox typesCombobox = new FormTypeComboBox(options, converterModel);

            formModel.addModelValueChangeListener(new EntityClassListener());
            // The required message is built from the raw id "entityClass", not from a localized
            // label.
            formModel.addValidator(new RequiredValidator(MainResourceBundle.message("fieldRequiredMsg", id), typesCombobox));
            res = typesCombobox;
        } else if ("view".equals(id)) {
            // The view combo starts with no options; getViewNames can supply the names for a given
            // entity.
            res = JFormHelper.createComboBox(formModel, Collections.emptyList(), true, true);
        } else if ("escapeValueForLike".equals(id)) {
            res = JFormHelper.createCheckBox(formModel);
        } else if ("searchStringFormat".equals(id)) {
            res = JFormHelper.createTextField(formModel, contextModel, onComponentValueChange);
        } else if ("query".equals(id)) {
            EditorTextField query = EditorFieldFactory.getInstance(project).createJpqlField();
            JFormHelper.bindAndInit(query, formModel, onComponentValueChange);

            res = query;
        }

        return res;
    }

    /**
     * Returns an empty list for a null or empty name or when no entity class is found; otherwise
     * it returns the names of that entity's views in the order getViews yields them.
     */
    final List<String> getViewNames(@Nullable String entityName) {
        if (StringUtil.isEmpty(entityName)) {
            return Collections.emptyList();
        }

        PsiClass entityClass = searchHelper.findEntityClass(entityName);
        if (entityClass == null) {
            return Collections.emptyList();
        }

        Collection<View> views = EntityPsi.getInstance(entityClass)
                .getViews();
        return views.stream()
                .map(View::getName)
                .collect(Collectors.toList());
    }

    private Map<String, Entity> getEntityFqnMap() {
        // LinkedHashMap keeps insertion order, so the combo lists the project's own entities first
        // and base project entities after them.
        Map<String, Entity> entityFqnMap = new LinkedHashMap<>();
        studioProject.getProjectEntities()
                .stream()
                .filter(Entity::isPersistentEntity)
                .filter(e -> StringUtil.isNotEmpty(e.getFqn()))
                .forEach(entity ->
                        entityFqnMap.put(entity.getFqn(), entity));

        // A base project entity whose FQN is already in the map replaces the stored Entity but
        // keeps that key's original position, because re-inserting into a LinkedHashMap does not
        // move the key.
        studioProject.allBaseProjects()
                .forEach(project ->
                        project.getSuitableEntities(studioProject)
                                .stream()
                                .filter(e -> !project.isSystemLevelEntity(e)
                                        && !e.isMappedSuperclass()
                                        && !e.isNonPersistent())
                                .filter(e -> StringUtil.isNotEmpty(e.getFqn()))
                                .forEach(entity ->
                                        entityFqnMap.put(entity.getFqn(), entity))
                );

        return entityFqnMap;
    }
}
