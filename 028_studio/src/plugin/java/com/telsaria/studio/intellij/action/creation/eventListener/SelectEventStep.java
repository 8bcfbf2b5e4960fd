/*
 * Second wizard step. It builds a form with a package field, an entity picker that appears only
 * for entity events, a class name field and one checkbox per event type. It then turns what the
 * user entered into the model that the wizard hands on. _init reads the event type and module that
 * the first step stored on the wizard, so it must run after that step commits. The package and
 * entity widgets are created once and survive repeated visits, while the panel, the class field,
 * the model and the checkboxes are rebuilt on every _init. Validation runs from the wizard's OK
 * handling and from listeners on the checkboxes and the entity picker.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityListenerBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener.ApplicationContextModel;
import com.telsaria.studio.intellij.action.creation.eventListener.authListener.AuthModel;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER;

public class SelectEventStep extends SubscribeToEventWizardStep {

    /**
     * Key under which the package combo keeps its recently used values.
     */
    private static final String RECENT_KEY = "EntityChangedEventListenerCreationDialog.targetPackageField.recent";

    /**
     * Appended to an entity's class name, e.g. "Order" becomes "OrderChangedListener".
     */
    private static final String ENTITY_NAME_SUFFIX = "ChangedListener";
    /**
     * Base name kept only when the event type matches none of the three branches in
     * generateClassName.
     */
    private static final String NAME_SUFFIX = "EventListener";

    private Project project;
    private SubscribeToEventWizard wizard;

    private EventType eventType;
    /**
     * Concrete subclass depends on eventType; _commit casts it to EntityListenerModel only for
     * EntityLifecycle, where _init created exactly that type.
     */
    private EventListenerModel model;

    private JXPanel viewport;

    private JBTextField classNameField;
    private SPackageNameReferenceEditorCombo packageNameField;
    private SGroupEntityCombo<EntityPsi> entityComboBox;
    /**
     * Filled by initEvents in the order of the model's supported types; getSelectedEvents maps
     * them back to types by their label.
     */
    private List<JBCheckBox> eventCheckBoxes;

    public SelectEventStep(Project project, SubscribeToEventWizard wizard) {
        this.wizard = wizard;
        this.project = project;

        eventCheckBoxes = new ArrayList<>();

        // Starts from the default listener package, which the user can change unless an existing
        // class pins it in _init.
        packageNameField = new SPackageNameReferenceEditorCombo(getDefaultPackage(), project,
                RECENT_KEY, EntityListenerBundle.message("Dialog.packageName.chooserTitle"));
        entityComboBox = new SGroupEntityCombo<>();

        // Entities come only from the core module, searched with its dependencies and libraries
        // but without test sources (false). If there is no core module, the combo stays empty, no
        // listeners are attached, and EntityLifecycle validation reports a missing entity.
        Module moduleMain = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE);
        if (moduleMain != null) {
            GlobalSearchScope searchScope = moduleMain.getModuleWithDependenciesAndLibrariesScope(false);
            // Only entities whose isHasUuidEx is true are offered.
            entityComboBox.setItems(StreamEx.of(EntitySearch.getInstance(project).getEntities(searchScope))
                    .map(EntityPsi::getInstance)
                    .filter(Entity::isHasUuidEx)
                    .toList());

            entityComboBox.addActionListener(e -> wizard.doValidateAll());
            // The class name is regenerated from the chosen entity only when the wizard was not
            // opened on an existing class. classNameField is read when the event fires, so the
            // listener uses the field from the latest _init.
            entityComboBox.addActionListener(e -> { if (wizard.getPsiClass() == null) classNameField.setText(generateClassName()); });
        }
    }

    private String getDefaultPackage() {
        // E.g. root package "com.example.app" yields "com.example.app." followed by the listener
        // postfix.
        return StudioProject.getInstance(project).getRootPackage() + "." + ENTITY_LISTENER.getPostfix();
    }

    /**
     * Copies the current UI state into the model and gives it to the wizard. The module is taken
     * from the wizard, where the first step stored it.
     */
    @Override
    public void _commit(boolean finishChosen) {
        model.setActiveEventTypes(getSelectedEvents());
        model.setPackageFqn(packageNameField.getText());
        model.setClassName(classNameField.getText());
        model.setModule(wizard.getCubaModule());
        if (eventType == EventType.EntityLifecycle) {
            ((EntityListenerModel) model).setEntity(entityComboBox.getSelectedObject());
        }
        wizard.setModel(model);
    }

    @Override
    public void _init() {
        eventType = wizard.getEventType();

        classNameField = new JBTextField();

        // With an existing class, its name and package are shown and locked, so the generated
        // listener targets that class.
        if (wizard.getPsiClass() != null) {
            classNameField.setText(wizard.getPsiClass().getName());
            classNameField.setEditable(false);

            PsiJavaFile file = (PsiJavaFile) wizard.getPsiClass().getContainingFile();
            String packageName = file.getPackageName();

            packageNameField.setText(packageName);
            packageNameField.setEnabled(false);
        } else {
            // Must be set before the model is created below, since every model constructor
            // receives this text.
            classNameField.setText(generateClassName());
        }

        switch (eventType) {
            case ApplicationLifecycle:
                // Models start with the default package and no active events. _commit later
                // overwrites the package with the field text and the events with the checked
                // boxes.
                model = new ApplicationContextModel(classNameField.getText(), getDefaultPackage(), Collections.emptySet());
                break;
            case AuthHooks:
                model = new AuthModel(classNameField.getText(), getDefaultPackage(), Collections.emptySet());
                break;
            case EntityLifecycle:
                // The entity may still be null here, because the wizard's entity is only selected
                // into the combo further down. _commit sets it again from the combo.
                model = new EntityListenerModel(classNameField.getText(), getDefaultPackage(), entityComboBox.getSelectedObject(), Collections.emptySet());
                break;
        }

        viewport = new JXPanel(new GridBagLayout());

        viewport.add(new JBLabel("Package"), getLabelConstraint());
        viewport.add(packageNameField, getFieldConstraint());

        // The entity row is added only for entity events, so the other types show package, class
        // and events only.
        if (eventType == EventType.EntityLifecycle) {
            if (wizard.getEntity() != null) {
                entityComboBox.selectItem((EntityPsi) wizard.getEntity());
            }

            viewport.add(new JBLabel("Entity"), getLabelConstraint());
            viewport.add(entityComboBox, getFieldConstraint());
        }

        viewport.add(new JBLabel("Class"), getLabelConstraint());
        viewport.add(classNameField, getFieldConstraint());

        // Needs the model created above, since the checkboxes come from
        // model.getAllSupportedEventTypes.
        initEvents();

        Spacer spacer = new Spacer();
        // The spacer's high grid row keeps it below every row and lets it take the spare vertical
        // space.
        viewport.add(spacer, getSpacerConstraint());
    }

    /**
     * Adds one checkbox per supported event type whose supported modules include the module chosen
     * in the first step.
     */
    private void initEvents() {
        eventCheckBoxes.clear();
        for (EventListenerModel.EventListenerType aet : model.getAllSupportedEventTypes()) {

            if (aet.getSupportedCubaModules().contains(wizard.getCubaModule())) {
                JBCheckBox chk = new JBCheckBox(aet.getName());
                eventCheckBoxes.add(chk);
                viewport.add(chk, getFieldConstraint());

                // Each click pushes the checked set into the model and re-runs the wizard's
                // validation, so the "at least one event" message updates at once.
                chk.addActionListener(e -> {
                    model.setActiveEventTypes(getSelectedEvents());
                    wizard.doValidateAll();
                });
            }
        }

        // setSelected fires no ActionEvent, so the model's active types stay empty until a box is
        // clicked or _commit runs.
        eventCheckBoxes.get(0).setSelected(true);
    }

    /**
     * Matches each checked box's label against getName of the supported types and keeps the first
     * match. The HashSet collapses duplicates.
     */
    private Set<EventListenerModel.EventListenerType> getSelectedEvents() {
        Set<EventListenerModel.EventListenerType> events = new HashSet<>();

        for (JBCheckBox chk : eventCheckBoxes) {
            if (chk.isSelected()) {
                events.add(StreamEx.of(model.getAllSupportedEventTypes())
                        .findFirst(et -> et.getName().equals(chk.getText()))
                        .orElse(null));
            }
        }
        return events;
    }

    /**
     * Collects every failing check at once: package, class name, entity (entity events only) and
     * events. Blank text, including whitespace only, fails.
     */
    @Override
    public List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> infos = new ArrayList<>();

        JComponent focusedComponent = packageNameField;
        if (StringUtils.isBlank(packageNameField.getText())) {
            infos.add(new ValidationInfo("Please specify valid package name", focusedComponent));
        }

        if (StringUtils.isBlank(classNameField.getText())) {
            infos.add(new ValidationInfo("Please specify valid class name", classNameField));
        }

        if (eventType == EventType.EntityLifecycle && entityComboBox.getSelectedObject() == null) {
            infos.add(new ValidationInfo("Please select entity", entityComboBox));
        }

        if (CollectionUtils.isEmpty(getSelectedEvents())) {
            // Built without a component, so this message is not attached to any field.
            infos.add(new ValidationInfo("Please select at least one event to generate"));
        }

        return infos;
    }

    @Override
    public JComponent getComponent() {
        return viewport;
    }

    /**
     * For entity events, the wizard's entity takes priority over the combo selection. With
     * neither, the base name is empty. The result is then made unique within the current package
     * text.
     */
    @NotNull
    private String generateClassName() {
        String name = NAME_SUFFIX;

        if (eventType == EventType.EntityLifecycle) {
            String entityName = "";

            if (wizard.getEntity() == null) {
                if (entityComboBox.getSelectedObject() != null) {
                    entityName = entityComboBox.getSelectedObject().getClassName();
                }
            } else {
                entityName = wizard.getEntity().getClassName();
            }

            // E.g. entity "Order" gives "OrderChangedListener".
            name = StringUtils.isNotEmpty(entityName) ? entityName + ENTITY_NAME_SUFFIX : "";
        } else
            if (eventType == EventType.ApplicationLifecycle) {
            name = "AppLifecycleEventListener";
        } else
            if(eventType == EventType.AuthHooks) {
            name = "AuthenticationEventListener";
        }
        return generateName(packageNameField.getText(), name);
    }

    /**
     * Returns the preset name if it is free in the package. Otherwise the suffix search below
     * picks the first free name, e.g. with "AppLifecycleEventListener" and
     * "AppLifecycleEventListener_1" both taken it returns "AppLifecycleEventListener_2".
     */
    private String generateName(@Nullable String packageName, @NotNull String presetElementName) {
        if (CodeGenerationUtils.isJavaClassNameAvailable(packageName, presetElementName, project)) {
            return presetElementName;
        }

        // append an increasing numeric suffix until the class name is free
        int i = 1;
        String candidate = presetElementName + "_" + i;
        while (!CodeGenerationUtils.isJavaClassNameAvailable(packageName, candidate, project)) {
            i++;
            candidate = presetElementName + "_" + i;
        }

        return candidate;
    }

}
