/*
 * Edits one screen through a tab sheet of five parts: properties, layout, data sources, XML and
 * controller. The page keeps three Screen objects: sourceScreen is the screen passed to
 * openScreen, editedScreen is the working object that parts commit into, and savedScreen is built
 * at opening and lets onFileChange decide whether a file change can be reloaded at once.
 * switchPart commits the active part before handing editedScreen to the next part. Saving runs
 * afterSave, then saveScreen, then doSave, which hands the edits to sourceScreen and posts change
 * and saved events on the event bus. Closing and external file changes are handled through
 * prompts.
 */
package com.telsaria.studio.ui.screendesigner;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.backend.m.LayoutSettings;
import com.telsaria.studio.backend.m.MetaService;
import com.telsaria.studio.backend.n.EditorSettings;
import com.telsaria.studio.backend.sd.ScreenDescriptor;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.events.ScreenReloadEvent;
import com.telsaria.studio.common.events.ScreenSavedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.FieldDiff;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.sd.binding.DatasourcePanel;
import com.telsaria.studio.ui.sd.controller.ControllerEditor;
import com.telsaria.studio.ui.sd.layout.EditorTools;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.xml.XmlEditorPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenDesignPage extends AbstractPage implements AccordionAware, SearchItemProvider, ExternalChangeAware {
    public static final String SCREEN_TYPE = "scr";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    /**
     * Built in openScreen from the opened screen; every part activates on it and commits into it,
     * and doSave passes it to sourceScreen.a.
     */
    private Screen editedScreen;
    /**
     * Built the same way as editedScreen in openScreen and never reassigned afterwards;
     * onFileChange compares it with editedScreen to decide on an instant reload.
     */
    private Screen savedScreen;
    /**
     * Replaced by a new ChangeSet over editedScreen in openScreen and after every doSave;
     * switchPart calls its a() before changing parts.
     */
    private ChangeSet changeTracker;

    private ScreenPropertiesPanel propertiesPanel;
    private ScreenLayoutDesigner layoutDesigner;
    private DatasourcePanel dataSourcesPanel;
    private XmlEditorPanel xmlPanel;
    /**
     * Chosen as the opening tab by openScreen when the controller is editable; while it is the
     * active part, getLocation points at the controller path.
     */
    ControllerEditor controllerPanel;
    private ScreenProcessor screenService;

    /**
     * Part that currently holds editedScreen. It starts as the properties panel, and switchPart
     * puts back the previous part if a switch fails.
     */
    private ScreenPart activePart;
    /**
     * Given the controller language, returns the SourceParser that openScreen uses to pick the
     * opening tab.
     */
    private final SourceParserFactory controllerValidator;
    private Screen sourceScreen;
    TabSheet tabSheet;
    boolean switchingTab; //prevents recursive switching tabs

    private boolean newScreen;
    /**
     * Set by onFileChange and cleared either inside app.accessSynchronously or by
     * onExternalChoice, which can run on other threads. While it is set, further file events are
     * ignored.
     */
    private volatile boolean reloading;
    /**
     * Flag passed to openScreen; it is exposed only through isReadOnly2, not through isReadOnly.
     */
    private boolean readOnly;
    /**
     * True only while openScreen runs, so switchPart lets the controller tab open without first
     * committing the current part.
     */
    private boolean opening;

    /**
     * Resolves layout settings from a project, a module name and a reference in getScreenResource.
     */
    private final MetaService pathResolver;

    public ScreenDesignPage(App app, Messages messages, Project project, PageNavigator pageNavigator,
                            ScreenPropertiesPanel propertiesPanel,
                            ScreenLayoutDesigner layoutDesigner,
                            DatasourcePanel datasourcesPanel,
                            XmlEditorPanel xmlPanel,
                            ControllerEditor controllerPanel,
                            EditorSettings settings,
                            ScreenProcessor screenService,
                            SourceParserFactory parserFactory,
                            MetaService metaService) {
        super(app, pageNavigator, messages, settings);
        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.layoutDesigner = layoutDesigner;
        this.dataSourcesPanel = datasourcesPanel;
        this.xmlPanel = xmlPanel;
        this.controllerPanel = controllerPanel;
        this.screenService = screenService;
        this.controllerValidator = parserFactory;
        this.pathResolver = metaService;

        // Adds OK, Apply and Diff in that order, ahead of the page's close button.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        TestIds.setComponentId(tabSheet, "tabSheetScreenPage");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesPanel, messages.a("ScreenDesignPage.properties"), null);
        tabSheet.addTab(layoutDesigner, messages.a("ScreenDesignPage.layout"), null);
        tabSheet.addTab(datasourcesPanel, messages.a("ScreenDesignPage.datasources"), null);
        tabSheet.addTab(xmlPanel, messages.a("ScreenDesignPage.xml"), null);
        tabSheet.addTab(controllerPanel, messages.a("ScreenDesignPage.controller"), null);

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1.0f);

        // Properties is the starting part, so openScreen activates it first even when it then
        // moves to another tab.
        activePart = propertiesPanel;

        // Registered only after all tabs have been added, so the selections made while adding them
        // reach no listener.
        tabSheet.addSelectedTabChangeListener(new TabSelectionListener(this));
    }

    /**
     * Every time the page is shown, the help context is refreshed for the tab that is currently
     * selected.
     */
    @Override
    public void onShow() {
        publishSelectedTab();
    }

    /**
     * Commits the active part through canSave, then deactivates it and activates part on
     * editedScreen. If any step throws, activePart goes back to the previous part, the sheet is
     * turned back to it, and it is activated again only if it had already been deactivated. If the
     * commit returns false, the sheet simply returns to the current part. Example: a validation
     * error in the properties panel when the layout tab is clicked leaves properties active and
     * selected.
     */
    void switchPart(ScreenPart part) {
        // can switch to controller editor on opening screen regardless of screen's controller state
        if ((opening && part == controllerPanel) || canSave()) {
            ScreenPart previous = activePart;
            boolean deactivated = false;
            try {
                // Runs before deactivate, so a throw here leaves deactivated false and the
                // previous part is not activated a second time.
                this.changeTracker.a();

                this.activePart.deactivate();
                deactivated = true;
                this.activePart = part;
                this.activePart.activate(this, editedScreen);
                this.activePart.openingFocus();
                publishSelectedTab();
            } catch (Exception e) {
                this.activePart = previous;
                if (deactivated) {
                    previous.activate(this, editedScreen);
                }
                // Puts the sheet back on the previous part so the visible tab matches activePart
                // again.
                restoreTab(previous);
            }
        } else {
            restoreTab(this.activePart);
        }
    }

    /**
     * switchingTab is cleared in finally, so it never stays set after this call returns or throws.
     */
    private void restoreTab(ScreenPart tab) {
        switchingTab = true;
        try {
            tabSheet.setSelectedTab(tab);
        } finally {
            switchingTab = false;
        }
    }

    public Screen getSourceScreen() {
        return sourceScreen;
    }

    public Screen getEditedScreen() {
        return editedScreen;
    }

    public ScreenPart getActivePart() {
        return activePart;
    }

    /**
     * Sets opening for the whole call, stores the screen and both flags, builds editedScreen and
     * savedScreen, and starts a fresh ChangeSet. The current part is activated first; for an
     * existing screen the tab then moves to controller or layout. opening is cleared in finally,
     * so an exception cannot leave switchPart skipping its commit check.
     */
    public void openScreen(Screen screen, boolean isNew, boolean readOnly) {
        opening = true;
        try {
            this.sourceScreen = screen;
            this.newScreen = isNew;
            this.readOnly = readOnly;

            // Two separate Screen instances are built from the same input, so parts working on
            // editedScreen never hold savedScreen itself.
            this.editedScreen = new Screen().a(screen);
            this.savedScreen = new Screen().a(screen);
            this.changeTracker = new ChangeSet(editedScreen);

            this.activePart.activate(this, editedScreen);
            this.activePart.openingFocus();

            if (!isNew) {
                // determine which tab to show
                SourceParser parser = controllerValidator.a(sourceScreen.getControllerLang());
                // The controller tab is picked when the controller is editable and parser.c on its
                // text with an empty string returns false; otherwise the layout tab is picked.
                if (sourceScreen.isControllerEditable() && !parser.c(sourceScreen.getController(), "")) {
                    tabSheet.setSelectedTab(controllerPanel); // will cause call of switchPart()
                    // Commits the controller panel into editedScreen right after the tab change,
                    // while opening is still true.
                    controllerPanel.commit(editedScreen);
                } else {
                    tabSheet.setSelectedTab(layoutDesigner);
                }
            }
        } finally {
            opening = false;
        }
    }

    /**
     * Needs openScreen to have run, because sourceScreen is null before then and this call would
     * throw NullPointerException.
     */
    public LayoutSettings getScreenResource() {
        return pathResolver.a(project, sourceScreen.getModule().getName(), sourceScreen.getReference());
    }

    public ScreenLayoutDesigner getLayoutDesigner() {
        return layoutDesigner;
    }

    public ScreenPropertiesPanel getPropertiesPanel() {
        return propertiesPanel;
    }

    /**
     * Refuses to save when another project screen shares the edited module, id and agent, showing
     * the id, the agent and the module name ("?" when the module is null). Otherwise it continues
     * to saveScreen with the same flag.
     */
    @Override
    protected void afterSave(boolean save) {
        if (!isUniqueScreenId()) {
            app.b(messages.a("ScreenDesignPage.uniqueScreenId",
                    new Object[]{editedScreen.getId(), editedScreen.getAgent(),
                            editedScreen.getModule() != null ? editedScreen.getModule().getName() : "?"}));
            return;
        }
        saveScreen(save);
    }

    /**
     * For a new screen whose descriptor file already exists, asks before overwriting, and
     * RewriteConfirmListener calls doSave only on confirmation; every other case saves at once.
     * isReadOnly is always false for a new screen, so the condition comes down to newScreen and
     * the file existing.
     */
    private void saveScreen(final boolean save) {
        final Path referencePath = editedScreen.getReferencePath();
        if (newScreen && !isReadOnly() && Files.exists(referencePath)) {
            app.a(messages.a("ScreenDesignPage.rewriteDescriptor", new Object[]{referencePath}),
                    new RewriteConfirmListener(this, save));
        } else {
            doSave(save);
        }
    }

    /**
     * Steps run in this order: reject a reference placed directly in the module root package,
     * clear a focus component that no longer exists, hand the edits to sourceScreen, register the
     * screen in its project if it is absent, post events, then renew the change tracker and clear
     * newScreen. save true goes on to pageManager.a(true); false shows the done notice.
     */
    final void doSave(boolean save) {
        String moduleRoot = project.getRootPackage() + "." + editedScreen.getModule().getName();
        String currentPackage = null;
        String referenceString = editedScreen.getReference();
        // Example: root package app and module web give moduleRoot app.web. Reference
        // app/web/main.xml gives currentPackage app.web, which matches and stops the save, while
        // app/web/order/main.xml gives app.web.order and passes. A reference with no slash, or
        // with a single leading slash, leaves currentPackage null.
        int i = referenceString.lastIndexOf('/');
        if (i > 0) {
            currentPackage = referenceString.substring(0, i).replace('/', '.');
        }
        if (Objects.equals(moduleRoot, currentPackage)) {
            app.b(messages.a("ScreenDesignPage.invalidScreenLocTitle"), messages.a("ScreenDesignPage.invalidScreenLocDesc"));
            return;
        }
        // A focus id that is not among the screen's component ids is set to null, and the screen
        // is passed to screenService.a; a null or empty id is left alone.
        if (!Strings.isNullOrEmpty(editedScreen.getFocusComponent())
                && !editedScreen.getComponentIds().contains(editedScreen.getFocusComponent())) {
            editedScreen.setFocusComponent(null);
            screenService.a(editedScreen);
        }

        // The event is created on sourceScreen before sourceScreen.a(editedScreen); f() is called
        // right after that step and again after the project step.
        ScreenChangedEvent screenEvent = new ScreenChangedEvent(sourceScreen, this);
        sourceScreen.a(editedScreen);
        screenEvent.f();

        // This local shadows the project field; it is the project reached through the screen's
        // module.
        Project project = sourceScreen.getModule().getProject();
        // When the project's list lacks this exact object, a screen matching on module, id,
        // reference and agent is searched for. A match is passed sourceScreen through a();
        // otherwise sourceScreen is added and the event gets a(true). Either way the project event
        // is sent through projectEvent.a(eventBus).
        if (!project.getScreens().contains(sourceScreen)) {
            ProjectChangeEvent projectEvent = new ProjectChangeEvent(project, this);
            Screen matchingScreen = null;
            for (Screen screen : project.getScreens()) {
                if (screen.getModule().equals(sourceScreen.getModule())
                        && screen.getId().equals(sourceScreen.getId())
                        && screen.getReference().equals(sourceScreen.getReference())
                        && screen.getAgent() == sourceScreen.getAgent()) {
                    matchingScreen = screen;
                    break;
                }
            }
            if (matchingScreen != null) {
                matchingScreen.a(sourceScreen);  // use original if found
            } else {
                project.a(sourceScreen);
                screenEvent.a(true);
            }
            projectEvent.a(eventBus);
        }
        screenEvent.f();
        // publish ScreenChanged event if needed
        if (screenEvent.a() || screenEvent.h()) {
            eventBus.c(screenEvent);
        }
        // The saved event is posted on every save, even when no change event was sent.
        publishScreenSaved(screenEvent);

        // After this, isUnchanged no longer returns false just for being new, and saveScreen no
        // longer asks about overwriting.
        this.changeTracker = new ChangeSet(this.editedScreen);
        this.newScreen = false;

        if (save) {
            pageManager.a(true);
        } else {
            showDone();
        }
    }

    /**
     * Layout settings are attached only when the designer has a non-blank present size or is in
     * preview mode; otherwise the event carries null. Example: a blank size with preview off gives
     * null, while preview on alone still creates settings holding the blank size.
     */
    private void publishScreenSaved(ScreenChangedEvent event) {
        String presentSize = layoutDesigner.getPresentSize();
        boolean previewMode = layoutDesigner.isPreviewMode();
        LayoutSettings layoutSettings = null;
        if (StringUtils.isNotBlank(presentSize) || previewMode) {
            layoutSettings = new LayoutSettings();
            layoutSettings.a(presentSize);
            layoutSettings.a(previewMode);
        }
        eventBus.c(new ScreenSavedEvent(
                layoutSettings,
                event));
    }

    /**
     * Commits the active part into editedScreen and returns its result. A validation failure shows
     * its message and returns false; other exceptions reach the caller, where switchPart and
     * isPageEnabled catch them.
     */
    @Override
    public boolean canSave() {
        try {
            return activePart.commit(editedScreen);
        } catch (InvalidValueException e) {
            app.b("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Checks every project screen except sourceScreen itself: module with equals, id and agent
     * with null-safe equals. The reference plays no part, and an empty project gives true.
     */
    private boolean isUniqueScreenId() {
        for (Screen screen : project.getScreens()) {
            if (screen != sourceScreen
                    && screen.getModule().equals(editedScreen.getModule())
                    && ObjectUtils.equals(screen.getId(), editedScreen.getId())
                    && ObjectUtils.equals(screen.getAgent(), editedScreen.getAgent())) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Builds two text diffs, for XML and controller, and four field diffs. For a new screen the
     * source side of XML, controller, module, reference and id is null, so those are compared
     * against nothing, while multipleOpen always compares both sides. The window opens only if it
     * reports a change; otherwise the no-changes notice is shown.
     */
    @Override
    protected void onDiff() {
        DiffItem xmlDiff = new DiffItem(sourceScreen.getReference(), editedScreen.getReference(),
                newScreen ? null : sourceScreen.getXml(),
                editedScreen.getXml(),
                messages.a("ScreenDesignPage.xml")
        );
        DiffItem controllerDiff = new DiffItem(sourceScreen.getControllerPath().toString(), editedScreen.getControllerPath().toString(),
                newScreen ? null : sourceScreen.getController(),
                editedScreen.getController(),
                messages.a("ScreenDesignPage.controller")
        );
        FieldDiff moduleDiff = new FieldDiff(messages.a("ScreenDesignPage.module"),
                        newScreen ? null : sourceScreen.getModule(), editedScreen.getModule());
        FieldDiff referenceDiff = new FieldDiff(messages.a("ScreenDesignPage.reference"),
                        newScreen ? null : sourceScreen.getReference(), editedScreen.getReference());
        FieldDiff idDiff = new FieldDiff(messages.a("ScreenDesignPage.id"),
                        newScreen ? null : sourceScreen.getId(), editedScreen.getId());
        FieldDiff multipleOpenDiff = new FieldDiff(messages.a("ScreenDesignPage.multipleOpen"),
                        sourceScreen.getMultipleOpen(), editedScreen.getMultipleOpen());

        DiffWindow diffWindow = new DiffWindow(Arrays.asList(xmlDiff, controllerDiff),
                Arrays.asList(moduleDiff, referenceDiff, idDiff, multipleOpenDiff));
        if (diffWindow.isChanged()) {
            app.a(diffWindow);
        } else {
            showNoChanges();
        }
    }

    /**
     * Returns whether the edits match the source screen, as decided by isUnchanged, not the
     * readOnly flag given to openScreen.
     */
    @Override
    public boolean isReadOnly() {
        return isUnchanged(sourceScreen);
    }

    /**
     * A new screen always counts as changed. Non-blank XML on both sides goes through the same
     * StudioXml round trip before comparing; blank XML is compared as is.
     */
    private boolean isUnchanged(Screen sourceScreen) {
        if (newScreen) {
            return false;
        }
        String sourceXml = sourceScreen.getXml();
        if (StringUtils.isNotBlank(sourceXml)) {
            sourceXml = StudioXml.a(StudioXml.d(sourceXml), project);
        }
        String editedXml = editedScreen.getXml();
        if (StringUtils.isNotBlank(editedXml)) {
            editedXml = StudioXml.a(StudioXml.d(editedXml), project);
        }
        // XML and controller text go through isSameText; module, reference, id and multipleOpen
        // use equals; agent is compared with ==.
        return isSameText(sourceXml, editedXml)
                && isSameText(sourceScreen.getController(), editedScreen.getController())
                && Objects.equals(sourceScreen.getModule(), editedScreen.getModule())
                && Objects.equals(sourceScreen.getReference(), editedScreen.getReference())
                && Objects.equals(sourceScreen.getId(), editedScreen.getId())
                && Objects.equals(sourceScreen.getMultipleOpen(), editedScreen.getMultipleOpen())
                && sourceScreen.getAgent() == editedScreen.getAgent();
    }

    @Override
    public String getCaption() {
        return messages.a("ScreenDesignPage.caption");
    }

    /**
     * Returns true when the page may close at once and false when a dialog decides. It closes at
     * once when app.f() is true, when shouldAskBeforeClosing(project) is false (after a
     * nothing-saved notice), when the commit succeeds with no changes, or when the commit throws.
     * A successful commit with changes opens the four-option prompt; a failed commit opens the
     * discard prompt.
     */
    @Override
    public boolean isPageEnabled() {
        if (app.f()) {
            return true;
        }
        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }
        boolean commitSuccessful = false;
        try {
            if (canSave()) {
                commitSuccessful = true;
                if (isReadOnly()) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }
        if (commitSuccessful) {
            Map diffs = getExternalChangeOptions();
            // The button order gives the indices ClosePromptListener acts on: 0 don't save, 1
            // save, 2 show diff, 3 cancel, which only records the ask-before-closing choice.
            app.a(
                    messages.a("ScreenDesignPage.closeTitle"),
                    messages.a("ScreenDesignPage.modified"),
                    new String[]{
                            messages.a(Messages.Common.DONT_SAVE),
                            messages.a(Messages.Common.SAVE),
                            messages.a("showDiff"),
                            messages.a(Messages.Common.CANCEL)},
                    diffs,
                    new ClosePromptListener(this, diffs));
        } else {
            // Discard is index 0, the only option CloseErrorListener closes on; cancel is 1.
            app.a(
                    messages.a("ScreenDesignPage.closeTitle"),
                    messages.a("ScreenDesignPage.errorOnCommit"),
                    new String[]{messages.a("ScreenDesignPage.closeDiscard"), messages.a(Messages.Common.CANCEL)},
                    new CloseErrorListener(this)
            );
        }
        return false;
    }

    @Override
    public String getPageId() {
        return SCREEN_TYPE;
    }

    /**
     * Ignores events before a screen is opened and while a reload is pending. Each source file is
     * compared with the changed path by Files.isSameFile. On the first match, reloading is set and
     * the rest runs inside app.accessSynchronously. An IOException from the comparison, for
     * example when a path no longer exists, is only logged, and the next file is tried.
     */
    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (sourceScreen == null || reloading)
            return;

        for (Path path : sourceScreen.getSourceFiles()) {
            try {
                if (Files.isSameFile(path, event.a())) {
                    log.debug("A screen part is changed externally: " + path);
                    reloading = true;
                    app.accessSynchronously(() -> {
                        // Reloads at once only when the file was not deleted, it is the descriptor
                        // at the reference path, the active part commits, and editedScreen still
                        // matches savedScreen. Otherwise checkExternalChanges runs and reloading
                        // stays set; onExternalChoice clears it.
                        if (event.b() != FileChangeEvent.Type.DELETE
                                && Objects.equals(path, sourceScreen.getReferencePath()) && canSave() && isUnchanged(savedScreen)) {
                            // reload unchanged page instantly
                            closeModalWindows();
                            reload();
                            reloading = false;
                        } else {
                            checkExternalChanges();
                        }
                    });
                    // One matching file is enough, so the remaining paths are not compared.
                    break;
                }
            } catch (IOException e) {
                log.debug("onFileChange(): " + e.toString());
            }
        }
    }

    /**
     * Clears reloading whatever option was chosen, so later file events are handled again.
     */
    @Override
    protected void onExternalChoice(int option) {
        reloading = false;
    }

    /**
     * Schedules a ReloadTask inside app.accessSynchronously when the payload is a ScreenDescriptor
     * or ScreenFactory and g().a("screens") returns true.
     */
    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        Object payload = event.e();
        if ((payload instanceof ScreenDescriptor || payload instanceof ScreenFactory) &&
                event.g().a("screens")) {
            app.accessSynchronously(new ReloadTask(this));
        }
    }

    /**
     * Posts a help context for "screen_page" with the key of the selected tab; a tab that is none
     * of the five panels posts a null key.
     */
    private void publishSelectedTab() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == layoutDesigner) {
            tab = "layout";
        } else if (tabSheet.getSelectedTab() == dataSourcesPanel) {
            tab = "datasources";
        } else if (tabSheet.getSelectedTab() == xmlPanel) {
            tab = "xml";
        } else if (tabSheet.getSelectedTab() == controllerPanel) {
            tab = "controller";
        }
        eventBus.c(new HelpContextChangeEvent(this, "screen_page",tab, null));
    }

    public NavigationListener createControllerNavigator() {
        return new ControllerNavigator(this);
    }

    /**
     * Depends only on newScreen, so an existing screen with edits reports false here; doSave sets
     * newScreen to false.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return newScreen;
    }

    /**
     * Does nothing before openScreen. The event records whether the palette sits on the left, but
     * only when the designer has editor tools.
     */
    @Override
    public void reload() {
        if (sourceScreen == null) return;
        ScreenReloadEvent event = new ScreenReloadEvent(sourceScreen);
        EditorTools editorTools = layoutDesigner.getEditorTools();
        if (editorTools != null) {
            event.a(editorTools.getPalettePosition() == EditorTools.PalettePosition.LEFT);
        }
        eventBus.c(event);
    }

    /**
     * Does nothing while the designer has no editor tools.
     */
    public void togglePalette(boolean open) {
        EditorTools editorTools = layoutDesigner.getEditorTools();
        if (editorTools != null) {
            editorTools.togglePalette(open, true);
        }
    }

    /**
     * Looks up the navigator content from the app, selects it when an accordion is given, and
     * removes sourceScreen from it even when the accordion is null.
     */
    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        AbstractNavigatorContent content = app.a(AbstractNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(content);
        }
        content.remove(sourceScreen);
    }

    @Override
    public String toString() {
        return "ScreenDesignPage{" +
                "@" + Integer.toHexString(hashCode()) + ", " +
                "screen=" + sourceScreen + '}';
    }

    /**
     * Points at the controller file while the controller panel is active; otherwise it points at
     * the path the module's a() gives for the edited reference.
     */
    @Nullable
    @Override
    protected PageLocation getLocation() {
        if (activePart == controllerPanel) {
            return new PageLocation(this, editedScreen.getControllerPath());
        }
        return new PageLocation(this, editedScreen.getModule().a(editedScreen.getReference()));
    }

    public boolean isReadOnly2() {
        return readOnly;
    }

    /**
     * Message text built from the object kind "screen" and the source screen's toString.
     */
    @Nullable
    @Override
    protected String getEventPayload() {
        return messages.a("LocalHistory.applyObject", new Object[]{"screen", sourceScreen.toString()});
    }

    /**
     * Returns null while the screen is not in the project's list, as with a new screen before its
     * first save; the id fills both of the first two arguments.
     */
    @Override
    public SearchItem getSearchItem() {
        if (project.getScreens().contains(sourceScreen)) {
            return new SearchItem(sourceScreen.getId(), sourceScreen.getId(), SearchItem.Type.SCREEN);
        }
        return null;
    }
}
