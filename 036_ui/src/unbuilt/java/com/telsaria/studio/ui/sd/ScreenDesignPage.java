/*
 * Hosts the screen editing page, whose five tabs are each a ScreenEditor and share one working
 * copy that openScreen builds from the project's Screen. Switching tabs first commits the active
 * editor through canSave, then deactivates it and activates the new tab on the same copy, rolling
 * back if a step fails. Saving checks the id and package location, copies the working copy into
 * the original screen, registers it with the project when absent and publishes events on the event
 * bus. Closing compares the working copy with the original and may ask through dialogs, while file
 * and model events can refresh or close the page.
 */
package com.telsaria.studio.ui.sd;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.screeninfo.ScreenInfo;
import com.telsaria.studio.backend.screeninfo.ScreenInfoResolver;
import com.telsaria.studio.backend.controller.ControllerLanguage;
import com.telsaria.studio.backend.controller.ControllerLanguages;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.PageStateEvent;
import com.telsaria.studio.common.events.ReleaseNoticeLayout;
import com.telsaria.studio.common.events.AppLockHolder;
import com.telsaria.studio.common.events.ScreenSaveEvent;
import com.telsaria.studio.common.events.FileChangeKind;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.PropertyValidator;
import com.telsaria.studio.ui.common.ConfigChange;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.common.ComponentRegistry;
import com.telsaria.studio.ui.LocalHistory;
import com.telsaria.studio.ui.DesignPage;
import com.telsaria.studio.ui.AccordionTab;
import com.telsaria.studio.ui.sd.datasources.DatasourcesPanel;
import com.telsaria.studio.ui.sd.properties.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.xml.XmlPanel;
import com.telsaria.studio.ui.sd.controller.ControllerPanel;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.backend.sd.ScreenStore;
import com.telsaria.studio.backend.sd.ScreenDataProvider;
import com.telsaria.studio.backend.sd.ScreenSource;
import com.telsaria.studio.backend.items.ItemStore;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.CheckBox;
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

public class ScreenDesignPage extends AbstractPage implements DesignPage, AccordionTab {

    /**
     * Returned by getScreenType as this page's type key.
     */
    public static final String SCREEN_TYPE = "scr";

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Project project;

    /**
     * Working copy that every tab edits; built in openScreen and copied into screen only by
     * doSave.
     */
    private Screen editedScreen;

    /**
     * Second copy taken at open time; onFileChanged compares the working copy against it to decide
     * whether an external change can be applied without asking.
     */
    private Screen committedScreen;
    /**
     * Change tracker over editedScreen, recreated in openScreen and after each save, and reset
     * before each tab switch.
     */
    private ChangeTracker snapshot;

    private ScreenPropertiesPanel propertiesTab;
    private ScreenLayoutDesigner layoutTab;
    private DatasourcesPanel datasourcesTab;
    private XmlPanel xmlTab;
    ControllerPanel controllerTab;

    private ScreenStore screenService;

    /**
     * Tab currently bound to editedScreen; starts as the properties tab and is the one canSave
     * commits.
     */
    private ScreenEditor activeEditor;

    private final ControllerLanguages controllerLangService;

    /**
     * The project's own screen instance; it keeps its state until doSave copies the working copy
     * into it.
     */
    private Screen screen;

    TabSheet tabSheet;

    /**
     * Set by selectTab while it changes the selection in code, so the tab listener does not start
     * another switch.
     */
    boolean suppressTabChange;

    /**
     * True until the first successful doSave; makes isSameAs report a difference and gives onInit
     * null old values.
     */
    private boolean isNewScreen;

    /**
     * onFileChanged sets this and onDialogChoice clears it, or onFileChanged itself when no dialog
     * is shown. While it is set, further file events are ignored.
     */
    private volatile boolean changedExternally;

    private boolean standalone;

    /**
     * True only during openScreen, letting the switch to the controller tab made there proceed
     * without calling canSave.
     */
    private boolean loading;

    private final ScreenInfoResolver screenInfoResolver;

    public ScreenDesignPage(App app, Messages messages, Project project, AppNavigator navigator,
                            ScreenPropertiesPanel propertiesTab, ScreenLayoutDesigner layoutTab,
                            DatasourcesPanel datasourcesTab, XmlPanel xmlTab,
                            ControllerPanel controllerTab,
                            ItemStore itemStore,
                            ScreenStore screenService,
                            ControllerLanguages controllerLangService,
                            ScreenInfoResolver screenInfoResolver) {

        // The tabs are added in the order properties, layout, datasources, XML, controller, and
        // the properties tab becomes the active editor without being activated until openScreen.
        super(app, navigator, messages, itemStore);

        this.project = project;

        this.propertiesTab = propertiesTab;
        this.layoutTab = layoutTab;
        this.datasourcesTab = datasourcesTab;
        this.xmlTab = xmlTab;
        this.controllerTab = controllerTab;

        this.screenService = screenService;
        this.controllerLangService = controllerLangService;
        this.screenInfoResolver = screenInfoResolver;

        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());
        addHeaderButton(createDiffButton());

        tabSheet = new TabSheet();
        ComponentRegistry.register(tabSheet, "tabSheetScreenPage");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesTab, messages.getMessage("ScreenDesignPage.properties"), null);
        tabSheet.addTab(layoutTab, messages.getMessage("ScreenDesignPage.layout"), null);
        tabSheet.addTab(datasourcesTab, messages.getMessage("ScreenDesignPage.datasources"), null);
        tabSheet.addTab(xmlTab, messages.getMessage("ScreenDesignPage.xml"), null);
        tabSheet.addTab(controllerTab, messages.getMessage("ScreenDesignPage.controller"), null);

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1f);

        activeEditor = propertiesTab;

        // Added after the tabs, so adding them starts no editor switch; each user tab click goes
        // through activateEditor, which may reselect the previous tab if the commit fails.
        tabSheet.addSelectedTabChangeListener(event -> {
            if (suppressTabChange) {
                return;
            }

            ScreenEditor newTab = (ScreenEditor) tabSheet.getSelectedTab();
            activateEditor(newTab);
        });
    }

    @Override
    public void onActivate() {
        // Announces which tab is selected each time the page becomes active.
        publishPageState();
    }

    /**
     * Because && binds tighter than ||, the switch skips the commit only when openScreen is
     * loading and the target is the controller tab; otherwise canSave must commit the current
     * editor first, and a failed commit reselects the old tab.
     */
    private void activateEditor(ScreenEditor newTab) {
        if (loading && newTab == controllerTab || canSave()) {
            ScreenEditor oldActiveEditor = activeEditor;
            boolean deactivated = false;

            try {
                // snapshot and editedScreen are set by openScreen, so that call has to come before
                // any tab switch.
                snapshot.reset();

                activeEditor.deactivate();
                deactivated = true;

                activeEditor = newTab;
                activeEditor.activate(this, editedScreen);
                activeEditor.openingFocus();

                publishPageState();

            } catch (Exception e) {
                activeEditor = oldActiveEditor;
                if (deactivated) {
                    oldActiveEditor.activate(this, editedScreen);
                }
                selectTab(oldActiveEditor);
            }
        } else {
            selectTab(activeEditor);
        }
    }

    /**
     * The finally block clears suppressTabChange even if selection throws, so later user clicks
     * are still handled.
     */
    private void selectTab(ScreenEditor tab) {
        suppressTabChange = true;
        try {
            tabSheet.setSelectedTab(tab);
        } finally {
            suppressTabChange = false;
        }
    }

    public Screen getScreen() {
        return screen;
    }

    public Screen getEditedScreen() {
        return editedScreen;
    }

    public ScreenEditor getActiveEditor() {
        return activeEditor;
    }

    /**
     * Both copies are new Screen objects filled by copyFrom, and the tabs work on editedScreen
     * rather than screen. For an existing screen the selection then moves to the controller tab
     * when its controller is editable and not equivalent to empty text under its language, or to
     * the layout tab otherwise.
     */
    public void openScreen(Screen screen, boolean isNew, boolean standalone) {
        loading = true;
        try {
            this.screen = screen;
            this.isNewScreen = isNew;
            this.standalone = standalone;

            editedScreen = new Screen().copyFrom(screen);
            committedScreen = new Screen().copyFrom(screen);
            snapshot = new ChangeTracker(editedScreen);

            // Binds the current active editor to the new working copy; a new screen stays on that
            // tab.
            activeEditor.activate(this, editedScreen);
            activeEditor.openingFocus();

            if (!isNew) {
                ControllerLanguage controllerLang = controllerLangService.get(screen.getControllerLang());
                if (screen.isControllerEditable() && !controllerLang.isEquivalent(screen.getController(), "")) {
                    // This fires the tab listener; since loading is true and the target is the
                    // controller tab, activateEditor switches without committing the previous
                    // editor, and the controller tab is then committed into editedScreen.
                    tabSheet.setSelectedTab(controllerTab);
                    controllerTab.commit(editedScreen);
                } else {
                    // Fires the tab listener too, but here canSave must commit the active editor
                    // before the layout tab is activated.
                    tabSheet.setSelectedTab(layoutTab);
                }
            }
        } finally {
            // Cleared in finally so a failed load does not leave later tab switches exempt from
            // committing.
            loading = false;
        }
    }

    /**
     * Looks the screen up by project, module name and reference; onModelChanged treats a null
     * result as the screen having been removed.
     */
    public ScreenInfo getScreenInfo() {
        return screenInfoResolver.find(
                project, screen.getModule().getName(), screen.getReference());
    }

    public ScreenLayoutDesigner getLayoutDesigner() {
        return layoutTab;
    }

    public ScreenPropertiesPanel getPropertiesTab() {
        return propertiesTab;
    }

    @Override
    protected void finishSave(boolean close) {
        if (!isUniqueScreenId()) {
            app.showMessage(messages.formatMessage("ScreenDesignPage.uniqueScreenId",
                    new Object[]{editedScreen.getId(), editedScreen.getAgent(),
                            editedScreen.getModule() != null
                                    ? editedScreen.getModule().getName() : "?"}));
            return;
        }

        Path path = editedScreen.getReferencePath();
        // For a new screen hasUnsavedChanges is always false, so this asks before overwriting
        // whenever a new screen's descriptor file already exists; every other case saves at once.
        if (isNewScreen && !hasUnsavedChanges() && Files.exists(path)) {
            app.showConfirmation(messages.formatMessage("ScreenDesignPage.rewriteDescriptor", new Object[]{path}),
                    () -> doSave(close));
        } else {
            doSave(close);
        }
    }

    /**
     * Example of the location check: with root package com.acme, module app and reference
     * com/acme/app/foo.xml, both packages are com.acme.app and the save is refused; a reference
     * with no slash, or one only at index 0, gives a null path package and passes.
     */
    final void doSave(boolean close) {
        String packageFromSelectedModule = project.getRootPackage() + "." + editedScreen.getModule().getName();

        String packageFromScreenPath = null;
        String screenReference = editedScreen.getReference();
        int slashPos = screenReference.lastIndexOf('/');
        if (slashPos > 0) {
            packageFromScreenPath = screenReference.substring(0, slashPos).replace('/', '.');
        }
        // a screen must not be placed directly in the module's root package
        if (Objects.equals(packageFromSelectedModule, packageFromScreenPath)) {
            app.showNotification(
                    messages.getMessage("ScreenDesignPage.invalidScreenLocTitle"),
                    messages.getMessage("ScreenDesignPage.invalidScreenLocDesc"));
            return;
        }

        // A focus component no longer among the screen's component ids is cleared and the store
        // updated before the copy below.
        if (!Strings.isNullOrEmpty(editedScreen.getFocusComponent())) {
            if (!editedScreen.getComponentIds().contains(editedScreen.getFocusComponent())) {
                editedScreen.setFocusComponent(null);
                screenService.update(editedScreen);
            }
        }

        // The event is created while screen still holds the old state; detectChanges runs after
        // the copy and again after any project registration.
        ScreenSaveEvent saveEvent = new ScreenSaveEvent(screen, this);
        screen.copyFrom(editedScreen);
        saveEvent.detectChanges();

        Project project = screen.getModule().getProject();
        // A screen absent from the project list is matched by module, id, reference and agent, the
        // agent by identity; a match receives the data, otherwise the screen is added and the
        // event marked created. The lock holder event is published either way.
        if (!project.getScreens().contains(screen)) {
            AppLockHolder lockGuard = new AppLockHolder(project, this);

            Screen existingScreen = null;
            for (Screen other : project.getScreens()) {
                if (other.getModule().equals(screen.getModule())
                        && other.getId().equals(screen.getId())
                        && other.getReference().equals(screen.getReference())
                        && other.getAgent() == screen.getAgent()) {
                    existingScreen = other;
                    break;
                }
            }

            if (existingScreen != null) {
                existingScreen.copyFrom(screen);

            } else {
                project.addScreen(screen);
                saveEvent.setCreated(true);
            }

            lockGuard.publish(eventBus);
        }

        // The save event goes out only when it reports a creation or modification; the
        // presentation notice always follows.
        saveEvent.detectChanges();
        if (saveEvent.isCreated() || saveEvent.isModified()) {
            eventBus.publish(saveEvent);
        }

        publishPresentation(saveEvent);

        // Clearing isNewScreen lets isSameAs and onInit compare against screen from now on.
        snapshot = new ChangeTracker(editedScreen);

        isNewScreen = false;

        if (close) {
            navigator.closeCurrentPage(true);
        } else {
            showWarningAndLog();
        }
    }

    /**
     * Sends the layout designer's present size and preview mode with the save; info stays null
     * when the size is blank and preview is off.
     */
    private void publishPresentation(ScreenSaveEvent saveEvent) {
        String presentSize = getLayoutDesigner().getPresentSize();
        boolean presentMode = getLayoutDesigner().isPreviewMode();
        ScreenInfo info = null;
        if (StringUtils.isNotBlank(presentSize) || presentMode) {
            info = new ScreenInfo();
            info.setPresentSize(presentSize);
            info.setPreviewMode(presentMode);
        }
        eventBus.publish(new ReleaseNoticeLayout(info, saveEvent));
    }

    @Override
    public boolean canSave() {
        try {
            return activeEditor.commit(editedScreen);
        } catch (Validator.InvalidValueException e) {
            app.showNotification("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Skips this page's own instance by identity; a clash needs the same module, id and agent,
     * compared null-safely, with the reference ignored.
     */
    private boolean isUniqueScreenId() {
        for (Screen otherScreen : project.getScreens()) {
            if (otherScreen != this.screen
                    && otherScreen.getModule().equals(editedScreen.getModule())
                    && ObjectUtils.equals(otherScreen.getId(), editedScreen.getId())
                    && ObjectUtils.equals(otherScreen.getAgent(), editedScreen.getAgent())) {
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
    protected void onInit() {
        SourceDiff xmlDiff = new SourceDiff(screen.getReference(), editedScreen.getReference(),
                isNewScreen ? null : screen.getXml(),
                editedScreen.getXml(),
                messages.getMessage("ScreenDesignPage.xml"));

        SourceDiff controllerDiff = new SourceDiff(screen.getControllerPath().toString(),
                editedScreen.getControllerPath().toString(),
                isNewScreen ? null : screen.getController(),
                editedScreen.getController(),
                messages.getMessage("ScreenDesignPage.controller"));

        ConfigChange moduleChange = new ConfigChange(messages.getMessage("ScreenDesignPage.module"),
                isNewScreen ? null : screen.getModule(),
                editedScreen.getModule());

        ConfigChange referenceChange = new ConfigChange(messages.getMessage("ScreenDesignPage.reference"),
                isNewScreen ? null : screen.getReference(),
                editedScreen.getReference());

        ConfigChange idChange = new ConfigChange(messages.getMessage("ScreenDesignPage.id"),
                isNewScreen ? null : screen.getId(),
                editedScreen.getId());

        ConfigChange multipleOpenChange = new ConfigChange(messages.getMessage("ScreenDesignPage.multipleOpen"),
                screen.getMultipleOpen(),
                editedScreen.getMultipleOpen());

        PropertyValidator diff = new PropertyValidator(
                Arrays.asList(xmlDiff, controllerDiff),
                Arrays.asList(moduleChange, referenceChange, idChange, multipleOpenChange));

        if (diff.hasChanges()) {
            app.showDiff(diff);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        return isSameAs(screen);
    }

    /**
     * XML on both sides is parsed and reformatted with the project settings before comparing, so
     * layout-only differences do not count; blank XML is compared as is. Controller text, module,
     * reference, id, multiple-open and agent, the last by identity, must also match.
     */
    private boolean isSameAs(Screen screenToCompare) {
        if (isNewScreen) {
            return false;
        } else {
            String xml = screenToCompare.getXml();
            if (StringUtils.isNotBlank(xml)) {
                xml = XmlDocuments.format(XmlDocuments.parse(xml), project);
            }
            String editedXml = editedScreen.getXml();
            if (StringUtils.isNotBlank(editedXml)) {
                editedXml = XmlDocuments.format(XmlDocuments.parse(editedXml), project);
            }
            boolean res = isSameText(xml, editedXml)
                    && isSameText(screenToCompare.getController(), editedScreen.getController())
                    && Objects.equals(screenToCompare.getModule(), editedScreen.getModule())
                    && Objects.equals(screenToCompare.getReference(), editedScreen.getReference())
                    && Objects.equals(screenToCompare.getId(), editedScreen.getId())
                    && Objects.equals(screenToCompare.getMultipleOpen(), editedScreen.getMultipleOpen())
                    && screenToCompare.getAgent() == editedScreen.getAgent();
            return res;
        }
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ScreenDesignPage.caption");
    }

    @Override
    public boolean canClose() {
        if (app.isShuttingDown()) {
            return true;
        }

        if (!shouldAskBeforeClosing(project)) {
            showNoSaved();
            return true;
        }

        boolean canCommitEditor = false;
        try {
            if (canSave()) {
                if (hasUnsavedChanges()) {
                    return true;
                } else {
                    canCommitEditor = true;
                }
            }
        } catch (Exception e) {
            logger.error("Error closing page", e);
            return true;
        }

        String caption;
        String message;
        String[] buttons;
        // Reached when the commit succeeded and hasUnsavedChanges is false; a failed commit leads
        // to the two-button dialog below.
        if (canCommitEditor) {
            caption = messages.getMessage("ScreenDesignPage.closeTitle");
            message = messages.getMessage("ScreenDesignPage.modified");
            buttons = new String[]{
                    messages.getMessage(MessageKeys.SAVE),
                    messages.getMessage(MessageKeys.DONT_SAVE),
                    messages.getMessage("showDiff"),
                    messages.getMessage(MessageKeys.CANCEL)
            };
            Map checkboxes = getDoNotShowOptions();

            // Answers 0 to 3 match the four buttons in order; answer 0 saves with a new
            // ScreenSaveEvent before closing.
            app.showOptionDialog(caption, message, buttons, checkboxes,
                    answer -> {
                        switch (answer) {
                            case 0:
                                ScreenSaveEvent saveEvent = new ScreenSaveEvent(screen, this);
                                save(saveEvent);
                                app.closePage(this);
                                break;
                            case 1:
                                app.closePage(this);
                                break;
                            case 2:
                                showDiffDialog();
                                break;
                            case 3:
                                app.enablePageClose(this);
                                break;
                            default:
                                // Any other answer falls back to the checkboxes, checking
                                // doNotSaveAndClose before saveAndClose and re-enabling close when
                                // neither is ticked.
                                if (((CheckBox) checkboxes.get("doNotSaveAndClose")).getValue()) {
                                    app.closePage(this);
                                } else if (((CheckBox) checkboxes.get("saveAndClose")).getValue()) {
                                    ScreenSaveEvent saveProjectEvent = new ScreenSaveEvent(screen, this);
                                    save(saveProjectEvent);
                                    app.closePage(this);
                                } else {
                                    app.enablePageClose(this);
                                }
                                break;
                        }
                    });
        } else {
            caption = messages.getMessage("ScreenDesignPage.closeTitle");
            message = messages.getMessage("ScreenDesignPage.errorOnCommit");
            buttons = new String[] {messages.getMessage("ScreenDesignPage.closeDiscard"), messages.getMessage(MessageKeys.CANCEL)};
            app.showChoiceDialog(caption, message, buttons,
                    answer -> {
                        // Answer 0 discards and closes; any other answer keeps the page and
                        // re-enables closing.
                        if (answer == 0) {
                            app.closePage(this);
                        } else {
                            app.enablePageClose(this);
                        }
                    });
        }

        return false;
    }

    @Override
    public String getScreenType() {
        return SCREEN_TYPE;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        if (screen == null) {
            return;
        }

        if (changedExternally) {
            return;
        }

        for (Path path : screen.getSourceFiles()) {
            try {
                if (Files.isSameFile(path, event.getPath())) {
                    logger.debug("A screen part is changed externally: " + path);
                    changedExternally = true;

                    // The descriptor changed but was not deleted, and the active editor commits,
                    // and the edits still match the state at open. Only then is the screen
                    // re-announced without asking; canSave commits the active editor here. Both
                    // cases run under the UI lock.
                    app.accessSynchronously(() -> {
                        if (event.getKind() != FileChangeKind.DELETED
                                && Objects.equals(path, screen.getReferencePath())
                                && canSave()
                                && isSameAs(committedScreen)) {

                            // Modal windows close before the screen is announced again; the flag
                            // is cleared here because no dialog will clear it.
                            closeModalWindows();
                            publishScreenOpened();
                            changedExternally = false;
                        } else {
                            // Any other case asks the user; the answer clears changedExternally.
                            checkExternalChanges();
                        }
                    });

                    break;
                }

            } catch (IOException e) {
                logger.debug("onFileChange(): " + e.toString());
            }
        }
    }

    @Override
    protected void onDialogChoice(int choice) {
        changedExternally = false;
    }

    @Subscribe
    public void onModelChanged(AppLockHolder event) {
        Object itemType = event.getItem();
        if ((itemType instanceof ScreenSource || itemType instanceof ScreenDataProvider)
                && event.getChanges().affects("screens")) {

            app.accessSynchronously(() -> {
                if (getScreenInfo() == null) {

                    closeModalWindows();

                    showNoticeNotification("Screen", getCaption() + " was removed by another screen");

                    app.accessSynchronously(() -> app.closePage(ScreenDesignPage.this));
                }
            });
        }
    }

    /**
     * Maps the selected tab to a name for the page state event; page stays null when no known tab
     * is selected.
     */
    private void publishPageState() {
        String page = null;
        if (tabSheet.getSelectedTab() == propertiesTab) {
            page = "properties";
        } else if (tabSheet.getSelectedTab() == layoutTab) {
            page = "layout";
        } else if (tabSheet.getSelectedTab() == datasourcesTab) {
            page = "datasources";
        } else if (tabSheet.getSelectedTab() == xmlTab) {
            page = "xml";
        } else if (tabSheet.getSelectedTab() == controllerTab) {
            page = "controller";
        }
        eventBus.publish(new PageStateEvent(this, "screen_page", page, null));
    }

    public LocalHistory createLocalHistory() {
        return new ScreenLocalHistory(this);
    }

    @Override
    public boolean isNew() {
        return isNewScreen;
    }

    @Override
    public void publishScreenOpened() {
        if (screen == null) {
            return;
        }
        eventBus.publish(new OpenScreenEvent(screen));
    }

    @Override
    public void selectInAccordion(@Nullable Accordion accordion) {
        ProjectListPanel projectListTab = app.findPanel(ProjectListPanel.class);
        if (accordion != null) {
            accordion.setSelectedTab(projectListTab);
        }
        projectListTab.select(screen);
    }

    @Override
    public String toString() {
        return "ScreenDesignPage{" +
                "@" + Integer.toHexString(hashCode()) +
                ", screen=" + screen +
                '}';
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        if (activeEditor == controllerTab) {
            return editedScreen.getControllerPath();
        } else {
            return editedScreen.getModule().resolvePath(editedScreen.getReference());
        }
    }

    public boolean isStandalone() {
        return standalone;
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        return messages.formatMessage("LocalHistory.applyObject", new Object[]{"screen", screen.toString()});
    }
}
