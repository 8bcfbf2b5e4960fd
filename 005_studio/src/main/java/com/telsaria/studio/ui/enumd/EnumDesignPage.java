/*
 * Edits one enum through two tabs, properties and source, which both work on a working copy
 * (editedEnum) of the enum held by the project (anEnum). Switching tabs commits the active panel
 * into the copy before the new panel is activated, and reselects the old tab if that commit fails.
 * Applying copies the working copy back into the original, adds a new enum to the project, and
 * posts value, enum and project change events on the event engine. setEnum must run before apply,
 * commit or diff, since they read both enum fields. Closing with unsaved edits offers discard,
 * save, diff or cancel, and outside file or loader changes open an external-change dialog.
 */
package com.telsaria.studio.ui.enumd;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.DataModelNavigatorPositioningEvent;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumValueChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToEnumEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.enumd.prop.EnumPropertiesPanel;
import com.telsaria.studio.ui.enumd.source.EnumSourcePanel;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumDesignPage extends AbstractPage implements ReopenPage, NavigablePage, NewItemShortcutHandler, PageHistory {

    public static final String NAME = "enu";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Working copy the panels edit; replaced by a fresh copy in setEnum and copied into anEnum on
     * apply.
     */
    private Enum editedEnum;
    /**
     * The project's own enum object; only _apply changes it, through copyFrom.
     */
    private Enum anEnum;
    /**
     * Change tracker over editedEnum; collected after each successful tab switch and recreated
     * after each save.
     */
    private Changes editedEnumChanges;
    private Project project;

    private EnumPropertiesPanel propertiesPanel;
    private EnumSourcePanel sourcePanel;

    /**
     * Panel whose commit writes into editedEnum; starts as the properties panel, which is the
     * first tab added.
     */
    private EnumDesignPanel activePanel;
    private TabSheet tabSheet;
    /**
     * Set while the page reselects the previous tab itself, so the listener does not call
     * activatePanel again.
     */
    private boolean disableTabListener;
    /**
     * True until the first successful save; it decides the file-collision check, insertion into
     * the project and the diff base.
     */
    private boolean isNew;

    public EnumDesignPage(App app, Messages msg, Project project,
                          PageContainer pageContainer, EnumPropertiesPanel propertiesPanel,
                          EnumSourcePanel sourcePanel, StatManager statManager) {
        super(app, pageContainer, msg, statManager);

        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.sourcePanel = sourcePanel;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        addButtonToCaption(createShowDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPanel, msg.get("EnumDesignPage.properties"), null);
        tabSheet.addTab(sourcePanel, msg.get("EnumDesignPage.source"), null);

        content.addComponent(tabSheet);
        content.setExpandRatio(tabSheet, 1f);

        activePanel = propertiesPanel;

        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                if (!disableTabListener) {
                    // The cast holds because both tabs added are the two EnumDesignPanel instances
                    // given to the constructor.
                    EnumDesignPanel selectedPanel = (EnumDesignPanel) event.getTabSheet().getSelectedTab();
                    activatePanel(selectedPanel);
                }
            }
        });
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    @Override
    protected void apply(boolean close) {
        // A new enum has no previous file, so it saves directly; for an existing enum, a change of
        // class or package name needs confirmation first.
        if (isNew || (editedEnum.getClassName().equals(anEnum.getClassName())
                && editedEnum.getPackageName().equals(anEnum.getPackageName()))) {
            _apply(close);
        } else {
            app.showConfirmDialog(msg.get("EnumDesignPage.entityNameChanged"),
                    new ConfirmListener() {
                        @Override
                        public void onClose(boolean confirmed) {
                            if (confirmed)
                                _apply(close);
                        }
                    }
            );
        }
    }

    @Override
    public boolean commit() {
        try {
            // A validation failure is shown as a notification and reported as false, so
            // activatePanel and confirmBeforeClose treat it like a refused commit.
            return activePanel.commit(editedEnum);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    private void _apply(boolean close) {
        ClassName className = ClassName.from(editedEnum.getPackageName(),
                editedEnum.getClassName());
        // The reference is rebuilt from the possibly renamed package and class name before the
        // path is resolved, so the existence check looks at the new location.
        editedEnum.setReference(className.getReference(".java"));
        EnumChangeEvent enumChangeEvent = new EnumChangeEvent(anEnum, this, isNew);
        Path enumPath = project.getModule(Module.Global.class)
                .getReferencePath(editedEnum.getReference());

        // Save unless a new or renamed enum would overwrite an existing file
        if ((!isNew && !changedReference()) || !Files.exists(enumPath)) {
            // The original object is updated in place, so the instance already in, or about to be
            // added to, the project's enum list carries the edits.
            anEnum.copyFrom(editedEnum);

            // Changes are collected here right after the copy, and again below after the value
            // events have been posted.
            enumChangeEvent.collectChanges();

            if (isNew) {
                // The event is created before the enum is added, so the addition is the change
                // postIfChanged can detect.
                ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
                project.getEnums().add(anEnum);
                projectChangeEvent.postIfChanged(eventEngine);

                eventEngine.post(new DataModelNavigatorPositioningEvent(anEnum));
            }

            // Only value events that carry changes or describe a new value are posted; the list is
            // then reset so the next apply does not post them again.
            for (EnumValueChangeEvent valueChangeEvent : propertiesPanel.getValueChangeEvents()) {
                if (!valueChangeEvent.hasChanges()
                        && !valueChangeEvent.isNew()) {
                    continue;
                }
                eventEngine.post(valueChangeEvent);
            }
            propertiesPanel.resetValuesChangeEvents();

            enumChangeEvent.collectChanges();

            // A new enum always posts its event, even when no field differs.
            if (isNew || enumChangeEvent.hasChanges()) {
                eventEngine.post(enumChangeEvent);
            }

            // The tracker restarts from the saved state and isNew is cleared, so later applies use
            // the rename and collision rules for existing enums.
            editedEnumChanges = new Changes(editedEnum);
            isNew = false;

            if (close)
                pageContainer.closePage(true);
            else
                showApplyNotification();
        } else {
            // Nothing has been copied or posted on this path; the page stays open with its edits.
            app.showWrapNotification("Validation error",
                    String.format(msg.get("fileAlreadyExist"), enumPath));
        }
    }

    public void setEnum(Enum anEnum, boolean isNew) {
        this.anEnum = anEnum;
        this.isNew = isNew;
        // A separate copy lets edits be dropped by closing without applying; the current panel is
        // activated with it.
        this.editedEnum = new Enum().copyFrom(anEnum);
        this.editedEnumChanges = new Changes(editedEnum);
        activePanel.activate(editedEnum);
    }

    public Enum getEnum() {
        return anEnum;
    }

    private boolean changedReference() {
        // Objects.equals keeps this comparison from failing when a name is null.
        return !Objects.equals(anEnum.getPackageName(), editedEnum.getPackageName())
                || !Objects.equals(anEnum.getClassName(), editedEnum.getClassName());
    }

    private void activatePanel(EnumDesignPanel panel) {
        // The order matters: the old panel commits into editedEnum, changes are recorded, and it
        // is deactivated before the new panel is activated with the same copy, so each tab sees
        // the other's edits.
        if (commit()) {
            editedEnumChanges.collect();
            activePanel.deactivate();

            activePanel = panel;
            activePanel.activate(editedEnum);

            postHelpContextChangeEvent();
        } else {
            disableTabListener = true;
            // The finally block resets the flag even if reselecting throws, so later tab changes
            // are not ignored.
            try {
                tabSheet.setSelectedTab(activePanel);
            } finally {
                disableTabListener = false;
            }
        }
    }

    @Override
    protected void showDiff() {
        // A new enum has no saved side, so the left side gets an empty reference and a null
        // source.
        TextDiffWindow.SourceInfo enumSourceInfo = new TextDiffWindow.SourceInfo(isNew ? "" : anEnum.getReference(),
                editedEnum.getReference(), isNew ? null : anEnum.getSource(),
                editedEnum.getSource(), null);

        TextDiffWindow textDiffWindow = new TextDiffWindow(enumSourceInfo, Collections.emptyList());

        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean notChanged() {
        // Only the generated sources are compared, and a new enum always counts as changed.
        return equalsSource(anEnum.getSource(), editedEnum.getSource()) && !isNew;
    }

    @Override
    public String getPageCaption() {
        return msg.get("EnumDesignPage.caption");
    }

    @Override
    public boolean confirmBeforeClose() {
        // In read-only mode the page closes at once without committing.
        if (app.isReadOnlyMode()) {
            return true;
        }

        // When the project is set not to ask, the page closes without saving and a notification
        // reports that.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        boolean committed = false;
        try {
            // The active panel commits first so the source comparison sees its latest edits; an
            // exception is logged and handled like a failed commit.
            if (commit()) {
                if (notChanged()) {
                    return true;
                } else {
                    committed = true;
                }
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
        }

        if (committed) {
            Map<String, Boolean> options = getDoNotShowBooleanValues();

            app.showOptionsDialog(
                    msg.get("EnumDesignPage.closeTitle"),
                    msg.get("EnumDesignPage.modified"),
                    new String[]{msg.get(Messages.Common.DONT_SAVE),
                            msg.get(Messages.Common.SAVE),
                            msg.get("showDiff"),
                            msg.get(Messages.Common.CANCEL)},
                    options,
                    new OptionsDialog.Listener() {
                        @Override
                        public void onClose(int result) {
                            // Result indices follow the button array: 0 discards and closes, 1
                            // applies with close and then commits local changes, 2 shows the diff
                            // and leaves the page open, 3 cancels.
                            if (result == 0) {
                                pageContainer.closePage(true);
                            } else if (result == 1) {
                                apply(true);
                                commitLocalChanges();
                            } else if (result == 2) {
                                showDiff();
                            }

                            // The don't-show choices are saved whichever button was pressed.
                            saveAskBeforeClosingValue(eventEngine, options);
                        }
                    }
            );
        } else {
            app.showOptionsDialog(
                    msg.get("EnumDesignPage.closeTitle"),
                    msg.get("EnumDesignPage.errorOnCommit"),
                    new String[]{msg.get("EnumDesignPage.closeDiscard"),
                            msg.get(Messages.Common.CANCEL)},
                    new OptionsDialog.Listener() {
                        @Override
                        public void onClose(int result) {
                            if (result == 0) {
                                pageContainer.closePage(true);
                            }
                        }
                    }
            );
        }

        // Both dialog branches return false; any closing then happens from the dialog listener
        // through closePage.
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // Before setEnum there is no reference to match against.
        if (anEnum == null)
            return;

        // Path.endsWith with a string compares whole name elements, not characters, so the event
        // path must end with every element of the reference.
        if (event.getPath().endsWith(anEnum.getReference())) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    showExternalChangeDialog();
                }
            });
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Object obj = event.getSource();
        // Only loader-sourced events that touch "enums" open the dialog; the page's own
        // ProjectChangeEvent has this page as its source and is ignored.
        if (obj instanceof EnumLoader) {
            if (event.getChanges().isChanged("enums")) {
                app.accessSynchronously(new Runnable() {
                    @Override
                    public void run() {
                        showExternalChangeDialog();
                    }
                });
            }
        }
    }

    private void postHelpContextChangeEvent() {
        // The help tab stays null if the selected tab is neither panel.
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel)
            tab = "properties";
        else if (tabSheet.getSelectedTab() == sourcePanel)
            tab = "source";
        eventEngine.post(new HelpContextChangeEvent(this, "enum_page", tab, null));
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(project.getModule(Module.Global.class).getReferencePath(editedEnum.getReference()));
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        return msg.format("LocalHistory.applyObject", "enum", editedEnum.getFqn());
    }

    @Override
    public void reopen() {
        if (anEnum != null) {
            // Reopening posts a navigation event for the original enum rather than redisplaying
            // the working copy.
            eventEngine.post(new GoToEnumEvent(anEnum));
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        DataModelNavigatorContent navigatorContent = app.getBean(DataModelNavigatorContent.class);
        // The accordion switch is optional; the enum is selected in the navigator content either
        // way.
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.selectEnum(anEnum);
    }

    @Override
    public void handleNewItemShortcut() {
        // The shortcut only acts on the properties tab; on the source tab it does nothing.
        if (activePanel == propertiesPanel) {
            propertiesPanel.addNewValue();
        }
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // Returns null while anEnum is not in the project's list, which holds for a new enum
        // before its first successful apply.
        if (project.getEnums().contains(anEnum)) {
            return new SearchItem(anEnum.getClassName(), anEnum.getFqn(), SearchItem.Type.ENUM);
        }
        return null;
    }
}
