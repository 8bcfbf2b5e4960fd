/*
 * Runs the database-first model wizard as a tab: four panels (table selection, mapping, screens,
 * scripts) share one content layout, with currentPage naming the shown one and the back, next,
 * save and script buttons driving it. Script runs and the final save go through a single-thread
 * executor behind a non-closable progress dialog, and changes to the project model from that
 * thread are wrapped in app.accessSynchronously. Saving turns each mapped entity into a Config
 * with views, sorted attributes and template-generated source, creates it, optionally generates
 * its screens and then writes the scripts. Back-button visibility doubles as the flag for whether
 * entities still have to be created: saving and closing both read it.
 */
package com.telsaria.studio.ui.generatemodel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.core.StudioBackend;
import com.telsaria.studio.backend.database.MappingService;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.backend.entity.scripts.ModelWriter;
import com.telsaria.studio.backend.entity.scripts.ScriptService;
import com.telsaria.studio.backend.entity.views.ViewFactory;
import com.telsaria.studio.backend.limits.ModelLimit;
import com.telsaria.studio.backend.sd.template.ScreenGenerator;
import com.telsaria.studio.common.FileTypes;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.CommitAction;
import com.telsaria.studio.common.events.PageNavigationEvent;
import com.telsaria.studio.common.events.UserProfile;
import com.telsaria.studio.common.exceptions.StudioException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbDataStore;
import com.telsaria.studio.common.model.MappedEntity;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuSource;
import com.telsaria.studio.common.model.ModuleType;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.StandardScreensType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.TabbedPage;
import com.telsaria.studio.ui.app.ActiveTabHolder;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.StudioDialog;
import com.telsaria.studio.ui.common.BooleanCloseListener;
import com.telsaria.studio.ui.common.StudioFontIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.mapping.MappingPanel;
import com.telsaria.studio.ui.generatemodel.screens.ScreensPanel;
import com.telsaria.studio.ui.generatemodel.scripts.ScriptsPanel;
import com.telsaria.studio.ui.generatemodel.tables.SelectTablesPanel;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public class GenerateModelFromDbPage extends TabbedPage {

    public static final String PAGE_ID = "dbfirst";

    /**
     * These fields are package-private so helpers in this package can reach the page; AddViewsTask
     * reads project and ModelComparator keeps the page as owner.
     */
    final Button backButton;
    final Button nextButton;
    final SelectTablesPanel selectTablesPage;
    final MappingPanel mappingPage;
    final ScreensPanel screensPage;
    final ScriptsPanel scriptsPage;

    final Button saveButton;
    final Button runAllScriptsButton;
    final ProjectModel project;
    final Button runScriptButton;

    /**
     * The panel now shown; fireNavigationEvent and canClose decide by it, and it is set in the
     * constructor and in loadScripts.
     */
    MappingTab currentPage;

    private final ScriptService scriptService;
    private final ModelWriter modelWriter;
    private final ConsolePanel notifications;
    private final EntityService entityCreator;
    private final ViewFactory viewFactory;
    private final TemplateEngine templateEngine;
    final ModelLimit modelLimit;

    private MappingService dbSchema;
    private final String entityTemplatePath;
    private final String copyright;
    private final String classComment;

    /**
     * Seeded from the clock and used only to give each generated entity a random serialVersionUID.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * One worker thread, so script runs and saves are queued and never overlap; close() stops it
     * with shutdownNow, which interrupts a running task and discards queued ones.
     */
    private final ExecutorService executor;
    private final ScreenGenerator screenGenerator;

    public GenerateModelFromDbPage(App app, ActiveTabHolder activeTabHolder, Messages messages, StudioBackend backend,
                                   SelectTablesPanel selectTablesPage,
                                   MappingPanel mappingPage,
                                   ScreensPanel screensPage,
                                   ScriptsPanel scriptsPage,
                                   ProjectModel project,
                                   ScriptService scriptService,
                                   ModelWriter modelWriter,
                                   ConsolePanel notifications,
                                   EntityService entityCreator,
                                   ViewFactory viewFactory,
                                   TemplateEngine templateEngine,
                                   ModelLimit modelLimit,
                                   MappingService dbSchema,
                                   ScreenGenerator screenGenerator) {
        super(app, activeTabHolder, messages, backend);
        this.selectTablesPage = selectTablesPage;
        this.mappingPage = mappingPage;
        this.screensPage = screensPage;
        this.scriptsPage = scriptsPage;
        this.project = project;
        this.scriptService = scriptService;
        this.modelWriter = modelWriter;
        this.notifications = notifications;
        this.entityCreator = entityCreator;
        this.viewFactory = viewFactory;
        this.templateEngine = templateEngine;
        this.modelLimit = modelLimit;
        this.dbSchema = dbSchema;
        this.screenGenerator = screenGenerator;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("GenerateModelFromDbPageExecutor").build());

        backButton = createBackButton();
        addButton(backButton);

        nextButton = createNextButton();
        addButton(nextButton);

        saveButton = createSaveButton();
        // Save stays hidden on the first step; loadScripts makes it visible.
        saveButton.setVisible(false);
        saveButton.setCaption(messages.getMessage("GenerateModelFromDbPage.save"));
        addButton(saveButton);

        runAllScriptsButton = createRunAllScriptsButton();
        addButton(runAllScriptsButton);

        runScriptButton = createRunScriptButton();
        addButton(runScriptButton);

        // The wizard always opens on table selection, activated once here.
        contentLayout.addComponent(this.selectTablesPage);
        currentPage = selectTablesPage;
        currentPage.activate();

        // Although stored in entityTemplatePath, this is the template text itself, read once and
        // reused by generateSource for every entity.
        this.entityTemplatePath = FileTypes.readText(templateEngine.getTemplate("ed/newEntity.java"));
        // Both headers are formatted once with the project name and placed into each entity's
        // template model.
        this.copyright = templateEngine.formatHeader(project.getCopyright(), "", project.getName());
        this.classComment = templateEngine.formatHeader(project.getClassComment(), "", project.getName());
    }

    @Override
    public void close() {
        super.close();
        // Stopping the executor before disposing the table panel means no queued script run or
        // save starts after the page closes.
        executor.shutdownNow();
        selectTablesPage.dispose();
    }

    private Button createRunScriptButton() {
        Button runScriptButton;
        runScriptButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runScript"));
        runScriptButton.addStyleName("borderless");
        runScriptButton.setIcon(FontAwesome.HAND_O_RIGHT);
        runScriptButton.setVisible(false);
        runScriptButton.addClickListener(e ->
                runScript(true)
        );
        return runScriptButton;
    }

    /**
     * Needs a selected row and refuses a script whose name is already marked applied; only then is
     * its source run, in the background when parallel is true.
     */
    private void runScript(boolean parallel) {
        Item scriptItem = scriptsPage.getSelectedItem();
        if (scriptItem == null) {
            app.showMessage(messages.getMessage("GenerateModelFromDbPage.chooseScript"));
            return;
        }
        // Rows carry the script under the "name" and "source" properties; the source is read
        // inside the task, when it actually runs.
        String name = (String) scriptItem.getItemProperty("name").getValue();
        if (scriptsPage.isApplied(name)) {
            app.showMessage(messages.getMessage("GenerateModelFromDbPage.scriptsApplied", new Object[]{name}));
            return;
        }

        runInBackground(parallel, () -> {
            String source = (String) scriptItem.getItemProperty("source").getValue();
            if (executeScript(name, source)) {
                app.showMessage(messages.getMessage("ScriptsPanel.scriptWasExecuted", new Object[]{name}));
            }
        });
    }

    private Button createRunAllScriptsButton() {
        Button runAllScriptsButton;
        runAllScriptsButton = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runAllScripts"));
        runAllScriptsButton.addStyleName("borderless");
        runAllScriptsButton.setIcon(StudioFontIcon.PLAY);
        runAllScriptsButton.setVisible(false);
        runAllScriptsButton.addClickListener(e -> runAllScripts(true));
        return runAllScriptsButton;
    }

    /**
     * Reports success only when execute returns without SQLException, and only then marks the
     * script applied; an SQL error is shown and yields false. The last argument is true exactly
     * when the source contains no "^" character.
     */
    private boolean executeScript(String scriptName, String scriptSource) {
        try {
            scriptService.execute(dbSchema.getConnectionParams(), scriptSource, !scriptSource.contains("^"));
            scriptsPage.markApplied(scriptName);
            return true;
        } catch (SQLException e) {
            app.showMessage("SQLException. " + scriptName + " failed", e.getMessage());
        }
        return false;
    }

    /**
     * Runs unapplied scripts in the map's iteration order and stops at the first failure. With
     * three scripts where the second fails, appliedCount ends at 1, the first stays marked
     * applied, the third never runs and the summary message is skipped.
     */
    final void runAllScripts(boolean parallel) {
        Map<String, String> scripts = scriptsPage.getUnappliedScripts();
        // With nothing left to run, the user is told so and no dialog or task is started.
        if (scripts.isEmpty()) {
            app.showMessage(messages.getMessage("GenerateModelFromDbPage.allScriptsApplied"));
            return;
        }

        runInBackground(parallel, () -> {
            int appliedCount = 0;
            for (Map.Entry<String, String> entry : scripts.entrySet()) {
                if (!executeScript(entry.getKey(), entry.getValue()))
                    break;

                appliedCount++;
            }
            if (appliedCount == scripts.size()) {
                app.showMessage(messages.getMessage("ScriptsPanel.allScriptsWasExecuted", new Object[]{scripts.size()}));
            }
        });
    }

    /**
     * With parallel true, the task runs on the executor behind a progress dialog the user cannot
     * close; a RuntimeException becomes a message, and the finally block closes the dialog on
     * success or failure. With parallel false the task runs on the calling thread with no dialog
     * and no catch.
     */
    private void runInBackground(boolean parallel, Runnable task) {
        if (parallel) {
            StudioDialog progressDialog = app.showDialog("", (BooleanCloseListener) null);
            progressDialog.setClosable(false);
            progressDialog.showProgress();
            executor.submit(() -> {
                try {
                    task.run();

                } catch (RuntimeException e) {
                    app.showMessage(e.getMessage());
                } finally {
                    progressDialog.hideProgress();
                    progressDialog.close();
                }
            });

        } else {
            task.run();
        }
    }

    /**
     * Back starts hidden, since the first panel has no previous step.
     */
    private Button createBackButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.back"), FontAwesome.ARROW_LEFT);
        button.setStyleName("borderless");
        button.setWidthUndefined();
        button.setVisible(false);
        button.addClickListener(new NavigationClickListener(this));
        return button;
    }

    private Button createNextButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.next"), FontAwesome.ARROW_RIGHT);
        button.setStyleName("borderless");
        button.setWidthUndefined();
        button.addClickListener(new NavigationClickListener(this));
        return button;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("GenerateModelFromDbPage.caption");
    }

    /**
     * Every save goes through saveWithConfirmation with no follow-up action.
     */
    @Override
    protected void saveChanges(boolean close) {
        saveWithConfirmation(null);
    }

    /**
     * While back is visible the entities are not yet created, so the user must confirm with the
     * scripts directory shown; a callback result of 0 starts creation plus script saving on the
     * executor, and any other result just closes the dialog. Once back is hidden, a save only
     * rewrites the scripts, synchronously.
     */
    private void saveWithConfirmation(@Nullable Runnable onSaveAction) {
        DbDataStore model = selectTablesPage.getDataStore();
        if (backButton.isVisible()) {
            StudioDialog progressDialog = app.showDialog(
                    messages.getMessage("GenerateModelFromDbPage.confirmSave", new Object[]{modelWriter.getScriptsDir(model)}),
                    (BooleanCloseListener) null);
            progressDialog.setClosable(false);
            progressDialog.setCloseCallback((CloseCallback) confirmResult -> {
                if (confirmResult == 0) {
                    progressDialog.showProgress();
                    executor.submit(() -> {
                        try {
                            // Entities are created before scripts are saved, so a failure in
                            // createEntities skips the script save and the back-button change.
                            createEntities();
                            notifications.addMessage(messages.getMessage("GenerateModelFromDbPage.modelCreated"));

                            saveScriptsState();
                            notifications.addMessage(messages.getMessage("GenerateModelFromDbPage.scriptsSaved",
                                    new Object[]{modelWriter.getScriptsDir(model)}));

                            // Runs on the worker thread, hence the UI lock; hiding back makes
                            // later saves take the scripts-only branch and lets canClose allow
                            // closing on the scripts page.
                            app.accessSynchronously(() -> backButton.setVisible(false));

                            // Runs on the worker thread, only after a successful save; saveChanges
                            // passes null.
                            if (onSaveAction != null) {
                                onSaveAction.run();
                            }
                        } catch (Exception e) {
                            app.showMessage(e.getMessage());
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
            saveScriptsState();
            notifications.addMessage(messages.getMessage("GenerateModelFromDbPage.scriptsSaved",
                    new Object[]{modelWriter.getScriptsDir(model)}));

        }
    }

    private void saveScriptsState() {
        Map<String, String> scripts = scriptsPage.getScripts();
        modelWriter.saveScripts(scripts, selectTablesPage.getDataStore());
    }

    /**
     * Settings from the screens panel and the views config are read once before the loop, so a
     * missing views config throws before any entity is made. Each mapped entity then gets a fresh
     * Config that is filled, given views, sorted, given source, created and added to the project,
     * with its commit event published before screens are generated for it.
     */
    private void createEntities() {
        UserProfile current = new UserProfile(this.project, this);

        boolean generateScreens = screensPage.isGenerateScreens();
        MenuSource menuSource = screensPage.getMenuSource();
        String screenPackage = screensPage.getScreenPackage();
        MenuItem parentMenuItem = screensPage.getParentMenuItem();

        ViewConfig screensConfig = findViewConfig();

        for (MappedEntity entity : scriptsPage.getEntities()) {
            Config config = new Config();

            // Built before the config is filled but published only after the entity is created and
            // added to the project.
            CommitAction commitAction = new CommitAction(config, this, true);

            entity.prepareAttributes();
            entity.prepare();
            config.fillFrom(entity);
            config.setDataStore(selectTablesPage.getDataStore());

            attachViews(config);

            sortAttributes(config);

            generateSource(config);

            entityCreator.createEntity(config, true);

            // The project's entity list is changed only under the UI lock, as this runs on the
            // executor thread.
            app.accessSynchronously(() -> this.project.getEntities().add(config));

            commitAction.publish(eventBus);

            if (generateScreens) {
                StandardScreensType screensType = entity.getStandardScreensType();
                // Screens are skipped when generation is off or the entity's type is null or NONE.
                if (screensType != null && screensType != StandardScreensType.NONE) {
                    screenGenerator.generateScreens(screensType, config, menuSource, screenPackage, parentMenuItem, screensConfig);
                }
            }
        }

        // Published once, after every entity has been processed.
        current.publish(eventBus);
    }

    /**
     * Prefers a config whose file is named views.xml; otherwise it falls back to the first config
     * the set yields, and an empty set throws StudioException.
     */
    private ViewConfig findViewConfig() {
        ModuleType module = (ModuleType) this.project.getModule(ModuleType.class);
        Set<ViewConfig> screensConfigs = module.getViewConfigForProjectModule();
        if (screensConfigs.isEmpty()) {
            throw new StudioException("Cannot find views.xml in '" + module.getName() + "' module");
        }

        for (ViewConfig screensConfig : screensConfigs) {
            if (screensConfig.getRealPath().getFileName().toString().equals("views.xml"))
                return screensConfig;
        }

        return screensConfigs.iterator().next();
    }

    private void sortAttributes(Config config) {
        List<Attribute> attributes = config.getAttributes();
        // Sorts in place; since Collections.sort is stable and the comparator returns 0 for two
        // non-system attributes, those keep their order and system attributes move to the end.
        Collections.sort(attributes, new ModelComparator(this));
    }

    private void generateSource(Config config) {
        Map<String, Object> model = new HashMap<>();
        // A new random long is drawn per call, so each entity in one save gets its own value.
        model.put("serialVersionUID", random.nextLong());
        model.put("copyright", copyright);
        model.put("classComment", classComment);

        config.setSource(templateEngine.process(entityTemplatePath, model));
    }

    private void attachViews(Config config) {
        View browseView = viewFactory.createBrowseView(config);
        View editView = viewFactory.createEditView(config);

        // Views are built on the calling thread but added to the entity and project lists under
        // the UI lock through AddViewsTask.
        app.accessSynchronously(new AddViewsTask(this, config, browseView, editView));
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

    /**
     * An empty map changes nothing. Otherwise the page jumps straight to the scripts panel with
     * back hidden, so saves only write scripts and canClose lets the tab close without asking.
     */
    public void loadScripts(Map<String, String> scripts) {
        if (scripts.isEmpty())
            return;

        contentLayout.removeAllComponents();
        contentLayout.addComponent(scriptsPage);
        scriptsPage.setScripts(scripts);
        currentPage = scriptsPage;

        backButton.setVisible(false);
        saveButton.setVisible(true);
        nextButton.setVisible(false);
        runScriptButton.setVisible(true);
        runAllScriptsButton.setVisible(true);

        currentPage.activate();
        fireNavigationEvent();
    }

    public void setDataStore(DataStore dataStore) {
        // Null falls back to the project's main data store; any other value is cast to
        // DbDataStore.
        selectTablesPage.setDataStore(dataStore == null ? project.getMainDataStore() : (DbDataStore) dataStore);
    }

    @Override
    public void refresh() {
        fireNavigationEvent();
    }

    /**
     * Maps the current panel's type to the name sent in the event; a panel of none of the four
     * types sends null.
     */
    final void fireNavigationEvent() {
        String pageName = null;
        if ((currentPage instanceof SelectTablesPanel)) {
            pageName = "select_tables";
        } else if ((currentPage instanceof MappingPanel)) {
            pageName = "mapping";
        } else if ((currentPage instanceof ScreensPanel)) {
            pageName = "screens";
        } else if ((currentPage instanceof ScriptsPanel)) {
            pageName = "scripts";
        }
        eventBus.post(new PageNavigationEvent(this, "generate_model_page", pageName, null));
    }

    /**
     * Closes without asking while the app is closing, on table selection with nothing selected, or
     * on scripts with back hidden. Otherwise it shows a confirmation and returns false; the tab is
     * closed later by the dialog callback only if the user confirms.
     */
    @Override
    public boolean canClose() {
        if (app.isClosing())
            return true;

        if (currentPage == selectTablesPage) {
            if (selectTablesPage.getSelectedItems().isEmpty()) {
                return true;
            }
        } else if (currentPage == scriptsPage && !backButton.isVisible()){
            return true;
        }

        app.showDialog(messages.getMessage("GenerateModelFromDbPage.confirmBeforeCloseDesc"), (confirmed) -> {
            if (confirmed) {
                tabHolder.closeTab(true);
            }
        });
        return false;
    }

    @Nullable
    @Override
    protected String getLocalHistoryName() {
        return messages.getMessage("LocalHistory.applyGenerateModelFromDb");
    }
}
