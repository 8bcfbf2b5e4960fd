/*
 * Runs generating entities from an RdbmsStore as a multi-page IntelliJ wizard. Steps write their
 * choices into the wizard through its setters: entities, data store, scripts, module, package,
 * menu, screen flags and queued save actions. The wizard reads these back when OK is pressed.
 * Moving forward asks the current step to commit and stays on the page if the step throws; moving
 * back calls the step's commitOnPreviousAction and never stops. On OK the import scripts are saved
 * first. A cancellable write action with progress then creates each entity and, when requested,
 * its standard screens, and finally runs the queued save actions.
 */
package com.telsaria.studio.intellij.ui.modelgeneration;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.CubaConfigImpl;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.VersionRangeUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.action.creation.entity.EntityCreator;
import com.telsaria.studio.intellij.action.creation.template.cuba.ScreenCreator;
import com.telsaria.studio.intellij.help.CubaHelpProvider;
import com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor.MappingEditorStep;
import com.telsaria.studio.intellij.ui.modelgeneration.screens.ScreensStep;
import com.telsaria.studio.intellij.ui.modelgeneration.scripts.ScriptsStep;
import com.telsaria.studio.intellij.ui.modelgeneration.selecttables.TablesChooserStep;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.JBCardLayout;

import java.awt.Dimension;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Set;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateModelWizard extends AbstractWizard<GenerateModelStep> {

    private static final Logger LOG = Logger.getInstance(GenerateModelWizard.class);
    /**
     * Platform version at or below which the project counts as legacy. Legacy screen templates
     * must also match this version.
     */
    private static final String THRESHOLD_VERSION = "6.10.0";
    private static final int MIN_WEIGH = 800;
    private static final int MIN_HEIGHT = 600;
    /**
     * View name that getTemplate looks up on each entity for the browse and edit view properties
     * of its screen template.
     */
    private static final String LOCAL_VIEW_NAME = "_local";

    private final Project project;
    private final StudioProject studioProject;
    private final EntityCreator entityCreator;
    /**
     * Starts as an empty list and is replaced through setEntities. generateModel processes
     * whatever list is set when OK is pressed.
     */
    private List<MappingEntity> entities;
    /**
     * Work queued by steps through getSaveModelActions. It runs in order after all entities,
     * inside the same write command, and each action counts as one unit of progress.
     */
    private List<Runnable> saveModelActions = new ArrayList<>();

    /**
     * Can remain null, for example in the scripts-only flow. generateEntity then passes a null
     * persistence file to the entity creator.
     */
    private RdbmsStore dataStore;
    private boolean createScreens;
    private boolean createLegacyScreens;
    private Module module;
    private String packageName;
    private PsiMenuItem menu;
    /**
     * Passed with dataStore to DdlLoader.saveImportUpdates before the model is generated.
     */
    private Map<String, String> scripts;

    /**
     * Builds the full flow: tables, mapping, screens (only for web-client projects), then scripts.
     * The caller must pass an RdbmsStore, because the cast to RdbmsStore throws ClassCastException
     * for any other DataStore type.
     */
    public GenerateModelWizard(@NotNull Project project, DataStore dataStore) {
        super(DbFirstResourceBundle.message("GenerateModelFromDbPage.caption"), project);
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.entityCreator = EntityCreator.getInstance(project);
        this.entities = Collections.emptyList();
        // tables page
        addStep(new TablesChooserStep(project, this, studioProject, (RdbmsStore) dataStore));
        // mapping page
        addStep(new MappingEditorStep(project, this));
        // screens page
        if (studioProject.isWebClient()) {
            addStep(new ScreensStep(project, this));
        }
        // scripts page
        addStep(new ScriptsStep(project, this));

        // Called after every addStep so the dialog is built with the complete step list.
        init();
    }

    /**
     * Scripts-only flow with a single page showing the given scripts. entities stays empty here,
     * so OK saves the scripts and runs only the queued save actions.
     */
    public GenerateModelWizard(Project project, Map<String, String> scripts) {
        super(DbFirstResourceBundle.message("GenerateModelFromDbPage.caption"), project);
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.entityCreator = EntityCreator.getInstance(project);
        this.entities = Collections.emptyList();
        // scripts page
        addStep(new ScriptsStep(project, this, scripts));

        init();
    }

    @Override
    protected boolean canGoNext() {
        // Next is enabled only while the current step reports valid input. updateWizardButtons
        // lets a step re-run this check after its input changes.
        return getCurrentStepObject().inputIsValid();
    }

    @Nullable
    @Override
    protected String getHelpID() {
        return CubaHelpProvider.CUBA_HELP_PREFIX + "generate_model.html";
    }

    @Override
    protected JComponent createCenterPanel() {
        JComponent comp = super.createCenterPanel();
        if (comp != null) {
            comp.setMinimumSize(new Dimension(MIN_WEIGH, MIN_HEIGHT));
        }
        return comp;
    }

    @Override
    protected void doPreviousAction() {
        // Unlike doNextAction, going back cannot be vetoed. The step's commitOnPreviousAction
        // runs, and the wizard always moves to the previous index.
        GenerateModelStep currentStepObject = mySteps.get(myCurrentStep);
        LOG.assertTrue(currentStepObject != null);
        currentStepObject.commitOnPreviousAction();
        myCurrentStep = getPreviousStep(myCurrentStep);
        updateStep(JBCardLayout.SwipeDirection.BACKWARD);
    }

    @Override
    protected void doNextAction() {
        GenerateModelStep currentStepObject = mySteps.get(myCurrentStep);
        LOG.assertTrue(currentStepObject != null);
        LOG.assertTrue(!isLastStep(), "steps: " + mySteps + " current: " + currentStepObject);
        try {
            // The step commits with canProceedByInvalid set to false. A CommitStepException keeps
            // the wizard on this page and shows the exception's message; if the message is empty,
            // nothing is shown.
            currentStepObject.commitOnNextAction(false);
        } catch (CommitStepException e) {
            String message = e.getMessage();
            if (StringUtil.isNotEmpty(message)) {
                Messages.showErrorDialog(myContentPanel, message);
            }
            return;
        }
        // The index moves forward only after a successful commit.
        int nextStepIndex = getNextStep(myCurrentStep);
        myCurrentStep = nextStepIndex;
        updateStep(JBCardLayout.SwipeDirection.FORWARD);
    }

    @Override
    protected void doOKAction() {
        // Does nothing while the OK action is disabled. Scripts are saved before the model is
        // generated. The finally block closes the dialog with OK_EXIT_CODE even if either call
        // throws, and the exception still propagates.
        if (getOKAction().isEnabled()) {
            try {
                DdlLoader.getInstance(project).saveImportUpdates(scripts, dataStore);
                saveModel();
            } finally {
                close(OK_EXIT_CODE);
            }
        }
    }

    public void updateWizardButtons() {
        updateButtons();
    }

    public void setDataStore(RdbmsStore dataStore) {
        this.dataStore = dataStore;
    }

    public List<Runnable> getSaveModelActions() {
        return saveModelActions;
    }

    public List<MappingEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<MappingEntity> entities) {
        this.entities = entities;
    }

    public void setScripts(Map<String, String> scripts) {
        this.scripts = scripts;
    }

    public void setCreateScreens(boolean createScreens) {
        this.createScreens = createScreens;
    }

    public void setCreateLegacyScreens(boolean createLegacyScreens) {
        this.createLegacyScreens = createLegacyScreens;
    }

    public boolean isCreateLegacyScreens() {
        return createLegacyScreens;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMenu(PsiMenuItem menu) {
        this.menu = menu;
    }

    public boolean projectIsLegacy() {
        // Example: a project on exactly 6.10.0 compares as 0 and counts as legacy; a later version
        // compares above 0 and does not.
        return PlatformVersion.compare(PlatformVersion.getVersion(project), THRESHOLD_VERSION) <= 0;
    }

    /**
     * Runs generation as a write action with a cancellable progress dialog on the dispatch thread,
     * parented to this wizard's root pane. The cast requires the application object to be an
     * ApplicationImpl.
     */
    private void saveModel() {
        ((ApplicationImpl) ApplicationManagerEx.getApplicationEx())
                .runWriteActionWithCancellableProgressInDispatchThread(
                        DbFirstResourceBundle.message("GenerateModelFromDbPage.savingModel.title"),
                        project,
                        getRootPane(),
                        this::generateModelInWriteAction
                );
    }

    /**
     * Wraps all generation edits in one named write command, so IntelliJ groups them as a single
     * command, for example for undo.
     */
    private void generateModelInWriteAction(ProgressIndicator indicator) {
        WriteCommandAction.writeCommandAction(project)
                .withName(DbFirstResourceBundle.message("GenerateModelFromDbPage.savingModel.title"))
                .run(() -> generateModel(indicator));
    }

    /**
     * Loads the screen templates and keeps one per name. It then generates every entity, with
     * embeddables first, and then runs the queued save actions, advancing the progress fraction
     * after each.
     */
    private void generateModel(ProgressIndicator indicator) {
        indicator.setText(DbFirstResourceBundle.message("GenerateModelFromDbPage.savingModel.preparation"));
        indicator.setIndeterminate(false);
        List<CommonTemplate> screenTemplates = getScreenTemplates();

        // Keyed by template name in first-seen order. A template replaces the stored one when
        // compareVersionRange(stored, current) is <= 0, so on a tie the later template in load
        // order wins.
        Map<String, CommonTemplate> screenTemplatesMap = new LinkedHashMap<>(screenTemplates.size());
        for (CommonTemplate screenTemplate : screenTemplates) {
            String templateCode = screenTemplate.getName();
            CommonTemplate storedTemplate = screenTemplatesMap.get(templateCode);
            String currentScreenPlatformVersionRange = screenTemplate.getPlatformVersionRange();
            if (storedTemplate == null
                    || VersionRangeUtils.compareVersionRange(storedTemplate.getPlatformVersionRange(), currentScreenPlatformVersionRange) <= 0) {
                screenTemplatesMap.put(templateCode, screenTemplate);
            }
        }

        // reverseOrder on the boolean puts embeddable entities (true) before the others. The
        // stable sort keeps the original order inside each group.
        List<MappingEntity> sortedEntites = StreamEx.of(entities)
                .sorted(Comparator.comparing(MappingEntity::isEmbeddable, Comparator.reverseOrder()))
                .toImmutableList();

        // One progress unit per entity plus one per save action. total is a double so current /
        // total is a fraction: with 3 entities and 1 action, the first entity gives 0.25. With
        // nothing to do neither loop runs, so no division happens.
        double total = sortedEntites.size() + saveModelActions.size();
        int current = 0;
        for (MappingEntity entity : sortedEntites) {
            // A non-cancelable section, so a cancel request cannot abort an entity halfway
            // through.
            ProgressManager.getInstance().executeNonCancelableSection(
                    () -> generateEntity(indicator, screenTemplatesMap, entity)
            );
            current++;
            indicator.setFraction(current / total);
        }

        // Queued actions run only after all entities have been processed, and they run outside a
        // non-cancelable section.
        for (Runnable action : saveModelActions) {
            action.run();
            current++;
            indicator.setFraction(current / total);
        }
    }

    private List<CommonTemplate> getScreenTemplates() {
        ApplicationTemplateLoader loader = ApplicationTemplateLoader.getInstance();
        Path templatesPath = Studio.getTemplatesPath();
        CommonTemplate.TemplateType screenTemplateType = CommonTemplate.TemplateType.SCREEN;
        // The normal mode loads the templates the loader selects for this project. The legacy mode
        // loads every screen template and keeps those with no version range or with a range
        // containing THRESHOLD_VERSION.
        if (!createLegacyScreens) {
            return loader.loadTemplates(studioProject, templatesPath, screenTemplateType, true);
        }

        return StreamEx.of(loader.loadAllTemplates(templatesPath, screenTemplateType, true))
                .filter(template -> StringUtil.isEmpty(template.getPlatformVersionRange())
                        || VersionRangeUtils.versionMatchesRange(THRESHOLD_VERSION, template.getPlatformVersionRange()))
                .toImmutableList();
    }

    /**
     * Prepares one mapped entity (unmapped attributes removed, default views added, system
     * attributes sorted first), creates it, and then optionally creates its screens.
     */
    private void generateEntity(
            ProgressIndicator indicator,
            Map<String, CommonTemplate> screenTemplatesMap,
            MappingEntity entity) {
        indicator.setText(entity.getClassName());
        entity.fillDesignSupport();

        // remove attributes which could not be mapped
        entity.removeUnmappedAttributes();
        // add default views
        fillDefaultView(entity);

        // place system attributes before all other
        entity.getAttributes().sort((e1, e2) ->
                ComparisonChain.start()
                        .compareTrueFirst(e1.isSystem(), e2.isSystem())
                        .compare(e1, e2)
                        .result()
        );

        // Uses the data store's persistence XML only when both the store and its config exist;
        // otherwise it passes null.
        XmlFile spring = dataStore != null && dataStore.getPersistenceConfig() != null ? dataStore.getPersistenceConfig().getXmlFile() : null;
        // A null result skips screen generation for this entity, yet generateModel still counts
        // the entity as done for progress.
        if (entityCreator.create(spring, entity) == null) {
            return;
        }

        // Screens are built only when the screens step enabled them and the entity's screen type
        // is not NONE.
        if (createScreens && entity.getStandardScreensType() != MappingEntity.StandardScreensType.NONE) {
            // Example: package com.example.web and class CustomerOrder give
            // com.example.web.customerorder when underscore package names are off.
            String entityPackage = packageName + "." + generateEntityFolderName(project, entity);
            CommonTemplate screenTemplate = getTemplate(screenTemplatesMap, entity);
            // The screen config of the chosen module. This may be null when no config matches.
            XmlFile windows = findWindowConfig(project, module);
            new ScreenCreator(project, module, entityPackage, screenTemplate, windows).create();
        }
    }

    /**
     * A blank class name is returned unchanged, so null stays null. Otherwise the name is
     * optionally converted to underscores and then lower-cased.
     */
    private String generateEntityFolderName(Project project, MappingEntity entity) {
        String entityName = entity.getClassName();
        if (StringUtils.isBlank(entityName)) {
            return entityName;
        }

        if (PluginProjectConfig.getInstance(project).getState().underscoresPackageNames) {
            entityName = EntityDesignHelper.toUnderscore(entityName);
        }
        return entityName.toLowerCase();
    }

    /**
     * Adds the local and the minimal view to the entity. getTemplate later reads the view named
     * LOCAL_VIEW_NAME from this list.
     */
    private void fillDefaultView(Entity entity) {
        ViewController viewController = ViewController.getInstance(project);
        entity.getViews().add(viewController.getLocal(entity));
        entity.getViews().add(viewController.getMinimal(entity));
    }

    @Nullable
    private XmlFile findWindowConfig(Project project, Module module) {
        return StreamEx.of(ScreenLoader.getInstance(project).getProjectScreenConfigs())
                .filterBy(CubaConfigImpl::getCubaModule, CubaModule.fromModule(module))
                .findFirst()
                .map(CubaConfigImpl::getDocument)
                .orElse(null);
    }

    /**
     * The template comes from the map keyed by the screen type's toString and is filled in place.
     * Entities that share a screen type therefore reuse and overwrite the same template instance
     * in turn.
     */
    private CommonTemplate getTemplate(Map<String, CommonTemplate> templates, MappingEntity entity) {
        CommonTemplate entityTemplate = templates.get(entity.getStandardScreensType().toString());
        TemplateProperty property = entityTemplate.getProperty(TemplateProperty.PropertyType.MENU_ITEM);
        // A MENU_ITEM property, when the template has one, receives the config item of the chosen
        // menu.
        if (property != null) {
            property.setValue(this.menu.getConfigItem());
        }

        // Combined and browser-plus-editor screens get entity, both views and TABLE. BROWSER gets
        // no editView, and EDITOR gets neither browseView nor tableType.
        switch (entity.getStandardScreensType()) {
            case BROWSER_AND_EDITOR:
            case COMBINED_SCREEN: {
                entityTemplate.getProperty("entity").setValue(entity);
                entityTemplate.getProperty("browseView").setValue(entity.getView(LOCAL_VIEW_NAME));
                entityTemplate.getProperty("editView").setValue(entity.getView(LOCAL_VIEW_NAME));
                entityTemplate.getProperty("tableType").setValue(TableType.TABLE);
                break;
            }
            case BROWSER: {
                entityTemplate.getProperty("entity").setValue(entity);
                entityTemplate.getProperty("browseView").setValue(entity.getView(LOCAL_VIEW_NAME));
                entityTemplate.getProperty("tableType").setValue(TableType.TABLE);
                break;
            }
            case EDITOR: {
                entityTemplate.getProperty("entity").setValue(entity);
                entityTemplate.getProperty("editView").setValue(entity.getView(LOCAL_VIEW_NAME));
                break;
            }
        }

        List<TemplateProperty> templateProperties = entityTemplate.getProperties();
        // Dynamic properties are evaluated from their value template. MULTI_OPTION values still
        // held as a string are split on commas: "a,b" becomes [a, b], and an empty string becomes
        // an empty list.
        for (TemplateProperty templateProperty : templateProperties) {
            if (templateProperty.isDynamic()) {
                setDynamicPropertyValue(templateProperty, entityTemplate, entity);
            }

            if (templateProperty.getPropertyType() == TemplateProperty.PropertyType.MULTI_OPTION
                    && templateProperty.getValue() instanceof String) {
                String value = (String) templateProperty.getValue();
                templateProperty.setValue(StringUtil.isNotEmpty(value) ? Arrays.asList(value.split(",")) : Collections.emptyList());
            }
        }
        return entityTemplate;
    }

    /**
     * Fills the property itself. Then, for each template property whose code is listed as a
     * dependency, it fills and prepares that property and renders the value template again with
     * the api context. When no dependency matches, the value stays as fillProperty left it.
     */
    private void setDynamicPropertyValue(TemplateProperty property, CommonTemplate template, MappingEntity entity) {
        fillProperty(template, property, entity);

        Map<String, Object> contextObjects = new HashMap<>();
        // api is the only context object added here, so the value template can refer to it by that
        // name.
        contextObjects.put("api", TemplateApi.getInstance(project));

        Set<String> dependencyProperties = property.getDependencyProperties();
        StreamEx.of(dependencyProperties)
                .flatMap(dependency -> StreamEx.of(template.getProperties()).filterBy(TemplateProperty::getCode, dependency))
                .forEach(dependencyProperty -> {
                    fillProperty(template, dependencyProperty, entity);
                    TemplateUtils.prepareProperty(project, contextObjects, template, dependencyProperty);

                    String templateString = property.getValueTemplate();
                    String value = TemplateEngine.getInstance().processString(templateString, contextObjects);
                    property.setValue(value);
                });
    }

    /**
     * SCREEN_ID takes the entity name. HIERARCHICAL_PROPERTY passes its own string value to the
     * related property as that property's hierarchical property. Every other type is left as it
     * is.
     */
    private void fillProperty(CommonTemplate template, TemplateProperty property, MappingEntity entity) {
        switch (property.getPropertyType()) {
            case SCREEN_ID: {
                property.setValue(entity.getName());
                break;
            }
            case HIERARCHICAL_PROPERTY: {
                TemplateProperty hierarchical = template.getProperty(property.getRelatedProperty());
                hierarchical.setHierarchicalProperty((String) property.getValue());
                break;
            }
        }
    }

    @Override
    protected void dispose() {
        super.dispose();
        // Steps are Disposable. Each one is disposed after the wizard's own resources.
        mySteps.forEach(Disposable::dispose);
    }

}
