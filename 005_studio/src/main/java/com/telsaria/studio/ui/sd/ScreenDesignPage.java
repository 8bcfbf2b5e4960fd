/*
 * Edits one screen through five tabbed panels that all work on a private copy (editedScreen) of
 * the real screen, then writes that copy back on apply. setScreen must run before any tab switch
 * or apply, because it creates the copy, a second snapshot (initScreen) and the Changes tracker.
 * Switching tabs commits the active panel into the copy, deactivates it and activates the new one,
 * reselecting the old tab if the commit fails. Applying checks id uniqueness and location, copies
 * the edit into the real screen, adds it to the project when new, and posts screen, project and
 * settings events. External file changes and screen reloads lead to a silent reopen or a prompt.
 */
package com.telsaria.studio.ui.sd;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.backend.sd.RegisteredScreensLoader;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.ScreenSettings;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToScreenEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenSettingsEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.screendesigner.CloseErrorListener;
import com.telsaria.studio.ui.screendesigner.ClosePromptListener;
import com.telsaria.studio.ui.screennavigator.ScreenTabChangeListener;
import com.telsaria.studio.ui.screennavigator.ScreenReloadTask;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.sd.controller.ScreenControllerPanel;
import com.telsaria.studio.ui.sd.ds.DatasourcesPanel;
import com.telsaria.studio.ui.sd.layout.EditorTools;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.xml.ScreenXmlPanel;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenDesignPage extends AbstractPage implements ReopenPage, NavigablePage, PageHistory {

    /**
     * Returned by getName as this page's name.
     */
    public static final String NAME = "scr";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    /**
     * editedScreen is the working copy that panels commit into. initScreen is a snapshot of the
     * screen as loaded, which onFileChange compares against.
     */
    private Screen editedScreen;
    private Screen initScreen;

    /**
     * Tracks changes on editedScreen. It is collected on each tab switch and replaced with a fresh
     * tracker after every apply.
     */
    private Changes editedScreenChanges;

    private ScreenPropertiesPanel propertiesPanel;
    private ScreenLayoutDesigner layoutDesigner;
    private DatasourcesPanel datasourcesPanel;
    private ScreenXmlPanel xmlPanel;
    public ScreenControllerPanel controllerPanel;

    private ScreenXmlParser xmlParser;
    private ScreenDesignPanel activePanel;

    private final SourceParserFactory sourceParserFactory;

    /**
     * The real screen being edited. It stays untouched until _apply copies editedScreen into it.
     */
    private Screen screen;

    private TabSheet tabSheet;

    /**
     * Set only while backToPreviousTab reselects a tab from code.
     */
    public boolean disableTabListener;

    /**
     * Stays true until the first successful _apply. While true, notChanged returns false and the
     * diff shows no original side.
     */
    private boolean isNew;

    /**
     * Set when an external change to a screen file starts being handled and cleared when the
     * external-change dialog closes. Meanwhile, further file events are ignored. It is written
     * both in the event handler and inside accessSynchronously, and volatile makes those writes
     * visible across threads.
     */
    private volatile boolean fileChangeProcessing;

    private boolean isExtended;

    /**
     * True only during setScreen. It lets activatePanel switch to the controller tab without
     * committing the active panel first.
     */
    private boolean activating;

    private final ProjectStudioSettings studioSettings;

    public ScreenDesignPage(App app, Messages msg, Project project,
                            PageContainer pageContainer,
                            ScreenPropertiesPanel propertiesPanel,
                            ScreenLayoutDesigner layoutDesigner,
                            DatasourcesPanel datasourcesPanel,
                            ScreenXmlPanel xmlPanel,
                            ScreenControllerPanel controllerPanel,
                            StatManager statManager,
                            ScreenXmlParser xmlParser,
                            SourceParserFactory sourceParserFactory,
                            ProjectStudioSettings studioSettings) {
        super(app, pageContainer, msg, statManager);

        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.layoutDesigner = layoutDesigner;
        this.datasourcesPanel = datasourcesPanel;
        this.xmlPanel = xmlPanel;
        this.controllerPanel = controllerPanel;
        this.xmlParser = xmlParser;
        this.sourceParserFactory = sourceParserFactory;
        this.studioSettings = studioSettings;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        addButtonToCaption(createShowDiffButton());

        // Tabs are added in this order, and the first one, the properties panel, matches the
        // initial activePanel set below.
        tabSheet = new TabSheet();
        DebugIdHelper.setDebugId(tabSheet, "tabSheetScreenPage");

        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPanel, msg.get("ScreenDesignPage.properties"), null);
        tabSheet.addTab(layoutDesigner, msg.get("ScreenDesignPage.layout"), null);
        tabSheet.addTab(datasourcesPanel, msg.get("ScreenDesignPage.datasources"), null);
        tabSheet.addTab(xmlPanel, msg.get("ScreenDesignPage.xml"), null);
        tabSheet.addTab(controllerPanel, msg.get("ScreenDesignPage.controller"), null);

        content.addComponent(tabSheet);
        content.setExpandRatio(tabSheet, 1);

        activePanel = propertiesPanel;
        // The listener is registered after the tabs are added, so the initial selection does not
        // reach it.
        tabSheet.addSelectedTabChangeListener(new ScreenTabChangeListener(this));
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    /**
     * Parsed as (activating && panel == controllerPanel) || commit(). During setScreen, a switch
     * to the controller skips committing the active panel, and otherwise the active panel must
     * commit successfully. In both cases the copy's changes are collected before the old panel is
     * deactivated.
     */
    public void activatePanel(ScreenDesignPanel panel) {
        if (activating && panel == controllerPanel || commit()) {
            ScreenDesignPanel prevPanel = activePanel;
            boolean deactivated = false;
            try {
                editedScreenChanges.collect();
                activePanel.deactivate();
                deactivated = true;
                activePanel = panel;
                activePanel.activate(this, editedScreen);
                activePanel.openingFocus();
                postHelpContextChangeEvent();
            } catch (Exception e) {
                activePanel = prevPanel;
                if (deactivated) {
                    prevPanel.activate(this, editedScreen);
                }
                backToPreviousTab(prevPanel);
            }
        } else {
            // The commit was refused, so the tab selection is put back on the panel still active.
            backToPreviousTab(activePanel);
        }
    }

    /**
     * The flag is reset in finally so that a failing setSelectedTab cannot leave tab handling
     * disabled.
     */
    private void backToPreviousTab(ScreenDesignPanel prevPanel) {
        disableTabListener = true;
        try {
            tabSheet.setSelectedTab(prevPanel);
        } finally {
            disableTabListener = false;
        }
    }

    public Screen getScreen() {
        return screen;
    }

    public Screen getEditedScreen() {
        return editedScreen;
    }

    public ScreenDesignPanel getActivePanel() {
        return activePanel;
    }

    /**
     * Two independent copies are made. One is for editing, and the other is for checking later
     * whether the user edited anything. For an existing screen whose controller is editable but
     * fails to parse, the controller tab is selected and committed into the copy. Otherwise, the
     * layout tab opens. New screens stay on the properties tab.
     */
    public void setScreen(Screen screen, boolean isNew, boolean extended) {
        activating = true;
        try {
            this.screen = screen;
            this.isNew = isNew;
            this.isExtended = extended;
            editedScreen = new Screen().copyFrom(screen);
            initScreen = new Screen().copyFrom(screen);
            editedScreenChanges = new Changes(editedScreen);
            activePanel.activate(this, editedScreen);
            activePanel.openingFocus();
            if (!isNew) {
                SourceParser sourceParser = sourceParserFactory.getSourceParser(screen.getControllerLang());
                if (screen.isControllerEditable() && !sourceParser.isValid(screen.getController(), "")) {
                    tabSheet.setSelectedTab(controllerPanel);
                    controllerPanel.commit(editedScreen);
                } else {
                    tabSheet.setSelectedTab(layoutDesigner);
                }
            }
        } finally {
            activating = false;
        }
    }

    public ScreenSettings getScreenSettings() {
        // Settings are looked up by project, module name and screen reference, which makes this
        // depend on setScreen having set screen.
        return studioSettings.getScreenSettings(project, screen.getModule().getName(), screen.getReference());
    }

    public ScreenLayoutDesigner getLayoutDesigner() {
        return layoutDesigner;
    }

    public ScreenPropertiesPanel getPropertiesPanel() {
        return propertiesPanel;
    }

    @Override
    public void apply(boolean close) {
        // The id check runs first, and the file-exists prompt, if any, follows only when it
        // passes. The module name falls back to "?" when editedScreen has no module.
        if (!checkScreenId()) {
            app.showWrapNotification(
                    msg.format("ScreenDesignPage.uniqueScreenId",
                            editedScreen.getId(),
                            editedScreen.getAgent(),
                            editedScreen.getModule() != null ?
                                    editedScreen.getModule().getName() : "?"));
            return;
        }

        checkFileExists(close);
    }

    /**
     * Asks before overwriting an existing descriptor file when saving a new screen. Because
     * notChanged() returns false whenever isNew is true, the prompt depends in practice on isNew
     * and the file existing.
     */
    private void checkFileExists(boolean close) {
        Path referencePath = editedScreen.getReferencePath();
        if (isNew && !notChanged() && Files.exists(referencePath)) {
            app.showConfirmDialog(
                    msg.format("ScreenDesignPage.rewriteDescriptor", referencePath),
                    new ConfirmListener() {
                        @Override
                        public void onClose(boolean confirmed) {
                            if (confirmed) {
                                // On cancel, nothing is saved and the page stays open with its
                                // edits.
                                _apply(close);
                            }
                        }
                    });
        } else {
            _apply(close);
        }
    }

    /**
     * Rejects a descriptor placed directly in the module's main package. For example, root package
     * "app", module "core" and reference "app/core/main.xml" give "app.core" on both sides, so the
     * save is refused. A reference with no slash, or only a leading one, gives screenPack null,
     * which never matches.
     */
    private void _apply(boolean close) {
        String mainMsgPack = project.getRootPackage() + "." + editedScreen.getModule().getName();

        String screenRef = editedScreen.getReference();
        String screenPack = null;
        int idx = screenRef.lastIndexOf('/');
        if (idx > 0) {
            screenPack = screenRef.substring(0, idx).replace('/', '.');
        }

        if (Objects.equals(mainMsgPack, screenPack)) {
            app.showWrapNotification(msg.get("ScreenDesignPage.invalidScreenLocTitle"),
                    msg.get("ScreenDesignPage.invalidScreenLocDesc"));
            return;
        }

        // A focus component that no longer names an existing component id is cleared. The XML is
        // then regenerated from the attributes so that it drops the cleared value too.
        if (!Strings.isNullOrEmpty(editedScreen.getFocusComponent())
                && !editedScreen.getComponentIds().contains(editedScreen.getFocusComponent())) {
            editedScreen.setFocusComponent(null);
            xmlParser.attributesToXml(editedScreen);
        }

        // The event is built from screen before copyFrom overwrites it, and its changes are
        // collected after the copy.
        ScreenChangeEvent screenChangeEvent = new ScreenChangeEvent(screen, this);

        screen.copyFrom(editedScreen);

        // collect changes
        screenChangeEvent.collectChanges();

        // Takes the project from the screen's module, shadowing the field.
        Project project = screen.getModule().getProject();
        // This runs only for a screen not yet in the project list. A listed screen with the same
        // module, id, reference and agent is updated in place. Otherwise, the screen is added and
        // the event is marked as a new screen.
        if (!project.getScreens().contains(screen)) {
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

            Screen sameScreen = null;
            // Check if other screen exist with same module, id, ref and agent
            for (Screen aScreen : project.getScreens()) {
                if (aScreen.getModule().equals(screen.getModule())
                        && aScreen.getId().equals(screen.getId())
                        && aScreen.getReference().equals(screen.getReference())
                        && aScreen.getAgent() == screen.getAgent()
                        ) {
                    sameScreen = aScreen;
                    break;
                }
            }

            if (sameScreen != null) {
                sameScreen.copyFrom(screen);
            } else {
                project.addScreen(screen);
                screenChangeEvent.setNewScreen(true);
            }
            // The project event is posted only when the registration changed the project.
            projectChangeEvent.postIfChanged(eventEngine);
        }

        // collect changes again
        screenChangeEvent.collectChanges();

        // The screen event is posted only for a new screen or when changes were found.
        if (screenChangeEvent.isNewScreen() || screenChangeEvent.hasChanges()) {
            eventEngine.post(screenChangeEvent);
        }

        saveScreenSettings(screenChangeEvent);

        // A fresh tracker and isNew false make later comparisons treat the applied state as the
        // baseline.
        editedScreenChanges = new Changes(editedScreen);

        isNew = false;

        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    /**
     * Settings are always posted, with null when there is nothing to keep. A present size of ""
     * with preview mode off gives null, while preview mode on gives settings with an empty size.
     */
    private void saveScreenSettings(ScreenChangeEvent screenChangeEvent) {
        String presentSize = layoutDesigner.getPresentSize();
        boolean previewMode = layoutDesigner.isPreviewMode();
        ScreenSettings screenSettings = null;
        if (StringUtils.isNotBlank(presentSize) || previewMode) {
            screenSettings = new ScreenSettings();
            screenSettings.setPresentSize(presentSize);
            screenSettings.setPreviewMode(previewMode);
        }
        eventEngine.post(new ScreenSettingsEvent(screenSettings, screenChangeEvent));
    }

    @Override
    public boolean commit() {
        try {
            return activePanel.commit(editedScreen);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Fails when any other screen object in the project, compared by identity, shares module, id
     * and agent with the edit. ObjectUtils.equals treats two nulls as equal. The reference is not
     * part of this check.
     */
    private boolean checkScreenId() {
        for (Screen projectScreen : project.getScreens()) {
            if (projectScreen != screen &&
                    projectScreen.getModule().equals(editedScreen.getModule()) &&
                    ObjectUtils.equals(projectScreen.getId(), editedScreen.getId()) &&
                    ObjectUtils.equals(projectScreen.getAgent(), editedScreen.getAgent())) {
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

    @Override
    public void showDiff() {
        TextDiffWindow.SourceInfo descriptorSourceInfo = new TextDiffWindow.SourceInfo(
                screen.getReference(),
                editedScreen.getReference(),
                isNew ? null : screen.getXml(),
                editedScreen.getXml(),
                msg.get("ScreenDesignPage.xml"));

        TextDiffWindow.SourceInfo controllerSourceInfo = new TextDiffWindow.SourceInfo(
                screen.getControllerPath().toString(),
                editedScreen.getControllerPath().toString(),
                isNew ? null : screen.getController(),
                editedScreen.getController(),
                msg.get("ScreenDesignPage.controller"));

        TextDiffWindow.Other moduleOther = new TextDiffWindow.Other(
                msg.get("ScreenDesignPage.module"),
                isNew ? null : screen.getModule(),
                editedScreen.getModule()
        );

        TextDiffWindow.Other refOther = new TextDiffWindow.Other(
                msg.get("ScreenDesignPage.reference"),
                isNew ? null : screen.getReference(),
                editedScreen.getReference()
        );

        TextDiffWindow.Other idOther = new TextDiffWindow.Other(
                msg.get("ScreenDesignPage.id"),
                isNew ? null : screen.getId(),
                editedScreen.getId()
        );

        TextDiffWindow.Other multipleOpenOther = new TextDiffWindow.Other(
                msg.get("ScreenDesignPage.multipleOpen"),
                screen.getMultipleOpen(),
                editedScreen.getMultipleOpen()
        );

        TextDiffWindow textDiffWindow = new TextDiffWindow(Arrays.asList(descriptorSourceInfo, controllerSourceInfo),
                Arrays.asList(moduleOther, refOther, idOther, multipleOpenOther));

        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean notChanged() {
        return notChanged(screen);
    }

    /**
     * Both XML texts are parsed and printed again with the project, so formatting-only differences
     * do not count. Blank XML is compared as is. actualScreen is either screen or, from
     * onFileChange, initScreen.
     */
    private boolean notChanged(Screen actualScreen) {
        if (isNew) {
            return false;
        }

        String screenXml = actualScreen.getXml();
        if (StringUtils.isNotBlank(screenXml)) {
            screenXml = StudioXml.print(StudioXml.parse(screenXml), project);
        }

        String editedScreenXml = editedScreen.getXml();
        if (StringUtils.isNotBlank(editedScreenXml)) {
            editedScreenXml = StudioXml.print(StudioXml.parse(editedScreenXml), project);
        }

        return equalsSource(screenXml, editedScreenXml) &&
                equalsSource(actualScreen.getController(), editedScreen.getController()) &&
                Objects.equals(actualScreen.getModule(), editedScreen.getModule()) &&
                Objects.equals(actualScreen.getReference(), editedScreen.getReference()) &&
                Objects.equals(actualScreen.getId(), editedScreen.getId()) &&
                Objects.equals(actualScreen.getMultipleOpen(), editedScreen.getMultipleOpen()) &&
                actualScreen.getAgent() == editedScreen.getAgent();
    }

    @Override
    public String getPageCaption() {
        return msg.get("ScreenDesignPage.caption");
    }

    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode()) {
            return true;
        }

        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        // A failing commit counts as "not committed" and leads to the discard/cancel dialog. A
        // thrown exception is logged and the page is allowed to close.
        boolean committed = false;
        try {
            if (commit()) {
                if (notChanged()) {
                    return true;
                }
                committed = true;
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // Committed but changed: don't save, save, show diff or cancel, with do-not-show options.
        // Commit refused: only discard or cancel.
        if (committed) {
            final Map<String, Boolean> options = getDoNotShowBooleanValues();
            app.showOptionsDialog(
                    msg.get("ScreenDesignPage.closeTitle"),
                    msg.get("ScreenDesignPage.modified"),
                    new String[]{msg.get(Messages.Common.DONT_SAVE), msg.get(Messages.Common.SAVE),
                            msg.get("showDiff"), msg.get(Messages.Common.CANCEL)},
                    options,
                    new ClosePromptListener(this, options)
            );
        } else {
            app.showOptionsDialog(
                    msg.get("ScreenDesignPage.closeTitle"),
                    msg.get("ScreenDesignPage.errorOnCommit"),
                    new String[]{msg.get("ScreenDesignPage.closeDiscard"), msg.get(Messages.Common.CANCEL)},
                    new CloseErrorListener(this)
            );
        }
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (screen != null && !fileChangeProcessing) {
            for (Path path : screen.getSourceFiles()) {
                try {
                    if (Files.isSameFile(path, event.getPath())) {
                        log.debug("A screen part is changed externally: " + path);
                        fileChangeProcessing = true;
                        app.accessSynchronously(() -> {
                            if (event.getType() != FileChangeEvent.Type.DELETE &&
                                    Objects.equals(path, screen.getReferencePath()) &&
                                    commit() && notChanged(initScreen)) {
                                closePageAndModalWindow();
                                reopen();
                            } else {
                                showExternalChangeDialog();
                            }
                        });
                        break;
                    }
                } catch (IOException e) {
                    log.debug("onFileChange(): " + e.toString());
                }
            }
        }
    }

    @Override
    protected void beforeCloseExternalChangeDialog(int result) {
        fileChangeProcessing = false;
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Object obj = event.getSource();
        if (((obj instanceof RegisteredScreensLoader) || (obj instanceof ScreenLoader))
                && event.getChanges().isChanged("screens")) {
            app.accessSynchronously(new ScreenReloadTask(this));
        }
    }

    /**
     * Maps the selected tab to a help topic. The topic stays null if no known panel is selected.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel)
            tab = "properties";
        else if (tabSheet.getSelectedTab() == layoutDesigner)
            tab = "layout";
        else if (tabSheet.getSelectedTab() == datasourcesPanel)
            tab = "datasources";
        else if (tabSheet.getSelectedTab() == xmlPanel)
            tab = "xml";
        else if (tabSheet.getSelectedTab() == controllerPanel)
            tab = "controller";

        eventEngine.post(new HelpContextChangeEvent(this, "screen_page", tab, null));
    }

    /**
     * A new decorator is returned on each call. It routes navigation through the controller tab.
     */
    public CodeNavigator getCodeNavigator() {
        return new CodeNavigatorDecorator();
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void reopen() {
        if (screen == null) {
            return;
        }

        GoToScreenEvent event = new GoToScreenEvent(screen);
        EditorTools editorTools = layoutDesigner.getEditorTools();
        if (editorTools != null) {
            event.setPaletteToLeft(editorTools.getPalettePosition() == EditorTools.PalettePosition.LEFT);
        }
        eventEngine.post(event);
    }

    /**
     * Detach / attach the palette
     */
    public void togglePalette(boolean detach) {
        EditorTools editorTools = layoutDesigner.getEditorTools();
        if (editorTools != null) {
            editorTools.togglePalette(detach, true);
        }
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        GenericUiNavigatorContent genericUiNavigatorContent = app.getBean(GenericUiNavigatorContent.class);
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(genericUiNavigatorContent);
        }
        genericUiNavigatorContent.selectScreen(screen);
    }

    private class CodeNavigatorDecorator implements CodeNavigator {

        @Override
        public void navigate(Context context) {
            // Switching to the controller tab first makes the target editor visible before it
            // navigates.
            tabSheet.setSelectedTab(controllerPanel);
            controllerPanel.getCodeNavigator().navigate(context);
        }
    }

    @Override
    public String toString() {
        return "ScreenDesignPage{" +
                '@' + Integer.toHexString(hashCode()) +
                ", screen=" + screen +
                '}';
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        // Opens the controller file when the controller tab is active. Otherwise, it opens the
        // descriptor path resolved from the edited module and reference.
        if (activePanel == controllerPanel) {
            return new OpenIdeInfo(editedScreen.getControllerPath());
        }
        return new OpenIdeInfo(editedScreen.getModule().getReferencePath(editedScreen.getReference()));
    }

    public boolean isExtended() {
        return isExtended;
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        return msg.format("LocalHistory.applyObject", "screen", screen.toString());
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // Gives a history entry only for a screen registered in the project, and null for one
        // never applied.
        if (project.getScreens().contains(screen)) {
            return new SearchItem(screen.getId(), screen.getId(), SearchItem.Type.SCREEN);
        } else {
            return null;
        }
    }

    /**
     * Saves directly through _apply, skipping the id check and the overwrite prompt.
     */
    public void doSave(boolean close) {
        _apply(close);
    }
}
