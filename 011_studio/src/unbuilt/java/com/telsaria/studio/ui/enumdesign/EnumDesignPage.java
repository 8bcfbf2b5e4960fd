/*
 * Editor page for one enum, with a properties tab and a source tab over a shared working copy of
 * the enum model. loadEnum keeps the given descriptor as the saved model and puts a copy in
 * editedModel; the active DesignPanel edits that copy and checks it through canSave. Saving copies
 * the working model back into the saved one, writes it through EnumWriter and posts the resulting
 * events on the event bus, while closing may ask the user what to do with unsaved edits. File and
 * model change events from the bus become tasks run through the app. loadEnum must run before
 * saving, closing or diffing, since those read both models.
 */
package com.telsaria.studio.ui.enumdesign;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.enums.EnumProvider;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.ActivePageEvent;
import com.telsaria.studio.common.events.EntitySnapshot;
import com.telsaria.studio.common.events.EnumAddedEvent;
import com.telsaria.studio.common.events.EnumWriter;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ModelChangedEvent2;
import com.telsaria.studio.common.events.OpenEnumEvent;
import com.telsaria.studio.common.events.ValueBinding;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.EntityPageOwner;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.datamodel.DataModelNavigatorContent;
import com.telsaria.studio.ui.enumdesign.source.SourceEditor;
import com.telsaria.studio.ui.enumdesign.properties.EnumPropertiesPanel;
import com.vaadin.data.Validator.InvalidValueException;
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

public class EnumDesignPage extends AbstractPage implements EditablePage, EntityPageOwner, AccordionItem, ChangeTracker {

    public static final String TYPE_ID = "enu";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Working copy that the active panel edits; loadEnum fills it from the descriptor it is given.
     */
    private EnumDescriptor editedModel;
    /**
     * The descriptor passed to loadEnum, kept by reference; performSave updates this same object
     * in place with copyFrom rather than replacing it.
     */
    private EnumDescriptor savedModel;
    /**
     * Snapshot of editedModel taken by loadEnum and again after each successful save.
     */
    private EntitySnapshot snapshot;
    private Project project;
    private EnumPropertiesPanel propertiesPanel;
    private SourceEditor sourcePanel;
    private DesignPanel currentPage;
    private TabSheet tabSheet;
    boolean switchingTab;
    /**
     * True from loadEnum(..., true) until the first save that gets past the file check; it skips
     * the rename prompt and makes performSave add the enum to the project.
     */
    private boolean creating;

    public EnumDesignPage(App app, Messages messages, Project project,
                          PageNavigator pageNavigator, EnumPropertiesPanel propertiesPanel,
                          SourceEditor sourcePanel, ViewContent context) {
        super(app, pageNavigator, messages, context);

        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.sourcePanel = sourcePanel;
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPanel, messages.getMessage("EnumDesignPage.properties"), null);
        tabSheet.addTab(sourcePanel, messages.getMessage("EnumDesignPage.source"), null);

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1.0f);

        // Matches the first tab added, which TabSheet selects by default.
        currentPage = propertiesPanel;

        //add listener after tabs creation
        tabSheet.addSelectedTabChangeListener(new TabChangeListener(this));
    }


    @Override
    public void onShow() {
        postViewState();
    }

    @Override
    protected void save(final boolean close) {
        // The rename prompt is only for an existing enum whose class or package name differs from
        // the saved one; RenameConfirmation receives the page and the close flag.
        if (!creating && (!editedModel.getClassName().equals(savedModel.getClassName()) || !editedModel.getPackageName().equals(savedModel.getPackageName()))) {
            app.showConfirmDialog(messages.getMessage("EnumDesignPage.entityNameChanged"), new RenameConfirmation(this, close));
        } else {
            performSave(close);
        }
    }

    @Override
    public boolean canSave() {
        try {
            // Validation goes to whichever panel is active; for the properties panel this also
            // commits its form and values and stores the descriptor, so the check has side
            // effects.
            return currentPage.validateModel(editedModel);
        } catch (InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    final void performSave(boolean closing) {
        // The file reference is rebuilt from package and class name with a .java extension on
        // every save, so a rename also changes the target reference.
        ClassFileName classFileName = ClassFileName.of(editedModel.getPackageName(), editedModel.getClassName());
        editedModel.setReference(classFileName.withExtension(".java"));

        // The writer is built while savedModel still holds the old values and is written twice
        // below.
        EnumWriter enumWriter = new EnumWriter(savedModel, this, creating);
        Path resolved = project.getService(CoreModuleDependencies.class)
                .resolve(editedModel.getReference());

        // A new or renamed enum must not overwrite an existing file; returning here leaves
        // savedModel, the project and the creating flag untouched, so the user can change the name
        // and save again.
        if ((creating || isRenamed()) && Files.exists(resolved)) {
            app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("fileAlreadyExist"), resolved));
            return;
        }

        // Only from this point on is the saved model changed.
        savedModel.copyFrom(editedModel);
        enumWriter.write();

        if (creating) {
            // The event is created before the enum is added to the project and fired after it,
            // followed by an EnumAddedEvent for the new descriptor.
            ModelChangedEvent2 event = new ModelChangedEvent2(project, this);
            project.getEnums().add(savedModel);
            event.fire(eventBus);
            eventBus.post(new EnumAddedEvent(savedModel));
        }

        // Only value rows that were edited or added are posted; unchanged rows produce no event.
        for (ValueBinding propertyBinding : propertiesPanel.getRows()) {
            if (propertyBinding.hasChanges() || propertyBinding.isNew()) {
                eventBus.post(propertyBinding);
            }
        }

        // Replaces the row bindings with fresh ones built from the current values before the
        // writer runs again.
        propertiesPanel.refreshRows();
        //second writing to flush eventual changes in properties
        enumWriter.write();

        // A new enum is always announced; an existing one only when the writer reports changes.
        if (creating || enumWriter.hasChanges()) {
            eventBus.post(enumWriter);
        }

        // Because the snapshot and the creating flag are reset only after every write, an
        // exception thrown by a write leaves the page still in creating mode.
        snapshot = new EntitySnapshot(editedModel);
        creating = false;

        if (closing) {
            pageNavigator.closePage(true);
        } else {
            showSaved();
        }
    }


    @Override
    public String getCaption() {
        return messages.getMessage("EnumDesignPage.caption");
    }

    /**
     * savedModel and creating come straight from the arguments, editedModel becomes a fresh copy,
     * and only the active panel is handed that copy.
     */
    public void loadEnum(EnumDescriptor editedEntity, boolean creating) {
        this.savedModel = editedEntity;
        this.creating = creating;
        this.editedModel = new EnumDescriptor()
                .copyFrom(editedEntity);
        this.snapshot = new EntitySnapshot(editedModel);

        currentPage.setModel(editedModel);

    }

    public EnumDescriptor getSavedModel() {
        return savedModel;
    }

    @Override
    protected void applyChanges() {
        // For a new enum the old side is an empty reference and a null source, so there is no
        // earlier text to compare against.
        SourceDiff diff = new SourceDiff(
                creating ? "" : savedModel.getReference(), editedModel.getReference(),
                creating ? null : savedModel.getSource(), editedModel.getSource(),
                null
        );

        ChangeCheck changeCheck = new ChangeCheck(diff, Collections.emptyList());

        if (changeCheck.hasChanges()) {
            app.showChanges(changeCheck);
        } else
            showNoChanges();
    }

    @Override
    public boolean isUnchanged() {
        // Only the source text is compared, so edits that leave the source the same count as
        // unchanged; a page that is still creating never counts as unchanged.
        return isSameText(savedModel.getSource(), editedModel.getSource()) && !creating;
    }

    @Override
    public boolean canClose() {
        if (app.isDevMode())
            return true;

        // When the project does not ask before closing, the page closes without saving and tells
        // the user nothing was saved.
        if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        boolean canSave = false;
        try {
            // canSave runs the active panel's validation; a valid and unchanged page closes
            // without any dialog.
            canSave = canSave();
            if (canSave && isUnchanged()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return false;
        }

        // Valid edits get Save, Discard, Show diff and Cancel, handled by CloseOptionsListener
        // with the dialog flags; invalid edits can only be discarded or kept.
        if (canSave) {
            Map<String, Object> flags = createDialogOptions();

            app.showOptionsDialogWithFlags(
                    messages.getMessage("EnumDesignPage.closeTitle"),
                    messages.getMessage("EnumDesignPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage("showDiff"),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    flags,
                    new CloseOptionsListener(this, flags));
        } else {
            app.showOptionsDialog(
                    messages.getMessage("EnumDesignPage.closeTitle"),
                    messages.getMessage("EnumDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("EnumDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    new CloseDiscardListener(this)
            );

        }
        // Returning false keeps the page open while either dialog is shown.
        return false;
    }

    @Override
    public String getPageType() {
        return TYPE_ID;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // Events that arrive before loadEnum are ignored.
        if (savedModel == null)
            return;

        // A suffix match on the path ties the event to this enum's file; the work runs as a
        // FileChangedTask through app.accessSynchronously.
        if (event.getPath().endsWith(savedModel.getReference())) {
            app.accessSynchronously(new FileChangedTask(this));
        }
    }

    @Subscribe
    public void onModelChanged(final ModelChangedEvent2 event) {
        // Only changes to the enum list that come from an EnumProvider schedule a
        // ModelChangedTask.
        if (event.getSource() instanceof EnumProvider && event.getChanges().contains("enums")) {
            app.accessSynchronously(new ModelChangedTask(this));
        }
    }


    private boolean isRenamed() {
        // Compares package and class name with Objects.equals, so two null names count as equal.
        return !Objects.equals(savedModel.getPackageName(), editedModel.getPackageName())
                || !Objects.equals(savedModel.getClassName(), editedModel.getClassName());
    }


    private void switchPage(DesignPanel newActivePage) {
        if (canSave()) {
            snapshot.apply();
            currentPage.discardChanges();
            currentPage = newActivePage;
            currentPage.setModel(editedModel);
            postViewState();
        } else {
            switchingTab = true;
            try {
                tabSheet.setSelectedTab(currentPage);
            } finally {
                switchingTab = false;
            }
        }
    }


    private void postViewState() {
        // pageId stays null if the selected tab is neither panel.
        String pageId = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            pageId = "properties";
        } else if (tabSheet.getSelectedTab() == sourcePanel) {
            pageId = "source";
        }

        eventBus.post(new ActivePageEvent(this, "enum_page", pageId, null));
    }

    @Nullable
    @Override
    protected ConfigWatcher getIdeTarget() {
        // Points at the file resolved from editedModel's reference, the same resolution that
        // performSave uses for its existence check.
        return new ConfigWatcher(this, project.getService(CoreModuleDependencies.class)
                .resolve(editedModel.getReference()));
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.getMessage("LocalHistory.applyObject", "enum", editedModel.getFqn());
    }


    @Override
    public void onEdit() {
        // There is nothing to open before a model is loaded.
        if (savedModel != null) {
            eventBus.post(new OpenEnumEvent(savedModel));
        }
    }

    @Override
    public boolean isCreating() {
        return creating;
    }

    @Override
    public void selectInTree(@Nullable Accordion accordion) {
        // The navigator bean is fetched even without an accordion, and the saved model is expanded
        // in it either way.
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(dataModelNavigatorContent);
        }
        dataModelNavigatorContent.expandToItem(savedModel);
    }

    @Override
    public void handleNewItemShortcut() {
        // The new-item shortcut adds a value only while the properties tab is active; on the
        // source tab it does nothing.
        if (currentPage == propertiesPanel) {
            propertiesPanel.addValue();
        }
    }

    @Override
    public SearchResult describeNode() {
        // A descriptor not yet in the project's enum list, such as a new enum before its first
        // save, gives no search result.
        if (project.getEnums().contains(savedModel)) {
            return new SearchResult(savedModel.getClassName(), savedModel.getFqn(), ObjectType.ENUM);
        }

        return null;
    }
}
