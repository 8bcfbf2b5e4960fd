/*
 * Edits a SuggestionFieldQuery value through five fields: entity class, view, an escape-for-LIKE
 * flag, a search string format and a JPQL query. The entity combo is filled from persistent
 * entities of the current project and its base projects, keyed by fully qualified name. The model
 * stores the name string, and a converter turns it into an Entity for the combo. Choosing an
 * entity refills the view combo with a blank entry plus that entity's views, found through a PSI
 * class lookup. The escape flag is registered on the bean as an extra Boolean property.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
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
import com.jgoodies.binding.value.BindingConverter;
import com.jgoodies.binding.value.ConverterValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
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
        // Project services are fetched once here and used by getEntityFqnMap and getViewNames.
        this.studioProject = StudioProject.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
    }

    @Override
    protected ValueModel newValue() {
        return new SuggestionFieldQuery();
    }

    @Override
    protected void createPropertiesForm() {
        // The base class builds the form first, because setFormBeanDataSource needs it in place to
        // bind the bean.
        super.createPropertiesForm();
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        return new MyValueModelBean(valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        return Arrays.asList("entityClass", "view", "escapeValueForLike", "searchStringFormat", "query");
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> presentationModel, String property) {
        FormValueModel fieldModel = presentationModel.getModel(property);
        com.jgoodies.binding.value.ValueModel triggerChannel = presentationModel.getTriggerChannel();
        Runnable triggerCommit = presentationModel::triggerCommit;
        JComponent field = null;
        if ("entityClass".equals(property)) {
            // The map is built once per form creation, so entities added later do not appear until
            // the field is rebuilt.
            Map<String, Entity> entityFqnMap = getEntityFqnMap();
            List<Entity> entityList = new ArrayList<>(entityFqnMap.values());
            // The model holds FQN strings while the combo works with Entity objects. A stored FQN
            // that is missing from the map converts to null, which leaves the combo without a
            // selection.
            ConverterValueModel entityStringConvertModel =
                    new ConverterValueModel(
                            fieldModel,
                            new BindingConverter<String, Entity>() {
                                @Override
                                public Entity targetValue(String sourceValue) {
                                    return entityFqnMap.get(sourceValue);
                                }

                                @Override
                                public String sourceValue(Entity targetValue) {

                                    return targetValue.getFqn();
                                }
                            }
                    );
            FormTypeComboBox entityFqnComboBox = new FormTypeComboBox<>(entityList, entityStringConvertModel);
            // Keeps the view combo in step with the chosen entity by rebuilding its items on every
            // entity change.
            fieldModel.addModelValueChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {

                    String newValue = (String) evt.getNewValue();

                    JComponent c = form.getField("view");
                    // Items are rebuilt only when the view field is a FormComboBox; for any other
                    // component the change is ignored.
                    if (c instanceof FormComboBox) {
                        FormComboBox viewComboBox = (FormComboBox) c;
                        viewComboBox.removeAllElements();
                        List<String> viewNames = new ArrayList<>();
                        // The leading blank lets the user leave the view unset. For example, an
                        // entity with two views yields three items, with the blank first.
                        viewNames.add("");
                        viewNames.addAll(getViewNames(newValue));
                        viewNames.forEach(viewComboBox::addElement);
                    }
                }
            });
            // The message is built from the raw property id "entityClass", not a localized
            // caption.
            String requiredMessage = MainResourceBundle.message("fieldRequiredMsg", property);
            fieldModel.addValidator(new RequiredValidator(requiredMessage, entityFqnComboBox));
            field = entityFqnComboBox;
        } else if ("view".equals(property)) {
            // The view combo starts empty and is filled by the entity listener above.
            field = JFormHelper.createComboBox(fieldModel, Collections.emptyList(), true, true);
        } else if ("escapeValueForLike".equals(property)) {
            field = JFormHelper.createCheckBox(fieldModel);
        } else if ("searchStringFormat".equals(property)) {
            field = JFormHelper.createTextField(fieldModel, triggerChannel, triggerCommit);
        } else if ("query".equals(property)) {
            // The query gets a JPQL-aware editor from the project's editor factory, bound with the
            // same commit trigger.
            EditorTextField jpqlField =
                    EditorFieldFactory.getInstance(project).createJpqlField();
            JFormHelper.bindAndInit(jpqlField, fieldModel, triggerCommit);
            field = jpqlField;
        }
        // Stays null for any property id not in getPropertiesIds.
        return field;
    }

    /**
     * Returns an empty list when the FQN is null or empty or no entity class is found; otherwise
     * it returns the names of the views read from that class through EntityPsi.
     */
    final List<String> getViewNames(@Nullable String entityFqn) {
        if (StringUtil.isEmpty(entityFqn)) {
            return Collections.emptyList();
        }
        PsiClass entityClass = searchHelper.findEntityClass(entityFqn);
        if (entityClass == null) {
            return Collections.emptyList();
        }
        return EntityPsi.getInstance(entityClass).getViews().stream().map(View::getName).collect(Collectors.toList());
    }

    /**
     * Entries keep insertion order, with the current project's entities first. A duplicate FQN
     * from a base project replaces the stored Entity but keeps the key's original position.
     */
    private Map<String,Entity> getEntityFqnMap() {
        Map<String, Entity> fqnMap = new LinkedHashMap<>();
        studioProject.getEntities()
                .stream()
                .filter(Entity::isPersistentEntity)
                .filter(entity -> StringUtil.isNotEmpty(entity.getFqn()))
                .forEach(entity -> fqnMap.put(entity.getFqn(), entity));
        // For base projects, entities are kept only when they are not system-level, not a mapped
        // superclass and not non-persistent; entities without an FQN are skipped, as above.
        studioProject.allBaseProjects().forEach(
                baseProject -> baseProject.getSuitableEntities(studioProject)
                        .stream()
                        .filter(entity -> !baseProject.isSystemLevelEntity(entity))
                        .filter(entity -> !entity.isMappedSuperclass())
                        .filter(entity -> !entity.isNonPersistent())
                        .filter(entity -> StringUtil.isNotEmpty(entity.getFqn()))
                        .forEach(entity -> fqnMap.put(entity.getFqn(), entity))
        );
        return fqnMap;
    }

    private static class MyValueModelBean extends ValueModelBean<ValueModel> {
        public MyValueModelBean(ValueModel valueModel)
        {
            super(valueModel);

            // Declares escapeValueForLike as a Boolean with default false, so the checkbox bound
            // in createFormComponent starts unchecked when the value has none set.
            this.additionalPropertyInfos.add(new ValueModelBean.ModelPropertyInfo("escapeValueForLike").
                    defaultValue(Boolean.valueOf(false)).typeClass(Boolean.class));
        }
    }
}
