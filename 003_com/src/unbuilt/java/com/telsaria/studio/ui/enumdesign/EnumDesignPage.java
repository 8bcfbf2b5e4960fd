/*
 * Page that edits one enum in two tabs, a properties form and a source editor, working on a copy
 * while the original stays untouched until save. setEnum must run before use: it stores the
 * original, makes the edited copy and loads it into the current tab. Switching tabs first
 * validates the current tab and puts the selection back if validation fails. Saving copies the
 * edit into the original, adds new enums to the project and posts change events on the event bus.
 * File and project events trigger an external-change check.
 */
package com.telsaria.studio.ui.enumdesign;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.project.ProjectModel;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AttributeChange;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumChangedEvent;
import com.telsaria.studio.common.events.EnumReloadEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmCallback;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.explorer.DataModelNavigatorContent;
import com.telsaria.studio.ui.enumdesign.properties.EnumPropertiesPage;
import com.telsaria.studio.ui.source.SourceEditorPanel;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumDesignPage extends AbstractPage implements AccordionAware, NewItemShortcutHandler, SearchItemProvider, ExternalChangeAware {
    /**
     * Identifier returned by getPageId.
     */
    public static final String ENUM_TYPE = "enu";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Working copy that the tabs edit; originalEnum receives its contents only on save.
     */
    private Enum editedEnum;
    private Enum originalEnum;

    /**
     * Rebuilt from editedEnum in setEnum and after each save, and committed on each successful tab
     * switch.
     */
    private ChangeSet changeSet;

    private Project project;

    private EnumPropertiesPage propertiesPage;
    private SourceEditorPanel sourcePage;
    /**
     * Tab that currently holds the enum; it starts as the properties tab and changes only in
     * switchTab after validation passes.
     */
    private EnumEditor currentPage;
    private TabSheet tabSheet;

    /**
     * True until the first successful save; it decides whether save adds the enum to the project
     * and whether the diff has an empty left side.
     */
    private boolean isNewEnum;

    /**
     * Raised while switchTab reselects the old tab, so the change listener does not start a second
     * switch.
     */
    boolean switchingTab;

    public EnumDesignPage(App app, Messages messages, Project project, PageNavigator pageNavigator,
                          EnumPropertiesPage propertiesPage, SourceEditorPanel sourcePage,
                          EditorSettings editorSettings) {
        super(app, pageNavigator, messages, editorSettings);
        this.project = project;
        this.propertiesPage = propertiesPage;
        this.sourcePage = sourcePage;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPage, messages.getMessage("EnumDesignPage.properties"), null);
        tabSheet.addTab(sourcePage, messages.getMessage("EnumDesignPage.source"), null);
        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1);

        currentPage = propertiesPage;

        // Every tab in the sheet must implement EnumEditor, because the selected tab is cast to it
        // here.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                if (!switchingTab) {
                    EnumEditor selectedTab = (EnumEditor) event.getTabSheet().getSelectedTab();
                    switchTab(selectedTab);
                }
            }
        });
    }

    @Override
    public void onShow() {
        notifySelectedTab();
    }

    @Override
    protected void afterSave(boolean closePageAfterSaving) {
        // An existing enum whose class or package name changed needs confirmation before saving,
        // because the reference and file path are rebuilt from those names; new enums save
        // directly.
        if (!isNewEnum && (!editedEnum.getClassName().equals(originalEnum.getClassName()) || !editedEnum.getPackageName().equals(originalEnum.getPackageName()))) {
            app.showConfirmDialog(messages.getMessage("EnumDesignPage.entityNameChanged"), new ConfirmCallback() {
                @Override
                public void onClose(boolean applyChanges) {
                    if (applyChanges) {
                        saveEnum(closePageAfterSaving);
                    }
                }
            });
        } else {
            saveEnum(closePageAfterSaving);
        }
    }

    @Override
    public boolean canSave() {
        // Validation is left to the current tab; an InvalidValueException becomes an error notice
        // and a false result instead of propagating.
        try {
            return currentPage.validateEnum(editedEnum);
        } catch (Validator.InvalidValueException e) {

            app.showErrorNotification("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    final void saveEnum(boolean closePageAfterSaving) {
        ClassName className = ClassName.of(editedEnum.getPackageName(), editedEnum.getClassName());
        // The reference is always recomputed from the current package and class names, so a rename
        // moves the target file.
        editedEnum.setReference(className.toFilePath(".java"));

        // Built before the copy below; computeChanges runs twice, once right after the copy and
        // again after attribute changes are posted and cleared.
        EnumChangeEvent enumChangeEvent = new EnumChangeEvent(originalEnum, this, isNewEnum);

        Path path = project.getGroup(CommonDependencyGroup.class).resolvePath(editedEnum.getReference());
        // This reads as (!isNewEnum && !isNameChanged()) || !Files.exists(path). An existing enum
        // with unchanged names saves even though its file exists, while a new or renamed enum
        // saves only if no file is at the new path; otherwise an error names that path.
        if (!isNewEnum && !isNameChanged() || !Files.exists(path)) {
            originalEnum.copyFrom(editedEnum);
            enumChangeEvent.computeChanges();
            // A new enum joins the project's list between creating and publishing the project
            // event.
            if (isNewEnum) {
                ProjectChangeEvent projectChangedEvent = new ProjectChangeEvent(project, this);
                project.getEnums().add(originalEnum);
                projectChangedEvent.publish(eventBus);
                eventBus.post(new EnumChangedEvent(originalEnum));
            }
            // Only attribute changes marked changed or removed are forwarded; the list is then
            // cleared so they are not sent again.
            for (AttributeChange change : propertiesPage.getAttributeChanges()) {
                if (change.isChanged() || change.isRemoved()) {
                    eventBus.post(change);
                }
            }
            propertiesPage.clearChanges();
            enumChangeEvent.computeChanges();
            // A new enum always posts its event; an existing one posts only when changes were
            // found.
            if (isNewEnum || enumChangeEvent.hasChanges()) {
                eventBus.post(enumChangeEvent);
            }
            // Resetting the change set and the flag makes later saves treat the enum as existing.
            changeSet = new ChangeSet(editedEnum);
            isNewEnum = false;
            if (closePageAfterSaving) {
                pageManager.closePage(true);
            } else {
                showDone();
            }
        } else {
            app.showErrorNotification("Validation error", String.format(messages.getMessage("fileAlreadyExist"), path));
        }
    }

    /**
     * Keeps the caller's enum as the original and edits a fresh copy, so unsaved edits never touch
     * it.
     */
    public void setEnum(Enum anEnum, boolean isNewEnum) {
        this.originalEnum = anEnum;
        this.isNewEnum = isNewEnum;
        this.editedEnum = new Enum().copyFrom(anEnum);
        this.changeSet = new ChangeSet(editedEnum);
        currentPage.loadEnum(editedEnum);
    }

    public Enum getOriginalEnum() {
        return originalEnum;
    }

    /**
     * Objects.equals makes two null names count as equal.
     */
    private boolean isNameChanged() {
        return !Objects.equals(originalEnum.getPackageName(), editedEnum.getPackageName())
                || !Objects.equals(originalEnum.getClassName(), editedEnum.getClassName());
    }

    /**
     * On success it commits the change set, deactivates the old tab and loads the same edited enum
     * into the new one. On failure it reselects the old tab with switchingTab raised, and the
     * finally block lowers the flag even if selection throws.
     */
    private void switchTab(EnumEditor newTab) {
        if (canSave()) {
            changeSet.commit();
            currentPage.deactivate();
            currentPage = newTab;
            currentPage.loadEnum(editedEnum);
            notifySelectedTab();
        } else {
            switchingTab = true;
            try {
                tabSheet.setSelectedTab(currentPage);
            } finally {
                switchingTab = false;
            }
        }
    }

    @Override
    protected void onDiff() {
        // A new enum is compared against an empty reference and a null source, so the left side of
        // the diff is empty.
        DiffItem diffItem = new DiffItem(
                isNewEnum ? "" : originalEnum.getReference(),
                editedEnum.getReference(),
                isNewEnum ? null : originalEnum.getSource(),
                editedEnum.getSource(),
                null
        );
        DiffWindow diffWindow = new DiffWindow(diffItem, Collections.emptyList());
        // The diff window appears only when it reports a change; otherwise a no-changes notice is
        // shown.
        if (diffWindow.isChanged()) {
            app.showWindow(diffWindow);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isReadOnly() {
        // Read-only here means nothing to save: the sources match by isSameText and the enum is
        // not new.
        return isSameText(originalEnum.getSource(), editedEnum.getSource()) && !isNewEnum;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("EnumDesignPage.caption");
    }

    /**
     * Returns true to let the page close directly and false when a dialog will decide; the dialog
     * callbacks close the page themselves.
     */
    @Override
    public boolean isPageEnabled() {
        if (app.isClosingSession()) {
            return true;
        }
        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }
        // canCommit is set only when the edit validates and differs from the original; any
        // exception during this check is logged and blocks closing.
        boolean canCommit = false;
        try {
            if (canSave()) {
                if (isReadOnly()) {
                    return true;
                }
                canCommit = true;
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return false;
        }
        if (canCommit) {
            Map<String, Object> map = getExternalChangeOptions();
            app.showOptionDialog(messages.getMessage("EnumDesignPage.closeTitle"), messages.getMessage("EnumDesignPage.modified"),
                    new String[]{messages.get(Messages.Common.DONT_SAVE), messages.get(Messages.Common.SAVE), messages.getMessage("showDiff"), messages.get(Messages.Common.CANCEL)},
                    map,
                    new CloseCallback() {

                        @Override
                        public void onClose(int answer) {
                            // Answers index the button array: 0 don't save, 1 save, 2 show diff, 3
                            // cancel. Save calls afterSave(false) so that saving does not close
                            // the page itself, then publishes and closes.
                            if (answer == 0) {//do not save
                                pageManager.closePage(true);
                            } else if (answer == 1) {
                                afterSave(false);
                                publishSaveEvent();
                                pageManager.closePage(true);
                            } else if (answer == 2) {
                                onDiff();
                            }
                            // Runs after every answer, cancel included, with the same options map.
                            sendAskBeforeClosing(eventBus, map);
                        }
                    }
            );
        } else {
            // Reached when validation fails: only the discard answer (0) closes, and cancel leaves
            // the page open.
            app.showQuestionDialog(messages.getMessage("EnumDesignPage.closeTitle"), messages.getMessage("EnumDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("EnumDesignPage.closeDiscard"), messages.get(Messages.Common.CANCEL)},
                    new CloseCallback() {
                        @Override
                        public void onClose(int answer) {
                            if (answer == 0) {
                                pageManager.closePage(true);
                            }
                        }
                    });
        }

        return false;
    }

    @Override
    public String getPageId() {
        return ENUM_TYPE;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Events that arrive before setEnum are ignored.
        if (originalEnum == null) {
            return;
        }
        // Matches when the changed path ends with the enum's reference, and the check runs inside
        // accessSynchronously.
        if (event.getPath().endsWith(originalEnum.getReference())) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    checkExternalChanges();
                }
            });
        }
    }

    @Subscribe
    public void onEnumsChanged(ProjectChangeEvent event) {
        // Only project changes sent by a ProjectModel that list enums trigger the check, so the
        // events this page publishes with itself as sender are skipped.
        if (event.getSender() instanceof ProjectModel && event.getChanges().contains("enums")) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    checkExternalChanges();
                }
            });
        }
    }

    private void notifySelectedTab() {
        // The code stays null if the selected tab is neither known tab.
        String code = null;
        if (tabSheet.getSelectedTab() == propertiesPage) {
            code = "properties";
        } else if (tabSheet.getSelectedTab() == sourcePage) {
            code = "source";
        }
        eventBus.post(new HelpContextChangeEvent(this, "enum_page", code, null));
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        // Resolved from the edited copy's reference, which saveEnum recomputes.
        return new PageLocation(this, project.getGroup(CommonDependencyGroup.class)
                .resolvePath(editedEnum.getReference()));
    }

    @Override
    @Nullable
    protected String getEventPayload() {
        return messages.format("LocalHistory.applyObject", "enum", editedEnum.getFqn());
    }

    @Override
    public void reload() {
        if (originalEnum != null) {
            eventBus.post(new EnumReloadEvent(originalEnum));
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Only a never-saved enum counts as unsaved here; edits to an existing enum show up
        // through isReadOnly instead.
        return isNewEnum;
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        // The navigator becomes the accordion's tab only when an accordion is given, but the enum
        // is selected in it either way.
        DataModelNavigatorContent navigator = app.getBean(DataModelNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.selectEnum(originalEnum);
    }

    @Override
    public void handleNewItemShortcut() {
        // The shortcut adds a value only while the properties tab is current.
        if (currentPage == propertiesPage) {
            propertiesPage.addNewValue();
        }
    }

    @Override
    public SearchItem getSearchItem() {
        // An enum that is not in the project's list, such as an unsaved new one, gives no search
        // item and returns null.
        if (project.getEnums().contains(originalEnum)) {
            return new SearchItem(originalEnum.getClassName(), originalEnum.getFqn(), SearchItem.Type.ENUM);
        }
        return null;
    }
}
