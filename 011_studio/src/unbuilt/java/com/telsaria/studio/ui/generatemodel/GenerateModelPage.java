/*
 * A wizard page that turns database tables into project entities through four steps: table
 * selection, mapping, standard screens and generated scripts. Script runs and entity generation go
 * through one single-thread executor, usually behind a non-closable progress dialog, so at most
 * one such job runs at a time. The visible back button doubles as state: saveModel generates
 * entities only while it is visible and hides it afterwards, and canClose reads it. Generated
 * entities are saved, added to the project and announced on the event bus, with optional standard
 * screens per entity. Closing the page shuts down the executor and the table selection panel.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.connection.DbConnectionProvider;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.backend.guard.ActionGuard;
import com.telsaria.studio.backend.model.EntityPersister;
import com.telsaria.studio.backend.model.db.DbChecker;
import com.telsaria.studio.backend.model.db.DbModelGenerator;
import com.telsaria.studio.backend.model.view.ViewFactory;
import com.telsaria.studio.backend.sd.template.ScreenGenerator;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.EntityChangeTracker;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.exception.ConfigurationException;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataStore2;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.dbfirst.scripts.ScriptsPanel;
import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public class GenerateModelPage extends AbstractPage {

    public static final String PAGE_ID = "dbfirst";

    final Button backButton;
    final Button nextButton;
    final SelectTablesForMappingPanel selectTablesPage;
    final MappingPanel mappingPage;
    final StandardScreensPanel screensPage;
    final ScriptsPanel scriptsPanel;
    final Button saveButton;
    final Button runAllScriptsButton;
    final Project dataModel;
    final Button runScriptButton;
    /**
     * The step shown now. notifyPageChanged and canClose branch on its type or identity, and it
     * changes in the constructor and showScriptsPage.
     */
    PageView currentPage;

    private final DbChecker scriptExecutor;
    private final DbModelGenerator modelWriter;
    private final ConsolePanel consolePanel;
    private final EntityPersister entityStore;
    private final ViewFactory viewFactory;
    private final TemplateEngine templateEngine;
    /**
     * Stored here but not used elsewhere in this class.
     */
    final ActionGuard schemaLoader;
    private DbConnectionProvider dbConnectionProvider;

    private final String newEntityTemplate;
    private final String copyright;
    private final String classComment;

    /**
     * Seeded with the current time and used only to pick a serialVersionUID for each generated
     * entity source.
     */
    private Random random = new Random(System.currentTimeMillis());

    private final ExecutorService executor;
    private final ScreenGenerator screenGenerator;

    public GenerateModelPage(App app, PageNavigator pageNavigator, Messages messages,
                             PageContext vc, SelectTablesForMappingPanel selectTablesPage,
                             MappingPanel mappingPage, StandardScreensPanel screensPage,
                             ScriptsPanel scriptsPanel, Project dataModel, DbChecker scriptExecutor,
                             DbModelGenerator modelWriter, ConsolePanel consolePanel,
                             EntityPersister entityStore, ViewFactory viewFactory,
                             TemplateEngine templateEngine, ActionGuard schemaLoader,
                             DbConnectionProvider dbConnectionProvider, ScreenGenerator screenGenerator) {
        super(app, pageNavigator, messages, vc);
        this.selectTablesPage = selectTablesPage;
        this.mappingPage = mappingPage;
        this.screensPage = screensPage;
        this.scriptsPanel = scriptsPanel;
        this.dataModel = dataModel;
        this.scriptExecutor = scriptExecutor;
        this.modelWriter = modelWriter;
        this.consolePanel = consolePanel;
        this.entityStore = entityStore;
        this.viewFactory = viewFactory;
        this.templateEngine = templateEngine;
        this.schemaLoader = schemaLoader;
        this.dbConnectionProvider = dbConnectionProvider;
        this.screenGenerator = screenGenerator;

        // The single named thread keeps queued script runs and generation strictly one after
        // another, off the caller's thread.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("GenerateModelFromDbPageExecutor")
                .build());

        // Buttons are added in this order before the close button. Only next starts visible;
        // showScriptsPage later swaps it for save and the two run buttons.
        backButton = createBackButton();
        addButtonBeforeClose(backButton);
        nextButton = createNextButton();
        addButtonBeforeClose(nextButton);

        saveButton = createSaveButton();
        saveButton.setVisible(false);
        saveButton.setCaption(messages.getMessage("GenerateModelFromDbPage.save"));
        addButtonBeforeClose(saveButton);

        runAllScriptsButton = createRunAllScriptsButton();
        addButtonBeforeClose(runAllScriptsButton);

        runScriptButton = createRunScriptButton();
        addButtonBeforeClose(runScriptButton);

        contentLayout.addComponent(selectTablesPage);
        currentPage = selectTablesPage;
        currentPage.activate();

        newEntityTemplate = FileUtils2.normalize(templateEngine.loadTemplate("ed/newEntity.java"));
        copyright = templateEngine.processText(dataModel.getCopyright(), "", dataModel.getName());
        classComment = templateEngine.processText(dataModel.getClassComment(), "", dataModel.getName());
    }

    @Override
    public void onClose() {
        super.onClose();
        // shutdownNow interrupts a running job and drops queued ones, so scripts or generation
        // still pending when the page closes do not run.
        executor.shutdownNow();
        selectTablesPage.shutdown();
    }

    private Button createRunScriptButton() {
        Button runScriptButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runScript"));
        runScriptButton.addStyleName("borderless");
        runScriptButton.setIcon(FontAwesome.HAND_O_RIGHT);
        runScriptButton.setVisible(false);
        runScriptButton.addClickListener(new RunScriptListener(this));
        return runScriptButton;
    }

    private void runScript(boolean showProgress) {
        final Item item = scriptsPanel.getSelectedItem();
        if (item != null) {
            // The selected row's name property is both the lock key and the name shown in
            // notifications. Its source property holds the SQL, read later inside the action.
            final String key = (String) item.getItemProperty("name").getValue();
            // A locked script has already been applied, so it is not run again; the user is told
            // instead.
            if (!scriptsPanel.isLocked(key)) {
                runWithProgress(showProgress, () -> {
                    String script = (String) item.getItemProperty("source").getValue();
                    if (applyScript(key, script))
                        app.showTrayNotification(messages.format("ScriptsPanel.scriptWasExecuted", new Object[]{key}));
                });
            } else {
                app.showTrayNotification(messages.format("GenerateModelFromDbPage.scriptsApplied", new Object[]{key}));
            }
        } else {
            app.showTrayNotification(messages.getMessage("GenerateModelFromDbPage.chooseScript"));
        }
    }

    private Button createRunAllScriptsButton() {
        Button runAllScriptsButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runAllScripts"));
        runAllScriptsButton.addStyleName("borderless");
        runAllScriptsButton.setIcon(Icons.PLAY);
        runAllScriptsButton.setVisible(false);
        runAllScriptsButton.addClickListener(new RunAllScriptsListener(this));
        return runAllScriptsButton;
    }

    private boolean applyScript(String scriptName, String script) {
        try {
            // The last argument is false whenever the script text contains a caret. The script is
            // locked only after executeScript returns without an SQLException.
            scriptExecutor.executeScript(dbConnectionProvider.getConnection(), script, !script.contains("^"));
            scriptsPanel.lockScript(scriptName);
        } catch (SQLException e) {
            // Only SQLException is caught here; any other exception leaves this method to its
            // caller.
            app.showTrayNotificationWithDescription("SQLException. " + scriptName + " failed", e.getMessage());
            return false;
        }
        return true;
    }

    final void runAllScripts(boolean showProgress) {
        final Map<String, String> scripts = scriptsPanel.getUnlockedScripts();
        if (scripts.isEmpty()) {
            app.showTrayNotification(messages.getMessage("GenerateModelFromDbPage.allScriptsApplied"));
            return;
        }

        // Scripts run in the map's iteration order and stop at the first failure. With three
        // scripts where the second fails, i ends at 1, so only the failure notice appears. The
        // failed script and the rest stay unlocked, so a later run resumes from the failed one.
        runWithProgress(showProgress, () -> {
            int i = 0;
            for (Map.Entry<String, String> item : scripts.entrySet()) {
                if (!applyScript(item.getKey(), item.getValue()))
                    break;
                else
                    i++;
            }
            if (i == scripts.size()) {
                app.showTrayNotification(messages.format("ScriptsPanel.allScriptsWasExecuted",
                        new Object[]{scripts.size()}));
            }
        });
    }

    private void runWithProgress(boolean showProgress, Runnable action) {
        if (showProgress) {
            // The dialog has an empty message and no listener. It cannot be closed by the user,
            // only from the finally block, which runs even if the action throws.
            ProgressDialog progressDialog = app.showConfirmDialog("", (ConfirmListener) null);
            progressDialog.setClosable(false);
            progressDialog.showProgress();
            executor.submit(() -> {
                try {
                    action.run();
                } finally {
                    progressDialog.hideProgress();
                    progressDialog.close();
                }
            });
        } else {
            // Without progress, the action runs on the caller's thread, and exceptions reach the
            // caller.
            action.run();
        }
    }

    private Button createBackButton() {
        Button backButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.back"), FontAwesome.ARROW_LEFT);
        backButton.setStyleName("borderless");
        backButton.setWidthUndefined();
        backButton.setVisible(false);
        // Back and next share one listener class, which receives this page.
        backButton.addClickListener(new WizardNavigationListener(this));
        return backButton;
    }

    private Button createNextButton() {
        Button nextButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.next"), FontAwesome.ARROW_RIGHT);
        nextButton.setStyleName("borderless");
        nextButton.setWidthUndefined();
        nextButton.addClickListener(new WizardNavigationListener(this));
        return nextButton;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("GenerateModelFromDbPage.caption");
    }

    @Override
    protected void save(boolean loadLabels) {
        // The loadLabels flag is ignored; a plain save always goes through saveModel with no
        // follow-up action.
        saveModel(null);
    }

    /**
     * Saves the scripts. While the back button is visible, the entities are generated first, after confirmation.
     */
    private void saveModel(@Nullable Runnable r) {
        DataStore dataStore = selectTablesPage.getSource();
        // A visible back button means entities are not yet generated, so saving generates them
        // first after a confirmation. Otherwise only the scripts are written, on the calling
        // thread.
        if (backButton.isVisible()) {
            final ProgressDialog progressDialog = app.showConfirmDialog(
                    messages.format("GenerateModelFromDbPage.confirmSave",
                            new Object[]{modelWriter.getScriptsLocation(dataStore)})
                    , (ConfirmListener) null);
            progressDialog.setClosable(false);
            progressDialog.setChoiceListener(choiceId -> {
                // Choice 0 starts generation; any other choice just closes the dialog.
                if (choiceId == 0) {
                    progressDialog.showProgress();
                    executor.submit(() -> {
                        try {
                            generateEntities();
                            consolePanel.write(messages.getMessage("GenerateModelFromDbPage.modelCreated"));
                            saveScripts();
                            consolePanel.write(messages.format("GenerateModelFromDbPage.scriptsSaved",
                                    new Object[]{modelWriter.getScriptsLocation(dataStore)}));
                            // Hiding the back button marks generation as done, so a later save
                            // writes only scripts and canClose stops asking on the scripts step.
                            backButton.setVisible(false);
                            if (r != null)
                                r.run();
                        } catch (Exception e) {
                            // Any failure, including a ConfigurationException from findViewsXml,
                            // is reported only by its message. Saving stops there, and the back
                            // button stays visible, so a later save tries generation again.
                            app.showTrayNotification(e.getMessage());
                        } finally {
                            progressDialog.hideProgress();
                            progressDialog.close();
                        }
                    });
                } else {
                    progressDialog.close();
                }
            });
        } else {
            saveScripts();
            consolePanel.write(messages.format("GenerateModelFromDbPage.scriptsSaved",
                    new Object[]{modelWriter.getScriptsLocation(dataStore)}));
        }
    }

    private void saveScripts() {
        final Map<String, String> scripts = scriptsPanel.getAllScripts();
        modelWriter.saveScripts(scripts, selectTablesPage.getSource());
    }

    private void generateEntities() {
        ModelChangedEvent2 modelChangedEvent2 = new ModelChangedEvent2(dataModel, this);

        boolean createStandardScreens = screensPage.isCreateScreens();
        Module module = screensPage.getModule();
        String packageName = screensPage.getPackageName();
        MenuItem rootMenuItem = screensPage.getMenuItem();
        // Looked up before the loop, so a missing views.xml fails before any entity is saved.
        ViewConfig viewConfig = findViewsXml();

        for (Entity e : scriptsPanel.getEntities()) {
            EntityModel entityModel = new EntityModel();
            // The tracker is created with the empty model and fired after the entity is saved and
            // added to the project.
            EntityChangeTracker entityChangeTracker = new EntityChangeTracker(entityModel, this, true);
            e.initAttributes();
            e.initMappings();
            // Attributes and mappings are initialised on the source entity before copyFrom, so the
            // new model receives them.
            entityModel.copyFrom(e);
            entityModel.setDataStore(selectTablesPage.getSource());

            // create the entity's views
            addViews(entityModel);

            // sort attributes
            sortAttributes(entityModel);

            // generate entity source
            setEntitySource(entityModel);

            entityStore.save(entityModel, true);

            dataModel.getEntities().add(entityModel);

            entityChangeTracker.fire(eventBus);

            // Screens are generated only if the screens step asked for them and the entity's own
            // type is neither null nor NONE.
            if (createStandardScreens) {
                ScreenType standardScreensType = e.getStandardScreensType();
                if ((standardScreensType != null) && (standardScreensType != ScreenType.NONE)) {
                    screenGenerator.generate(standardScreensType, entityModel, module, packageName, rootMenuItem, viewConfig);
                }
            }
        }

        // One model-changed event is fired after all entities, in addition to one tracker event
        // per entity.
        modelChangedEvent2.fire(eventBus);
    }

    private ViewConfig findViewsXml() {
        CoreModuleDependencies deps = (CoreModuleDependencies) dataModel.findModule(CoreModuleDependencies.class);
        Set<ViewConfig> viewConfigForProjectModule = deps.getViewConfigForProjectModule();
        if (viewConfigForProjectModule.isEmpty()) {
            throw new ConfigurationException("Cannot find views.xml in '" + deps.getName() + "' module");
        }
        for (ViewConfig viewConfig : viewConfigForProjectModule) {
            // A file named exactly views.xml is preferred. Failing that, the first element the
            // set's iterator returns is used.
            if (viewConfig.getRealPath().getFileName().toString().equals("views.xml")) {
                return viewConfig;
            }
        }
        return viewConfigForProjectModule.iterator().next();
    }

    private void sortAttributes(EntityModel entityModel) {
        // Sorts the list from getAttributes in place with ColumnComparator.
        Collections.sort(entityModel.getAttributes(), new ColumnComparator(this));
    }

    private void setEntitySource(EntityModel entityModel) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("serialVersionUID", random.nextLong());
        bindings.put("copyright", copyright);
        bindings.put("classComment", classComment);

        String source = templateEngine.render(newEntityTemplate, bindings);
        entityModel.setSource(source);
    }

    private void addViews(EntityModel entityModel) {
        View entityView = viewFactory.createEntityView(entityModel);
        View globalView = viewFactory.createGlobalView(entityModel);

        // generateEntities runs on the executor thread in saveModel. The views are built there,
        // but adding them to the entity and project lists goes through app.accessSynchronously.
        app.accessSynchronously(new ViewRegistrar(this, entityModel, entityView, globalView));
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    public void showScriptsPage(Map<String, String> scripts) {
        // An empty map leaves the current step and buttons unchanged.
        if (!scripts.isEmpty()) {
            contentLayout.removeAllComponents();
            contentLayout.addComponent(scriptsPanel);
            scriptsPanel.setScripts(scripts);
            currentPage = scriptsPanel;

            backButton.setVisible(false);
            saveButton.setVisible(true);
            nextButton.setVisible(false);
            runScriptButton.setVisible(true);
            runAllScriptsButton.setVisible(true);

            currentPage.activate();
            notifyPageChanged();
        }
    }

    public void setDataStore(DataStore2 dataStore) {
        // A null argument falls back to the project's main data store. Any other value is cast to
        // DataStore.
        selectTablesPage.setDataStore(dataStore == null ? dataModel.getMainDataStore() : (DataStore) dataStore);
    }

    @Override
    public void onShow() {
        notifyPageChanged();
    }

    final void notifyPageChanged() {
        // The step stays null if the current page matches none of the four panel types.
        String step = null;
        if (currentPage instanceof SelectTablesForMappingPanel)
            step = "select_tables";
        else if (currentPage instanceof MappingPanel)
            step = "mapping";
        else if (currentPage instanceof StandardScreensPanel)
            step = "screens";
        else if (currentPage instanceof ScriptsPanel)
            step = "scripts";

        eventBus.post(new ActivePageEvent(this, "generate_model_page", step, null));
    }

    @Override
    public boolean canClose() {
        // In dev mode, the page closes without asking.
        if (app.isDevMode())
            return true;

        boolean skipQuestion = false;
        // No question is asked on the table step when no rows are selected, or on the scripts step
        // after generation. The mapping and screens steps always ask.
        if (currentPage == selectTablesPage) {
            skipQuestion = selectTablesPage.collectSelectedRows().isEmpty();
        } else if (currentPage == scriptsPanel) {
            skipQuestion = !backButton.isVisible();
        }
        if (skipQuestion) {
            return true;
        }

        // Returns false right away. If the user confirms, pageNavigator.closePage(true) closes the
        // page later.
        app.showConfirmDialog(messages.getMessage("GenerateModelFromDbPage.confirmBeforeCloseDesc"),
                confirmed -> {
                    if (confirmed)
                        pageNavigator.closePage(true);
                });
        return false;
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.getMessage("LocalHistory.applyGenerateModelFromDb");
    }
}
