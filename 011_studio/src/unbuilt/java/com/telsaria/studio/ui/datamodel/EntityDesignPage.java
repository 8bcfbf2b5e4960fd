/*
 * Edits an entity model through a tabbed page whose tabs are properties, instance name, unique
 * constraints, source and DDL, and writes the result back on save. loadEntity copies the given
 * entity into a working copy and takes a snapshot, and every tab edits only that copy. Switching
 * tabs goes through showEditor, which first asks the current tab to write its fields into the
 * copy. Saving is a chain of steps, each of which may wait on a dialog callback: save validates,
 * then confirmInstanceName runs, then confirmInheritanceChange, then doSave. doSave copies the
 * working copy into the stored entity, registers it in the project, posts change events on the
 * event bus and offers screen mappings. loadEntity must run before save, canSave or the tab
 * handlers, since the copy and the snapshot are null until then.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.RelatedAttributeRemover;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.EntityProvider;
import com.telsaria.studio.backend.entity.EntityStore;
import com.telsaria.studio.backend.entity.db.DbChecker;
import com.telsaria.studio.backend.entity.db.DbValidator;
import com.telsaria.studio.backend.entity.view.ViewFactory;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectRepository2;
import com.telsaria.studio.backend.settings.KeywordMode;
import com.telsaria.studio.backend.settings.KeywordSetting;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.AttributeChange;
import com.telsaria.studio.common.event.AttributeUpdate;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.EditSettingsEvent;
import com.telsaria.studio.common.event.EnumAddedEvent;
import com.telsaria.studio.common.event.EntityChangeTracker;
import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.OpenEntityEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SoftDeleteMode;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.EntityPageOwner;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.ed.attr.appender.AttributesAppendWindow;
import com.telsaria.studio.ui.autoinsert.ScreenAttributeInserter;
import com.telsaria.studio.ui.autoinsert.ScreenElement;
import com.telsaria.studio.ui.datamodel.attribute.mapping.MappingResolver;
import com.telsaria.studio.ui.datamodel.ddl.DdlPage;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.entity.EntitySettingsWindow;
import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.instancename.InstanceNameWindow;
import com.telsaria.studio.ui.datamodel.source.SourcePage;
import com.telsaria.studio.ui.editor.unique.EntityUniqueConstraintPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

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

public class EntityDesignPage extends AbstractPage implements EditablePage, EntityPageOwner, AccordionItem, ChangeTracker {

    /**
     * Key returned by getPageKey to identify this page type.
     */
    public static final String PAGE_KEY = "ent";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Package-private so that ViewsAddTask can add views to the project's view list.
     */
    Project project;
    /**
     * Replaced by loadEntity and after each doSave, and reset by showEditor before a tab switch.
     */
    private EntitySnapshot snapshot;

    private ViewFactory viewFactory;

    private ScreenAttributeInserter mappingHelper;
    private MappingResolver mappingResolver;

    private RelatedAttributeRemover permissionChecker;

    /**
     * Working copy that the tabs edit; it becomes visible in the project only when doSave copies
     * it into originalEntity.
     */
    private EntityModel editedEntity;
    /**
     * The instance held by the project (or about to be added to it); only doSave writes to it,
     * through copyFrom.
     */
    EntityModel originalEntity;
    /**
     * True until the first successful doSave; it changes the instance-name prompt, the diff base
     * in applyChanges and the events posted on save.
     */
    boolean newEntity;

    EntityPropertiesPanel attributesPanel;

    /**
     * Editor that currently receives editedEntity; canSave delegates to it, and showEditor
     * replaces it only after it has saved successfully.
     */
    private EntityEditor currentTab;

    private InstanceNamePanel instanceNamePage;
    private EntityUniqueConstraintPanel uniqueConstraintsPage;
    SourcePage sourcePage;
    private DdlPage ddlPage;

    TabSheet tabSheet;
    /**
     * True only while showEditor re-selects the previous tab, so that the selection it forces
     * there can be told apart from a user's tab change.
     */
    boolean ignoringTabChange;
    private final ProjectRepository2 projectSaver;
    private InheritanceChangeProcessor entityMigrator;

    public EntityDesignPage(App app, Messages messages, Project project,
                            PageNavigator pageNavigator, DbValidator dbValidator, ViewFactory viewFactory,
                            EntityPropertiesPanel attributesPanel,
                            InstanceNamePanel instanceNamePage, EntityUniqueConstraintPanel uniqueConstraintsPage,
                            SourcePage sourcePage,
                            DdlPage ddlPage, ScreenAttributeInserter mappingHelper, PageContext pageContext,
                            MappingResolver mappingResolver, RelatedAttributeRemover permissionChecker,
                            ProjectRepository2 projectSaver, InheritanceChangeProcessor entityMigrator) {
        super(app, pageNavigator, messages, pageContext);
        this.project = project;
        this.viewFactory = viewFactory;
        this.attributesPanel = attributesPanel;
        this.instanceNamePage = instanceNamePage;
        this.uniqueConstraintsPage = uniqueConstraintsPage;
        this.sourcePage = sourcePage;
        this.ddlPage = ddlPage;
        this.mappingHelper = mappingHelper;
        this.mappingResolver = mappingResolver;
        this.permissionChecker = permissionChecker;
        this.projectSaver = projectSaver;
        this.entityMigrator = entityMigrator;

        // The OK, Apply and Cancel buttons, in that order.
        addButton(createOkButton());
        addButton(createApplyButton());
        addButton(createCancelButton());

        tabSheet = new TabSheet();
        DebugIdHelper.setDebugId(tabSheet, "tabSheetEntityDesign");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(attributesPanel, messages.getMessage("EntityDesignPage.entity"), null);
        tabSheet.addTab(instanceNamePage, messages.getMessage("EntityDesignPage.instanceName"), null);
        tabSheet.addTab(uniqueConstraintsPage, messages.getMessage("EntityDesignPage.uniqueConstraints"), null);
        tabSheet.addTab(sourcePage, messages.getMessage("EntityDesignPage.source"), null);
        instanceNamePage.setNavigator(new EntityDesignNavigator(this));
        tabSheet.addSelectedTabChangeListener(new TabChangeHandler(this));
        tabSheet.addTab(ddlPage, messages.getMessage("EntityDesignPage.ddl"), null);

        contentLayout.addComponent(tabSheet);

        // Starts on the properties panel, which is the first tab added.
        currentTab = attributesPanel;
    }

    @Override
    public void onShow() {
        postPageEvent();
    }

    @Override
    public void onClose() {
        super.onClose();
        attributesPanel.notifyEditorClosed();
    }

    /**
     * Moves to another tab only if the current one can write its fields into editedEntity. If it
     * cannot, the old tab is selected again so that invalid input is not left behind a hidden tab.
     */
    private void showEditor(EntityEditor editor) {
        if(canSave()) {
            // The snapshot is reset before the old editors are cleared and the new editor receives
            // the working copy.
            snapshot.reset();
            currentTab.clearEditors();
            currentTab = editor;
            currentTab.setEntity(editedEntity);
            currentTab.focusFirstField();
            postPageEvent();
        } else {
            // The flag is cleared in finally, so an exception from setSelectedTab cannot leave tab
            // changes ignored.
            ignoringTabChange = true;
            try {
                tabSheet.setSelectedTab(currentTab);
            } finally {
                ignoringTabChange = false;
            }
        }
    }

    public EntityModel getOriginalEntity() {
        return originalEntity;
    }

    public EntityEditor getCurrentTab() {
        return currentTab;
    }

    /**
     * Tabs get a copy, so edits that are cancelled never reach the entity held by the project.
     */
    public void loadEntity(EntityModel entity, boolean newEntity) {
        this.originalEntity = entity;
        this.newEntity = newEntity;

        editedEntity = new EntityModel().copyFrom(entity);

        // copy for tracking current changes
        snapshot = new EntitySnapshot(editedEntity);

        currentTab.setEntity(editedEntity);
        currentTab.focusFirstField();
    }

    @Nullable
    @Override
    protected ConfigWatcher getIdeTarget() {
        // The path comes from the original entity's reference, so it names the file as currently
        // stored even when the class has been renamed in the editor.
        return new ConfigWatcher(this, editedEntity.getModule().getFile(originalEntity.getReference()));
    }

    @Override
    protected void save(final boolean closeAfterSave) {
        // A save is not started while a modal dialog is open, which also stops it from overlapping
        // the dialog steps of an earlier save.
        if(app.hasModalWindow()) {
            return;
        }

        // The reference is rebuilt from the edited package and class name with a .java extension,
        // so a rename or a move changes it.
        ClassFileName scn = ClassFileName.of(editedEntity.getPackageName(), editedEntity.getClassName());
        editedEntity.setReference(scn.withExtension(".java"));

        // The duplicate check runs only when the reference changed: the working copy is not in the
        // project, so findDuplicateEntity would otherwise match the original entity itself.
        if (!editedEntity.getReference().equals(originalEntity.getReference())) {
            EntityModel other = findDuplicateEntity(editedEntity);
            if (other != null) {
                app.showTrayNotificationWithDescription("Validation error", "Entity " + other.getReference() + " already exists");
                return;
            }
        }

        if(!isParentReplaceValid(editedEntity)) {
            app.showTrayNotificationWithDescription(
                    "Validation error",
                    messages.getMessage("EntityDesignPage.replaceParentExists", editedEntity.getParent()));
            return;
        }

        if(!isTableNameUnique()) {
            app.showTrayNotificationWithDescription("Validation error",
                    messages.getMessage("EntityDesignPage.tableNameExists"));
            return;
        }

        // Any table or column names that the project's database treats as reserved need confirming
        // first. On Yes, each is stored as FREE under the project setting, the project is saved
        // and the save continues; on Cancel it stops.
        Set<String> reservedKeywords = getReservedKeywords();
        if(!reservedKeywords.isEmpty()) {
            StringBuilder message = new StringBuilder(messages.getMessage("EntityDesignPage.reservedDbmsKeywords"));
            message.append("<ul>");
            for (String keyword: reservedKeywords) {
                message.append("<li>").append(keyword).append("</li>");
            }
            message.append("</ul>");

            app.showYesNoDialog(message.toString(),
                    messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.CANCEL),
                    confirmed -> {
                        if (confirmed) {
                            for (String keyword: reservedKeywords) {
                                project.getSettings()
                                        .put("freeDbmsKeywords", new KeywordSetting(keyword, KeywordMode.FREE));
                            }
                            projectSaver.save(project);
                            confirmInstanceName(closeAfterSave);
                        }
                    });
        } else {
            confirmInstanceName(closeAfterSave);
        }

    }

    /**
     * Asks for an instance name only for a new entity when the project setting allows it, the
     * entity does not replace its parent and it has no name pattern. Choice 0 opens the
     * instance-name window and continues when that window closes, choice 1 continues at once, and
     * any other choice stops the save. The dialog flags are stored whatever the choice.
     */
    private void confirmInstanceName(boolean closeAfterSave) {
        if(newEntity && isAskToSetInstanceName(project) && !editedEntity.isReplaceParent()
                && StringUtils.isBlank(editedEntity.getNamePatternEx())) {
            Map<String, Integer> dialogOptions = createDialogOptions();
            app.showOptionsDialogWithFlags(
                    messages.getMessage("ConfirmDialog.title"),
                    messages.getMessage("EntityDesignPage.instanceNameIsEmpty"),
                    new String[]{
                            messages.getMessage(MessageKeys.CONFIRM),
                            messages.getMessage(MessageKeys.SKIP)},
                    dialogOptions,
                    choice -> {
                        if (choice == 0) {
                            InstanceNameWindow window = new InstanceNameWindow(app, messages, editedEntity, true);
                            app.showWindow(window);
                            window.addCloseListener((Window.CloseListener & Serializable) closeEvent ->
                                    confirmInheritanceChange(closeAfterSave)
                            );
                        } else if(choice == 1) {
                            confirmInheritanceChange(closeAfterSave);
                        }
                        saveDialogSetting(eventBus, dialogOptions, "askToSetInstanceName");
                    });
        } else {
            confirmInheritanceChange(closeAfterSave);
        }
    }

    /**
     * Compares the inheritance type of the stored entity with that of the edited one, and asks
     * first only when the entity has child entities and the type changed. Each of the six possible
     * transitions picks a warning text and a migrator method, and the child names are then listed
     * under the warning.
     */
    private void confirmInheritanceChange(boolean closeAfterSave) {
        SoftDeleteMode prevInheritanceType = DbMetadataService.getInheritanceType(originalEntity);
        SoftDeleteMode newInheritanceType = DbMetadataService.getInheritanceType(editedEntity);
        List<EntityModel> childEntities = DbMetadataService.findChildEntities(project, originalEntity);

        if (childEntities.size() > 0 && prevInheritanceType != newInheritanceType) {
            StringBuilder message = new StringBuilder("");
            BiConsumer<List<EntityModel>, EntityModel> processor = null;
            switch (prevInheritanceType) {
                case SINGLE_TABLE:
                    if (newInheritanceType == SoftDeleteMode.JOINED) {
                        message.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToJoined"));
                        processor = (List<EntityModel> subEntities, EntityModel e) -> entityMigrator.convertSingleTableToJoined(subEntities, e);
                    } else if (newInheritanceType == SoftDeleteMode.TABLE_PER_CLASS) {
                        message.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToTablePerClass"));
                        processor = (List<EntityModel> subEntities, EntityModel e) -> entityMigrator.convertSingleTableToTablePerClass(subEntities, e);
                    }
                    break;
                case JOINED:
                    if (newInheritanceType == SoftDeleteMode.SINGLE_TABLE) {
                        message.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToSingleTable"));
                        processor = (List<EntityModel> subEntities, EntityModel e) -> entityMigrator.convertJoinedToSingleTable(subEntities, e);
                    } else if (newInheritanceType == SoftDeleteMode.TABLE_PER_CLASS) {
                        message.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToTablePerClass"));
                        processor = (List<EntityModel> subEntities, EntityModel e) -> entityMigrator.convertJoinedToTablePerClass(subEntities, e);
                    }
                    break;
                case TABLE_PER_CLASS:
                    if (newInheritanceType == SoftDeleteMode.SINGLE_TABLE) {
                        message.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToSingleTable"));
                        processor = (List<EntityModel> subEntities, EntityModel e) -> entityMigrator.convertTablePerClassToSingleTable(subEntities, e);
                    } else if (newInheritanceType == SoftDeleteMode.JOINED) {
                        message.append(messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToJoined"));
                        processor = (List<EntityModel> subEntities, EntityModel e) -> entityMigrator.convertTablePerClassToJoined(subEntities, e);
                    }
                    break;
                default:
                    // An unmatched previous type leaves processor null, so the message lists only
                    // the child entities and Confirm saves without migrating.
                    log.error("Previous Inheritance Type not found");
            }
            for (EntityModel entity : childEntities) {
                message.append("\n - ").append(entity.getName());
            }
            // In a base project group the dialog offers Confirm, which migrates the children and
            // then saves, Skip, which saves only, and Cancel, which stops. Outside it, a plain
            // confirm dialog saves without any migration.
            if (ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())) {
                message.append("\n").append(messages.getMessage("EntityPropertiesPanel.processChangeInheritanceType"));
                // The processor is copied into a final variable because the lambda can only
                // capture effectively final locals.
                final BiConsumer finalProcessor = processor;
                app.showOptionsDialog(
                        messages.getMessage("ConfirmDialog.title"),
                        message.toString(),
                        new String[]{
                                messages.getMessage(MessageKeys.CONFIRM),
                                messages.getMessage(MessageKeys.SKIP),
                                messages.getMessage(MessageKeys.CANCEL)},
                        choice -> {
                            if (choice == 0 && finalProcessor != null) {
                                finalProcessor.accept(childEntities, editedEntity);
                            }
                            if (choice == 0 || choice == 1)
                                doSave(closeAfterSave);
                        });
            } else {
                app.showConfirmDialog(message.toString(),
                        confirmed -> {
                            if (confirmed)
                                doSave(closeAfterSave);
                        });
            }
        } else {
            doSave(closeAfterSave);
        }
    }

    /**
     * A missing setting counts as true. Any other value goes through Boolean.valueOf, so only
     * "true", ignoring case, keeps the prompt on.
     */
    private boolean isAskToSetInstanceName(Project project) {
        String value = project.getSetting("askToSetInstanceName");
        return value == null ? true : Boolean.valueOf(value);
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.getMessage("LocalHistory.applyObject", "entity", editedEntity.getFqn());
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * The change tracker is constructed before originalEntity is overwritten and finished only
     * after all attribute events are posted.
     */
    private void doSave(boolean closeAfterSave) {
        EntityChangeTracker tracker = new EntityChangeTracker(originalEntity, this, newEntity);
        originalEntity.copyFrom(editedEntity);

        // Attributes anywhere in the project whose type is the working copy, such as a
        // self-reference added in the editor, are redirected to the stored entity so that no model
        // points at the copy.
        for (EntityModel entity : project.getEntities()) {
            for (Attribute attr : entity.getAttributes()) {
                if (attr.getType() == editedEntity) {
                    attr.setType(originalEntity);
                }
            }
        }

        // A stored entity not yet in the project is new. If an entity with the same class name and
        // reference exists, that one is overwritten instead of a second one being added. Otherwise
        // it is added along with its local and minimal views. The model event is built before
        // these changes and fired after them.
        if (!project.getEntities().contains(originalEntity)) {
            ModelChangedEvent2 mce = new ModelChangedEvent2(project, this);

            EntityModel duplicate = findDuplicateEntity(originalEntity);
            if (duplicate != null) {
                duplicate.copyFrom(originalEntity);
            } else {
                project.getEntities().add(originalEntity);

                View local = viewFactory.createLocalView(originalEntity);
                View minimal = viewFactory.createMinimalView(originalEntity);

                // The views are added through accessSynchronously, which runs the task under the
                // UI session lock.
                app.accessSynchronously(new ViewsAddTask(this, local, minimal));
            }

            mce.fire(eventBus);
        }

        // Only attribute entries that changed type or have other changes are applied to the stored
        // entity and posted.
        for (AttributeChange change : attributesPanel.getAttributeEntries()) {
            if (change.isTypeChanged() || change.hasChanges()) {
                change.applyTo(originalEntity);
                eventBus.post(change);
            }
        }

        // A new persistent entity also posts a change for its id attribute, if it has one, so that
        // listeners learn of the primary key.
        if(newEntity && EntityHelper.getKind(originalEntity) == EntityKind.PERSISTENT) {
            Attribute primaryKey = DbMetadataService.findIdAttribute(originalEntity);
            if(primaryKey != null) {
                AttributeChange avu = new AttributeChange(primaryKey, this, originalEntity, true);
                eventBus.post(avu);
            }
        }

        // The entries are reloaded from the panel after their changes are applied and before
        // removed attributes are processed.
        attributesPanel.loadAttributeEntries();

        // A removed attribute is applied only if the working copy no longer contains it, so an
        // attribute that was removed and then added back is kept.
        for (AttributeUpdate upd : attributesPanel.getRemovedAttributes()) {
            Attribute attribute = upd.getAttribute();
            if (!editedEntity.getAttributes().contains(attribute)) {
                upd.applyTo(originalEntity);
                eventBus.post(upd);
            }
        }

        tracker.finish();
        // The tracker is posted for new entities even when it detected no changes.
        if (newEntity || tracker.hasChanges()) {
            eventBus.post(tracker);
        }

        if (newEntity) {
            eventBus.post(new EnumAddedEvent(originalEntity));
        }

        // copy for tracking subsequent changes
        snapshot = new EntitySnapshot(editedEntity);
        // After this, later saves of the same page treat the entity as existing.
        newEntity = false;

        if (closeAfterSave) {
            pageNavigator.closePage(true);
        } else  {
            refreshPanels();
        }

        // The mapping dialog receives closeAfterSave as its refresh flag. The removed-attribute
        // list is cleared only afterwards because collectMappings reads it.
        showMappingDialog(closeAfterSave);

        attributesPanel.clearRemovedAttributes();
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, so a table and a column both
     * named "order" appear once in the warning list.
     */
    private Set<String> getReservedKeywords() {
        Set<String> reserved = new LinkedHashSet<>();
        String table = editedEntity.getTable();
        if(StringUtils.isNotBlank(table) && DbChecker.isReservedWord(table, project)) {
            reserved.add(table);
        }
        for (Attribute attr: editedEntity.getAttributes()) {
            String column = attr.getColumn();
            if(StringUtils.isNotBlank(column) && DbChecker.isReservedWord(column, project)) {
                reserved.add(column);
            }
        }
        return reserved;
    }

    /**
     * Only one entity may replace a given parent. The entity itself is excluded, as its stored
     * original and by fqn, so saving it again passes, also after a rename or move.
     */
    private boolean isParentReplaceValid(EntityModel entity) {
        if(entity.isReplaceParent() && entity.getParent() != null) {
            EntityModel parent = entity.getParent();
            for (EntityModel e: project.getEntities()) {
                if(e.isReplaceParent() && parent.equals(e.getParent())
                        && e != originalEntity && !Objects.equals(e.getFqn(), entity.getFqn())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The check is case-insensitive. A blank table name, or one equal to the stored table name
     * ignoring case, passes without a scan, so renaming "ORDERS" to "orders" is allowed.
     */
    private boolean isTableNameUnique() {
        String table = editedEntity.getTable();
        if(Strings.isNullOrEmpty(table) || table.equalsIgnoreCase(originalEntity.getTable())) {
            return true;
        }
        for (EntityModel e: project.getEntities()) {
            if(!Strings.isNullOrEmpty(e.getTable()) && e.getTable().equalsIgnoreCase(table)
                    && e != originalEntity) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each removed attribute, the screen elements that use it on the stored entity are found
     * and bound to it. Only attributes used by at least one screen are kept in the map.
     */
    private Map<Attribute, Set<Screen>> collectMappings() {
        Map<Attribute, Set<Screen>> mappingMap = new HashMap<>();
        for (AttributeUpdate upd : attributesPanel.getRemovedAttributes()) {
            Set<Screen> set = new HashSet<>();
            Attribute attribute = upd.getAttribute();
            List<ScreenElement> elements = mappingResolver.findScreenElements(originalEntity, attribute);
            for (ScreenElement element: elements) {
                mappingResolver.bindElement(element, attribute);
                set.add(element.getComponent());
            }
            if(!set.isEmpty()) {
                mappingMap.put(attribute, set);
            }
        }
        return mappingMap;
    }

    public void addAttribute(Attribute attribute) {
        attributesPanel.addAttributeEntry(attribute);
    }

    /**
     * The window opens when there are new attributes to insert together with candidate screen
     * elements, or when removed attributes are still used on screens. If neither holds, nothing is
     * shown.
     */
    private void showMappingDialog(boolean refreshEnabled) {
        // find attributes for mapping
        List<Attribute> attributes = mappingHelper.findAttributesToInsert(attributesPanel.getAttributes());
        List<ScreenElement> elements = Collections.emptyList();
        if (!attributes.isEmpty()) {
            elements = mappingHelper.findElements(originalEntity);
            removeLocalAndMinimalMappings(attributes, elements);
        }
        Map<Attribute, Set<Screen>> mappings = collectMappings();
        if ((!attributes.isEmpty() && !elements.isEmpty())
                || !mappings.isEmpty()) {
            AttributesAppendWindow attributesAppendWindow = new AttributesAppendWindow(
                    attributes, elements, mappings, originalEntity, app);
            attributesAppendWindow.setRefreshEnabled(refreshEnabled);
            attributesAppendWindow.addCloseListener(new AttributesWindowCloseListener(this));
            app.showWindow(attributesAppendWindow);
        }
    }

    /**
     * A LOCAL-mapped attribute is dropped from insertion when any selectable element belongs to
     * "_local" or "_minimal"; one such element is enough.
     */
    private void removeLocalAndMinimalMappings(List<Attribute> attributes, List<ScreenElement> elements) {
        Set<Attribute> removed = new HashSet<>();
        for (Attribute attr: attributes) {
            if(attr.getMappingType() == MappingType.LOCAL) {
                for (ScreenElement element: elements) {
                    if(element.isSelectable() && ("_local".equals(element.getEntityName())
                        || "_minimal".equals(element.getEntityName()))) {
                        removed.add(attr);
                    }
                }
            }
        }
        attributes.removeAll(removed);
    }

    /**
     * Matches on both class name and reference, skips the entity itself by identity, and returns
     * the first match found, or null if there is none.
     */
    private EntityModel findDuplicateEntity(EntityModel entity) {
        EntityModel duplicate = null;
        for (EntityModel candidate : project.getEntities()) {
            if (candidate.getClassName().equals(entity.getClassName())
                    && candidate.getReference().equals(entity.getReference())
                    && candidate != entity) {
                duplicate = candidate;
                break;
            }
        }
        return duplicate;
    }

    @Override
    protected void applyChanges() {
        // For a new entity the old side is an empty path with null source, so the whole source is
        // compared against nothing.
        SourceDiff diff = new SourceDiff(
                newEntity ? "" : originalEntity.getReference(),
                editedEntity.getReference(),
                newEntity ? null : originalEntity.getSource(),
                editedEntity.getSource(), null);
        ChangeCheck window = new ChangeCheck(diff, Collections.emptyList());

        // When the diff window finds no changes, the changes are committed directly without
        // showing it.
        if(window.hasChanges()) {
            app.showWindow(window);
        } else {
            commitChanges();
        }
    }

    /**
     * Only the source text and the data store are compared, so edits that change neither of them
     * count as unchanged.
     */
    @Override
    public boolean isUnchanged() {
        return isSameText(originalEntity.getSource(), editedEntity.getSource())
                && Objects.equals(originalEntity.getDataStore(), editedEntity.getDataStore());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("EntityDesignPage.caption");
    }

    /**
     * A validation exception from the tab becomes a tray notification and a false result instead
     * of propagating.
     */
    @Override
    public boolean canSave() {
        try {
            return currentTab.saveEntity(editedEntity);
        } catch (InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Dev mode and a project setting that turns off the prompt both allow closing at once.
     * Otherwise the current tab is saved into the copy first; if that works and nothing differs,
     * the page closes. Changed content shows Save, Discard, Show diff and Cancel. A failed save
     * offers only Discard and Cancel. Both dialogs return false here and leave closing to their
     * listeners. Any exception is logged and closing is allowed.
     */
    @Override
    public boolean canClose() {
        if (app.isDevMode()) {
            return true;
        }

        if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        boolean shouldDecideAfterCommit = false;

        try {
            shouldDecideAfterCommit = canSave();
            if (shouldDecideAfterCommit) {
                if (isUnchanged()) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        if (shouldDecideAfterCommit) {
            Map<String, Integer> dialogOptions = createDialogOptions();
            app.showOptionsDialogWithFlags(
                    messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("EntityDesignPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage("showDiff"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    dialogOptions,
                    new CloseDialogListener(this, dialogOptions));
        } else {
            app.showOptionsDialog(
                    messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("EntityDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("EntityDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    new CloseErrorListener(this));
        }

        return false;
    }

    @Override
    public String getPageKey() {
        return PAGE_KEY;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent e) {
        // Events that arrive before loadEntity are ignored.
        if (originalEntity == null) {
            return;
        }

        String path = e.getPath();
        // The file path is matched by suffix against the stored entity's reference, and the reload
        // runs under the UI lock.
        if (path.endsWith(originalEntity.getReference())) {
            app.accessSynchronously(new ReloadOnFileChange(this));
        }
    }

    @Subscribe
    public void onModelChanged(ModelChangedEvent2 e) {
        Object source = e.getSource();

        // Only model changes from an entity store or an entity provider that touch "entities"
        // trigger a reload.
        if (!(source instanceof EntityStore || source instanceof EntityProvider)) {
            return;
        }

        if (e.getChanges().isChanged("entities")) {
            app.accessSynchronously(new ReloadOnEntityChange(this));
        }
    }

    @Subscribe
    public void onEditSettings(EditSettingsEvent e) {
        // The settings dialog opens only after the current tab has written valid fields into
        // editedEntity, so the dialog edits the up-to-date copy.
        if (canSave()) {
            EntitySettingsWindow dialog = new EntitySettingsDialog(
                    this, messages, app, editedEntity, project, false);
            dialog.setModal(true);
            app.addWindow(dialog);
        }
    }

    /**
     * For each attribute in the panel that has a related attribute on the stored entity, a
     * confirmation to remove it is requested.
     */
    final void updateAttributeRelations() {
        for (Attribute attr : attributesPanel.getAttributes()) {
            if (permissionChecker.hasRelatedAttribute(originalEntity, attr)) {
                permissionChecker.confirmRemoveAttribute(originalEntity, attr);
            }
        }
    }

    /**
     * The sub-page key follows the selected tab and stays null for any tab not listed.
     */
    private void postPageEvent() {
        String pageKey = "entity_page";
        String subPageKey = null;

        if (tabSheet.getSelectedTab() == attributesPanel) {
            subPageKey = "properties";
        } else if (tabSheet.getSelectedTab() == instanceNamePage) {
            subPageKey = "instance_name";
        } else if (tabSheet.getSelectedTab() == uniqueConstraintsPage) {
            subPageKey = "unique_constraint";
        } else if (tabSheet.getSelectedTab() == sourcePage) {
            subPageKey = "source";
        } else if (tabSheet.getSelectedTab() == ddlPage) {
            subPageKey = "ddl";
        }

        eventBus.post(new ActivePageEvent(this, pageKey, subPageKey, null));
    }

    public CodeNavigator createPageAdapter() {
        return new EntityDesignNavigator(this);
    }

    @Override
    public void showIn(@Nullable Accordion accordion) {
        // The navigator is selected in the accordion only when one is given, but its entity is
        // always set.
        DataModelNavigatorContent navigator = app.getBean(DataModelNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.setEntity(originalEntity);
    }

    @Override
    public void handleNewItemShortcut() {
        // The new-item shortcut acts only on the properties tab, where it opens the
        // create-attribute window.
        if (currentTab == attributesPanel) {
            attributesPanel.openCreateAttributeWindow();
        }
    }

    @Override
    public SearchResult getSearchResult() {
        // Returns null while the entity is not yet in the project, as for a new unsaved one. A
        // blank display name falls back to the class name.
        if (project.getEntities().contains(originalEntity)) {
            String name = originalEntity.getName();
            if (StringUtils.isBlank(name)) {
                name = originalEntity.getClassName();
            }
            return new SearchResult(name, originalEntity.getFqn(), ObjectType.ENTITY);
        }
        return null;
    }

    @Override
    public void openEntity() {
        // Does nothing before an entity has been loaded.
        if (originalEntity != null) {
            eventBus.post(new OpenEntityEvent(originalEntity));
        }
    }

    @Override
    public boolean isNewEntity() {
        return newEntity;
    }
}
