/*
 * Runs a four-step wizard that turns tables of a relational data store into project entities:
 * table selection, attribute mapping, standard screen options, then database scripts. Only one
 * step panel sits in content at a time; NavigationClickListener commits it, swaps it and hands its
 * entities to the next panel, while button visibility follows the step. Back being visible also
 * marks a model that is not yet saved, which saveAll and confirmBeforeClose rely on. Saving and
 * script runs can go to one single-thread executor, and every change to the project or to widgets
 * from there goes through app.accessSynchronously.
 */
package com.telsaria.studio.ui.dbfirst;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.sd.template.ScreenCreator;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.telsaria.studio.ui.dbfirst.scripts.ScriptsPanel;
import com.telsaria.studio.ui.generatemodel.RunAllScriptsListener;
import com.telsaria.studio.ui.generatemodel.RunScriptListener;
import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.themes.ValoTheme;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Wizard page that owns the four step panels, the caption buttons and the worker thread, and turns
 * the mapped entities into project entities, views, screens and saved scripts.
 */
public class GenerateModelFromDbPage extends AbstractPage {
    public static final String NAME = "dbfirst";

    public final Button backBtn;
    public final Button nextBtn;

    public final SelectTablesForMappingPanel selectTablesForMappingPanel;
    public final MappingPanel mappingPanel;
    public final StandardScreensPanel screensPanel;
    public final ScriptsPanel scriptsPanel;
    public final Button saveBtn;
    public final Button runAllScriptsBtn;

    private final DbManager dbManager;
    private final DdlLoader ddlLoader;
    private final ConsolePanel console;
    private final EntitySourceParser entitySourceParser;
    private final ViewController viewController;
    private final TemplateEngine templateEngine;
    public final SubscriptionUtils subscriptionUtils;
    public final Button runScriptBtn;

    private DbMappingManager dbMappingManager;

    /**
     * Panel of the current step; navigation, help context and close confirmation compare it by
     * identity against the four panel fields.
     */
    public GenerateModelPanel activatePanel;
    private final Project project;
    /**
     * Seeded from the clock and used only to draw a serialVersionUID for each generated entity
     * source.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * The entity template text and the two processed comment strings are built once in the
     * constructor and reused for every entity in saveModel.
     */
    private final String newEntitySource;
    private final String copyright;
    private final String classComment;

    /**
     * One worker thread, so a save and any script runs queue one after another instead of running
     * at the same time.
     */
    private final ExecutorService executor;
    private final ScreenCreator screenCreator;

    public GenerateModelFromDbPage(App app, PageContainer pageContainer, Messages msg, StatManager statManager,
                                   SelectTablesForMappingPanel selectTablesForMappingPanel,
                                   MappingPanel mappingPanel,
                                   StandardScreensPanel screensPanel,
                                   ScriptsPanel scriptsPanel,
                                   Project project, DbManager dbManager, DdlLoader ddlLoader,
                                   ConsolePanel console,
                                   EntitySourceParser entitySourceParser,
                                   ViewController viewController, TemplateEngine templateEngine,
                                   SubscriptionUtils subscriptionUtils, DbMappingManager dbMappingManager,
                                   ScreenCreator screenCreator) {
        super(app, pageContainer, msg, statManager);
        this.selectTablesForMappingPanel = selectTablesForMappingPanel;
        this.mappingPanel = mappingPanel;
        this.screensPanel = screensPanel;
        this.scriptsPanel = scriptsPanel;
        this.project = project;
        this.dbManager = dbManager;
        this.ddlLoader = ddlLoader;
        this.console = console;
        this.entitySourceParser = entitySourceParser;
        this.viewController = viewController;
        this.templateEngine = templateEngine;
        this.subscriptionUtils = subscriptionUtils;
        this.dbMappingManager = dbMappingManager;
        this.screenCreator = screenCreator;

        executor = StudioExecutors.newSingleThreadExecutor("GenerateModelFromDbPageExecutor");

        backBtn = createBackBtn();
        addButtonToCaption(backBtn);

        nextBtn = createNextBtn();
        addButtonToCaption(nextBtn);

        saveBtn = createOkButton();
        // Save stays hidden until the scripts step, where it replaces Next.
        saveBtn.setVisible(false);
        saveBtn.setCaption(msg.get("GenerateModelFromDbPage.save"));
        addButtonToCaption(saveBtn);

        runAllScriptsBtn = createUpdateDbBtn();
        addButtonToCaption(runAllScriptsBtn);

        runScriptBtn = createRunScriptBtn();
        addButtonToCaption(runScriptBtn);

        content.addComponent(selectTablesForMappingPanel);

        // The wizard always starts at table selection; setExistsUpdates can later jump straight to
        // the scripts step.
        activatePanel = selectTablesForMappingPanel;
        activatePanel.activate();

        // The template is read when the page is built, so an unreadable template makes
        // construction fail instead of a later save.
        newEntitySource = StudioFiles.readString(templateEngine.getTemplatePath("ed/newEntity.java"));
        copyright = templateEngine.processCommentString(project.getCopyright(), "", project.getName());
        classComment = templateEngine.processCommentString(project.getClassComment(), "", project.getName());
    }

    @Override
    public void dispose() {
        super.dispose();

        // shutdownNow drops queued saves or script runs and interrupts the running one; the table
        // panel is told to stop as well.
        executor.shutdownNow();
        selectTablesForMappingPanel.stop();
    }

    private Button createRunScriptBtn() {
        Button runScriptBtn = new StudioButton(msg.get("GenerateModelFromDbPage.runScript"));
        runScriptBtn.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        runScriptBtn.setIcon(FontAwesome.HAND_O_RIGHT);
        runScriptBtn.setVisible(false);
        // A visible Back button means the wizard's model has not been saved yet. In that case the
        // model and scripts are saved first and the script runs afterwards, on the executor thread
        // inside saveAll, under the save dialog's progress bar. When the button is hidden (the
        // model is already saved, or only pending updates were loaded), the script runs straight
        // away.
        runScriptBtn.addClickListener(new RunScriptListener(this));
        return runScriptBtn;
    }

    /**
     * With showProgressBar false the script runs on the calling thread and its result is known
     * when this returns; with true it is queued on the executor and this returns at once. A script
     * that scriptsPanel already reports as executed is not run again, and only a notification is
     * shown.
     */
    public void runScriptAction(boolean showProgressBar) {
        Item selectedScript = scriptsPanel.getSelectedScript();
        if (selectedScript == null) {
            app.showWrapNotification(msg.get("GenerateModelFromDbPage.chooseScript"));
        } else {
            String scriptName = (String) selectedScript.getItemProperty("name").getValue();
            if (!scriptsPanel.scriptExecuted(scriptName)) {
                showProgressAction(showProgressBar, () -> {
                    boolean result = runScript(scriptName, (String) selectedScript.getItemProperty("source").getValue());
                    if (result) {
                        app.showWrapNotification(msg.format("ScriptsPanel.scriptWasExecuted", scriptName));
                        // May be running on the executor thread, so the button update goes through
                        // accessSynchronously; the buttons stay enabled only while unapplied
                        // scripts remain.
                        app.accessSynchronously(() -> setRunScriptBtnEnabled(!scriptsPanel.getUnappliedScripts().isEmpty()));
                    }
                });
            } else {
                app.showWrapNotification(msg.format("GenerateModelFromDbPage.scriptsApplied", scriptName));
            }
        }
    }

    private Button createUpdateDbBtn() {
        Button runAllScriptsBtn = new StudioButton(msg.get("GenerateModelFromDbPage.runAllScripts"));
        runAllScriptsBtn.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        runAllScriptsBtn.setIcon(StudioMoon.PLAY);
        runAllScriptsBtn.setVisible(false);
        runAllScriptsBtn.addClickListener(new RunAllScriptsListener(this));
        return runAllScriptsBtn;
    }

    /**
     * Executes one script against the connection properties held by dbMappingManager, and records
     * it as executed only if no SQLException was thrown. The third argument is false whenever the
     * script text contains a '^' character. Only SQLException is turned into a notification and
     * false; a runtime exception leaves this method and reaches showProgressAction or the caller.
     */
    private boolean runScript(String name, String code) {
        try {
            dbManager.executeScript(dbMappingManager.getDbProperties(), code, !code.contains("^"));
            scriptsPanel.addExecutedScript(name);

            return true;
        } catch (SQLException e) {
            app.showWrapNotification("SQLException. " + name + " failed", e.getMessage());
            return false;
        }
    }

    /**
     * Runs the unapplied scripts in the map's iteration order and stops at the first failure.
     * Example with three scripts where the second fails: the first is marked executed, runScript
     * shows the failure, appliedScriptCount ends at 1, not 3, so no summary is shown, and the
     * buttons stay enabled because two scripts are still unapplied.
     */
    public void runAllScriptsAction(boolean showProgressBar) {
        Map<String, String> unappliedScripts = scriptsPanel.getUnappliedScripts();
        // An empty map returns before any dialog or executor task is created.
        if (unappliedScripts.isEmpty()) {
            app.showWrapNotification(msg.get("GenerateModelFromDbPage.allScriptsApplied"));
            return;
        }

        showProgressAction(showProgressBar, () -> {
            int appliedScriptCount = 0;
            for (Map.Entry<String, String> entry : unappliedScripts.entrySet()) {
                String name = entry.getKey();
                String code = entry.getValue();

                if (!runScript(name, code)) {
                    break;
                }
                appliedScriptCount++;
            }

            if (appliedScriptCount == unappliedScripts.size()) {
                app.showWrapNotification(msg.format("ScriptsPanel.allScriptsWasExecuted", unappliedScripts.size()));
            }

            // The button state is refreshed whether all scripts succeeded or not.
            app.accessSynchronously(() -> setRunScriptBtnEnabled(!scriptsPanel.getUnappliedScripts().isEmpty()));
        });
    }

    /**
     * Either runs action inline, where exceptions go to the caller, or queues it behind a modal
     * dialog that has no message, cannot be closed by the user and shows only a progress bar. In
     * the queued case a RuntimeException becomes a notification, and the finally block closes the
     * dialog on the UI thread even when the action fails.
     */
    private void showProgressAction(boolean showProgressBar, Runnable action) {
        if (showProgressBar) {
            OptionsDialog progressDialog = app.showConfirmDialog("", null);
            progressDialog.setWidth(300, Sizeable.Unit.PIXELS);
            progressDialog.setClosingHandle(false);
            progressDialog.showProgressBar();

            executor.submit(() -> {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    app.showWrapNotification(e.getMessage());
                } finally {
                    app.accessSynchronously(() -> {
                        progressDialog.hideProgressBar();
                        progressDialog.close();
                    });
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * Back starts hidden because the first step has nowhere to go back to; it appears from the
     * mapping step on.
     */
    private Button createBackBtn() {
        Button backBtn = new StudioButton(msg.get("GenerateModelFromDbPage.back"), FontAwesome.ARROW_LEFT);
        backBtn.setStyleName(ValoTheme.BUTTON_BORDERLESS);
        backBtn.setWidthUndefined();
        backBtn.setVisible(false);
        // Back and Next share one listener class, which tells them apart by the button that fired
        // the event.
        backBtn.addClickListener(new NavigationClickListener());
        return backBtn;
    }

    private Button createNextBtn() {
        Button nextBtn = new StudioButton(msg.get("GenerateModelFromDbPage.next"), FontAwesome.ARROW_RIGHT);
        nextBtn.setStyleName(ValoTheme.BUTTON_BORDERLESS);
        nextBtn.setWidthUndefined();
        nextBtn.addClickListener(new NavigationClickListener());
        return nextBtn;
    }

    @Override
    public String getPageCaption() {
        return msg.get("GenerateModelFromDbPage.caption");
    }

    @Override
    protected void apply(boolean close) {
        // The close flag is ignored; applying always goes through saveAll with no follow-up
        // action.
        saveAll(null);
    }

    /**
     * When Back is visible the model is still unsaved: after the user confirms (result 0), the
     * executor runs saveModel, then saveScripts, then hides Back, then the optional
     * confirmedAction on the worker thread. When Back is hidden, only the scripts are written, on
     * the calling thread and without a dialog. Because Back is hidden after a successful save, a
     * second save writes scripts only and does not add the same entities to the project again.
     */
    public void saveAll(@Nullable Runnable confirmedAction) {
        RdbmsStore selectedDataStore = selectTablesForMappingPanel.getSelectedDataStore();
        // The confirmation text shows the folder that ddlLoader will write the import scripts to
        // for the selected store.
        if (backBtn.isVisible()) {
            OptionsDialog optionsDialog = app.showConfirmDialog(
                    msg.format("GenerateModelFromDbPage.confirmSave",
                            ddlLoader.getDbImportScriptsPath(selectedDataStore)),
                    null
            );
            optionsDialog.setClosingHandle(false);
            optionsDialog.setListener(result -> {
                // Only result 0 starts the save; any other answer just closes the dialog.
                if (result == 0) {
                    optionsDialog.showProgressBar();

                    executor.submit(() -> {
                        try {

                            // The model is saved before the scripts, so an exception from
                            // saveModel stops the run before any script file is written.
                            saveModel();

                            console.println(msg.get("GenerateModelFromDbPage.modelCreated"));

                            saveScripts();

                            console.println(
                                    msg.format("GenerateModelFromDbPage.scriptsSaved",
                                            ddlLoader.getDbImportScriptsPath(selectedDataStore)));

                            app.accessSynchronously(() -> backBtn.setVisible(false));

                            // confirmedAction runs only if both saves finished without throwing,
                            // and it runs on the executor thread, not the UI thread.
                            if (confirmedAction != null) {
                                confirmedAction.run();
                            }
                        } catch (Exception e) {
                            // Any exception becomes a notification; Back stays visible because the
                            // step that hides it was skipped.
                            app.showWrapNotification(e.getMessage());
                        } finally {
                            app.accessSynchronously(() -> {
                                optionsDialog.hideProgressBar();
                                optionsDialog.close();
                            });
                        }
                    });
                } else {
                    optionsDialog.close();
                }
            });
        } else {
            saveScripts();
            console.println(
                    msg.format("GenerateModelFromDbPage.scriptsSaved",
                            ddlLoader.getDbImportScriptsPath(selectedDataStore)));
        }
    }

    /**
     * Writes every script held by scriptsPanel, applied or not, for the store chosen on the first
     * step.
     */
    private void saveScripts() {
        Map<String, String> updates = scriptsPanel.getAllScripts();
        ddlLoader.saveImportUpdates(updates, selectTablesForMappingPanel.getSelectedDataStore());
    }

    /**
     * Runs on the executor thread. For each mapped entity it builds a fresh project Entity, fills
     * its views, orders its attributes, generates its source, adds it to the project on the UI
     * thread and posts entity and attribute events. Standard screens are created only when the
     * screens step asked for them. The default view config is looked up before the loop, so a
     * module without any view config fails before any entity is added.
     */
    private void saveModel() {
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

        boolean createScreens = screensPanel.isCreateScreens();
        Module screenModule = screensPanel.getModule();
        String packageName = screensPanel.getPackage();
        MenuItem menu = screensPanel.getMenu();

        ViewConfig defaultViewConfig = getDefaultViewConfig();

        for (MappingEntity mappingEntity : scriptsPanel.getMappedEntities()) {
            Entity projectEntity = new Entity();
            // The event wraps projectEntity before it is filled and is posted with postIfChanged
            // only after the entity has joined the project.
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(projectEntity, this, true);

            // These calls change the mapping entity itself, so unmapped attributes are gone from
            // it before its data is copied.
            mappingEntity.fillDesignSupport();
            mappingEntity.removeUnmappedAttributes();
            projectEntity.copyFrom(mappingEntity);

            RdbmsStore selectedDataStore = selectTablesForMappingPanel.getSelectedDataStore();
            projectEntity.setDataStore(selectedDataStore);

            fillDefaultView(projectEntity);
            sortEntityAttribute(projectEntity);
            setSourceToEntity(projectEntity);

            // Runs after the template source is set and the attributes are sorted;
            // setSourceToEntity replaces the whole source string, so calling it later would
            // discard what this step produces.
            entitySourceParser.attributesToSource(projectEntity, true);

            app.accessSynchronously(() -> project.getEntities().add(projectEntity));

            entityChangeEvent.postIfChanged(eventEngine);

            // One AttributeChangeEvent is posted for each attribute left after unmapped ones were
            // removed.
            for (EntityAttribute attribute : projectEntity.getAttributes()) {
                AttributeChangeEvent attributeChangeEvent = new AttributeChangeEvent(attribute, this, projectEntity, true);
                eventEngine.post(attributeChangeEvent);
            }

            if (createScreens) {
                MappingEntity.StandardScreensType standardScreensType = mappingEntity.getStandardScreensType();
                // A null screens type is treated like NONE: no screens are created for that
                // entity.
                if (standardScreensType != null && standardScreensType != MappingEntity.StandardScreensType.NONE) {
                    screenCreator.createAndSaveStandardScreens(standardScreensType, projectEntity, screenModule, packageName, menu, defaultViewConfig);
                }
            }
        }

        // The project event is built before the loop and posted once, after all entities have been
        // added.
        projectChangeEvent.postIfChanged(eventEngine);
    }

    /**
     * Returns the global module's config whose file is named exactly views.xml; if none has that
     * name, the first in the set's iteration order is used, and an empty set throws
     * SilentException.
     */
    private ViewConfig getDefaultViewConfig() {
        Module.Global global = project.getModule(Module.Global.class);
        Set<ViewConfig> viewConfigs = global.getViewConfigForProjectModule();

        if (viewConfigs.isEmpty())
            throw new SilentException("Cannot find views.xml in '" + global.getName() + "' module");

        for (ViewConfig viewConfig : viewConfigs) {
            String fileName = viewConfig.getRealPath().getFileName().toString();
            if (fileName.equals("views.xml"))
                return viewConfig;
        }

        return viewConfigs.iterator().next();
    }

    private void sortEntityAttribute(Entity projectEntity) {
        // non-system attributes keep their order and go before system ones
        Collections.sort(projectEntity.getAttributes(), new Comparator<EntityAttribute>() {
            @Override
            public int compare(EntityAttribute o1, EntityAttribute o2) {
                // Collections.sort is stable, so returning 0 for two non-system attributes keeps
                // their order. Two system attributes, or a pair holding a null, fall through to
                // ObjectUtils.compare, which puts null first and otherwise uses natural order.
                // Example: [name, id(system), code, version(system)] becomes name, code, then id
                // and version in natural order.
                if (o1 != null && o2 != null && (!o1.isSystem() || !o2.isSystem())) {
                    if (!o1.isSystem() && !o2.isSystem())
                        return 0;

                    return o1.isSystem() ? 1 : -1;
                }

                return ObjectUtils.compare(o1, o2);
            }
        });
    }

    private void setSourceToEntity(Entity projectEntity) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("serialVersionUID", random.nextLong());
        binding.put("copyright", copyright);
        binding.put("classComment", classComment);

        String source = templateEngine.processString(newEntitySource, binding);
        projectEntity.setSource(source);
    }

    /**
     * The local and minimal views are computed on the calling thread; they are added to the entity
     * on the UI thread, with the base view added only when BaseProjectVersions.platform_6_7_plus
     * accepts the project's base projects group.
     */
    private void fillDefaultView(Entity entity) {
        View local = viewController.getLocal(entity);
        View minimal = viewController.getMinimal(entity);

        app.accessSynchronously(new Runnable() {
            @Override
            public void run() {
                entity.getViews().add(local);
                entity.getViews().add(minimal);

                if (BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
                    View base = viewController.getBase(entity);
                    entity.getViews().add(base);
                }
            }
        });
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        // The page has no tab sheet.
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * If the current panel refuses to commit, nothing changes. Going forward hands data on: the
     * selected tables' entities to mapping, only successfully mapped entities to screens, and the
     * screens panel's entities to scripts. Going back only swaps panels, so the data already held
     * by each panel stays.
     */
    private class NavigationClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            if (!activatePanel.commit()) {
                return;
            }

            Button button = event.getButton();
            if (button == nextBtn) {
                if (activatePanel == selectTablesForMappingPanel) {
                    content.removeComponent(selectTablesForMappingPanel);
                    content.addComponent(mappingPanel);
                    activatePanel = mappingPanel;
                    mappingPanel.setMappedEntities(selectTablesForMappingPanel.getMappedEntities());
                    // From this step on Back is visible, which also marks the model as unsaved for
                    // saveAll and confirmBeforeClose.
                    backBtn.setVisible(true);
                } else if (activatePanel == mappingPanel) {
                    List<MappingEntity> successfulMappedEntities = mappingPanel.getSuccessfulMappedEntities();

                    // The subscription check uses the number of successfully mapped entities; when
                    // it fails the wizard stays on the mapping step even though the commit
                    // succeeded.
                    if (!subscriptionUtils.canAddNewEntities(successfulMappedEntities.size())) {
                        return;
                    }

                    content.removeComponent(mappingPanel);
                    content.addComponent(screensPanel);
                    activatePanel = screensPanel;
                    screensPanel.setEntities(successfulMappedEntities);
                } else if (activatePanel == screensPanel) {
                    content.removeComponent(screensPanel);
                    content.addComponent(scriptsPanel);
                    activatePanel = scriptsPanel;
                    scriptsPanel.setMappedEntities(screensPanel.getMappedEntities());
                    // On the last step Next gives way to Save and the two script buttons.
                    nextBtn.setVisible(false);
                    saveBtn.setVisible(true);
                    runAllScriptsBtn.setVisible(true);
                    runScriptBtn.setVisible(true);
                }
            } else if (button == backBtn) {
                if (activatePanel == mappingPanel) {
                    content.removeComponent(mappingPanel);
                    content.addComponent(selectTablesForMappingPanel);
                    activatePanel = selectTablesForMappingPanel;
                    backBtn.setVisible(false);
                } else if (activatePanel == screensPanel) {
                    content.removeComponent(screensPanel);
                    content.addComponent(mappingPanel);
                    activatePanel = mappingPanel;
                } else if (activatePanel == scriptsPanel) {
                    content.removeComponent(scriptsPanel);
                    content.addComponent(screensPanel);
                    activatePanel = screensPanel;
                    nextBtn.setVisible(true);
                    saveBtn.setVisible(false);
                    runAllScriptsBtn.setVisible(false);
                    runScriptBtn.setVisible(false);
                }
            }

            // Called after every click that passed commit, including one that matched no branch,
            // so the current panel is re-activated either way.
            activatePanel.activate();

            if (activatePanel == scriptsPanel) {
                // On the scripts step both run buttons are enabled only when scriptsPanel reports
                // updates.
                Map<String, String> updates = scriptsPanel.getUpdates();
                setRunScriptBtnEnabled(!updates.isEmpty());
            }
            postHelpContextChangeEvent();
        }
    }

    /**
     * The two run buttons are always enabled or disabled together.
     */
    private void setRunScriptBtnEnabled(boolean enabled) {
        runScriptBtn.setEnabled(enabled);
        runAllScriptsBtn.setEnabled(enabled);
    }

    /**
     * An empty map does nothing. Otherwise the page jumps straight to the scripts step with the
     * given updates; Back is hidden, so saveAll only writes scripts and confirmBeforeClose allows
     * closing without asking.
     */
    public void setExistsUpdates(Map<String, String> updates) {
        if (!updates.isEmpty()) {
            content.removeAllComponents();
            content.addComponent(scriptsPanel);
            scriptsPanel.setUpdates(updates);
            activatePanel = scriptsPanel;
            backBtn.setVisible(false);
            saveBtn.setVisible(true);
            nextBtn.setVisible(false);
            runScriptBtn.setVisible(true);
            runAllScriptsBtn.setVisible(true);
            activatePanel.activate();
            postHelpContextChangeEvent();
        }
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    /**
     * Maps the current step to a help tab key; if no panel type matches, the tab is null.
     */
    public void postHelpContextChangeEvent() {
        String tab = null;
        if (activatePanel instanceof SelectTablesForMappingPanel) {
            tab = "select_tables";
        } else if (activatePanel instanceof MappingPanel) {
            tab = "mapping";
        } else if (activatePanel instanceof StandardScreensPanel) {
            tab = "screens";
        } else if (activatePanel instanceof ScriptsPanel) {
            tab = "scripts";
        }

        eventEngine.post(new HelpContextChangeEvent(this, "generate_model_page", tab, null));
    }

    /**
     * Returning true lets the page close at once: in read-only mode, on the first step with
     * nothing selected, or on the scripts step once Back is hidden. In any other case it shows a
     * confirm dialog and returns false, and a confirmed answer closes the page through
     * pageContainer.
     */
    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode())
            return true;

        if (activatePanel == selectTablesForMappingPanel) {
            List<MappingEntity> mappedEntities = selectTablesForMappingPanel.getSelectedEntities();
            if (mappedEntities.isEmpty()) {
                return true;
            }
        } else if (activatePanel == scriptsPanel && !backBtn.isVisible()) {
            return true;
        }

        app.showConfirmDialog(
                msg.get("GenerateModelFromDbPage.confirmBeforeCloseDesc"),
                confirmed -> {
                    if (confirmed) {
                        pageContainer.closePage(true);
                    }
                }
        );

        return false;
    }

    /**
     * A null store falls back to the project's main data store; any other store is cast to
     * RdbmsStore, so a store of another type throws ClassCastException here.
     */
    public void setDataStore(DataStore dataStore) {
        selectTablesForMappingPanel.setDataStore(dataStore == null ? project.getMainDataStore() : (RdbmsStore) dataStore);
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        return msg.get("LocalHistory.applyGenerateModelFromDb");
    }
}
