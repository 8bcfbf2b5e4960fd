/*
 * A four-step wizard page that turns database tables into entities: select tables, map them,
 * choose screens, then review, save and run the generated SQL scripts, with NavigationListener
 * swapping the step panel held in currentStep. The back button's visibility doubles as a
 * not-yet-saved flag: it is shown after the first step and hidden once the first confirmed save
 * has created the entities, or when showScripts jumps straight to scripts. confirmAndSave and
 * isClosable both branch on it. Slow work runs on a single-thread executor, and its changes to the
 * project's entity and view lists go through app.accessSynchronously or the project's app lock.
 */
package com.telsaria.studio.ui.generatemodel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.db.SchemaImporter;
import com.telsaria.studio.backend.model.EntityManager;
import com.telsaria.studio.backend.model.database.DataScriptWriter;
import com.telsaria.studio.backend.model.database.DatabaseInspector;
import com.telsaria.studio.backend.model.views.MetaDataProvider;
import com.telsaria.studio.backend.screens.BrowserScreenDescriptor;
import com.telsaria.studio.backend.screens.EditorScreenDescriptor;
import com.telsaria.studio.backend.screens.ScreenDescriptor;
import com.telsaria.studio.backend.screens.ScreenGenerator;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.events.EntityListenerBinding;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.ViewCreationState;
import com.telsaria.studio.common.exceptions.PropertyValueException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.BuiltScreen;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.DataSourceInfo;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardScreensType;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Notifier;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.theme.AppStyles;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.generatemodel.screens.ScreensPanel;
import com.telsaria.studio.ui.generatemodel.scripts.ScriptsPanel;
import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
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
import javax.annotation.PreDestroy;

public class GenerateModelFromDbPage extends AbstractPage {

    public static final String PAGE_ID = "dbfirst";

    /**
     * Package-visible so NavigationListener can toggle these buttons and swap the step panels; the
     * back button's visibility is also read as the not-yet-saved flag.
     */
    final Button backButton;
    final Button nextButton;
    final SelectTablesForMappingPanel selectTablesLayout;
    final MappingPanel mappingLayout;
    final ScreensPanel screensLayout;
    final ScriptsPanel scriptsLayout;
    final Button runScriptButton;
    final Button saveButton;
    final Button runAllScriptsButton;
    final Project project;
    /**
     * The step panel currently shown in contentLayout; NavigationListener and showScripts replace
     * it, and publishStep and isClosable branch on which panel it is.
     */
    MappingStep currentStep;

    private final DatabaseInspector modelService;
    private final EventEngine eventBus;
    private ScreenGenerator screenGenerator;
    private final DataScriptWriter dataScriptWriter;
    private final Notifier notifier;
    private final EntityManager entityManager;
    private final MetaDataProvider viewBuilder;
    private final TemplateEngine templateEngine;
    /**
     * Package-visible because NavigationListener uses it to refuse leaving the mapping step when
     * the table count check fails.
     */
    final ProjectValidator selectionValidator;
    private SchemaImporter modelTemplates;
    /**
     * The template text and both filled headers are prepared once in the constructor and reused
     * for every generated entity.
     */
    private final String entityTemplate;
    private final String copyright;
    private final String classComment;
    /**
     * Seeded with the current time; each generated entity draws a fresh long from it for its
     * serialVersionUID.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * One worker thread, so a save job and script runs execute one at a time in the order they
     * were submitted.
     */
    private final ExecutorService executor;

    public GenerateModelFromDbPage(App app, PageNavigator pageNavigator, Messages messages, BackendContext backendContext,
                                   SelectTablesForMappingPanel selectTablesLayout,
                                   MappingPanel mappingLayout, ScreensPanel screensLayout,
                                   ScriptsPanel scriptsLayout, Project project, DatabaseInspector modelService,
                                   EventEngine eventBus, ScreenGenerator screenGenerator, DataScriptWriter dataScriptWriter,
                                   Notifier notifier, EntityManager entityManager, MetaDataProvider viewBuilder,
                                   TemplateEngine templateEngine, ProjectValidator selectionValidator,
                                   SchemaImporter modelTemplates) {
        super(app, pageNavigator, messages, backendContext);
        this.selectTablesLayout = selectTablesLayout;
        this.mappingLayout = mappingLayout;
        this.screensLayout = screensLayout;
        this.scriptsLayout = scriptsLayout;
        this.project = project;
        this.modelService = modelService;
        this.eventBus = eventBus;
        this.screenGenerator = screenGenerator;
        this.dataScriptWriter = dataScriptWriter;
        this.notifier = notifier;
        this.entityManager = entityManager;
        this.viewBuilder = viewBuilder;
        this.templateEngine = templateEngine;
        this.selectionValidator = selectionValidator;
        this.modelTemplates = modelTemplates;
        executor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("GenerateModelFromDbPageExecutor").build()
        );
        eventBus.register(this);

        // Buttons go in before the close button in this order. Back is created hidden, and save
        // and both script buttons stay hidden until the scripts step, so only Next shows on the
        // first step.
        backButton = createBackButton();
        insertBeforeClose(backButton);
        nextButton = createNextButton();
        insertBeforeClose(nextButton);
        saveButton = createOkButton();
        saveButton.setVisible(false);
        saveButton.setCaption(messages.getMessage("GenerateModelFromDbPage.save"));
        insertBeforeClose(saveButton);

        runAllScriptsButton = createRunAllScriptsButton();
        insertBeforeClose(runAllScriptsButton);

        runScriptButton = createRunScriptButton();
        insertBeforeClose(runScriptButton);

        // The wizard opens on table selection, and this step is activated like every step
        // NavigationListener later switches to.
        contentLayout.addComponent(selectTablesLayout);
        currentStep = selectTablesLayout;
        currentStep.activate();
        // The template and headers are read from project settings only here, so project edits made
        // after the page is built are not seen by this page.
        entityTemplate = FileUtils.readToString(templateEngine.loadTemplate("ed/newEntity.java"));
        copyright = templateEngine.fillHeader(project.getCopyright(), "", project.getName());
        classComment = templateEngine.fillHeader(project.getClassComment(), "", project.getName());
    }

    @PreDestroy
    public void shutdownExecutor() {
        // shutdownNow interrupts the running job and drops queued ones, so a save or script run
        // still in progress when the page is destroyed can stop part way.
        executor.shutdownNow();
    }

    private Button createRunScriptButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runScript"));
        button.addStyleName(AppStyles.BORDERLESS);
        button.setIcon(FontAwesome.HAND_O_RIGHT);
        button.setVisible(false);
        button.addClickListener(new RunScriptListener(this));
        return button;
    }

    /**
     * Runs the script selected in scriptsLayout, taking its name and text from the item's name and
     * source properties. An already applied script is not rerun and a missing selection gives a
     * prompt; both cases only show a tray message. With pshowProgress false the script runs on the
     * calling thread.
     */
    void runSelectedScript(boolean pshowProgress) {
        Item item = scriptsLayout.getSelectedItem();
        if (item != null) {
            String scriptName = (String) item.getItemProperty("name").getValue();
            if (!scriptsLayout.isScriptApplied(scriptName)) {
                runInBackground(pshowProgress, () -> {
                    // The source property is read inside the job, so with progress on it is read
                    // on the executor thread when the job starts.
                    if (executeScript(scriptName, (String) item.getItemProperty("source").getValue())) {
                        app.showTrayMessage(messages.format("ScriptsPanel.scriptWasExecuted", scriptName));
                    }
                });
            } else {
                app.showTrayMessage(messages.format("GenerateModelFromDbPage.scriptsApplied", scriptName));
            }
        } else {
            app.showTrayMessage(messages.getMessage("GenerateModelFromDbPage.chooseScript"));
        }
    }

    private Button createRunAllScriptsButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.runAllScripts"));
        button.addStyleName(AppStyles.BORDERLESS);
        button.setIcon(FontAwesome.PLAY);
        button.setVisible(false);
        button.addClickListener(new RunAllScriptsListener(this));
        return button;
    }

    /**
     * Returns true on success. An SQLException becomes a tray message naming the script and the
     * method returns false; other exceptions pass to the caller.
     */
    private boolean executeScript(String scriptName, String scriptText) {
        try {
            // The third argument is true only when the script text contains no '^' character. Only
            // a script that runs without an exception is marked applied, so a failed one stays
            // pending.
            modelService.runScript(modelTemplates.getDataSource(), scriptText, !scriptText.contains("^"));
            scriptsLayout.markScriptApplied(scriptName);
            return true;
        } catch (SQLException e) {
            app.showTrayMessageWithDescription("SQLException. " + scriptName + " failed", e.getMessage());
        }
        return false;
    }

    /**
     * Runs the pending scripts in the map's iteration order and stops at the first failure.
     * Example: with three pending scripts where the second fails, processedScripts ends at 1 and
     * the loop breaks. The third never runs and no summary is shown; the first stays applied, and
     * the tray shows only the failure from executeScript. An empty map only reports that all
     * scripts are applied.
     */
    void runAllScripts(boolean pshowProgress) {
        Map<String, String> scripts = scriptsLayout.getPendingScripts();
        if (!scripts.isEmpty()) {
            runInBackground(pshowProgress, () -> {
                int processedScripts = 0;
                for (Map.Entry<String, String> scriptEntry : scripts.entrySet()) {
                    if (executeScript(scriptEntry.getKey(), scriptEntry.getValue())) {
                        processedScripts++;
                    } else {
                        break;
                    }
                }
                if (processedScripts == scripts.size()) {
                    app.showTrayMessage(messages.format("ScriptsPanel.allScriptsWasExecuted", scripts.size()));
                }
            });
        } else {
            app.showTrayMessage(messages.getMessage("GenerateModelFromDbPage.allScriptsApplied"));
        }
    }

    /**
     * With pshowProgress, shows a progress dialog that a click cannot close and queues the job on
     * the executor. A RuntimeException from the job becomes a tray message, and the dialog is
     * hidden and closed either way. Without pshowProgress the job runs on the caller's thread and
     * exceptions reach the caller.
     */
    private void runInBackground(boolean pshowProgress, Runnable job) {
        if (pshowProgress) {
            OptionDialog progressDlg = app.showConfirmDialog("", null);
            progressDlg.setCloseOnClick(false);
            progressDlg.showProgress();
            executor.submit(() -> {
                try {
                    job.run();
                } catch (RuntimeException e) {
                    app.showTrayMessage(e.getMessage());
                } finally {
                    progressDlg.hideProgress();
                    progressDlg.close();
                }
            });
        } else {
            job.run();
        }
    }

    /**
     * The back and next buttons get separate NavigationListener instances, which tell the buttons
     * apart by event.getButton().
     */
    private Button createBackButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.back"), FontAwesome.ARROW_LEFT);
        button.setStyleName(AppStyles.BORDERLESS);
        // An undefined width lets the button size itself to its caption and icon.
        button.setWidthUndefined();
        button.setVisible(false);
        button.addClickListener(new NavigationListener(this));
        return button;
    }

    private Button createNextButton() {
        Button button = new StudioButton(messages.getMessage("GenerateModelFromDbPage.next"), FontAwesome.ARROW_RIGHT);
        button.setStyleName(AppStyles.BORDERLESS);
        button.setWidthUndefined();
        button.addClickListener(new NavigationListener(this));
        return button;
    }

    @Override
    public String getTitle() {
        return messages.getMessage("GenerateModelFromDbPage.caption");
    }

    /**
     * The savedState argument is ignored: every call starts the save flow with no follow-up task.
     */
    @Override
    protected void setSavedState(boolean savedState) {
        confirmAndSave(null);
    }

    /**
     * While backButton is visible the entities have not been created, so the user must confirm.
     * Otherwise only the scripts are rewritten, on the calling thread, with no dialog and without
     * running afterSaveListener.
     */
    void confirmAndSave(@Nullable final Runnable afterSaveListener) {
        DataSourceInfo dataSource = selectTablesLayout.getSelectedSource();
        if (backButton.isVisible()) {// first save
            OptionDialog dialog = app.showConfirmDialog(messages.format("GenerateModelFromDbPage.confirmSave", dataScriptWriter.getScriptsLocation(dataSource)), null);
            dialog.setCloseOnClick(false);
            // Button index 0 is the confirming choice; any other index just closes the dialog and
            // saves nothing.
            dialog.setListener(buttonIndex -> {
                if (buttonIndex == 0) {
                    dialog.showProgress();
                    executor.submit(() -> {
                        try {
                            // Entities are created before the scripts are saved and before the
                            // back button is hidden. If createEntities throws, the later steps are
                            // skipped, the back button stays visible so the next save asks again,
                            // and afterSaveListener never runs.
                            createEntities();
                            notifier.show(messages.getMessage("GenerateModelFromDbPage.modelCreated"));
                            saveScripts();
                            notifier.show(messages.format("GenerateModelFromDbPage.scriptsSaved", dataScriptWriter.getScriptsLocation(dataSource)));

                            // Hiding the back button marks the save as done for later calls and
                            // for isClosable. It runs synchronously on the UI thread, so
                            // afterSaveListener, which runs next on the executor thread, already
                            // sees it hidden.
                            app.accessSynchronously(() -> backButton.setVisible(false));
                            if (afterSaveListener != null) {
                                afterSaveListener.run();
                            }
                        } finally {
                            dialog.hideProgress();
                            dialog.close();
                        }
                    });
                } else {
                    dialog.close();
                }
            });
        } else {
            saveScripts();
            notifier.show(messages.format("GenerateModelFromDbPage.scriptsSaved", dataScriptWriter.getScriptsLocation(dataSource)));
        }
    }

    /**
     * Writes every script from scriptsLayout, not only the pending ones, to the location for the
     * currently selected data source.
     */
    private void saveScripts() {
        Map<String, String> scripts = scriptsLayout.getScripts();
        dataScriptWriter.writeScripts(scripts, selectTablesLayout.getSelectedSource());
    }

    /**
     * Builds one entity for each table in scriptsLayout, in the order the tables are returned.
     * Screen settings and the view config are read once before the loop, so a missing views config
     * aborts before any entity is saved. Each entity is saved, then added to the project on the UI
     * thread and announced on the event bus. The history action created first is published once,
     * after all tables.
     */
    private void createEntities() {
        EntityListenerHistoryAction entityHistory = new EntityListenerHistoryAction(project, this);
        boolean createScreens = screensLayout.isCreateScreens();
        Module module = screensLayout.getModule();
        String packageName = screensLayout.getPackageName();
        MenuItem parentMenuItem = screensLayout.getMenuItem();
        ViewConfig viewConfig = findViewConfig();
        for (TableInfo tableInfo : scriptsLayout.getTables()) {
            Entity entity = new Entity();
            // The binding is created before the entity is filled and is published only after the
            // entity is saved and added to the project.
            EntityListenerBinding entityListener = new EntityListenerBinding(entity, this, true);
            // Attributes and references are prepared on the table before initFromTable copies them
            // into the entity.
            tableInfo.prepareAttributes();
            tableInfo.prepareReferences();
            entity.initFromTable(tableInfo);
            entity.setDataStore(selectTablesLayout.getSelectedSource());
            initEntityViews(entity);
            // Attributes are sorted in place, non-system ones first, before the entity is saved.
            sortAttributes(entity);
            fillSourceTemplate(entity);

            entityManager.saveEntity(entity, true);
            app.accessSynchronously(() -> project.getEntities().add(entity));
            entityListener.publish(eventBus);

            // Screens are generated only when enabled in screensLayout and when the table's
            // screens type is neither null nor NONE. Captions follow the class name: Customer
            // gives "Customer browser" and "Customer editor".
            if (createScreens) {
                StandardScreensType standardScreensType = tableInfo.getStandardScreensType();
                if (standardScreensType != null && standardScreensType != StandardScreensType.NONE) {
                    ScreenDescriptor sd = createBrowseScreen(standardScreensType, entity,
                            module, packageName, parentMenuItem, viewConfig);
                    screenGenerator.generateScreens(sd,
                            BuiltScreen.of("browseCaption",  entity.getClassName() + " browser"),
                            BuiltScreen.of("editCaption", entity.getClassName() + " editor"),
                            BuiltScreen.of("browseCaption",  entity.getClassName() + " browser"),
                            Collections.emptyMap());
                }
            }
        }
        entityHistory.publish(eventBus);
    }

    /**
     * Picks the core module's view config whose file name is exactly views.xml. If none matches,
     * it falls back to the first one in the set's iteration order, and an empty set throws
     * PropertyValueException naming the module.
     */
    private ViewConfig findViewConfig() {
        CoreDependencies core = project.getModule(CoreDependencies.class);
        Set<ViewConfig> viewConfigs = core.getViewConfigForProjectModule();
        if (viewConfigs.isEmpty()) {
            throw new PropertyValueException("Cannot find views.xml in '" + core.getName() + "' module");
        }

        for (ViewConfig viewConfig : viewConfigs) {
            if (viewConfig.getRealPath().getFileName().toString().equals("views.xml")) {
                return viewConfig;
            }
        }

        return viewConfigs.iterator().next();
    }

    private void sortAttributes(Entity entity) {
        Collections.sort(entity.getAttributes(), new AttributeComparator(this));
    }

    private void fillSourceTemplate(Entity entity) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("serialVersionUID", random.nextLong());
        binding.put("copyright", copyright);
        binding.put("classComment", classComment);
        entity.setSource(templateEngine.processTemplate(entityTemplate, binding));
    }

    /**
     * Builds the browse and edit views on the calling thread, then attaches them to the entity and
     * the project on the UI thread through ViewsAttacher.
     */
    private void initEntityViews(Entity entity) {
        ViewDescriptor browseView = viewBuilder.createBrowseView(entity);
        ViewDescriptor editView = viewBuilder.createEditView(entity);
        app.accessSynchronously(new ViewsAttacher(this, entity, browseView, editView));
    }

    /**
     * Builds one descriptor covering both the browse and edit screens. Example: package
     * com.example.web, class Customer and entity name demo_Customer give package
     * com.example.web.customer and ids demo_Customer.browse and demo_Customer.edit. SINGLE sets
     * single mode, EDIT_ONLY drops browse and BROWSE_ONLY drops edit. Both screens share the view
     * from createViewConfig.
     */
    private ScreenDescriptor createBrowseScreen(StandardScreensType screensType, Entity e, Module module,
                                                String packageName, MenuItem parentMenuItem, ViewConfig viewConfig) {
        ScreenDescriptor screenDescriptor = new ScreenDescriptor();
        screenDescriptor.setEntity(e);
        screenDescriptor.setModule(module);
        screenDescriptor.setPackageName(packageName + "." + e.getClassName().toLowerCase());
        screenDescriptor.setId(e.getName() + ".browse");
        screenDescriptor.setSingleMode(screensType == StandardScreensType.SINGLE);
        screenDescriptor.setMenuItem(parentMenuItem);
        screenDescriptor.setIncludeBrowse(screensType != StandardScreensType.EDIT_ONLY);
        screenDescriptor.setIncludeEdit(screensType != StandardScreensType.BROWSE_ONLY);
        ViewDescriptor viewDescr = createViewConfig(e, viewConfig);

        BrowserScreenDescriptor browseScreenDescr = new BrowserScreenDescriptor();
        browseScreenDescr.setView(viewDescr);
        browseScreenDescr.setId(e.getName() + ".browse");
        screenDescriptor.setBrowseInfo(browseScreenDescr);
        screenDescriptor.setMenuItem(parentMenuItem);

        EditorScreenDescriptor editorScreenDescr = new EditorScreenDescriptor();
        editorScreenDescr.setView(viewDescr);
        editorScreenDescr.setId(e.getName() + ".edit");
        screenDescriptor.setEditInfo(editorScreenDescr);
        return screenDescriptor;
    }

    /**
     * Builds a view named after the class plus -screen-view, extending _local, with a _minimal
     * property for each one-to-many attribute whose type is an entity. Example: Order with a
     * one-to-many lines of type OrderLine gets Order-screen-view holding lines. If no attribute
     * qualifies, the entity's own _local view is returned, and the new view is neither published
     * nor added anywhere.
     */
    private ViewDescriptor createViewConfig(Entity entity, ViewConfig viewConfig) {
        ViewDescriptor view = new ViewDescriptor();
        ViewCreationState viewState = new ViewCreationState(view, this, true);
        view.setEntity(entity);
        view.setViewConfig(viewConfig);
        view.setParentName("_local");
        view.setName(entity.getClassName() + "-screen-view");
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.getCardinality() == Cardinality.ONE_TO_MANY) {
                if (attribute.getType() instanceof Entity) {
                    ViewProperty propDescr = new ViewProperty();
                    propDescr.setName(attribute.getName());
                    propDescr.setEntity((Entity) attribute.getType());
                    propDescr.setClass(true);
                    propDescr.setViewName("_minimal");
                    view.getProperties().add(propDescr);
                }
            }
        }

        if (view.getProperties().isEmpty()) {
            return entity.getView("_local");
        } else {
            viewState.publish(eventBus);
            EntityListenerHistoryAction historyAction = new EntityListenerHistoryAction(project, this);
            // Both lists change under the project's app lock, so they are updated together. The
            // creation event is published before this step and the history action after it.
            project.getAppLock().runLocked(() -> {
                project.getViews().add(view);
                view.getEntity().getViews().add(view);
            });
            historyAction.publish(eventBus);
            return view;
        }
    }

    @Override
    @Nullable
    protected String getSourceName() {
        return messages.getMessage("LocalHistory.applyGenerateModelFromDb");
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getText() {
        return PAGE_ID;
    }

    /**
     * Jumps straight to the scripts step with the given scripts; an empty map leaves the page as
     * it is. The back button is hidden, so confirmAndSave takes the scripts-only path and
     * isClosable lets the page close without a prompt.
     */
    public void showScripts(Map<String, String> scripts) {
        if (!scripts.isEmpty()) {
            contentLayout.removeAllComponents();
            contentLayout.addComponent(scriptsLayout);

            scriptsLayout.setScripts(scripts);

            this.currentStep = scriptsLayout;

            backButton.setVisible(false);
            saveButton.setVisible(true);
            nextButton.setVisible(false);
            runScriptButton.setVisible(true);
            runAllScriptsButton.setVisible(true);
            currentStep.activate();

            publishStep();
        }
    }

    /**
     * A null store selects the project's main data store; any other value must be a DataSourceInfo
     * or the cast throws.
     */
    public void setDataStore(DataStore dataStore) {
        selectTablesLayout.setSelectedSource(dataStore == null ?
                project.getMainDataStore() :
                (DataSourceInfo) dataStore);
    }

    @Override
    public void onShow() {
        publishStep();
    }

    /**
     * Maps the current step panel's class to a help key and posts it; a step of any other class is
     * sent with a null key.
     */
    final void publishStep() {
        String step = null;
        if (currentStep instanceof SelectTablesForMappingPanel)
            step = "select_tables";
        else if (currentStep instanceof MappingPanel)
            step = "mapping";
        else if (currentStep instanceof ScreensPanel)
            step = "screens";
        else if (currentStep instanceof ScriptsPanel)
            step = "scripts";

        eventBus.post(new ContextHelpEvent(this, "generate_model_page", step, null));
    }

    /**
     * Read-only mode always closes. On table selection the page closes freely only when no tables
     * are selected. On scripts it closes freely only after the first save has hidden the back
     * button, and on mapping or screens it always asks. Whenever it asks, it returns false and
     * closes the page from the dialog callback if the user confirms.
     */
    @Override
    public boolean isClosable() {
        if (app.isReadOnlyMode())
            return true;
        if (currentStep == selectTablesLayout) {
            if (selectTablesLayout.getSelectedTables().isEmpty()) {
                return true;
            } else {
                app.showConfirmDialog(messages.getMessage("GenerateModelFromDbPage.confirmBeforeCloseDesc"), confirmed -> {
                    if (confirmed) {
                        pageManager.closePage(true);
                    }
                });
                return false;
            }
        } else if (currentStep == scriptsLayout) {
            if (backButton.isVisible()) {
                app.showConfirmDialog(messages.getMessage("GenerateModelFromDbPage.confirmBeforeCloseDesc"), confirmed -> {
                    if (confirmed) {
                        pageManager.closePage(true);
                    }
                });
                return false;
            } else {
                return true;
            }
        } else {
            app.showConfirmDialog(messages.getMessage("GenerateModelFromDbPage.confirmBeforeCloseDesc"), confirmed -> {
                if (confirmed) {
                    pageManager.closePage(true);
                }
            });
            return false;
        }
    }
}
