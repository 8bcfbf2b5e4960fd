/*
 * A wizard step that builds a form for choosing a package, an entity (for entity lifecycle events
 * only), a class name, a source language and the events to generate, and stores those choices in
 * an event listener model. _init reads the event type and any existing class from the wizard,
 * picks the matching model subclass and lays out the panel. Listeners on the checkboxes and the
 * entity combo keep the model and the wizard's validation in step while the user edits.
 * doValidateAll checks the fields, and _commit copies them into the model and hands it to the
 * wizard. _init must run before the other methods, since it creates the model and the class name
 * field they use.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityListenerBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.action.creation.EventListenerUtils;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType;
import com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener.ApplicationContextModel;
import com.telsaria.studio.intellij.action.creation.eventListener.authListener.AuthModel;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.telsaria.studio.intellij.generator.backend.ClassNameValidationService;
import com.telsaria.studio.intellij.ui.SourceLanguageComboBox;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil.PackageType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.SmartList;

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

public class SelectEventStep extends SubscribeToEventWizardStep {

    private static final String RECENT_KEY = "EntityChangedEventListenerCreationDialog.targetPackageField.recent";
    private static final String ENTITY_NAME_SUFFIX = "ChangedListener";
    private static final String NAME_SUFFIX = "EventListener";

    private Project project;
    private SubscribeToEventWizard wizard;
    private EventType eventType;
    /**
     * Set in _init when the wizard supplies an existing class; from then on the class name and
     * package stay locked, entity changes no longer regenerate the name, and the taken-name check
     * is skipped.
     */
    private boolean hasPsiClassFromWizard;
    /**
     * Ensures the entity-to-model listener is registered at most once, even if _init runs again.
     */
    private boolean entityModelListenerAdded;

    private EventListenerModel model;

    private ClassNameValidationService classNameValidationService;

    private JXPanel viewport;
    private JBTextField classNameField;
    private SPackageNameReferenceEditorCombo packageNameField;
    private SGroupEntityCombo<EntityPsi> entityComboBox;
    private List<JBCheckBox> eventCheckBoxes;
    private SourceLanguageComboBox languageComboBox;

    public SelectEventStep(Project project, SubscribeToEventWizard wizard) {
        this.wizard = wizard;
        this.project = project;

        eventCheckBoxes = new ArrayList<>();

        classNameValidationService = ClassNameValidationService.Companion.getInstance(project);
        // Starts from the default package; _init overwrites it when the wizard supplies an
        // existing class.
        packageNameField = new SPackageNameReferenceEditorCombo(getDefaultPackage(), project, RECENT_KEY,
                EntityListenerBundle.message("Dialog.packageName.chooserTitle"));
        languageComboBox = new SourceLanguageComboBox(project);

        entityComboBox = new SGroupEntityCombo<>();

        // Entities are only loaded when a main CORE module exists; otherwise the combo stays empty
        // with no listeners, and an entity lifecycle step then fails validation with "Please
        // select entity".
        Module mainModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE);
        if (mainModule != null) {
            // The false argument leaves test sources out of the scope.
            GlobalSearchScope mainModuleWithLibsScope = mainModule.getModuleWithDependenciesAndLibrariesScope(false);
            // Embeddable entities are filtered out, so only standalone entities can be chosen.
            entityComboBox.setItems(StreamEx.of(EntitySearch.getInstance(project).getEntities(mainModuleWithLibsScope))
                    .map(EntityPsi::getInstance)
                    .filter(e -> !e.isEmbeddable())
                    .toList());

            entityComboBox.addActionListener(e -> wizard.doValidateAll());
            // Depends on _init having created classNameField before any selection event fires.
            entityComboBox.addActionListener(e -> { if (!hasPsiClassFromWizard) classNameField.setText(generateClassName()); });
        }
    }

    private String getDefaultPackage() {
        // Joins the project's root package and the entity-listener postfix with a dot.
        return StudioProject.getInstance(project).getRootPackage() + "." + PackageType.ENTITY_LISTENER.getPostfix();
    }

    @Override
    public void _commit(boolean finishChosen) {
        // Active events are re-read from the checkboxes here instead of trusting the model, so the
        // final state matches what is ticked.
        model.setActiveEventTypes(getSelectedEvents());
        model.setPackageFqn(packageNameField.getText());
        model.setClassName(classNameField.getText());
        // The module comes from the wizard, not from any field on this form.
        model.setModule(wizard.getCubaModule());
        model.setSourceLanguage(languageComboBox.getSourceLanguage());

        wizard.setModel(model);
    }

    @Override
    public void _init() {
        eventType = wizard.getEventType();

        classNameField = new JBTextField();
        // An existing class fixes both name and package, so both fields are made read-only.
        if (wizard.getPsiClass() != null) {
            classNameField.setText(wizard.getPsiClass().getName());
            classNameField.setEditable(false);
            // The cast assumes the supplied class lives in a Java file.
            String packageName = ((PsiJavaFile) wizard.getPsiClass().getContainingFile()).getPackageName();
            packageNameField.setText(packageName);
            packageNameField.setEnabled(false);
            hasPsiClassFromWizard = true;
        } else {
            // The generated name is checked against the package field's current text, which is
            // still the default package at this point.
            classNameField.setText(generateClassName());
        }

        // Each model starts with the default package and no active events; the real package and
        // event set are filled in by _commit, and the events also by the checkbox listeners.
        switch (eventType) {
            case ApplicationLifecycle:
                model = new ApplicationContextModel(
                        classNameField.getText(),
                        getDefaultPackage(),
                        Collections.emptySet());
                break;
            case AuthHooks:
                model = new AuthModel(
                        classNameField.getText(),
                        getDefaultPackage(),
                        Collections.emptySet());
                break;
            case EntityLifecycle:
                model = new EntityListenerModel(
                        classNameField.getText(),
                        getDefaultPackage(),
                        (EntityPsi) wizard.getEntity(),
                        Collections.emptySet());
                break;
        }

        viewport = new JXPanel(new GridBagLayout());

        viewport.add(new JBLabel("Package:"), getLabelConstraint());
        viewport.add(packageNameField, getFieldConstraint());

        // Only entity lifecycle events show an entity picker; a preset entity from the wizard is
        // preselected.
        if (eventType == EventType.EntityLifecycle) {
            if (wizard.getEntity() != null) {
                entityComboBox.selectItem(((EntityPsi) wizard.getEntity()));
            }

            viewport.add(new JBLabel("Entity:"), getLabelConstraint());
            viewport.add(entityComboBox, getFieldConstraint());

            if (!entityModelListenerAdded) {
                // The cast holds because EntityLifecycle always builds an EntityListenerModel in
                // the switch above.
                entityComboBox.addActionListener(e -> ((EntityListenerModel) model).setEntity(entityComboBox.getSelectedObject()));
                entityModelListenerAdded = true;
            }
        }

        viewport.add(new JBLabel("Class:"), getLabelConstraint());
        viewport.add(classNameField, getFieldConstraint());

        // The language choice is hidden when the combo reports it is not needed or an existing
        // class is being extended.
        if (languageComboBox.getShouldBeAdded() && wizard.getPsiClass() == null) {
            viewport.add(new JBLabel("Language:"), getLabelConstraint());
            viewport.add(languageComboBox, getFieldConstraint());
        }

        // Event checkboxes go below the class and language rows, and the spacer is added last,
        // after them.
        initEvents();

        Spacer spacer = new Spacer();
        viewport.add(spacer, getSpacerConstraint());
    }

    private void initEvents() {
        // Cleared so repeated calls do not keep checkboxes from an earlier layout.
        eventCheckBoxes.clear();

        for (EventListenerType eventListenerType : model.getAllSupportedEventTypes()) {
            // Event types not available for the wizard's module or the project's platform version
            // get no checkbox.
            if (!EventListenerUtils.isEventTypeSupported(eventListenerType, wizard.getCubaModule(), PlatformVersion.getVersion(project)))
                continue;

            JBCheckBox checkBox = new JBCheckBox(eventListenerType.getName());
            eventCheckBoxes.add(checkBox);
            viewport.add(checkBox, getFieldConstraint());

            // Each toggle pushes the new selection into the model and revalidates the whole
            // wizard.
            checkBox.addActionListener(e -> {
                model.setActiveEventTypes(getSelectedEvents());
                wizard.doValidateAll();
            });
        }

        // By default we must select the first child in checkboxes series
        eventCheckBoxes.get(0).setSelected(true);
    }

    /**
     * Maps ticked checkboxes back to event types by matching the checkbox text to each type's
     * name; for example, boxes for A (ticked) and B (unticked) give {A}.
     */
    private Set<EventListenerType> getSelectedEvents() {
        Set<EventListenerType> selectedEvents = new HashSet<>();
        for (JBCheckBox checkBox : eventCheckBoxes) {
            if (!checkBox.isSelected()) {
                continue;
            }

            EventListenerType eventListenerType = StreamEx.of(model.getAllSupportedEventTypes())
                    .findFirst(type -> type.getName().equals(checkBox.getText()))
                    .orElse(null);
            selectedEvents.add(eventListenerType);
        }

        return selectedEvents;
    }

    @Override
    public List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> infos = new SmartList<>();

        // Kept in a flag so the class availability check below can be skipped for a blank package.
        boolean packageNameBlank = StringUtils.isBlank(packageNameField.getText());
        if (packageNameBlank) {
            infos.add(new ValidationInfo("Please specify valid package name", packageNameField.getChildComponent()));
        }
        // Runs even when the package is blank, so a blank package can report both the blank and
        // the pattern message.
        if (!StudioRegex.PACKAGE_PATTERN.matcher(packageNameField.getText()).matches()) {
            infos.add(new ValidationInfo(MainResourceBundle.message("Validation.cuba.package.invalid"), packageNameField.getChildComponent()));
        }

        if (eventType == EventType.EntityLifecycle && entityComboBox.getSelectedObject() == null) {
            infos.add(new ValidationInfo("Please select entity", entityComboBox));
        }

        if (StringUtils.isBlank(classNameField.getText())) {
            infos.add(new ValidationInfo("Please specify valid class name", classNameField));
        } else if (!hasPsiClassFromWizard && !packageNameBlank && !CodeGenerationUtils.isJavaClassNameAvailable(packageNameField.getText(), classNameField.getText(), project)) {
            infos.add(new ValidationInfo("This class name is already taken", classNameField));
        }

        // The message has no component, so it applies to the step as a whole.
        if (CollectionUtils.isEmpty(getSelectedEvents())) {
            infos.add(new ValidationInfo("Please select at least one event to generate"));
        }

        // The CUBA-specific name rules are checked in every case, including blank names and
        // existing classes.
        ValidationInfo cubaValidationInfo = classNameValidationService.validateCubaClassName(classNameField.getText(), classNameField);
        if (cubaValidationInfo != null) {
            infos.add(cubaValidationInfo);
        }

        return infos;
    }

    public JComponent getComponent() {
        return viewport;
    }

    @NotNull
    private String generateClassName() {
        // Event types not matched below keep the plain "EventListener" name.
        String name = NAME_SUFFIX;
        if (eventType == EventType.EntityLifecycle) {
            // The wizard's entity wins over the combo selection; for an entity named Order the
            // base name is "OrderChangedListener".
            String entityName = "";
            if (wizard.getEntity() == null) {
                EntityPsi bean = entityComboBox.getSelectedObject();
                if (bean != null) {
                    entityName = bean.getClassName();
                }
            } else {
                entityName = wizard.getEntity().getClassName();
            }

            // With no entity known the base name is empty, and that empty name is what goes on to
            // the availability check.
            name = StringUtils.isNotEmpty(entityName) ? entityName + ENTITY_NAME_SUFFIX : "";
        } else if (eventType == EventType.ApplicationLifecycle) {
            name = "AppLifecycleEventListener";
        } else if (eventType == EventType.AuthHooks) {
            name = "AuthenticationEventListener";
        }

        return generateName(packageNameField.getText(), name);
    }

    private String generateName(@Nullable String packageName,
                                @NotNull String presetElementName) {
        // java class name
        if (CodeGenerationUtils.isJavaClassNameAvailable(packageName, presetElementName, project)) {
            return presetElementName;
        }

        // Suffixes start at 1: if "OrderChangedListener" is taken, "OrderChangedListener_1" is
        // tried, then "OrderChangedListener_2", and so on.
        int suffix = 1;
        String originName = presetElementName;
        // The post-increment leaves suffix at 2, so the first retry inside the loop uses "_2".
        presetElementName += ("_" + suffix++);
        // Each retry rebuilds the name from the original rather than the last attempt, so suffixes
        // never pile up; the loop only ends once a free name is found.
        while (!CodeGenerationUtils.isJavaClassNameAvailable(packageName, presetElementName, project)) {
            presetElementName = originName + "_" + suffix++;
        }

        return presetElementName;
    }
}
