/*
 * Runs a wizard that creates a project model from an existing database. It moves through tables,
 * mapping, screens and scripts subpages held in currentPage and swaps the footer buttons to match.
 * On the scripts page, DDL scripts can be run against the database one by one or all in order,
 * either inline or on a background executor behind a progress dialog. Finishing either generates
 * entities from the mapping (views, sorted attributes, templated source, optional standard
 * screens, events) and then saves the scripts, or only saves the scripts. Back-button visibility
 * marks whether the model still has to be created. Each subpage change posts a ContextHelpEvent so
 * the help panel can follow the wizard.
 */
package com.telsaria.studio.ui.dbmodel;

import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.database.ColumnMapper;
import com.telsaria.studio.backend.ed.views.ViewBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlExecutor;
import com.telsaria.studio.backend.ed.ddl.ScriptStore;
import com.telsaria.studio.backend.ed.EntityStore;
import com.telsaria.studio.backend.codegen.SourceGenerator;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.sd.template.ScreenTemplateGenerator;
import com.telsaria.studio.common.ThreadPools;
import com.telsaria.studio.common.TextFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exceptions.StudioException;
import com.telsaria.studio.common.events.ModelGenerationTracker;
import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.events.AttributeEvent;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.ScreensOptions;
import com.telsaria.studio.common.model.MenuOptions;
import com.telsaria.studio.common.model.ModuleDescriptor;
import com.telsaria.studio.common.model.ProjectInfo;
import com.telsaria.studio.common.model.ViewConfigFile;
import com.telsaria.studio.common.model.GenerationOptions;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.app.ConfirmListener;
import com.telsaria.studio.ui.app.MessageLog;
import com.telsaria.studio.ui.mapping.MappingPage;
import com.telsaria.studio.ui.dbmodel.screens.ScreensPage;
import com.telsaria.studio.ui.dbmodel.scripts.ScriptsPanel;
import com.telsaria.studio.ui.dbmodel.tables.TablesPage;
import com.telsaria.studio.ui.common.StudioIcons;
import com.telsaria.studio.ui.common.ProgressCallback;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.WizardPage;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

public class GenerateModelFromDbPage extends WizardPage {

    public static final String PAGE_ID = "dbfirst";

    final Button backButton;
    final Button nextButton;
    final TablesPage tablesPage;
    final MappingPage mappingPage;
    final ScreensPage screensPage;
    final ScriptsPanel scriptsPanel;
    final Button saveButton;
    final Button runAllScriptsButton;
    final ProjectInfo projectModel;
    final Button runScriptButton;
    /**
     * The subpage now in the layout. fireNavigationEvent picks the help section from its type, and
     * canClose decides by identity whether to warn.
     */
    PageView currentPage;

    private final DdlExecutor ddlExecutor;
    private final ScriptStore scriptStore;
    private final ConsolePanel console;
    private final EntityStore entityStore;
    final ViewBuilder viewBuilder;
    private final TemplateProcessor templateProcessor;
    final SourceGenerator sourceGenerator;
    /**
     * Supplies a fresh database connection for each executed script. getConnection failures are
     * handled like SQL errors.
     */
    private ColumnMapper dbConnectionProvider;

    /**
     * Read or rendered once in the constructor and reused for every entity that
     * generateEntitySource produces.
     */
    private final String entityTemplate;
    private final String copyrightHeader;
    private final String classCommentText;

    /**
     * Seeded from the clock and used only to pick each generated entity's serialVersionUID.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Runs background script execution and model creation. onDestroy shuts it down.
     */
    private final ExecutorService executor;
    private final ScreenTemplateGenerator screenTemplateGenerator;

    public GenerateModelFromDbPage(App app,
                                   MessageLog messageLog,
                                   Messages messages,
                                   BackendContext backendContext,
                                   TablesPage tablesPage,
                                   MappingPage mappingPage,
                                   ScreensPage screensPage,
                                   ScriptsPanel scriptsPanel,
                                   ProjectInfo projectModel,
                                   DdlExecutor ddlExecutor,
                                   ScriptStore scriptStore,
                                   ConsolePanel console,
                                   EntityStore entityStore,
                                   ViewBuilder viewBuilder,
                                   TemplateProcessor templateProcessor,
                                   SourceGenerator sourceGenerator,
                                   ColumnMapper dbConnectionProvider,
                                   ScreenTemplateGenerator screenTemplateGenerator) {
        super(app, messageLog, messages, backendContext);

        this.tablesPage = tablesPage;
        this.mappingPage = mappingPage;
        this.screensPage = screensPage;
        this.scriptsPanel = scriptsPanel;
        this.projectModel = projectModel;
        this.ddlExecutor = ddlExecutor;
        this.scriptStore = scriptStore;
        this.console = console;
        this.entityStore = entityStore;
        this.viewBuilder = viewBuilder;
        this.templateProcessor = templateProcessor;
        this.sourceGenerator = sourceGenerator;
        this.dbConnectionProvider = dbConnectionProvider;
        this.screenTemplateGenerator = screenTemplateGenerator;

        executor = ThreadPools.create("GenerateModelFromDbPageExecutor");

        backButton = createBackButton();
        addFooterButton(backButton);

        nextButton = createNextButton();
        addFooterButton(nextButton);

        saveButton = createSaveButton();
        // Hidden until showScripts reaches the scripts stage.
        saveButton.setVisible(false);
        saveButton.setCaption(messages.getMessage("GenerateModelFromDbPage.save"));
        addFooterButton(saveButton);

        runAllScriptsButton = createRunAllScriptsButton();
        addFooterButton(runAllScriptsButton);

        runScriptButton = createRunScriptButton();
        addFooterButton(runScriptButton);

        layout.addComponent(tablesPage);
        // The tables subpage is always the first stage, which is why the back button starts
        // hidden.
        currentPage = tablesPage;
        currentPage.refresh();

        entityTemplate = TextFiles.readFile(templateProcessor.getResource("ed/newEntity.java"));
        copyrightHeader = templateProcessor.render(projectModel.getCopyright(), "", projectModel.getName());
        classCommentText = templateProcessor.render(projectModel.getClassComment(), "", projectModel.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued tasks and interrupts running ones, so closing the page during a
        // background run can abandon it midway.
        executor.shutdownNow();
        tablesPage.clear();
    }

    private Button createRunScriptButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runScript"));
        button.addStyleName("borderless");
        button.setIcon(FontAwesome.HAND_O_RIGHT);
        button.setVisible(false);
        button.addClickListener(new RunScriptListener(this));
        return button;
    }

    private void runScript(boolean runInBackground) {
        Item scriptItem = scriptsPanel.getSelectedItem();
        // Without a selected script the user only gets a warning. A script already marked applied
        // is not run again.
        if (scriptItem == null) {
            app.showWarning(messages.getMessage("GenerateModelFromDbPage.chooseScript"));
        } else {
            String scriptName = (String) scriptItem.getItemProperty("name").getValue();

            if (!scriptsPanel.isApplied(scriptName)) {
                runInBackground(runInBackground, () -> {
                    String source = (String) scriptItem.getItemProperty("source").getValue();
                    if (executeScript(scriptName, source)) {
                        app.showWarning(messages.getMessage(
                                "ScriptsPanel.scriptWasExecuted", scriptName));
                        // The button state is changed through app.accessSynchronously because this
                        // lambda may run on the executor thread. The buttons stay enabled only
                        // while getScripts() is not empty.
                        app.accessSynchronously(() -> updateButtons(!scriptsPanel.getScripts().isEmpty()));
                    }
                });
            } else {
                app.showWarning(messages.getMessage("GenerateModelFromDbPage.scriptsApplied", scriptName));
            }
        }
    }

    private Button createRunAllScriptsButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runAllScripts"));
        button.addStyleName("borderless");
        button.setIcon(StudioIcons.PLAY);
        button.setVisible(false);
        button.addClickListener(new RunAllScriptsListener(this));
        return button;
    }

    private boolean executeScript(String scriptName, String source) {
        try {
            // A source with no '^' is passed as a single command. Any '^' in it makes the executor
            // receive singleCommand as false.
            boolean singleCommand = !source.contains("^");
            ddlExecutor.execute(dbConnectionProvider.getConnection(), source, singleCommand);
            // The script is marked applied only after execute returns. A failed script stays
            // unapplied and can be run again.
            scriptsPanel.markApplied(scriptName);
            return true;
        } catch (SQLException e) {
            app.showWarning("SQLException. " + scriptName + " failed", e.getMessage());
            return false;
        }
    }

    final void runAllScripts(boolean runInBackground) {
        Map<String, String> scripts = scriptsPanel.getScripts();
        // An empty map means nothing is left to run, so no dialog or task is started.
        if (scripts.isEmpty()) {
            app.showWarning(messages.getMessage("GenerateModelFromDbPage.allScriptsApplied"));
            return;
        }

        runInBackground(runInBackground, () -> {
            int successesCount = 0;

            // Scripts run in the map's iteration order and stop at the first failure. With three
            // scripts where the second fails, successesCount is 1, no success message appears and
            // the third is not run.
            for (Map.Entry<String, String> entry : scripts.entrySet()) {
                String scriptName = entry.getKey();
                if (executeScript(scriptName, entry.getValue())) {
                    successesCount++;
                } else {
                    break;
                }
            }

            if (successesCount == scripts.size()) {
                app.showWarning(messages.getMessage("ScriptsPanel.allScriptsWasExecuted", scripts.size()));
            }

            // The buttons are updated after both full and partial runs, since some scripts may
            // have been applied even when the loop stopped.
            app.accessSynchronously(() -> updateButtons(!scriptsPanel.getScripts().isEmpty()));
        });
    }

    /**
     * In the background, a non-cancelable dialog opens before the task is queued and is closed in
     * finally, so it goes away even on error. Runtime exceptions become warnings. Inline runs use
     * the caller's thread and let exceptions propagate.
     */
    private void runInBackground(boolean runInBackground, Runnable runnable) {
        if (runInBackground) {
            ProgressDialog dialog = app.createDialog("", (ProgressCallback) null);
            dialog.setWidth(300, Sizeable.Unit.PIXELS);
            dialog.setCancelable(false);
            dialog.open();

            executor.submit(() -> {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    app.showWarning(e.getMessage());
                } finally {
                    app.accessSynchronously(() -> {
                        dialog.finish();
                        dialog.close();
                    });
                }
            });
        } else {
            runnable.run();
        }
    }

    private Button createBackButton() {
        final Button backBtn = new StudioButton(messages.getMessage("GenerateModelFromDbPage.back"),
                FontAwesome.ARROW_LEFT);
        backBtn.setStyleName("borderless");
        backBtn.setWidthUndefined();
        backBtn.setVisible(false);
        // Back and next share one NavigationListener type, which receives this page to move
        // between subpages.
        backBtn.addClickListener(new NavigationListener(this));
        return backBtn;
    }

    private Button createNextButton() {
        Button nextButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.next"),
                FontAwesome.ARROW_RIGHT);
        nextButton.setStyleName("borderless");
        nextButton.setWidthUndefined();
        nextButton.addClickListener(new NavigationListener(this));
        return nextButton;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("GenerateModelFromDbPage.caption");
    }

    @Override
    protected void onFinish(boolean openInBackground) {
        // The openInBackground flag is ignored. Saving always uses saveModel's own dialog and
        // executor logic.
        saveModel(null);
    }

    private void saveModel(@Nullable Runnable completionCallback) {
        DataStore dataStore = tablesPage.getDataStore();

        // A visible back button means the model has not been created yet, so the user must confirm
        // before entities are generated. Otherwise only the changed scripts are saved, directly on
        // the calling thread.
        if (backButton.isVisible()) {
            ProgressDialog dialog = app.createDialog(
                    messages.getMessage("GenerateModelFromDbPage.confirmSave", scriptStore.describe(dataStore)),
                    (ProgressCallback) null);
            dialog.setCancelable(false);
            dialog.setListener((ConfirmListener) action -> {
                // Action 0 starts creation. Any other action closes the dialog without changing
                // anything.
                if (action == 0) {
                    executor.submit(() -> {
                        try {
                            createModel();
                            console.print(messages.getMessage("GenerateModelFromDbPage.modelCreated"));
                            saveScripts();
                            console.print(messages.getMessage("GenerateModelFromDbPage.scriptsSaved",
                                    scriptStore.describe(dataStore)));

                            app.accessSynchronously(() -> {
                                // Hiding the back button records that the model now exists. A
                                // later save then takes the scripts-only branch, and canClose
                                // stops warning on the scripts page.
                                backButton.setVisible(false);
                            });

                            // The callback runs on the executor thread and only after the model
                            // and scripts were both saved.
                            if (completionCallback != null) {
                                completionCallback.run();
                            }
                        } catch (Exception e) {
                            app.showWarning(e.getMessage());
                        } finally {
                            app.accessSynchronously(() -> {
                                dialog.finish();
                                dialog.close();
                            });
                        }
                    });
                } else {
                    dialog.close();
                }
            });
            dialog.open();
        } else {
            saveScripts();
            console.print(messages.getMessage("GenerateModelFromDbPage.scriptsSaved",
                    scriptStore.describe(dataStore)));
        }
    }

    private void saveScripts() {
        // Only the scripts the panel reports as changed are written, together with the data store
        // chosen on the tables page.
        Map<String, String> scripts = scriptsPanel.getChangedScripts();
        scriptStore.save(scripts, tablesPage.getDataStore());
    }

    private void createModel() {
        ModelGenerationTracker tracker = new ModelGenerationTracker(projectModel, this);

        // Screen options and the view config are read once before the loop. findViewConfig throws
        // when the module has no view config, even if screens are off, and this happens before any
        // entity is created.
        boolean generateScreens = screensPage.isGenerateScreens();
        MenuOptions menuOptions = screensPage.getMenuOptions();
        String screenPrefix = screensPage.getScreenPrefix();
        ScreensOptions screensOptions = screensPage.getScreensOptions();
        ViewConfigFile viewConfigFile = findViewConfig();

        for (MappingEntity mappingEntity : scriptsPanel.getMappingEntities()) {
            Entity entity = new Entity();
            EntityEvent event = new EntityEvent(entity, this, true);
            // Names and relations are resolved on the mapping before copyFrom, so the new Entity
            // gets the resolved values.
            mappingEntity.resolveNames();
            mappingEntity.resolveRelations();
            entity.copyFrom(mappingEntity);
            entity.setDataStore(tablesPage.getDataStore());

            // Views are built before attributes are sorted and source is generated, and all of
            // this is done before the entity is saved.
            prepareViews(entity);
            sortAttributes(entity);
            generateEntitySource(entity);

            entityStore.save(entity, true);

            // The project's entity list is changed only under UI access, because this loop runs on
            // the executor thread.
            app.accessSynchronously(() -> projectModel.getEntities().add(entity));

            // The entity event goes out first, then one AttributeEvent for each attribute in the
            // now-sorted order.
            event.fire(eventBus);

            for (EntityAttribute attribute : entity.getAttributes()) {
                AttributeEvent attrEvent = new AttributeEvent(attribute, this, entity, true);
                eventBus.post(attrEvent);
            }

            if (generateScreens) {
                MappingEntity.StandardScreensType screensType = mappingEntity.getStandardScreensType();
                // A null or NONE screens type skips screen generation for that entity only.
                if (screensType != null && screensType != MappingEntity.StandardScreensType.NONE) {
                    screenTemplateGenerator.generate(screensType, entity, menuOptions, screenPrefix, screensOptions, viewConfigFile);
                }
            }
        }

        // The tracker event is posted once, after every mapping entity has been processed.
        tracker.fire(eventBus);
    }

    private ViewConfigFile findViewConfig() {
        ModuleDescriptor moduleDescriptor = projectModel.getModule(ModuleDescriptor.class);
        Set<ViewConfigFile> configs = moduleDescriptor.getViewConfigForProjectModule();
        if (configs.isEmpty()) {
            throw new StudioException("Cannot find views.xml in '" + moduleDescriptor.getName() + "' module");
        }

        for (ViewConfigFile config : configs) {
            // A config file named exactly views.xml is preferred. Otherwise the first one in the
            // set's iteration order is used.
            if (config.getRealPath().getFileName().toString().equals("views.xml")) {
                return config;
            }
        }

        return configs.iterator().next();
    }

    private void sortAttributes(Entity entity) {
        Collections.sort(entity.getAttributes(), new AttributeComparator(this));
    }

    private void generateEntitySource(Entity entity) {
        Map<String, Object> modelMap = new HashMap<>();
        modelMap.put("serialVersionUID", random.nextLong());
        modelMap.put("copyright", copyrightHeader);
        modelMap.put("classComment", classCommentText);

        entity.setSource(templateProcessor.process(entityTemplate, modelMap));
    }

    private void prepareViews(Entity entity) {
        View editView = viewBuilder.buildEditView(entity);
        View browseView = viewBuilder.buildListView(entity);
        // The edit and list views are built on the calling thread. PrepareViewsTask then applies
        // them to the entity under synchronous UI access.
        app.accessSynchronously(new PrepareViewsTask(this, entity, editView, browseView));
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getId() {
        return PAGE_ID;
    }

    public void showScripts(Map<String, String> scripts) {
        // An empty map leaves the wizard on its current subpage with its buttons unchanged.
        if (!scripts.isEmpty()) {
            layout.removeAllComponents();
            layout.addComponent(scriptsPanel);
            scriptsPanel.setScripts(scripts);
            currentPage = scriptsPanel;
            // On the scripts stage, back and next are hidden, and save plus both run buttons are
            // shown.
            backButton.setVisible(false);
            saveButton.setVisible(true);
            nextButton.setVisible(false);
            runScriptButton.setVisible(true);
            runAllScriptsButton.setVisible(true);
            currentPage.refresh();
            fireNavigationEvent();
        }
    }

    public void setDataStore(GenerationOptions options) {
        // A null options value selects the project's main data store. Any other value is cast, so
        // it must be a DataStore.
        tablesPage.setDataStore(options == null ? projectModel.getMainDataStore() : (DataStore) options);
    }

    final void updateButtons(boolean enabled) {
        runScriptButton.setEnabled(enabled);
        runAllScriptsButton.setEnabled(enabled);
    }

    @Override
    public void onShow() {
        fireNavigationEvent();
    }

    final void fireNavigationEvent() {
        // A subpage of any other type leaves the section null. The help panel then loads only the
        // page-level text.
        String section = null;
        if (currentPage instanceof TablesPage) {
            section = "select_tables";
        } else if (currentPage instanceof MappingPage) {
            section = "mapping";
        } else if (currentPage instanceof ScreensPage) {
            section = "screens";
        } else if (currentPage instanceof ScriptsPanel) {
            section = "scripts";
        }
        eventBus.post(new ContextHelpEvent(this, "generate_model_page", section, null));
    }

    @Override
    public boolean canClose() {
        // While the app is busy, the page may always close, without a prompt.
        if (app.isBusy()) {
            return true;
        }

        boolean showWarning = true;

        // The mapping and screens stages always warn. The tables stage warns only when tables are
        // selected, and the scripts stage only while the model is unsaved.
        if (currentPage == tablesPage) {
            if (tablesPage.getSelectedTables().isEmpty()) {
                showWarning = false; // no tables selected, nothing to lose
            }
        } else if (currentPage == scriptsPanel) {
            if (!backButton.isVisible()) {
                showWarning = false; // model saved, nothing to lose
            }
        }

        if (showWarning) {
            app.createDialog(messages.getMessage("GenerateModelFromDbPage.confirmBeforeCloseDesc"),
                    confirmListener -> {
                        if (confirmListener) {
                            navigator.close(true);
                        }
                    });

            // Returning false blocks this close attempt. The navigator is closed later, with
            // force, only if the user confirms in the dialog.
            return false;
        } else {
            return true;
        }
    }


    @Nullable
    @Override
    protected String getHistoryTitle() {
        return messages.getMessage("LocalHistory.applyGenerateModelFromDb");
    }
}
