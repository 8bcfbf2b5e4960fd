/*
 * Runs a multi-step IntelliJ wizard that turns a relational data store's tables into entity
 * classes, standard screens and database scripts, or that shows only the scripts step. Steps
 * receive the wizard itself and can record their choices through the public setters: entities,
 * scripts, data store, module, package, menu, language and screen flags. On OK, the DDL import
 * updates are saved first. Then, under a write command with a cancellable progress bar, each
 * entity is created through EntityCreator, optionally followed by screens built from name-keyed
 * screen templates. The queued save-model actions run last.
 */
package com.telsaria.studio.intellij.ui.modelgeneration;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.CommonTemplate.TemplateType;
import com.telsaria.studio.backend.model.CubaConfigImpl;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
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
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.Disposable;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the choices collected by the steps as mutable fields and uses them only in doOKAction, so
 * every setter must have been called before OK for its value to take effect.
 */
public class GenerateModelWizard extends AbstractWizard<GenerateModelStep> {

    private static final Logger LOG = Logger.getInstance(GenerateModelWizard.class);

    /**
     * Version boundary shared by projectIsLegacy, which compares with less-or-equal, and by the
     * legacy template filter, which keeps templates whose range matches this version.
     */
    private static final String THRESHOLD_VERSION = "6.10.0";

    /**
     * Minimum width and height applied to the center panel in createCenterPanel.
     */
    private static final int MIN_WEIGH = 800;
    private static final int MIN_HEIGHT = 600;
    /**
     * Name of the entity view looked up for the editView and browseView template properties;
     * fillDefaultView adds the local view to each entity before the lookup.
     */
    private static final String LOCAL_VIEW_NAME = "_local";

    private final Project project;
    private final StudioProject studioProject;
    private final EntityCreator entityCreator;

    /**
     * Starts as an empty list, so with no entities set, generateModel only runs the save-model
     * actions.
     */
    private List<MappingEntity> entities;
    /**
     * Run after all entities have been generated, and counted in the progress total together with
     * the entities.
     */
    private List<Runnable> saveModelActions;
    private RdbmsStore dataStore;
    private boolean createScreens;
    private boolean createLegacyScreens;
    private Module module;
    private String packageName;
    private PsiMenuItem menu;
    /**
     * Passed to DdlLoader on OK together with dataStore; stays null unless setScripts is called.
     */
    private Map<String, String> scripts;
    private SourceLanguage sourceLanguage;
    /**
     * Keyed by object identity and filled on first visit, so it keeps each message's unevaluated
     * key expression after setExpressionKey has replaced it with the evaluated key. This matters
     * because the same template objects are reused for every entity.
     */
    private final Map<TemplateLocMessage, String> messageKeyExpressions = new IdentityHashMap<>();

    /**
     * Full flow: tables, then mapping, then screens (only for web-client projects), then scripts.
     * Steps must be added before init() builds the dialog.
     */
    public GenerateModelWizard(@NotNull Project project, DataStore store) {
        this(project);
        addStep(new TablesChooserStep(project, this, studioProject, (RdbmsStore) store));
        addStep(new MappingEditorStep(project, this));
        if (studioProject.isWebClient())
            addStep(new ScreensStep(project, this));
        addStep(new ScriptsStep(project, this));
        init();
    }

    /**
     * Scripts-only flow for an already prepared scripts map, which is handed to the step rather
     * than stored in the scripts field.
     */
    public GenerateModelWizard(Project project, Map<String, String> scripts) {
        this(project);
        addStep(new ScriptsStep(project, this, scripts));
        init();
    }


    /**
     * Shared setup for both public constructors. The entity and action lists start empty rather
     * than null, so generateModel can iterate them without checks.
     */
    private GenerateModelWizard(Project project) {
        super(DbFirstResourceBundle.message("GenerateModelFromDbPage.caption"), project);
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.entityCreator = EntityCreator.getInstance(project);
        this.entities = Collections.emptyList();
        this.saveModelActions = Collections.emptyList();
    }

    /**
     * Next is enabled only while the current step reports valid input.
     */
    @Override
    protected boolean canGoNext() {
        return getCurrentStepObject().inputIsValid();
    }

    @Nullable
    @Override
    protected String getHelpID() {
        return CubaHelpProvider.CUBA_HELP_PREFIX + "generate_model.html";
    }

    public RdbmsStore getDataStore() {
        return dataStore;
    }

    /**
     * Enforces the minimum size only when the superclass actually produced a panel.
     */
    @Override
    protected JComponent createCenterPanel() {
        JComponent component = super.createCenterPanel();

        if (component != null) {
            component.setMinimumSize(new Dimension(MIN_WEIGH, MIN_HEIGHT));
        }
        return component;
    }

    @Override
    protected void doPreviousAction() {
        // Commits the current step without validation before moving back, so returning never
        // fails.
        GenerateModelStep currentStepObject = mySteps.get(myCurrentStep);
        LOG.assertTrue(currentStepObject != null);
        currentStepObject.commitOnPreviousAction();

        myCurrentStep = getPreviousStep(myCurrentStep);
        updateStep(JBCardLayout.SwipeDirection.BACKWARD);
    }

    @Override
    protected void doNextAction() {
        // Commits with validation; a CommitStepException keeps the wizard on the current step and
        // shows its message only when the message is non-empty.
        GenerateModelStep currentStepObject = mySteps.get(myCurrentStep);
        LOG.assertTrue(currentStepObject != null);

        LOG.assertTrue(!isLastStep(), "steps: " + mySteps + " current: " + currentStepObject);

        try {
            currentStepObject.commitOnNextAction(false);
        } catch (CommitStepException e) {
            final String errorMessage = e.getMessage();
            if (StringUtil.isNotEmpty(errorMessage)) {
                Messages.showErrorDialog(myContentPanel, errorMessage);
            }
            return;
        }
        myCurrentStep = getNextStep(myCurrentStep);
        updateStep(JBCardLayout.SwipeDirection.FORWARD);
    }

    @Override
    protected void doOKAction() {
        // Ignores the call while OK is disabled. The finally block closes the dialog with
        // OK_EXIT_CODE even if saving the DDL updates or the model throws, and the model is not
        // generated if the DDL save throws.
        if (getOKAction().isEnabled()) {
            try {
                DdlLoader.getInstance(project).saveImportUpdates(scripts, dataStore);
                saveModel();
            } finally {
                close(OK_EXIT_CODE);
            }
        }
    }

    public void setDataStore(RdbmsStore dataStore) {
        this.dataStore = dataStore;
    }

    public void setSaveModelActions(List<Runnable> saveModelActions) {
        this.saveModelActions = saveModelActions;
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

    /**
     * Legacy means the project platform version is at or below 6.10.0; for example, 6.10.0
     * compares as 0 and counts as legacy, while 7.0.0 does not.
     */
    public boolean projectIsLegacy() {
        return PlatformVersion.compare(PlatformVersion.getVersion(project), THRESHOLD_VERSION) <= 0;
    }

    private void saveModel() {
        // Runs generation as a write action on the dispatch thread with a cancellable progress
        // dialog parented to this wizard's root pane.
        SApplicationExUtils.runWriteActionWithCancellableProgressInDispatchThread(
                DbFirstResourceBundle.message("GenerateModelFromDbPage.savingModel.title"),
                project,
                getRootPane(),
                this::generateModelInWriteAction
        );
    }

    private void generateModelInWriteAction(ProgressIndicator indicator) {
        // Wraps generation in a write command named with the saving title, so all file changes
        // form one command.
        WriteCommandAction.writeCommandAction(project)
                .withName(DbFirstResourceBundle.message("GenerateModelFromDbPage.savingModel.title"))
                .run(() -> generateModel(indicator));
    }

    /**
     * Builds the name-to-template map once and reuses it for every entity, then reports progress
     * as a fraction of entities plus actions.
     */
    private void generateModel(ProgressIndicator indicator) {
        indicator.setText(DbFirstResourceBundle.message("GenerateModelFromDbPage.savingModel.preparation"));
        indicator.setIndeterminate(false);

        List<CommonTemplate> templates = getScreenTemplates();

        // LinkedHashMap keeps first-seen order while deduplicating by template name. A later
        // template replaces the current one unless the current one's version range compares
        // greater, so on a tie the later template wins.
        Map<String, CommonTemplate> templateMap = new LinkedHashMap<>(templates.size());
        for (CommonTemplate template : templates) {
            String name = template.getName();
            CommonTemplate current = templateMap.get(name);
            if (current != null) {
                // keep the template with the higher platform version range
                if (VersionRangeUtils.compareVersionRange(
                        current.getPlatformVersionRange(), template.getPlatformVersionRange()) > 0) {
                    continue;
                }
            }
            templateMap.put(name, template);
        }


        // Boolean reverse order puts embeddable entities (true) ahead of the others; the relative
        // order within each group is kept because the sort is stable.
        List<MappingEntity> entities = StreamEx.of(this.entities)
                .sorted(Comparator.comparing(EntityModel::isEmbeddable, Comparator.reverseOrder()))
                .toImmutableList();

        // Doubles make the division fractional. For example, 3 entities and 1 action give 4 steps,
        // so the fraction after the first entity is 0.25. With zero of both, neither loop runs and
        // nothing is divided.
        double entitiesCount = entities.size();
        double actionsCount = saveModelActions.size();
        double stepsCount = entitiesCount + actionsCount;
        int processed = 0;
        for (MappingEntity entity : entities) {
            // Cancellation checks are suppressed inside this section, so once an entity's
            // generation starts it runs to completion.
            ProgressManager.getInstance().executeNonCancelableSection(() ->
                    generateEntity(indicator, templateMap, entity));
            indicator.setFraction(++processed / stepsCount);
        }
        for (Runnable runnable : saveModelActions) {
            runnable.run();
            indicator.setFraction(++processed / stepsCount);
        }
    }

    /**
     * Non-legacy mode loads the templates selected for the project. Legacy mode loads all screen
     * templates and keeps those with no version range or with a range that contains 6.10.0.
     */
    private List<CommonTemplate> getScreenTemplates() {
        ApplicationTemplateLoader loader = ApplicationTemplateLoader.getInstance();
        Path templateDirPath = Studio.getTemplatesPath();
        TemplateType screenTemplateType = TemplateType.SCREEN;
        if (!createLegacyScreens) {
            return loader.loadTemplates(studioProject, templateDirPath, screenTemplateType, true);
        } else {
            return StreamEx.of(loader.loadAllTemplates(project, templateDirPath, screenTemplateType, true))
                    .filter(template -> StringUtil.isEmpty(template.getPlatformVersionRange()) ||
                            VersionRangeUtils.versionMatchesRange(THRESHOLD_VERSION, template.getPlatformVersionRange())
                    ).toImmutableList();
        }
    }

    private void generateEntity(ProgressIndicator indicator, Map<String, CommonTemplate> screenTemplates, MappingEntity entity) {
        // Prepares the entity before creation: design support, dropped unmapped attributes, a DDL
        // mode that depends on whether the project supports DDL generation, and default views.
        indicator.setText(entity.getClassName());
        entity.fillDesignSupport();
        entity.removeUnmappedAttributes();
        entity.setDbScriptGenerationMode(Entity.isSupportDdlGeneration(project) ? Entity.DbScriptGenerationMode.CREATE_ONLY :
                Entity.DbScriptGenerationMode.DISABLED);

        fillDefaultView(entity);
        // System attributes sort first; ties fall back to the attributes' own natural ordering.
        entity.getAttributes().sort((attr1, attr2) -> ComparisonChain.start()
                .compareTrueFirst(attr1.isSystem(), attr2.isSystem())
                .compare(attr1, attr2)
                .result()
        );

        // The persistence XML is passed only when both the data store and its persistence config
        // exist; otherwise the creator gets null.
        XmlFile file = dataStore == null || dataStore.getPersistenceConfig() == null ?
                null : dataStore.getPersistenceConfig().getXmlFile();

        // A null result from the creator skips screen generation for this entity.
        if (entityCreator.create(file, entity, sourceLanguage) == null) {
            return;
        }

        if (createScreens) {
            if (entity.getStandardScreensType() != MappingEntity.StandardScreensType.NONE) {
                // Screen package is the chosen package plus the entity folder name, for example
                // "com.demo.web" and "CustomerOrder" give "com.demo.web.customerorder" when
                // underscore package names are off.
                String entityPackageName = packageName + "."
                        + generateEntityFolderName(project, entity);
                CommonTemplate template = getTemplate(screenTemplates, entity);
                // May be null if no screen config belongs to the chosen module.
                XmlFile windowConfig = findWindowConfig(project, module);

                // True when any of the template's source files uses the selected language's
                // extension; sourceLanguage must be set before this point. In that case the
                // extension is passed on to ScreenCreator.
                boolean isKotlinSrc = StreamEx.of(template.getSourceFileItems())
                        .anyMatch(sourceFileItem -> sourceFileItem.getFileExt().equals(sourceLanguage.getExt()));
                if (isKotlinSrc) {
                    new ScreenCreator(project, module, entityPackageName, template, windowConfig, sourceLanguage.getExt())
                            .create();
                } else {
                    new ScreenCreator(project, module, entityPackageName, template, windowConfig)
                            .create();
                }

            }
        }
    }

    /**
     * Null or blank class names are returned unchanged. Otherwise the name is optionally converted
     * to underscores per the project setting, then lowercased.
     */
    private String generateEntityFolderName(Project project, MappingEntity entity) {
        String className = entity.getClassName();
        if (StringUtils.isBlank(className)) {
            return className;
        }
        if (PluginProjectConfig.getInstance(project).getState().underscoresPackageNames) {
            className = EntityDesignHelper.toUnderscore(className);
        }

        return className.toLowerCase();
    }

    /**
     * Adds the local and minimal views to the entity's view list; the local view is what the
     * screen template properties look up by name.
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
     * Looks up the template by the screens-type enum's toString. The returned template object is
     * shared across entities and is mutated in place for each entity.
     */
    private CommonTemplate getTemplate(Map<String, CommonTemplate> screenTemplates, MappingEntity entity) {
        CommonTemplate template = screenTemplates.get(entity.getStandardScreensType().toString());

        TemplateProperty menuProperty = template.getProperty(TemplateProperty.PropertyType.MENU_ITEM);
        // Sets the menu item only when the template declares one and a menu was chosen.
        if (menuProperty != null && menu != null) {
            menuProperty.setValue(menu.getConfigItem());
        }

        // Fills the properties each screens type needs; types not listed here leave the properties
        // untouched.
        switch (entity.getStandardScreensType()) {
            case EDITOR:
                template.getProperty("entity").setValue(entity);
                template.getProperty("editView").setValue(entity.getView(LOCAL_VIEW_NAME));
                break;

            case BROWSER:
                template.getProperty("entity").setValue(entity);
                template.getProperty("browseView").setValue(entity.getView(LOCAL_VIEW_NAME));
                template.getProperty("tableType").setValue(TableType.TABLE);
                break;

            case COMBINED_SCREEN:
            case BROWSER_AND_EDITOR:
                template.getProperty("entity").setValue(entity);
                template.getProperty("browseView").setValue(entity.getView(LOCAL_VIEW_NAME));
                template.getProperty("editView").setValue(entity.getView(LOCAL_VIEW_NAME));
                template.getProperty("tableType").setValue(TableType.TABLE);
                break;
        }

        for (TemplateProperty property : template.getProperties()) {
            if (property.isDynamic()) {
                setDynamicPropertyValue(property, template, entity);
            }
            //transform multi option string value to list
            if (property.getPropertyType() == TemplateProperty.PropertyType.MULTI_OPTION
                    && property.getValue() instanceof String) {
                String strValue = (String) property.getValue();
                property.setValue(StringUtil.isNotEmpty(strValue) ? Arrays.asList(strValue.split(",")) : Collections.emptyList());
            }
        }

        // Runs after all property values are final, because the key expressions read the class
        // name, descriptor name and entity properties.
        calculateLocMessagesKeys(template);

        return template;
    }

    private void setDynamicPropertyValue(TemplateProperty property, CommonTemplate template, MappingEntity entity) {
        // Fills the property itself, then fills and prepares each dependency whose code matches
        // into the binding, re-evaluating the value template after each one. The final value
        // therefore sees all dependencies; with no dependencies the value is not re-evaluated.
        this.fillProperty(template, property, entity);
        Map<String, Object> binding = new HashMap<>();
        binding.put("api", TemplateApi.getInstance(project));

        StreamEx.of(property.getDependencyProperties())
                .flatMap(code -> StreamEx.of(template.getProperties()).filterBy(TemplateProperty::getCode, code))
                .forEach(dependencyProperty -> {
                    fillProperty(template, dependencyProperty, entity);
                    TemplateUtils.prepareProperty(project, binding, template, dependencyProperty);
                    property.setValue(
                            TemplateEngine.getInstance().processString(
                                    property.getValueTemplate(),
                                    binding
                            )
                    );
                });
    }

    private void calculateLocMessagesKeys(CommonTemplate template) {
        // Binds the project, a StudioUtils helper and, under their codes, the values of all
        // class-name, descriptor-name and entity properties.
        Map<String, Object> binding = new HashMap<>();
        binding.put("project", project);
        binding.put("studioUtils", new StudioUtils());
        for (TemplateProperty property : template.getProperties()) {
            TemplateProperty.PropertyType propertyType = property.getPropertyType();
            if (propertyType == TemplateProperty.PropertyType.CLASS_NAME
                    || propertyType == TemplateProperty.PropertyType.DESCRIPTOR_NAME
                    || propertyType == TemplateProperty.PropertyType.ENTITY) {
                binding.put(property.getCode(), property.getValue());
            }
        }

        TemplateEngine engine = TemplateEngine.getInstance();
        for (TemplateLocMessage message : template.getMessages()) {
            // Always evaluates the expression cached on the first visit, so a key already
            // evaluated for an earlier entity is never treated as the expression.
            String expression = messageKeyExpressions.computeIfAbsent(message, TemplateLocMessage::getExpressionKey);
            message.setExpressionKey(engine.processString(expression, binding));
        }
    }

    private void fillProperty(CommonTemplate template, TemplateProperty property, MappingEntity entity) {
        // SCREEN_ID takes the entity name. HIERARCHICAL_PROPERTY copies its current string value
        // into the related property; other property types are left as they are.
        switch (property.getPropertyType()) {
            case SCREEN_ID:
                property.setValue(entity.getName());
                break;
            case HIERARCHICAL_PROPERTY:
                TemplateProperty frameIdProperty = template.getProperty(property.getRelatedProperty());
                frameIdProperty.setHierarchicalProperty((String) property.getValue());
                break;
        }
    }

    @Override
    protected void dispose() {
        // Disposes the wizard first, then each step, since the steps are disposables owned by this
        // wizard.
        super.dispose();
        mySteps.forEach(Disposable::dispose);
    }

    /**
     * Used both by EntityCreator and when choosing the ScreenCreator variant, so it should be set
     * before OK.
     */
    public void setSourceLanguage(SourceLanguage sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
    }
}
