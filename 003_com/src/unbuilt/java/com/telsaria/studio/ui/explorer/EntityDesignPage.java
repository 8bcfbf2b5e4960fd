/*
 * Edits one project entity on a tabbed page. loadEntity copies the given original into a separate
 * working entity, and each tab panel edits that copy, so the project entity changes only when a
 * save completes. Switching tabs first has the current panel validate the copy, then hands the
 * copy to the new panel. Saving runs a chain of checks and confirmations (afterSave,
 * confirmReservedKeywords, checkInstanceName, checkInheritanceChange), where each step moves on to
 * the next either directly or from a dialog callback. The chain ends in saveEntity, which copies
 * the working entity back into the original and posts events on the event bus.
 */
package com.telsaria.studio.ui.explorer;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorProvider;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.view.EditorBackend;
import com.telsaria.studio.backend.editor.EditorSettings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.backend.settings.ConfigSource;
import com.telsaria.studio.backend.settings.SettingKey;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EditRequestEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityCreatedEvent;
import com.telsaria.studio.common.events.EntitySelectedEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.AttributeNameMatcher;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ChoiceCallback;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.app.SearchItem.Type;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.ed.attr.appender.AttributeAppenderWindow;
import com.telsaria.studio.ui.ed.attr.appender.ScreenComponent;
import com.telsaria.studio.ui.ed.attr.appender.ScreenXmlAppender;
import com.telsaria.studio.ui.ed.attr.registry.AppenderRegistry;
import com.telsaria.studio.ui.ed.ddlview.DdlPreviewPanel;
import com.telsaria.studio.ui.ed.instancename.InstanceNameEditorWindow;
import com.telsaria.studio.ui.ed.instancename.InstanceNamePanel;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.ui.ed.source.SourceEditorPanel;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window.CloseListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the base page behaviour, it implements the accordion, new-item shortcut, search-item and
 * external-change interfaces; the methods for these sit near the end of the class.
 */
public class EntityDesignPage extends AbstractPage implements AccordionAware, NewItemShortcutHandler, SearchItemProvider, ExternalChangeAware {

    /**
     * Value returned by getPageId.
     */
    public static final String ENTITY_PAGE_KEY = "ent";

    /**
     * Used to log an unknown previous inheritance type and failures while deciding whether the
     * page may close.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Package-private, like several fields below, so other classes in this package can read it
     * directly.
     */
    Project project;
    /**
     * Bound to the working entity; it stays null until loadEntity runs, is committed on every
     * accepted tab switch, and is replaced after each save.
     */
    private ChangeSet changeTracker;
    EditorBackend viewBuilder;
    private ScreenXmlAppender attributeAppender;
    private AppenderRegistry appenderRegistry;
    private RelatedAttributeRemover attributeMappings;

    /**
     * The copy that every tab edits; saveEntity writes it back into originalEntity with copyFrom.
     */
    private Entity workingEntity;
    /**
     * The entity object passed to loadEntity, overwritten only in saveEntity; it is the baseline
     * for diff, the read-only test, the page location and the uniqueness checks.
     */
    Entity originalEntity;
    /**
     * True from loadEntity(..., true) until the first completed saveEntity; it enables the project
     * validation, the instance-name prompt, the diff against an empty left side and the creation
     * events.
     */
    boolean newEntity;

    EntityPropertiesPanel propertiesTab;
    /**
     * The panel whose isEntityValid guards saving and tab switching; it starts as propertiesTab.
     */
    private EntityEditorComponent currentPage;
    private InstanceNamePanel instanceNameTab;
    private EntityIndexesPanel indexesTab;
    SourceEditorPanel sourceTab;
    private DdlPreviewPanel ddlTab;

    TabSheet tabSheet;

    /**
     * True only around the setSelectedTab call in switchPage that puts the selection back after a
     * refused switch.
     */
    boolean switchingTab;

    private final ProjectStore projectService;
    private InheritanceTypeChangeProcessor inheritanceConverter;
    private ProjectValidator saveChecker;

    /**
     * Stores the injected collaborators, adds the OK, Apply and Diff buttons ahead of the close
     * button, and builds the tab sheet in the order entity, instance name, indexes, source, DDL.
     * loadEntity must run before anything that reads the entity, because the working copy and
     * change set are created there.
     */
    public EntityDesignPage(App app, Messages messages, Project project,
                            PageNavigator pageNavigator,
                            DdlGeneratorProvider ddlGeneratorProvider,
                            EditorBackend viewBuilder,
                            EntityPropertiesPanel propertiesTab,
                            InstanceNamePanel instanceNameTab,
                            EntityIndexesPanel indexesTab,
                            SourceEditorPanel sourceTab,
                            DdlPreviewPanel ddlTab,
                            ScreenXmlAppender attributeAppender,
                            EditorSettings settings,
                            AppenderRegistry appenderRegistry,
                            RelatedAttributeRemover attributeMappings,
                            ProjectStore projectService,
                            InheritanceTypeChangeProcessor inheritanceConverter,
                            ProjectValidator saveChecker) {

        super(app, pageNavigator, messages, settings);
        this.project = project;
        this.viewBuilder = viewBuilder;
        this.propertiesTab = propertiesTab;
        this.instanceNameTab = instanceNameTab;
        this.indexesTab = indexesTab;
        this.sourceTab = sourceTab;
        this.ddlTab = ddlTab;
        this.attributeAppender = attributeAppender;
        this.appenderRegistry = appenderRegistry;
        this.attributeMappings = attributeMappings;
        this.projectService = projectService;
        this.inheritanceConverter = inheritanceConverter;
        this.saveChecker = saveChecker;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        TestIds.setComponentId(tabSheet, "tabSheetEntityDesign");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesTab, messages.getMessage("EntityDesignPage.entity"), null);
        tabSheet.addTab(instanceNameTab, messages.getMessage("EntityDesignPage.instanceName"), null);
        tabSheet.addTab(indexesTab, messages.getMessage("EntityDesignPage.indexes"), null);
        tabSheet.addTab(sourceTab, messages.getMessage("EntityDesignPage.source"), null);

        // Both listeners are created with this page, so a navigation request from the
        // instance-name panel and a tab change by the user both come back to it.
        instanceNameTab.setNavigator(new TabSelectionListener(this));
        tabSheet.addSelectedTabChangeListener(new TabChangeListener(this));
        tabSheet.addTab(ddlTab, messages.getMessage("EntityDesignPage.ddl"), null);

        contentLayout.addComponent(tabSheet);

        // Matches the first tab added, which the tab sheet shows as selected when no other tab has
        // been chosen.
        currentPage = propertiesTab;
    }

    @Override
    public void onShow() {
        // Posts the help context for whichever tab is selected when the page appears.
        fireTabChangeEvent();
    }

    @Override
    public void dispose() {
        super.dispose();

        // Detaches the properties panel's listener after the base class has done its own disposal.
        propertiesTab.unregisterListener();
    }

    /**
     * Called with the panel just chosen. If the panel being left accepts the working entity, the
     * change set is committed, the old panel refreshed, the new panel loaded and saved with the
     * same copy, and the help context updated. If not, canSave has already shown the error and the
     * selection goes back to the old panel, so a user cannot leave a tab holding invalid input.
     */
    private void switchPage(EntityEditorComponent page) {
        if (canSave()) {
            changeTracker.commit();

            currentPage.refresh();

            currentPage = page;
            // The same working entity object passes from panel to panel, so a change made on one
            // tab is visible on the next.
            currentPage.loadEntity(workingEntity);

            currentPage.save();

            fireTabChangeEvent();
        } else {
            // Cleared in finally so the flag cannot stay set if setSelectedTab throws.
            switchingTab = true;
            try {
                tabSheet.setSelectedTab(currentPage);
            } finally {
                switchingTab = false;
            }
        }
    }

    public Entity getOriginalEntity() {
        return originalEntity;
    }

    public EntityEditorComponent getCurrentPage() {
        return currentPage;
    }

    /**
     * Starts an edit session. The working copy is a fresh Entity filled by copyFrom, so edits go
     * to the copy rather than to the original. A new ChangeSet is bound to the copy, and the
     * current panel loads it followed by the same load-then-save pair that switchPage uses.
     * Passing isNew=true makes hasUnsavedChanges true until the first save.
     */
    public void loadEntity(Entity original, boolean isNew) {
        this.originalEntity = original;
        this.newEntity = isNew;

        workingEntity = new Entity().copyFrom(original);

        changeTracker = new ChangeSet(workingEntity);

        currentPage.loadEntity(workingEntity);

        currentPage.save();
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        // The file is resolved in the working entity's module but from the original reference, so
        // the location stays on the saved file while an edited package or class name is still
        // unsaved.
        return new PageLocation(this, workingEntity.getModule().getFile(originalEntity.getReference()));
    }

    /**
     * First step of the save chain; closeAfterSave is passed down to saveEntity. Each failed check
     * shows an error and returns, and no later step runs.
     */
    @Override
    protected void afterSave(final boolean closeAfterSave) {
        if (app.isSaveBlocked())
            return;

        // Project-wide validation runs only for an entity that has not been saved yet.
        if (newEntity && !saveChecker.validate())
            return;

        // The reference is rebuilt from the edited package and class name before the duplicate
        // check, so a rename or a move to another package is checked against the new file name.
        final ClassName className = ClassName.of(
                workingEntity.getPackageName(), workingEntity.getClassName());
        workingEntity.setReference(className.toFileName(".java"));

        // An unchanged reference is the entity's own file, so only a changed one can collide with
        // another entity.
        if (!workingEntity.getReference().equals(originalEntity.getReference())) {
            Entity dup = findDuplicateEntity(workingEntity);
            if (dup != null) {
                app.showError("Validation error", "Entity " + dup.getReference() + " already exists");
                return;
            }
        }
        // Checked for every save, even when the reference is unchanged.
        if (!isReplaceParentUnique(workingEntity)) {
            app.showError("Validation error",
                    messages.getMessage("EntityDesignPage.replaceParentExists", workingEntity.getParent()));
            return;
        }
        // Unlike the reference check, this runs even when nothing was renamed.
        if (!isTableNameUnique()) {
            app.showError("Validation error",
                    messages.getMessage("EntityDesignPage.tableNameExists"));
            return;
        }

        final String tableName = workingEntity.getTable();
        // The format is checked only when a non-blank table name differs from the original's by
        // AttributeNameMatcher and the helper says the entity needs the check. A wrong format asks
        // for confirmation: confirming continues with the keyword step, and cancelling ends the
        // save without a message.
        if (StringUtils.isNotBlank(tableName) && !AttributeNameMatcher.matches(originalEntity.getTable(), tableName)
                && EntityDesignHelper.isTableFormatCheckRequired(workingEntity)) {
            if (EntityDesignHelper.isWrongTableFormat(project, workingEntity.getClearTable(), workingEntity.isImported())) {
                app.showConfirmation(messages.getMessage("EntityPropertiesPanel.wrongTableFormat"),
                        confirmed -> {
                            if (confirmed) {
                                confirmReservedKeywords(closeAfterSave);
                            }
                        });
                // Returns so that the chain continues only from the dialog callback.
                return;
            }
        }
        confirmReservedKeywords(closeAfterSave);
    }

    /**
     * Lists the table and column names that DbManager reports as reserved, as an HTML bullet list,
     * and asks whether to go on. On confirmation each listed name is put into the project settings
     * under freeDbmsKeywords with project scope, and the project is saved before the instance-name
     * step. On cancel the save stops; with no reserved names the chain continues at once.
     */
    private void confirmReservedKeywords(final boolean closeAfterSave) {
        Set<String> keywords = collectReservedKeywords();
        if (!keywords.isEmpty()) {
            StringBuilder sb = new StringBuilder(messages.getMessage("EntityDesignPage.reservedDbmsKeywords"));
            sb.append("<ul>");
            for (String k : keywords) {
                sb.append("<li>").append(k).append("</li>");
            }
            sb.append("</ul>");

            app.showConfirmation(sb.toString(), messages.get(Common.OK), messages.get(Common.CANCEL),
                    (com.telsaria.studio.ui.common.CloseCallback) confirmed -> {
                        if (confirmed) {
                            for (String k : keywords) {
                                project.getSettings().put("freeDbmsKeywords", new SettingKey(k, ConfigSource.PROJECT));
                            }
                            // The project is saved here, before the entity itself is saved further
                            // down the chain.
                            projectService.saveProject(project);

                            checkInstanceName(closeAfterSave);
                        }
                    });

            return;
        } else {
            checkInstanceName(closeAfterSave);
        }
    }

    /**
     * Asks only for a new entity that does not replace its parent and has a blank name pattern,
     * while the askToSetInstanceName setting is not turned off. Yes opens the instance-name editor
     * and continues when that window closes, whatever was done in it; No continues at once; any
     * other choice ends the save. Every other case goes straight to the inheritance check.
     */
    private void checkInstanceName(final boolean closeAfterSave) {
        if (newEntity && isAskToSetInstanceName(project) && !workingEntity.isReplaceParent()) {
            if (StringUtils.isBlank(workingEntity.getNamePatternEx())) {
                // Ask user
                Map<String, Object> options = getExternalChangeOptions();
                app.showOptionDialog(messages.getMessage("ConfirmDialog.title"), messages.getMessage("EntityDesignPage.instanceNameIsEmpty"),
                        new String[]{messages.get(Common.YES), messages.get(Common.NO)}, options, choice -> {
                            if (choice == 0) {
                                // Open dialog
                                InstanceNameEditorWindow nameWindow = new InstanceNameEditorWindow(app, messages, workingEntity, true);
                                app.showWindow(nameWindow);
                                // The listener is cast to Serializable as well, so it can be kept
                                // with the serializable window.
                                nameWindow.addCloseListener((CloseListener & Serializable) evt -> {
                                    checkInheritanceChange(closeAfterSave);
                                });
                            } else if (choice == 1) {
                                checkInheritanceChange(closeAfterSave);
                            }

                            // Send dialog options
                            sendDialogSetting(eventBus, options, "askToSetInstanceName");
                        });
            } else {
                checkInheritanceChange(closeAfterSave);
            }
        } else {
            checkInheritanceChange(closeAfterSave);
        }
    }

    /**
     * Runs only when the original entity has descendants and its inheritance type differs between
     * the original and the working copy; otherwise it saves directly. For example, a change from
     * SINGLE_TABLE to JOINED with two descendants named A and B builds the single-table-to-joined
     * warning followed by the lines " - A" and " - B". The switch also picks the matching
     * converter call for that from/to pair.
     */
    private void checkInheritanceChange(boolean closeAfterSave) {
        Entity.InheritanceType previousInheritanceType = EntityDesignHelper.getInheritanceType(originalEntity);
        Entity.InheritanceType actualInheritanceType = EntityDesignHelper.getInheritanceType(workingEntity);

        List<Entity> descendants = EntityDesignHelper.getDescendants(project, originalEntity);
        if (descendants.size() > 0 && previousInheritanceType != actualInheritanceType) {
            StringBuilder inheritanceTypeCheckMessage = new StringBuilder("");
            // Final and assigned on every branch, so the dialog callback lambda can capture it.
            final BiConsumer<List<Entity>, Entity> processTask;
            switch (previousInheritanceType) {
                case SINGLE_TABLE:
                    if (actualInheritanceType == Entity.InheritanceType.JOINED) {
                        inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToJoined"));
                        processTask = (descs, etty) -> inheritanceConverter.singleTableToJoined(descs, etty);
                    } else if (actualInheritanceType == Entity.InheritanceType.TABLE_PER_CLASS) {
                        inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToTablePerClass"));
                        processTask = (descs, etty) -> inheritanceConverter.singleTableToTablePerClass(descs, etty);
                    } else {
                        // Reached only if the new type is neither of the other two types listed
                        // here; the warning still appears, but no conversion is offered.
                        processTask = null;
                    }
                    break;
                case JOINED:
                    if (actualInheritanceType == Entity.InheritanceType.SINGLE_TABLE) {
                        inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToSingleTable"));
                        processTask = (descs, etty) -> inheritanceConverter.joinedToSingleTable(descs, etty);
                    } else if (actualInheritanceType == Entity.InheritanceType.TABLE_PER_CLASS) {
                        inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToTablePerClass"));
                        processTask = (descs, etty) -> inheritanceConverter.joinedToTablePerClass(descs, etty);
                    } else {
                        processTask = null;
                    }
                    break;
                case TABLE_PER_CLASS:
                    if (actualInheritanceType == Entity.InheritanceType.SINGLE_TABLE) {
                        inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToSingleTable"));
                        processTask = (descs, etty) -> inheritanceConverter.tablePerClassToSingleTable(descs, etty);
                    } else if (actualInheritanceType == Entity.InheritanceType.JOINED) {
                        inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToJoined"));
                        processTask = (descs, etty) -> inheritanceConverter.tablePerClassToJoined(descs, etty);
                    } else {
                        processTask = null;
                    }
                    break;
                // A previous type outside the three cases is logged, and the dialog then offers no
                // conversion.
                default:
                    logger.error("Previous Inheritance Type not found");
                    processTask = null;
            }
            for (Entity descendant : descendants) {
                inheritanceTypeCheckMessage.append("\n - ");
                inheritanceTypeCheckMessage.append(descendant.getName());
            }
            // When the base projects support it, a Yes/No/Cancel dialog appears: Yes runs the
            // conversion (if there is one) on the descendants and the working entity and then
            // saves, No saves without converting, and Cancel stops. Otherwise a plain confirmation
            // either saves or stops.
            if (BaseProjectVersions.isInheritanceProcessingSupported(project.getBaseProjectsGroup())) {
                inheritanceTypeCheckMessage.append("\n");
                inheritanceTypeCheckMessage.append(messages.getMessage("EntityPropertiesPanel.processChangeInheritanceType"));
                app.showOptionDialog(messages.getMessage("ConfirmDialog.title"), inheritanceTypeCheckMessage.toString(),
                        new String[]{messages.get(Common.YES), messages.get(Common.NO), messages.get(Common.CANCEL)},
                        (ChoiceCallback) choice -> {
                            if (choice == 0 && processTask != null) {
                                // Runs before saveEntity, so the conversion acts on the working
                                // copy before it is copied into originalEntity.
                                processTask.accept(descendants, workingEntity);
                            }
                            if (choice == 0 || choice == 1) {
                                saveEntity(closeAfterSave);
                            }
                        }
                );
            } else {
                app.showConfirmation(inheritanceTypeCheckMessage.toString(), confirmed -> {
                    if (confirmed) {
                        saveEntity(closeAfterSave);
                    }
                });
            }
        } else {
            saveEntity(closeAfterSave);
        }
    }

    /**
     * A missing setting counts as true. Any value is parsed by Boolean.valueOf, so only a
     * case-insensitive "true" keeps the prompt; for example "yes" turns it off.
     */
    private boolean isAskToSetInstanceName(Project project) {
        String askToSetInstanceName = project.getSetting("askToSetInstanceName");
        return askToSetInstanceName == null || Boolean.valueOf(askToSetInstanceName);
    }

    @Override
    @Nullable
    protected String getEventPayload() {
        // Local history text naming the working entity's fully qualified name.
        return messages.getMessage("LocalHistory.applyObject", "entity", workingEntity.getFqn());
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Last step of the chain. The change event is built while originalEntity still holds its
     * previous state, and collectChanges runs only after the copy and the attribute events.
     * Attribute events are posted in a set order: added and modified first, then the string-id
     * attribute of a new entity, then removals after onAttributesCommitted.
     */
    @SuppressWarnings("Duplicates")
    private void saveEntity(final boolean closeAfterSave) {
        // Create change event
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(originalEntity, this, newEntity);
        // Save entity
        originalEntity.copyFrom(workingEntity);
        // Updating attribute types
        for (Entity e : project.getEntities()) {
            // Attributes that point at the working copy as their type, such as a reference to the
            // entity itself added on this page, are repointed at the original, because only the
            // original is kept in the project's entity list.
            for (EntityAttribute a : e.getAttributes()) {
                if (a.getType() == workingEntity) {
                    a.setType(originalEntity);
                }
            }
        }
        // Add entity to project if it's not there yet
        if (!project.getEntities().contains(originalEntity)) {
            // Created before the list changes and posted once the add or merge is done.
            ProjectChangeEvent projectEvent = new ProjectChangeEvent(project, this);
            // If another entity object with the same class name and reference is already in the
            // project, it takes the saved content instead of a second entry being added. Otherwise
            // the entity is added, and instance and name views are built for it and applied
            // through ViewsUpdater inside the UI session.
            Entity dup = findDuplicateEntity(originalEntity);
            if (dup != null) {
                dup.copyFrom(originalEntity);
            } else {
                project.getEntities().add(originalEntity);
                View inst = viewBuilder.createInstanceView(originalEntity);
                View name = viewBuilder.createNameView(originalEntity);
                app.accessSynchronously(new ViewsUpdater(this, inst, name));
            }
            projectEvent.postTo(eventBus);
        }

        // Fire events for added and modified attributes
        for (AttributeChangeEvent attributeEvent : propertiesTab.getAttributeChangeEvents()) {
            // Removal events from the panel are handled separately below.
            if (attributeEvent.isAdded() || attributeEvent.isModified()) {
                attributeEvent.setEntity(originalEntity);
                // Fire
                eventBus.post(attributeEvent);
            }
        }
        // Fire change event for the id attribute of a new entity with string id
        if (newEntity && IdTypeHelper.getIdType(originalEntity) == IdType.STRING) {
            // Gives a new entity with a string id an extra attribute change event for its id
            // attribute, if the helper finds one.
            EntityAttribute attribute = EntityDesignHelper.getIdAttribute(originalEntity);
            if (attribute != null) {
                AttributeChangeEvent attributeChangeEvent = new AttributeChangeEvent(attribute, this, originalEntity, true);
                eventBus.post(attributeChangeEvent);
            }
        }
        // Called between the add/modify events and the removal events.
        propertiesTab.onAttributesCommitted();
        // Delete attributes + fire
        for (AttributeRemoveEvent attributeRemovedEvent : propertiesTab.getAttributeRemovedEvents()) {
            EntityAttribute attribute = (EntityAttribute) attributeRemovedEvent.getAttribute();
            // A removal event is posted only if the attribute is absent from the working entity at
            // save time, so an attribute that was removed and is back in the entity produces no
            // event.
            if (!workingEntity.getAttributes().contains(attribute)) {
                attributeRemovedEvent.setEntity(originalEntity);
                eventBus.post(attributeRemovedEvent);
            }
        }
        // Fire entity changed event
        entityChangeEvent.collectChanges();
        // A new entity always gets the change event; an existing one gets it only if
        // collectChanges found differences.
        if ((newEntity || entityChangeEvent.hasChanges())) {
            eventBus.post(entityChangeEvent);
        }
        // Fire event about the created entity
        if (newEntity) {
            eventBus.post(new EntityCreatedEvent(originalEntity));
        }
        // Create ChangeSet
        changeTracker = new ChangeSet(workingEntity);
        // Later saves on this page count as edits of an existing entity; for example, a second
        // Apply skips the project validation and the creation events.
        newEntity = false;
        // Show done component
        if (closeAfterSave) {
            // With closeAfterSave the page closes; otherwise it stays open and shows the done
            // indication.
            pageManager.closePage(true);
        } else {
            showDone();
        }
        // Show attribute appender window
        showAttributeAppender(closeAfterSave);

        // Called last, after showAttributeAppender has read the panel's attributes and removal
        // events for this save.
        propertiesTab.onEntitySaved();
    }

    /**
     * Insertion order is kept: the table first, then columns in attribute order. The set drops
     * repeats, so two attributes mapped to the same reserved column are listed once.
     */
    private Set<String> collectReservedKeywords() {
        Set<String> res = new LinkedHashSet<>();
        final String table = workingEntity.getClearTable();
        if (StringUtils.isNotBlank(table) && DbManager.isReserved(table, project))
            res.add(table);
        for (EntityAttribute a : workingEntity.getAttributes()) {
            final String column = a.getColumn();
            if (StringUtils.isNotBlank(column) && DbManager.isReserved(column, project))
                res.add(column);
        }
        return res;
    }

    /**
     * Only one entity in the project may replace a given parent. The entity itself is recognised
     * as the saved original or by its fqn, so saving it again, also after a rename or move, does
     * not count as a conflict.
     */
    private boolean isReplaceParentUnique(Entity entity) {
        if (entity.isReplaceParent() && entity.getParent() != null) {
            Entity parent = entity.getParent();
            for (Entity e : project.getEntities())
                if (e.isReplaceParent() && parent.equals(e.getParent())) {
                    if (e != originalEntity && !Objects.equals(e.getFqn(), entity.getFqn()))
                        return false;
                }
        }
        return true;
    }

    /**
     * A blank table name, or one matching the original's table by AttributeNameMatcher, always
     * passes. Otherwise the check fails if any other project entity has a matching table. The
     * original is skipped by identity, so it never conflicts with itself.
     */
    private boolean isTableNameUnique() {
        String table = workingEntity.getTable();

        if (Strings.isNullOrEmpty(table)) {
            return true;
        }

        // Keeping the same table skips the project scan entirely.
        if (AttributeNameMatcher.matches(table, originalEntity.getTable())) {
            return true;
        }

        for (Entity e : project.getEntities()) {
            if (!Strings.isNullOrEmpty(e.getTable()) &&
                    AttributeNameMatcher.matches(e.getTable(), table)) {
                if (!(e == originalEntity)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * For each attribute removed on the properties panel, finds the original entity's screen
     * components that use it, removes the attribute from each component, and records the screens
     * it came off. This changes those components as it collects. Attributes found on no screen are
     * left out of the map, so an empty map means no screen was touched.
     */
    private Map<EntityAttribute, Set<Screen>> collectAttributeScreens() {
        Map<EntityAttribute, Set<Screen>> screens = new HashMap<>();
        for (AttributeRemoveEvent attributeRemovedEvent : propertiesTab.getAttributeRemovedEvents()) {
            Set<Screen> set = new HashSet<>();
            EntityAttribute attribute = (EntityAttribute) attributeRemovedEvent.getAttribute();
            List<ScreenComponent> components = appenderRegistry.findComponents(originalEntity, attribute);
            for (ScreenComponent c : components) {
                appenderRegistry.removeAttribute(c, attribute);
                set.add(c.getScreen());
            }
            if (!set.isEmpty())
                screens.put(attribute, set);
        }
        return screens;
    }

    /**
     * Registers the attribute with the properties panel again.
     */
    public void refreshAttribute(EntityAttribute attribute) {
        propertiesTab.registerAttribute(attribute);
    }

    /**
     * The window opens when added attributes have screen components they could go into, or when
     * removed attributes were taken off some screens. It gets closeAfterSave and a close listener
     * bound to this page.
     */
    private void showAttributeAppender(boolean closeAfterSave) {
        List<EntityAttribute> addedAttributes = attributeAppender.findAddedAttributes(propertiesTab.getAttributes());
        List<ScreenComponent> fields = Collections.emptyList();
        if (!addedAttributes.isEmpty()) {
            // Screen components are looked up only when something was added; otherwise fields
            // stays an empty list.
            fields = attributeAppender.findComponents(originalEntity);
            removeCompositionAttributes(addedAttributes, fields);
        }
        Map<EntityAttribute, Set<Screen>> screens = collectAttributeScreens();
        if ((!addedAttributes.isEmpty() && !fields.isEmpty()) || !screens.isEmpty()) {
            AttributeAppenderWindow awindow = new AttributeAppenderWindow(addedAttributes, fields, screens, originalEntity, app);
            awindow.setCloseAfterSave(closeAfterSave);
            awindow.addCloseListener(new CacheClearListener(this));
            app.showWindow(awindow);

        }
    }

    /**
     * Removes a composition attribute from the added list when at least one component allows many
     * and has the element name _local, _minimal or _base. For example, a composition attribute
     * with one such many-valued component is removed, while a non-composition attribute always
     * stays. The caller's list is changed in place.
     */
    private void removeCompositionAttributes(List<EntityAttribute> addedAttributes, List<ScreenComponent> fields) {
        final Set<EntityAttribute> removeAttributes = new HashSet<>();
        for (EntityAttribute attribute : addedAttributes) {
            if (attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                for (ScreenComponent component : fields) {
                    if (component.isAllowMany() &&
                            ("_local".equals(component.getElementName()) ||
                                    "_minimal".equals(component.getElementName()) ||
                                    "_base".equals(component.getElementName()))) {
                        removeAttributes.add(attribute);
                    }
                }
            }
        }
        addedAttributes.removeAll(removeAttributes);
    }

    /**
     * Matches on both class name and reference, skipping the given entity object itself. It
     * returns the first match in project order, or null if there is none.
     */
    private Entity findDuplicateEntity(Entity entity) {
        Entity dup = null;
        for (Entity e : project.getEntities()) {
            if (e.getClassName().equals(entity.getClassName()) && e.getReference().equals(entity.getReference())) {
                if (e != entity) {
                    dup = e;
                    break;
                }
            }
        }
        return dup;
    }

    @Override
    protected void onDiff() {
        // For a new entity the left side is empty (a blank reference and a null source), so the
        // whole working source shows as added. When nothing differs, a notice is shown instead of
        // the window.
        DiffItem diffItem = new DiffItem(newEntity ? "" : originalEntity.getReference(), workingEntity.getReference(),
                newEntity ? null : originalEntity.getSource(), workingEntity.getSource(), null);
        DiffWindow diffWindow = new DiffWindow(diffItem, Collections.emptyList());
        if (diffWindow.isChanged()) {
            app.showWindow(diffWindow);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isReadOnly() {
        // Counts as unchanged when the source text and the data store both equal the original's;
        // isPageEnabled lets the page close without asking in that case.
        return isSameText(originalEntity.getSource(), workingEntity.getSource()) &&
                Objects.equals(originalEntity.getDataStore(), workingEntity.getDataStore());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("EntityDesignPage.caption");
    }

    /**
     * Only the current panel validates. An InvalidValueException is shown as an error and counts
     * as invalid; other exceptions go to the caller.
     */
    @Override
    public boolean canSave() {
        try {
            return currentPage.isEntityValid(workingEntity);
        } catch (InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Decides whether the page may close now. A forced close, a project set not to ask, or a valid
     * unchanged entity returns true. Otherwise a dialog opens and false is returned, so the close
     * waits for the dialog's handler.
     */
    @Override
    public boolean isPageEnabled() {
        if (app.isCloseForced())
            return true;

        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        // Stays false when the entity is invalid, which leads to the discard-or-cancel dialog
        // instead of the save dialog.
        boolean modified = false;
        try {
            if (canSave()) {
                if (isReadOnly()) {
                    return true;
                }
                modified = true;
            }
        } catch (Exception e) {
            // Any failure while checking lets the page close rather than blocking it.
            logger.error("Error closing page", e);
            return true;
        }

        if (modified) {
            // Offers four choices in this order: don't save, save, show diff and cancel.
            // CloseDialogHandler receives the same options map that the dialog shows.
            Map<String, Object> options = getExternalChangeOptions();
            app.showOptionDialog(messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("EntityDesignPage.modified"),
                    new String[]{
                            messages.get(Common.DONT_SAVE),
                            messages.get(Common.SAVE),
                            messages.getMessage("showDiff"),
                            messages.get(Common.CANCEL)
                    }, options,
                    new CloseDialogHandler(this,options));;
        } else {
            app.showOptionDialog(messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("EntityDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("EntityDesignPage.closeDiscard"),
                            messages.get(Common.CANCEL)
                    }, new EditorCloseListener(this));
        }

        return false;
    }

    @Override
    public String getPageId() {
        return ENTITY_PAGE_KEY;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Ignored until an entity has been loaded.
        if (originalEntity == null)
            return;

        // Any path whose tail is the original's reference matches, such as a longer path ending in
        // that file name.
        if (event.getPath().endsWith(originalEntity.getReference())) {
            // accessSynchronously runs the refresh while holding the UI session lock.
            app.accessSynchronously(new EditorRefreshTask(this));
        }
    }

    @Subscribe
    public void onEntityRegistryChanged(ProjectChangeEvent event) {
        Object eventSource = event.getSource();
        // Reloads only for changes whose source is one of the two loaders and whose change names
        // include entities. Other project change events are ignored, including the one saveEntity
        // posts with this page as its source.
        if ((eventSource instanceof RegisteredEntitiesLoader
                    || eventSource instanceof EntityLoader)
                    && event.getChanges().contains("entities")) {

            app.accessSynchronously(new EditorReloadTask(this));
        }
    }

    @Subscribe
    public void onEntitySettingsRequested(EditRequestEvent event) {
        // Opens the settings window as a modal only if the current panel accepts the working
        // entity; otherwise canSave has shown the error.
        if (canSave()) {
            EntitySettingsWindow window = new EntityPropertiesWindow(this, messages, app, workingEntity, project, false);
            window.setModal(true);
            app.addWindow(window);
        }
    }

    /**
     * Goes through the attributes on the properties panel and asks the remover to confirm removal
     * for each one that has a related attribute in the original entity.
     */
    final void applyAttributeMappings() {
        // confirm update
        for (EntityAttribute attribute : propertiesTab.getAttributes()) {
            if (attributeMappings.hasRelatedAttribute(originalEntity, attribute)) {
                attributeMappings.confirmAttributeRemoval(originalEntity, attribute);
            }
        }
    }

    /**
     * Maps the selected tab to a help topic name; any other tab leaves it null. The name is posted
     * under the entity_page context.
     */
    private void fireTabChangeEvent() {
        String tabName = null;
        if (tabSheet.getSelectedTab() == propertiesTab) {
            tabName = "properties";
        } else if (tabSheet.getSelectedTab() == instanceNameTab) {
            tabName = "instance_name";
        } else if (tabSheet.getSelectedTab() == indexesTab) {
            tabName = "indexes";
        } else if (tabSheet.getSelectedTab() == sourceTab) {
            tabName = "source";
        } else if (tabSheet.getSelectedTab() == ddlTab) {
            tabName = "ddl";
        }

        eventBus.post(new HelpContextChangeEvent(this, "entity_page", tabName, null));
    }

    /**
     * Each call returns a new listener bound to this page.
     */
    public NavigationListener createPageListener() {
        return new TabSelectionListener(this);
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        // Switches a given accordion to the data model navigator, then selects the original entity
        // there in every case, even when the accordion is null.
        DataModelNavigatorContent navigator = app.getInstance(DataModelNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.selectEntity(originalEntity);
    }

    @Override
    public void handleNewItemShortcut() {
        // Acts only while the properties panel is current; on other tabs the shortcut does
        // nothing.
        if (currentPage == propertiesTab) {
            propertiesTab.openCreateAttributeWindow();
        }
    }

    @Override
    public SearchItem getSearchItem() {
        // Only an entity already in the project is searchable, so an unsaved new entity gives
        // null. The caption falls back to the class name when the name is blank.
        if (project.getEntities().contains(originalEntity)) {
            String caption = originalEntity.getName();
            if (StringUtils.isBlank(caption)) {
                caption = originalEntity.getClassName();
            }

            return new SearchItem(caption, originalEntity.getFqn(), Type.ENTITY);
        }
        return null;
    }

    @Override
    public void reload() {
        // Re-posts a selection of the original entity instead of reloading data here; nothing
        // happens before an entity is loaded.
        if (originalEntity != null) {
            eventBus.post(new EntitySelectedEvent(originalEntity));
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Only a never-saved new entity is reported; unsaved edits to an existing entity do not
        // count here.
        return newEntity;
    }
}
