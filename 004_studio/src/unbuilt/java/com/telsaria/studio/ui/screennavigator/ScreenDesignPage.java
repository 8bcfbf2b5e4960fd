/*
 * Editor page for one screen, with five tabs (properties, layout, datasources, XML and controller)
 * that all edit one shared working copy of the screen. openScreen must run first: it copies the
 * screen into workingScreen and savedScreen, starts the change history and picks the opening tab.
 * Switching tabs or applying commits the active tab into the working copy through canApply.
 * setSavedState then copies the working copy into the original screen, registers it in the project
 * and posts change events on the event bus. The page subscribes to that bus for file and project
 * changes, and when the screen's files change outside the page it either reloads or asks the user.
 */
package com.telsaria.studio.ui.screennavigator;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.parser.ParserFactory;
import com.telsaria.studio.backend.parser.SourceParser;
import com.telsaria.studio.backend.screen.ScreenXmlParser;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.event.ChangeType;
import com.telsaria.studio.common.event.ContextHelpEvent;
import com.telsaria.studio.common.event.EntityListenerHistoryAction;
import com.telsaria.studio.common.event.ExtendScreenCommand;
import com.telsaria.studio.common.event.FileChangedEvent2;
import com.telsaria.studio.common.event.ReloadScreenEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionHolder;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.ReopenablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.DiffChecker;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.common.ValueDiff;
import com.telsaria.studio.ui.sd.controller.ScreenDesignerTab;
import com.telsaria.studio.ui.sd.ds.DatasourcesPanel;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.screenprops.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.xml.XmlEditorTab;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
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

public class ScreenDesignPage extends AbstractPage implements AccordionHolder, ReopenablePage {
    private Logger logger = LoggerFactory.getLogger(getClass());

    public static final String screenTypeCode = "scr";

    private Project project;
    /**
     * Editable copy that every tab commits into; the original screen changes only in
     * setSavedState.
     */
    private Screen workingScreen;
    /**
     * Copy taken in openScreen; onSourceFileChanged compares the working copy with it to decide
     * whether an external change can be reloaded without asking.
     */
    private Screen savedScreen;
    /**
     * Change history over workingScreen, checkpointed on each tab switch and recreated after each
     * save; null until openScreen runs.
     */
    private ChangeSet historyTracker;
    EventEngine eventBus;

    private ScreenPropertiesPanel propertiesPage;
    private ScreenLayoutDesigner layoutPage;
    private DatasourcesPanel datasourcesPage;
    private XmlEditorTab xmlPage;
    ScreenDesignerTab controllerPage;
    private ScreenXmlParser screenService;
    /**
     * Supplies a SourceParser for each controller language, used to tell whether a controller is
     * effectively empty.
     */
    private final ParserFactory controllerValidators;

    /**
     * Original model object passed to openScreen; null until then, which reload and
     * onSourceFileChanged check for.
     */
    private Screen screen;
    TabSheet tabSheet;
    /**
     * Set true while no need to commit changes when switching tab
     */
    boolean switchingTab;
    private boolean isNewScreen;
    /**
     * Set on the first matching file event so later events are ignored until onExternalChoice
     * clears it, or the handler itself when it reloads without asking. The handler passes UI work
     * through app.accessSynchronously.
     */
    private volatile boolean externallyChanged;
    /**
     * Set by openScreen and only reported through isExtendingScreen.
     */
    private boolean extendsExisting;
    /**
     * True only while openScreen runs, so activatePage skips the commit when the controller tab is
     * opened during that call.
     */
    private boolean loading;

    /**
     * Tab whose data is currently loaded from the working copy; it starts as the properties tab,
     * which is added first.
     */
    private ScreenEditorTab activePage;

    public ScreenDesignPage(App app, Messages messages, Project project, EventEngine eventBus,
                            PageNavigator windowManager, ScreenPropertiesPanel propertiesPage,
                            ScreenLayoutDesigner layoutPage,
                            DatasourcesPanel datasourcesPage,
                            XmlEditorTab xmlPage,
                            ScreenDesignerTab controllerPage,
                            BackendContext backendContext,
                            ScreenXmlParser screenService,
                            ParserFactory controllerValidators) {
        super(app, windowManager, messages, backendContext);
        this.project = project;
        this.eventBus = eventBus;
        this.propertiesPage = propertiesPage;
        this.layoutPage = layoutPage;
        this.datasourcesPage = datasourcesPage;
        this.xmlPage = xmlPage;
        this.controllerPage = controllerPage;
        this.screenService = screenService;
        this.controllerValidators = controllerValidators;

        // Registers the @Subscribe handlers below; close unregisters them before the page closes.
        eventBus.register(this);

        insertBeforeClose(createOkButton());
        insertBeforeClose(createApplyButton());
        insertBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        ComponentIds.setId(tabSheet, "tabSheetScreenPage");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesPage, messages.getMessage("ScreenDesignPage.properties"), null);
        tabSheet.addTab(layoutPage, messages.getMessage("ScreenDesignPage.layout"), null);
        tabSheet.addTab(datasourcesPage, messages.getMessage("ScreenDesignPage.datasources"), null);
        tabSheet.addTab(xmlPage, messages.getMessage("ScreenDesignPage.xml"), null);
        tabSheet.addTab(controllerPage, messages.getMessage("ScreenDesignPage.controller"), null);

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1f);

        activePage = propertiesPage;

        tabSheet.addSelectedTabChangeListener(new ScreenTabChangeListener(this));
    }

    @Override
    public void onShow() {
        publishActivePage();
    }

    /**
     * Moves the page to another tab. It commits the current tab into workingScreen, deactivates
     * that tab, activates the new one on the same working copy and publishes the help context.
     * openScreen must have run first, because historyTracker is used unconditionally.
     */
    void activatePage(ScreenEditorTab newActivePage) {
        // do not commit when loading new screen and trying to open controller
        if (!(loading && newActivePage == controllerPage)) {

            // On a failed commit the sheet is put back on the old tab and the new tab is never
            // activated; switchingTab is reset in finally even if reselecting throws.
            if (!canApply()) {
                // commit failed, return back
                switchingTab = true;
                try {
                    tabSheet.setSelectedTab(activePage);
                } finally {
                    switchingTab = false;
                }
                return;
            }
        }

        // Marks a history checkpoint once the old tab's changes are committed.
        historyTracker.checkpoint();

        activePage.deactivate();
        activePage = newActivePage;
        activePage.activate(this, workingScreen);
        activePage.openingFocus();

        publishActivePage();
    }

    @Override
    public void close() {
        eventBus.unregister(this);
        super.close();
    }

    public Screen getScreen() {
        return screen;
    }

    public void openScreen(Screen screen, boolean newScreen, boolean extendsExisting) {
        // Reset in finally, so a failing load still lets later tab switches commit.
        loading = true;
        try {
            this.screen = screen;
            this.isNewScreen = newScreen;
            this.extendsExisting = extendsExisting;

            // Two separate copies: workingScreen takes the edits, and savedScreen keeps the state
            // as opened for later comparisons.
            workingScreen = new Screen().copyFrom(screen);
            savedScreen = new Screen().copyFrom(screen);
            historyTracker = new ChangeSet(workingScreen);

            // Loads whichever tab is active now, which need not be the properties tab if the page
            // was used before.
            activePage.activate(this, workingScreen);
            activePage.openingFocus();

            // New screens stay on the current tab. An existing screen opens on the layout tab when
            // its controller cannot be edited or its parser finds it equivalent to empty text;
            // otherwise it opens on the controller tab.
            if (!newScreen) {
                SourceParser validator = controllerValidators.getParser(screen.getControllerLang());
                if (!screen.isControllerEditable() || validator.isEquivalent(screen.getController(), "")) {
                    tabSheet.setSelectedTab(layoutPage);
                } else {
                    // open controller
                    // should first switch to controller page, and only then commit changes
                    tabSheet.setSelectedTab(controllerPage);
                    controllerPage.commit(workingScreen);
                }
            }
        } finally {
            loading = false;
        }
    }

    public ScreenLayoutDesigner getLayoutDesigner() {
        return layoutPage;
    }

    public ScreenPropertiesPanel getPropertiesPage() {
        return propertiesPage;
    }

    /**
     * Applies the working copy. It first rejects a changed id that clashes with another screen,
     * and a reference placed directly in the module's own package. It then copies workingScreen
     * into screen, adds screen to its project if it is absent, posts the resulting events and
     * starts a fresh history.
     */
    @Override
    protected void setSavedState(boolean closeAfterSave) {
        // check there is no duplicated screen
        if (!workingScreen.getId().equals(screen.getId()) && !isUniqueScreen(workingScreen)) {
            // The uniqueness check runs only when the id changed; the message shows '?' when the
            // module is null.
            app.showTrayMessage(msg.format("ScreenDesignPage.uniqueScreenId",
                    new Object[]{workingScreen.getId(), workingScreen.getAgent(), workingScreen.getModule() != null ? workingScreen.getModule().getName() : "?"}));
            return;
        }

        // Example: root package 'p.q', module 'web' and reference 'p/q/web/s.xml' give the target
        // 'p.q.web' and the existing package 'p.q.web', so the save is refused. A reference with
        // no '/' after its first character leaves the existing package null, which never matches.
        String targetReferencePath = project.getRootPackage() + "." + workingScreen.getModule().getName();
        String existingReferencePath = null;
        String referencePath = workingScreen.getReference();
        int s = referencePath.lastIndexOf('/');
        if (s > 0) {
            existingReferencePath = referencePath.substring(0, s)
                    .replace('/', '.');
        }

        if (Objects.equals(targetReferencePath, existingReferencePath)) {
            app.showTrayMessageWithDescription(msg.getMessage("ScreenDesignPage.invalidScreenLocTitle"),
                    msg.getMessage("ScreenDesignPage.invalidScreenLocDesc"));
            return;
        }

        // A focus component that no longer exists in the layout is dropped and the XML is
        // regenerated before the copy into screen.
        if (!Strings.isNullOrEmpty(workingScreen.getFocusComponent()) && !workingScreen.getComponentIds().contains(workingScreen.getFocusComponent())) {
            workingScreen.setFocusComponent(null);
            screenService.updateXml(workingScreen);
        }

        // update screen contents.
        ExtendScreenCommand extendScreenCommand = new ExtendScreenCommand(screen, this);
        // The command is built from screen before this copy; computeChanges runs after the copy
        // and again once the project list is settled, so it also sees the created flag set below.
        screen.copyFrom(workingScreen);
        extendScreenCommand.computeChanges();

        // Shadows the field with the project of the saved screen's module.
        Project project = screen.getModule().getProject();

        // A screen not yet in the list overwrites an entry with the same module, id and reference,
        // or else is appended and marked created. Either way the project change is fired with this
        // page as source, which onProjectChanged ignores.
        if (!project.getScreens().contains(screen)) {
            // check there is no duplicates in the project
            EntityListenerHistoryAction listenerAction = new EntityListenerHistoryAction(project, this);
            Screen duplicate = null;
            for (Screen projectScreen : project.getScreens()) {
                if (projectScreen.getModule().equals(screen.getModule()) &&
                        projectScreen.getId().equals(screen.getId()) &&
                        projectScreen.getReference().equals(screen.getReference())) {
                    duplicate = projectScreen;
                    break;
                }
            }

            if (duplicate != null) {
                duplicate.copyFrom(screen);
            } else {
                project.getScreens().add(screen);

                extendScreenCommand.setCreated(true);
            }

            listenerAction.fire(eventBus);
        }

        extendScreenCommand.computeChanges();

        // Posts only when the screen is new to the project or the command found changes.
        if (extendScreenCommand.isCreated() || extendScreenCommand.hasChanges()) {
            eventBus.post(extendScreenCommand);
        }

        historyTracker = new ChangeSet(workingScreen);

        // From now on isDirty returns false and hasNoChanges compares actual content.
        isNewScreen = false;

        if (closeAfterSave) {
            pageManager.closePage(true);
        } else {
            showNotSavedWarning();
        }
    }

    /**
     * Commits the active tab into workingScreen; validation failures become a tray message and a
     * false result, while other exceptions reach the caller.
     */
    @Override
    protected boolean canApply() {
        try {
            return activePage.commit(workingScreen);
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Compares by identity to skip the screen itself. Id and agent are compared null-safely, but
     * every project screen must have a non-null module.
     */
    private boolean isUniqueScreen(Screen screen) {
        for (Screen rScreen : project.getScreens()) {
            if (rScreen != screen &&
                    rScreen.getModule().equals(screen.getModule()) &&
                    ObjectUtils.equals(rScreen.getId(), screen.getId()) &&
                    ObjectUtils.equals(rScreen.getAgent(), screen.getAgent())) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * For a new screen the original side of the XML, controller, module, reference and id diffs is
     * null, so everything shows as added; the multiple-open diff always compares both screens.
     */
    @Override
    protected void onDiffRequested() {
        SourceDiff xmlDiff = new SourceDiff(screen.getReference(), workingScreen.getReference(),
                isNewScreen ? null : screen.getXml(), workingScreen.getXml(), msg.getMessage("ScreenDesignPage.xml"));

        SourceDiff controllerDiff = new SourceDiff(screen.getControllerPath().toString(),
                workingScreen.getControllerPath().toString(), isNewScreen ? null : screen.getController(),
                workingScreen.getController(), msg.getMessage("ScreenDesignPage.controller"));

        ValueDiff moduleDiff = new ValueDiff(msg.getMessage("ScreenDesignPage.module"),
                isNewScreen ? null : screen.getModule(), workingScreen.getModule());

        ValueDiff referenceDiff = new ValueDiff(msg.getMessage("ScreenDesignPage.reference"),
                isNewScreen ? null : screen.getReference(), workingScreen.getReference());

        ValueDiff idDiff = new ValueDiff(msg.getMessage("ScreenDesignPage.id"),
                isNewScreen ? null : screen.getId(), workingScreen.getId());

        ValueDiff multipleOpenDiff = new ValueDiff(msg.getMessage("ScreenDesignPage.multipleOpen"),
                screen.getMultipleOpen(), workingScreen.getMultipleOpen());

        DiffChecker differs = new DiffChecker(Arrays.asList(xmlDiff, controllerDiff), Arrays.asList(moduleDiff, referenceDiff,
                idDiff, multipleOpenDiff));

        if (differs.hasDifferences()) {
            app.showDiffWindow(differs);
        } else {
            warnNoChanges();
        }
    }

    @Override
    protected boolean hasNoChanges() {
        return hasNoChanges(screen);
    }

    /**
     * A new screen never counts as unchanged. Non-blank XML is parsed and canonicalised on both
     * sides so that formatting-only differences are ignored, while blank XML is compared as it is.
     * The agent is compared by reference.
     */
    private boolean hasNoChanges(Screen originalScreen) {
        if (isNewScreen)
            return false;

        String xml1 = originalScreen.getXml();
        if (StringUtils.isNotBlank(xml1)) {
            // bring to canonical form
            xml1 = XmlUtils.toCanonicalXml(XmlUtils.parse(xml1), project);
        }
        String xml2 = workingScreen.getXml();
        if (StringUtils.isNotBlank(xml2)) {
            // bring to canonical form to exclude insignificant differences
            xml2 = XmlUtils.toCanonicalXml(XmlUtils.parse(xml2), project);
        }
        return isSameText(xml1, xml2) &&
                isSameText(originalScreen.getController(), workingScreen.getController()) &&
                Objects.equals(originalScreen.getModule(), workingScreen.getModule()) &&
                Objects.equals(originalScreen.getReference(), workingScreen.getReference()) &&
                Objects.equals(originalScreen.getId(), workingScreen.getId()) &&
                Objects.equals(originalScreen.getMultipleOpen(), workingScreen.getMultipleOpen()) &&
                originalScreen.getAgent() == workingScreen.getAgent();
    }

    @Override
    public String getTitle() {
        return msg.getMessage("ScreenDesignPage.caption");
    }

    /**
     * Decides whether the page may close now. Read-only mode and pages that should not ask close
     * at once. Otherwise the tab is committed first and a page with no changes closes. Every other
     * case shows a dialog and returns false, leaving the close to the dialog's listener.
     */
    @Override
    public boolean isClosable() {
        if (app.isReadOnlyMode())
            return true;

        boolean askBeforeClosing = isAskBeforeClosing(project);
        if (!askBeforeClosing) {
            warnNoSaved();
            return true;
        }

        // Becomes true when the commit succeeded but changes remain; it stays false when the
        // commit failed.
        boolean notNew = false;
        try {
            // it is important to try to commit before
            // checking if we should close current page
            if (canApply()) {
                if (hasNoChanges()) {
                    return true;
                }
                notNew = true;
            }
        } catch (Exception e) {
            // Any exception during the commit or the comparison lets the page close instead of
            // blocking it.
            logger.error("Error closing page", e);
            return true;
        }

        if (notNew) {
            // Options are indexed 0 discard, 1 save, 2 diff and 3 cancel, matching
            // UnsavedChangesCloseListener.
            Map doNotShow = getIgnoreOptions();

            String unsavedCaption = msg.getMessage("ScreenDesignPage.closeTitle");
            String unsavedMsg = msg.getMessage("ScreenDesignPage.modified");
            String[] unsavedOptions = {msg.getMessage(MessageKeys.DISCARD), msg.getMessage(MessageKeys.SAVE), msg.getMessage("showDiff"), msg.getMessage(MessageKeys.CANCEL)};
            app.showOptionsDialogWithStates(unsavedCaption, unsavedMsg, unsavedOptions, doNotShow,
                    new UnsavedChangesCloseListener(this, doNotShow));
        } else {
            String errorCaption = msg.getMessage("ScreenDesignPage.closeTitle");
            String errorMsg = msg.getMessage("ScreenDesignPage.errorOnCommit");
            String[] errorOptions = {msg.getMessage("ScreenDesignPage.closeDiscard"), msg.getMessage(MessageKeys.CANCEL)};
            // Options are 0 close-and-discard and 1 cancel, as ErrorCloseListener expects.
            app.showOptionsDialog(errorCaption, errorMsg, errorOptions, new ErrorCloseListener(this));
        }

        return false;
    }

    @Override
    public String getText() {
        return screenTypeCode;
    }

    /**
     * Only the first source file that is the same file as the event path counts. An IOException
     * from that comparison, for example for a missing file, is logged and the next file is tried.
     */
    @Subscribe
    public void onSourceFileChanged(FileChangedEvent2 event) {
        if (screen == null || externallyChanged) {
            return;
        }
        // check which file is changed
        for (Path file : screen.getSourceFiles()) {
            try {
                if (Files.isSameFile(file, event.getPath())) {
                    logger.debug("A screen part is changed externally: " + file);
                    externallyChanged = true;
                    app.accessSynchronously(() -> {
                        // Asks the user when the file was deleted, when it is not the screen XML
                        // (for example the controller), when the active tab cannot commit, or when
                        // the working copy differs from the opened state; otherwise the page
                        // reloads without asking.
                        if (event.getChangeType() == ChangeType.DELETED ||
                                !Objects.equals(file, screen.getReferencePath()) || !canApply() || !hasNoChanges(savedScreen)) {
                            checkExternalChanges();
                        } else {
                            closeModalWindows();
                            reload();
                            externallyChanged = false;
                        }
                    });
                    break;
                }
            } catch (IOException e) {
                logger.debug("onFileChange(): " + e.toString());
            }
        }
    }

    /**
     * Clears the flag whatever option was chosen, so the next file change is handled again.
     */
    @Override
    protected void onExternalChoice(int option) {
        externallyChanged = false;
    }

    /**
     * Only project changes that touch 'screens' and come from elsewhere schedule a
     * ScreenReloadTask, which calls checkExternalChanges under app.accessSynchronously.
     */
    @Subscribe
    public void onProjectChanged(EntityListenerHistoryAction event) {
        // ignore events fired by this page or by the screens navigator
        Object eventSource = event.getSource();
        if (eventSource == this ||
                eventSource instanceof ScreensNavigator) {
            return;
        }

        if (!event.getChanges().includes("screens")) {
            return;
        }

        app.accessSynchronously(new ScreenReloadTask(this));
    }

    /**
     * Maps the selected tab to a help topic name, or null for any other component, and posts it as
     * context help.
     */
    private void publishActivePage() {
        String name = null;
        if (tabSheet.getSelectedTab() == propertiesPage) {
            name = "properties";
        } else if (tabSheet.getSelectedTab() == layoutPage) {
            name = "layout";
        } else if (tabSheet.getSelectedTab() == datasourcesPage) {
            name = "datasources";
        } else if (tabSheet.getSelectedTab() == xmlPage) {
            name = "xml";
        } else if (tabSheet.getSelectedTab() == controllerPage) {
            name = "controller";
        }
        eventBus.post(new ContextHelpEvent(this, "screen_page", name, null));
    }

    public NavigationListener createControllerNavigator() {
        return new ControllerNavigator(this);
    }

    /**
     * Only an unsaved new screen reports dirty; setSavedState clears that state.
     */
    @Override
    public boolean isDirty() {
        return isNewScreen;
    }

    /**
     * Posts a reload request for the original screen; it does nothing before openScreen sets that
     * screen.
     */
    @Override
    public void reload() {
        // page can be not fully loaded
        if (screen == null) {
            return;
        }
        eventBus.post(new ReloadScreenEvent(screen));
    }

    /**
     * Shows the screens navigator in the accordion when one is given, and always selects this
     * page's screen in the navigator.
     */
    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        ScreensNavigator screenNavigator= app.getBean(ScreensNavigator.class);
        if (accordion != null) {
            accordion.setSelectedTab(screenNavigator);
        }
        screenNavigator.selectScreen(screen);
    }

    @Override
    public String toString() {
        return "ScreenDesignPage{" +
                "@" + Integer.toHexString(hashCode()) +
                ", screen=" + screen +
                '}';
    }

    /**
     * The controller tab gives the controller file; every other tab gives the screen XML resolved
     * against its module.
     */
    @Nullable
    @Override
    protected Path getFilePath() {
        if (activePage == controllerPage) {
            return workingScreen.getControllerPath();
        }
        return workingScreen.getModule().resolvePath(workingScreen.getReference());
    }

    public boolean isExtendingScreen() {
        return extendsExisting;
    }

    @Nullable
    @Override
    protected String getSourceName() {
        return msg.format("LocalHistory.applyObject", new Object[]{"screen", screen.toString()});
    }
}
