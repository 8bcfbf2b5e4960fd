/*
 * Edits one entity on a detached copy and writes the result back into the project model when the
 * user applies it. setEntity must run first: it keeps the saved object in entity and gives every
 * tab panel the copy in editedEntity, and activatePanel commits the current panel into that copy
 * on each tab switch. apply then runs checks and confirmation dialogs in a fixed order:
 * proceedReserverdKeyword, then proceedWithInstanceName, then proceedWithInheritanceType, then
 * _apply. Each step may continue only from a dialog callback, so apply usually returns before
 * anything is saved. _apply copies the edits into the saved entity, posts change events on
 * eventEngine and offers to update screens that show added or removed attributes. Event-bus
 * handlers reopen the dialog for external changes when the entity's file or the loaded entity list
 * changes.
 */
package com.telsaria.studio.ui.ed;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.DataModelNavigatorPositioningEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityFqnChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.designer.WindowCloseHandler;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.ed.attr.appender.AttributesAppendWindow;
import com.telsaria.studio.ui.ed.attr.appender.AttributesContainerInfo;
import com.telsaria.studio.ui.ed.attr.appender.ScreenAttributeAppender;
import com.telsaria.studio.ui.ed.attr.remover.ScreenAttributeRemover;
import com.telsaria.studio.ui.ed.ddl.EntityDdlPanel;
import com.telsaria.studio.ui.ed.name.InstanceNameEditor;
import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.ui.ed.source.EntitySourcePanel;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.telsaria.studio.ui.explorer.CloseDialogHandler;
import com.telsaria.studio.ui.explorer.EditorCloseListener;
import com.telsaria.studio.ui.explorer.EntityPropertiesWindow;
import com.telsaria.studio.ui.explorer.TabChangeListener;
import com.telsaria.studio.ui.explorer.ViewsUpdater;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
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

public class EntityDesignPage extends AbstractPage implements ReopenPage, NavigablePage, NewItemShortcutHandler, PageHistory {

    /**
     * Page identifier returned by getName.
     */
    public static final String NAME = "ent";

    private Logger log = LoggerFactory.getLogger(getClass());

    public Project project;

    /**
     * Change tracker over editedEntity. setEntity creates it, activatePanel calls collect on each
     * successful tab switch, and _apply replaces it after every apply, so setEntity must run
     * before any tab switch.
     */
    private Changes editedEntityChanges;

    public ViewController viewController;

    private ScreenAttributeAppender screenAttributeAppender;

    private ScreenAttributeRemover screenAttributeRemover;

    private RelatedAttributeRemover relatedAttributeRemover;

    /**
     * Working copy that all panels commit into. The saved entity stays untouched until _apply
     * copies this back, so discarding the page drops every edit.
     */
    private Entity editedEntity;

    /**
     * The saved model object, the one held in project's entity list, or meant to join it if new.
     * Only _apply writes to it.
     */
    public Entity entity;

    /**
     * True from setEntity until the first _apply. It gates the subscription check, the
     * instance-name prompt, the string-id attribute event and the navigator positioning event.
     */
    private boolean isNew;

    public EntityPropertiesPanel propertiesPanel;

    /**
     * Panel whose fields are committed into editedEntity. It starts as propertiesPanel because
     * that tab is added first and is the one selected when the sheet opens.
     */
    private EntityDesignPanel activePanel;

    private InstanceNamePanel instanceNamePanel;

    private EntityIndexesPanel entityIndexesPanel;

    public EntitySourcePanel entitySourcePanel;

    private EntityDdlPanel ddlPanel;

    private TabSheet tabSheet;

    /**
     * Raised only around the programmatic reselection in activatePanel, so a listener that checks
     * it can tell that change apart from a user click.
     */
    public boolean disableTabListener;


    private final RegisteredProjectsLoader projectsLoader;

    private InheritanceTypeChangeProcessor inheritanceTypeChangeProcessor;

    private SubscriptionUtils subscriptionUtils;

    public EntityDesignPage(App app, Messages msg, Project project,
                            PageContainer pageContainer,
                            DdlGeneratorFactory ddlGeneratorFactory,
                            ViewController viewController,
                            EntityPropertiesPanel propertiesPanel,
                            InstanceNamePanel instanceNamePanel,
                            EntityIndexesPanel entityIndexesPanel,
                            EntitySourcePanel sourcePanel,
                            EntityDdlPanel ddlPanel,
                            ScreenAttributeAppender screenAttributeAppender,
                            StatManager statManager,
                            ScreenAttributeRemover screenAttributeRemover,
                            RelatedAttributeRemover relatedAttributeRemover,
                            RegisteredProjectsLoader projectsLoader,
                            InheritanceTypeChangeProcessor inheritanceTypeChangeProcessor,
                            SubscriptionUtils subscriptionUtils) {
        super(app, pageContainer, msg, statManager);
        this.project = project;
        this.viewController = viewController;
        this.propertiesPanel = propertiesPanel;
        this.instanceNamePanel = instanceNamePanel;
        this.entityIndexesPanel = entityIndexesPanel;
        this.entitySourcePanel = sourcePanel;
        this.ddlPanel = ddlPanel;
        this.screenAttributeAppender = screenAttributeAppender;
        this.screenAttributeRemover = screenAttributeRemover;
        this.relatedAttributeRemover = relatedAttributeRemover;
        this.projectsLoader = projectsLoader;
        this.inheritanceTypeChangeProcessor = inheritanceTypeChangeProcessor;
        this.subscriptionUtils = subscriptionUtils;
        // Caption buttons, in order: OK, Apply and Show Diff.
        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);
        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);
        addButtonToCaption(createShowDiffButton());

        tabSheet = new TabSheet();
        DebugIdHelper.setDebugId(tabSheet, "tabSheetEntityDesign");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPanel, msg.get("EntityDesignPage.entity"), null);
        tabSheet.addTab(instanceNamePanel, msg.get("EntityDesignPage.instanceName"), null);
        tabSheet.addTab(entityIndexesPanel, msg.get("EntityDesignPage.indexes"), null);
        tabSheet.addTab(sourcePanel, msg.get("EntityDesignPage.source"), null);
        // Code navigation from the instance-name panel goes through CodeNavigatorDecorator, which
        // first switches to the source tab.
        instanceNamePanel.setCodeNavigator(new CodeNavigatorDecorator());
        tabSheet.addSelectedTabChangeListener(new TabChangeListener(this));
        tabSheet.addTab(ddlPanel, msg.get("EntityDesignPage.ddl"), null);
        content.addComponent(tabSheet);

        activePanel = propertiesPanel;
    }

    @Override
    public void opened() {
        // Publishes the help context for whichever tab is selected when the page opens.
        postHelpContextChangeEvent();
    }

    @Override
    public void dispose() {
        super.dispose();

        // The properties panel is disposed as well as the page itself.
        propertiesPanel.disposePage();
    }

    /**
     * Switches tabs only if the current panel commits into editedEntity without error. On success
     * it records the changes, deactivates the old panel and activates the new one on the same
     * working copy. On failure, which commit has already reported, the old tab is selected again
     * so the user stays on the invalid input.
     */
    public void activatePanel(EntityDesignPanel selectedPanel) {
        if (commit()) {
            editedEntityChanges.collect();
            activePanel.deactivate();

            activePanel = selectedPanel;
            activePanel.activate(editedEntity);
            activePanel.openingFocus();

            postHelpContextChangeEvent();
        } else {
            // The finally block resets the flag even if reselection throws; otherwise later user
            // tab clicks could be ignored.
            disableTabListener = true;
            try {
                tabSheet.setSelectedTab(activePanel);
            } finally {
                disableTabListener = false;
            }
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityDesignPanel getActivePanel() {
        return activePanel;
    }

    /**
     * Keeps the saved object and builds a fresh copy with a fresh Changes baseline. Edits made
     * before apply therefore never touch entity. Only the current panel is activated; the others
     * are activated as their tabs are chosen.
     */
    public void setEntity(Entity entity, boolean isNew) {
        this.entity = entity;
        this.isNew = isNew;

        this.editedEntity = new Entity().copyFrom(entity);
        this.editedEntityChanges = new Changes(this.editedEntity);

        activePanel.activate(editedEntity);

        activePanel.openingFocus();
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        // The path is resolved through the copy's module but from the saved reference, so it
        // points at the file as it is stored, even if the class was renamed in this editor.
        return new OpenIdeInfo(editedEntity.getModule().getReferencePath(entity.getReference()));
    }

    @Override
    public void apply(boolean close) {
        // Does nothing while any modal window is shown.
        if (app.hasModalWindow()) return;
        // Only new entities go through the subscription entity-count check. A failed check ends
        // apply here with nothing changed.
        if (isNew) {
            boolean checkPassed = subscriptionUtils.checkEntitiesNumberOnEntityCreation();
            if (!checkPassed) return;
        }

        // Rebuilds the reference from the edited package and class name, so a rename or move in
        // the editor changes it.
        ClassName className = ClassName.from(editedEntity.getPackageName(), editedEntity.getClassName());
        editedEntity.setReference(className.getReference(".java"));

        // Duplicate lookup runs only when the reference changed. getSame excludes only the object
        // it is given, and the copy is never in the project, so an unchanged reference would match
        // the saved entity itself.
        if(!editedEntity.getReference().equals(entity.getReference())) {
            Entity sameEntity = getSame(editedEntity);
            if(sameEntity != null) {
                app.showWrapNotification("Validation error", "Entity " + sameEntity.getReference() + " already exists");
                return;
            }
        }

        // Rejects a second entity that replaces the same parent; see the check's own rules below.
        if (!checkSingletonReplaceParent(editedEntity)) {
            app.showWrapNotification("Validation error", msg.format("EntityDesignPage.replaceParentExists", editedEntity.getParent()));
            return;
        }

        // Rejects a table name already used by another project entity.
        if (!validateTableName()) {
            app.showWrapNotification("Validation error", msg.get("EntityDesignPage.tableNameExists"));
            return;
        }

        // The prefix warning applies only when the table name is set, differs from the saved one
        // by DbIdentifierHelper's comparison, belongs to the main data store and fails the
        // project's prefix rule. The user may confirm to go on; declining stops the chain and
        // keeps the edits in editedEntity.
        String editedTableName = editedEntity.getTable();
        if (StringUtils.isNotBlank(editedTableName)
                && !DbIdentifierHelper.compareIdentifier(entity.getTable(), editedTableName)
                && EntityDesignHelper.isEntityOfMainDataStore(editedEntity)
                && EntityDesignHelper.isTablePrefixInvalid(project, editedEntity.getClearTable(), editedEntity.isImported())) {

            app.showConfirmDialog(msg.get("EntityPropertiesPanel.wrongTableFormat"),
                    confirmed -> {
                        if(confirmed) {
                            proceedReserverdKeyword(close);
                        }
                    });
        } else {
            proceedReserverdKeyword(close);
        }
    }

    /**
     * Second step of the apply chain. It lists every reserved DBMS keyword used as the table or a
     * column name as an HTML list, e.g. a table ORDER and a column user give two list items. On
     * OK, each keyword is stored under freeDbmsKeywords as a project setting and saved before
     * continuing; Cancel stops the chain.
     */
    private void proceedReserverdKeyword(boolean close) {
        Set<String> reserverdDbmsKeywords = getReserverdDbmsKeywords();
        if (!reserverdDbmsKeywords.isEmpty()) {
            StringBuilder confirmMsg = new StringBuilder(msg.get("EntityDesignPage.reservedDbmsKeywords"));
            confirmMsg.append("<ul>");
            for (String reserverdDbmsKeyword : reserverdDbmsKeywords) {
                confirmMsg.append("<li>").append(reserverdDbmsKeyword).append("</li>");
            }
            confirmMsg.append("</ul>");

            app.showConfirmDialog(confirmMsg.toString(), msg.get(Messages.Common.OK), msg.get(Messages.Common.CANCEL),
                    confirmed -> {
                        if (confirmed) {
                            for (String dbmsKeyword : reserverdDbmsKeywords) {
                                project.getSettings().put("freeDbmsKeywords", new SettingsValue(dbmsKeyword, SettingsType.PROJECT));
                            }
                            projectsLoader.saveProjectAndSettings(project);

                            proceedWithInstanceName(close);
                        }
                    });
        } else {
            proceedWithInstanceName(close);
        }
    }

    /**
     * Third step of the apply chain. It asks about an empty instance name only for a new entity
     * that does not replace its parent, has a blank name pattern, and whose project has not turned
     * the prompt off. Yes opens the instance-name editor and continues once that window closes,
     * however it was closed. No continues at once, and any other result stops. The do-not-show
     * option is saved in every case.
     */
    private void proceedWithInstanceName(boolean close) {
        if (isNew && isAskToSetInstanceName(project) && !editedEntity.isReplaceParent()
                    && StringUtils.isBlank(editedEntity.getNamePatternEx())) {
            Map<String, Boolean> options = getDoNotShowBooleanValues();
            app.showOptionsDialog(msg.get("ConfirmDialog.title"), msg.get("EntityDesignPage.instanceNameIsEmpty"),
                    new String[]{msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                    options,
                    result -> {
                        if (result == 0) {
                            InstanceNameEditor instanceNameEditor = new InstanceNameEditor(app, msg, editedEntity, true);
                            app.showWindow(instanceNameEditor);
                            // The intersection cast makes the lambda Serializable as well as a
                            // CloseListener, as Vaadin listeners are stored with the serializable
                            // component state.
                            instanceNameEditor.addCloseListener(
                                    (Window.CloseListener & Serializable) e -> proceedWithInheritanceType(close));
                        } else if (result == 1) {
                            proceedWithInheritanceType(close);
                        }
                        saveAskBeforeClosingValue(eventEngine, options, "askToSetInstanceName");
                    });
        } else {
            proceedWithInheritanceType(close);
        }
    }

    /**
     * Last step before _apply. If the saved entity has child entities and the edited inheritance
     * type differs from the saved one, it warns with a message for that pair and the child names,
     * e.g. SINGLE_TABLE to JOINED with children A and B gives the warning, then " - A" and " - B"
     * on new lines, with singleTableToJoined chosen as the processor. Children are looked up from
     * the saved entity, not from the copy.
     */
    private void proceedWithInheritanceType(boolean close) {
        Entity.InheritanceType inheritanceTypePrev = EntityDesignHelper.getInheritanceType(entity);
        Entity.InheritanceType curInheritanceType = EntityDesignHelper.getInheritanceType(editedEntity);
        List<Entity> childEntities = EntityDesignHelper.getAllChildEntitiesByFqn(project, entity);
        if (childEntities.size() > 0 && inheritanceTypePrev != curInheritanceType) {
            StringBuilder sb = new StringBuilder("");
            BiConsumer<List<Entity>, Entity> consumer;
            // Six transitions each have a warning text and a processor method. Any other pair
            // leaves the warning text empty and the consumer null, so a confirmed change then
            // applies without any child processing.
            switch(inheritanceTypePrev) {
                case SINGLE_TABLE:
                    if (curInheritanceType == Entity.InheritanceType.JOINED) {
                        sb.append(msg.get("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToJoined"));
                        consumer = ((children, parent) -> inheritanceTypeChangeProcessor.singleTableToJoined(children, parent));
                    } else if (curInheritanceType == Entity.InheritanceType.TABLE_PER_CLASS) {
                        sb.append(msg.get("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToTablePerClass"));
                        consumer = ((children, parent) -> inheritanceTypeChangeProcessor.singleTableToTablePerClass(children, parent));
                    } else {
                        consumer = null;
                    }
                    break;
                case JOINED:
                    if (curInheritanceType == Entity.InheritanceType.SINGLE_TABLE) {
                        sb.append(msg.get("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToSingleTable"));
                        consumer = ((children, parent) -> inheritanceTypeChangeProcessor.joinedToSingleTable(children, parent));
                    } else if (curInheritanceType == Entity.InheritanceType.TABLE_PER_CLASS) {
                        sb.append(msg.get("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToTablePerClass"));
                        consumer = ((children, parent) -> inheritanceTypeChangeProcessor.joinedToTablePerClass(children, parent));
                    } else {
                        consumer = null;
                    }
                    break;
                case TABLE_PER_CLASS:
                    if (curInheritanceType == Entity.InheritanceType.SINGLE_TABLE) {
                        sb.append(msg.get("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToSingleTable"));
                        consumer = ((children, parent) -> inheritanceTypeChangeProcessor.tablePerClassToSingleTable(children, parent));
                    } else if (curInheritanceType == Entity.InheritanceType.JOINED) {
                        sb.append(msg.get("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToJoined"));
                        consumer = ((children, parent) -> inheritanceTypeChangeProcessor.tablePerClassToJoined(children, parent));
                    } else {
                        consumer = null;
                    }
                    break;
                default:
                    log.error("Previous Inheritance Type not found");
                    consumer = null;
            }

            for (Entity e: childEntities) {
                sb.append("\n - ");
                sb.append(e.getName());
            }

            // On platform 6.0 and later a three-way dialog is shown: Yes runs the processor on the
            // children with the edited entity as parent and then applies, No applies without
            // processing, and Cancel stops. Older platforms get a plain confirmation with no
            // processing.
            if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
                sb.append("\n");
                sb.append(msg.get("EntityPropertiesPanel.processChangeInheritanceType"));
                // Copied to a final local because consumer is assigned in several branches and so
                // cannot be captured by the lambda directly.
                final BiConsumer<List<Entity>, Entity> consumerToRun = consumer;
                app.showOptionsDialog(msg.get("ConfirmDialog.title"), sb.toString(),
                        new String[] {msg.get(Messages.Common.YES), msg.get(Messages.Common.NO),
                        msg.get(Messages.Common.CANCEL)},
                        result -> {
                            if (result == 0 && consumerToRun != null) {
                                consumerToRun.accept(childEntities, editedEntity);
                            }
                            if (result == 0 || result == 1) {
                                _apply(close);
                            }
                        });
            } else {
                app.showConfirmDialog(
                        sb.toString(), (confirmed) -> {if (confirmed) _apply(close);});
            }
        } else {
            _apply(close);
        }
    }

    /**
     * A missing setting means ask. Otherwise Boolean.valueOf decides, so "TRUE" asks while "no" or
     * any other text turns the prompt off.
     */
    private boolean isAskToSetInstanceName(Project project) {
        String askToSetInstanceName = project.getSettingsValue("askToSetInstanceName");
        return askToSetInstanceName == null || Boolean.valueOf(askToSetInstanceName);
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        // Local-history message naming the edited FQN, so a rename is recorded under the new name.
        return msg.format("LocalHistory.applyObject", "entity", editedEntity.getFqn());
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Writes the working copy into the model and publishes the results. The entity event is
     * created before entity is overwritten, and its changes are collected only after every other
     * update below.
     */
    private void _apply(boolean close) {
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this, isNew);

        entity.copyFrom(editedEntity);

        // Any attribute in the project whose type is the working copy, by identity, e.g. a
        // self-reference added in this editor, is pointed at the saved entity so the model does
        // not hold the copy.
        for (Entity e : project.getEntities()) {
            for (EntityAttribute a : e.getAttributes()) {
                if (a.getType() == editedEntity) {
                    a.setType(entity);
                }
            }
        }

        // Runs only when the saved entity is not yet in the project list. If another entity with
        // the same class name and reference is there, that one takes the values. Otherwise the
        // entity is added and its local and minimal views are generated. The project event is
        // posted only if the list actually changed.
        if (! project.getEntities().contains(entity)) {
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

            Entity sameEntity = getSame(entity);
            if (sameEntity != null) {
                sameEntity.copyFrom(entity);
            } else {
                project.getEntities().add(entity);
                final View local = viewController.getLocal(entity);
                final View minimal = viewController.getMinimal(entity);
                app.accessSynchronously(new ViewsUpdater(this, local, minimal));
            }

            projectChangeEvent.postIfChanged(eventEngine);
        }

        // Attribute events are posted only for changed or new attributes and are tied to the saved
        // entity, since the ones gathered during editing may point at the copy.
        for (AttributeChangeEvent attributeChangeEvent : propertiesPanel.getAttributeChangeEvents()) {
            if (attributeChangeEvent.hasChanges() || attributeChangeEvent.isNew()) {
                attributeChangeEvent.setEntity(entity);
                eventEngine.post(attributeChangeEvent);
            }
        }
        // A new entity with a string id gets an extra new-attribute event for its id attribute, if
        // it has one.
        if (isNew) {
            if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.STRING) {
                EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
                if (idAttr != null) {
                    AttributeChangeEvent attributeChangeEvent = new AttributeChangeEvent(idAttr, this, entity, true);
                    eventEngine.post(attributeChangeEvent);
                }
            }
        }
        // Cleared so the next apply in this page does not post the same attribute events again.
        propertiesPanel.resetAttributeChangeEventMap();

        // A removal is reported only if the attribute is still absent from the copy, by equals.
        // One removed and then added back in the same session is skipped.
        for (AttributeRemoveEvent attributeRemoveEvent : propertiesPanel.getAttributeRemoveEvents()) {
            EntityAttribute removedAttr = attributeRemoveEvent.getObject();
            if (!editedEntity.getAttributes().contains(removedAttr)) {
                attributeRemoveEvent.setEntity(entity);
                eventEngine.post(attributeRemoveEvent);
            }
        }

        entityChangeEvent.collectChanges();

        // New entities always post the entity event; existing ones post it only when changes were
        // collected.
        if (isNew || entityChangeEvent.hasChanges()) {
            eventEngine.post(entityChangeEvent);
        }

        if (isNew) {
            eventEngine.post(new DataModelNavigatorPositioningEvent(entity));
        }

        // Resets the baseline and marks the entity as saved, so later applies take the
        // existing-entity path.
        editedEntityChanges = new Changes(editedEntity);
        isNew = false;
        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }

        // Screen updates are offered after closing or notifying. Remove events are cleared only
        // afterwards because removeAttributesFromScreens still reads them.
        showNewAttrsAppendWindow(close);
        propertiesPanel.resetAttributeRemoveEvents();
    }

    /**
     * Returns the distinct reserved names in discovery order: the clear table name first, then
     * columns in attribute order. Blank names are skipped, and two columns both named order appear
     * once.
     */
    private Set<String> getReserverdDbmsKeywords() {
        Set<String> result = new LinkedHashSet<>();
        String clearTable = editedEntity.getClearTable();
        if (StringUtils.isNotBlank(clearTable)) {
            if (DbManager.isReservedKeyword(clearTable, project)) {
                result.add(clearTable);
            }
        }
        for (EntityAttribute attribute : editedEntity.getAttributes()) {
            String column = attribute.getColumn();
            if (StringUtils.isNotBlank(column)) {
                if (DbManager.isReservedKeyword(column, project)) {
                    result.add(column);
                }
            }
        }
        return result;
    }

    /**
     * Allows at most one replacing entity per parent. The saved entity and entities with the same
     * FQN are skipped so the edited entity does not clash with its own saved version, also after a
     * rename or move.
     */
    private boolean checkSingletonReplaceParent(Entity editedEntity) {
        // Entities that do not replace a parent, or have no parent, always pass.
        if (editedEntity.isReplaceParent() && editedEntity.getParent() != null) {
            Entity parent = editedEntity.getParent();
            for (Entity projectEntity : project.getEntities()) {
                if (projectEntity.isReplaceParent() && parent.equals(projectEntity.getParent())
                        && projectEntity != entity && !Objects.equals(projectEntity.getFqn(), editedEntity.getFqn())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks only when the edited table is non-empty and differs from the saved one. It fails if
     * any other project entity already has a matching table by DbIdentifierHelper's comparison;
     * the saved entity is excluded by identity.
     */
    private boolean validateTableName() {
        String tableName = editedEntity.getTable();
        if (!Strings.isNullOrEmpty(tableName)
                && !DbIdentifierHelper.compareIdentifier(tableName, entity.getTable())) {
            for (Entity projectEntity : project.getEntities()) {
                if (!Strings.isNullOrEmpty(projectEntity.getTable())
                        && DbIdentifierHelper.compareIdentifier(projectEntity.getTable(), tableName)
                        && projectEntity != entity) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each pending removal, removes the attribute from every container in the saved entity's
     * screens that holds it, and maps the attribute to the affected screens. The set merges
     * several containers on one screen into one entry. Attributes found on no screen are left out,
     * so an empty map means no screen was touched.
     */
    private Map<EntityAttribute, Set<Screen>> removeAttributesFromScreens() {
        Map<EntityAttribute, Set<Screen>> result = new HashMap<>();
        for (AttributeRemoveEvent attributeRemoveEvent : propertiesPanel.getAttributeRemoveEvents()) {
            Set<Screen> screens = new HashSet<>();
            EntityAttribute attribute = attributeRemoveEvent.getObject();
            List<AttributesContainerInfo> containersWithAttribute = screenAttributeRemover.getContainersWithAttribute(entity, attribute);
            for (AttributesContainerInfo containerInfo : containersWithAttribute) {
                screenAttributeRemover.removeAttributes(containerInfo, attribute);
                screens.add(containerInfo.getScreen());
            }
            if (!screens.isEmpty()) {
                result.put(attribute, screens);
            }
        }
        return result;
    }

    /**
     * Delegates to the properties panel, whose new-attribute list feeds screen insertion and the
     * related-attribute check.
     */
    public void addNewAttrChangeEvent(EntityAttribute attribute) {
        propertiesPanel.addNewAttrChangeEvent(attribute);
    }

    /**
     * Container lookup runs only if some new attribute can be inserted. The window appears when
     * there is both something to insert and somewhere to put it, or when screens already lost
     * attributes. The close flag is passed to the window and its close handler.
     */
    private void showNewAttrsAppendWindow(boolean close) {
        List<EntityAttribute> attributesForInsertionToScreens =
                screenAttributeAppender.getAttributesToInsert(propertiesPanel.getNewAttrs());
        List<AttributesContainerInfo> possibleContainersForInsert = Collections.emptyList();
        if (!attributesForInsertionToScreens.isEmpty()) {
            possibleContainersForInsert = screenAttributeAppender.getPossibleContainers(entity);
            modifyAttributesForInsertionToScreens(attributesForInsertionToScreens, possibleContainersForInsert);
        }
        Map<EntityAttribute, Set<Screen>> removedAttributesInfoMap = removeAttributesFromScreens();

        if ((!attributesForInsertionToScreens.isEmpty() && !possibleContainersForInsert.isEmpty())
                || !removedAttributesInfoMap.isEmpty()) {
            AttributesAppendWindow attributesAppendWindow =
                    new AttributesAppendWindow(attributesForInsertionToScreens, possibleContainersForInsert,
                            removedAttributesInfoMap, entity, app);
            attributesAppendWindow.setCloseEntityPage(close);
            attributesAppendWindow.addCloseListener(new WindowCloseHandler(this));
            app.showWindow(attributesAppendWindow);
        }
    }

    /**
     * Drops composition attributes whenever any candidate container allows many and uses the
     * _local, _minimal or _base view. Removals are gathered into a set and removed afterwards, so
     * the list is not changed while being iterated, and the caller's list must be modifiable.
     */
    private void modifyAttributesForInsertionToScreens(List<EntityAttribute> attributesForInsertionToScreens,
                                                       List<AttributesContainerInfo> possibleContainers) {
        Set<EntityAttribute> removed = new HashSet<>();
        for (EntityAttribute attribute : attributesForInsertionToScreens) {
            if (attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                for (AttributesContainerInfo containerInfo : possibleContainers) {
                    if (containerInfo.isAllowedForMany() && ("_local".equals(containerInfo.getViewName())
                            || "_minimal".equals(containerInfo.getViewName())
                            || "_base".equals(containerInfo.getViewName()))) {
                        removed.add(attribute);
                    }
                }
            }
        }
        attributesForInsertionToScreens.removeAll(removed);
    }

    /**
     * Returns the first project entity whose class name and reference both equal the given one's,
     * skipping the given object by identity, or null if none matches.
     */
    private Entity getSame(Entity entity) {
        Entity sameEntity = null;
        for (Entity anEntity : project.getEntities()) {
            if (anEntity.getClassName().equals(entity.getClassName())
                    && anEntity.getReference().equals(entity.getReference())
                    && anEntity != entity) {
                sameEntity = anEntity;
                break;
            }
        }
        return sameEntity;
    }

    @Override
    public void showDiff() {
        // A new entity has no saved side, so an empty reference and null source are used on the
        // left.
        TextDiffWindow.SourceInfo entitySourceInfo = new TextDiffWindow.SourceInfo(isNew ? "" : entity.getReference(),
                editedEntity.getReference(), isNew ? null : entity.getSource(), editedEntity.getSource(), null);

        TextDiffWindow textDiffWindow = new TextDiffWindow(entitySourceInfo, Collections.emptyList());
        // The window opens only if the two sources differ; otherwise the no-changes notification
        // is shown.
        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean notChanged() {
        // Unchanged means the same generated source and an equal data store; both must match.
        return equalsSource(entity.getSource(), editedEntity.getSource())
                && Objects.equals(entity.getDataStore(), editedEntity.getDataStore());
    }

    @Override
    public String getPageCaption() {
        return msg.get("EntityDesignPage.caption");
    }

    /**
     * Commits only the active panel into editedEntity. A validation failure becomes a notification
     * and false; other exceptions propagate to the caller.
     */
    @Override
    public boolean commit() {
        try {
            return activePanel.commit(editedEntity);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Returning true lets the page close now; false means a dialog decides later. Read-only mode
     * closes immediately, and a project that does not ask before closing only notifies about
     * unsaved edits. A commit that leaves the source unchanged closes silently, and a commit that
     * throws is logged and also allowed to close.
     */
    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode()) {
            return true;
        }
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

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

        // Committed changes get Don't Save, Save, Show Diff or Cancel. A failed commit offers only
        // discard or cancel.
        if (committed) {
            Map<String, Boolean> options = getDoNotShowBooleanValues();

            app.showOptionsDialog(msg.get("EntityDesignPage.closeTitle"), msg.get("EntityDesignPage.modified"),
                    new String[]{msg.get(Messages.Common.DONT_SAVE), msg.get(Messages.Common.SAVE), msg.get("showDiff"), msg.get(Messages.Common.CANCEL)},
                    options, new CloseDialogHandler(this, options));

        } else {
            app.showOptionsDialog(msg.get("EntityDesignPage.closeTitle"), msg.get("EntityDesignPage.errorOnCommit"),
                    new String[]{msg.get("EntityDesignPage.closeDiscard"), msg.get(Messages.Common.CANCEL)},
                    new EditorCloseListener(this));
        }
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Ignored until setEntity has run. Any changed path ending with the entity's reference counts,
     * and the dialog is shown through app.accessSynchronously.
     */
    @Subscribe
    public void onFileChange(final FileChangeEvent event) {
        if (entity == null) return;
        if (event.getPath().endsWith(entity.getReference())) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    showExternalChangeDialog();
                }
            });
        }
    }

    /**
     * Reacts only to changes of the entities list posted by an entity loader. The
     * ProjectChangeEvent from _apply has this page as its source, so it does not trigger the
     * dialog.
     */
    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Object obj = event.getSource();
        if ((obj instanceof RegisteredEntitiesLoader || obj instanceof EntityLoader)
                && event.getChanges().isChanged("entities")) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    showExternalChangeDialog();
                }
            });
        }
    }

    /**
     * Commits the active panel, then opens the properties window as a modal window over the
     * working copy; nothing opens if the commit fails.
     */
    @Subscribe
    public void onEntityFqnChange(EntityFqnChangeEvent event) {
        if (commit()) {
            EntitySettingsWindow entitySettingsWindow = new EntityPropertiesWindow(this, msg, app, editedEntity, project, false);
            entitySettingsWindow.setModal(true);
            app.addWindow(entitySettingsWindow);
        }
    }

    /**
     * Shows one delete-related-attribute dialog for each new attribute whose related attribute
     * already exists on the saved entity.
     */
    public void checkNotSavingRelatedAttr() {
        for (EntityAttribute newAttribute : propertiesPanel.getNewAttrs()) {
            if (relatedAttributeRemover.isRelatedAttributeExists(entity, newAttribute)) {
                relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, newAttribute);
            }
        }
    }

    /**
     * Maps the selected tab to a help key; a tab outside the five known panels leaves it null.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == instanceNamePanel) {
            tab = "instance_name";
        } else if (tabSheet.getSelectedTab() == entityIndexesPanel) {
            tab = "indexes";
        } else if (tabSheet.getSelectedTab() == entitySourcePanel) {
            tab = "source";
        } else if (tabSheet.getSelectedTab() == ddlPanel) {
            tab = "ddl";
        }

        eventEngine.post(new HelpContextChangeEvent(this, "entity_page", tab, null));
    }

    /**
     * Returns a fresh navigator each time; it holds no state of its own.
     */
    public CodeNavigator getCodeNavigator() {
        return new CodeNavigatorDecorator();
    }

    /**
     * Selects the source tab before delegating, so the navigated code is visible in the page.
     */
    private class CodeNavigatorDecorator implements CodeNavigator {

        @Override
        public void navigate(Context context) {
            tabSheet.setSelectedTab(entitySourcePanel);
            entitySourcePanel.getCodeNavigator().navigate(context);
        }
    }

    /**
     * The accordion is optional; the data-model navigator selects the entity either way.
     */
    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        DataModelNavigatorContent navigatorContent = app.getBean(DataModelNavigatorContent.class);
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.selectEntity(entity);
    }

    /**
     * The new-item shortcut adds an attribute only while the properties tab is active.
     */
    @Override
    public void handleNewItemShortcut() {
        if (activePanel == propertiesPanel) {
            propertiesPanel.addNewAttribute();
        }
    }

    /**
     * Returns null while the entity is not in the project, e.g. an unsaved new one. The caption
     * falls back to the class name when the entity name is blank.
     */
    @Override
    public SearchItem getPageHistoryItem() {
        if (project.getEntities().contains(entity)) {
            String entityCaption = entity.getName();
            if (StringUtils.isBlank(entityCaption)) {
                entityCaption = entity.getClassName();
            }
            return new SearchItem(entityCaption, entity.getFqn(), SearchItem.Type.ENTITY);
        }
        return null;
    }

    /**
     * Reopening posts a go-to event for the saved entity, and does nothing before setEntity.
     */
    @Override
    public void reopen() {
        if (entity != null)
            eventEngine.post(new GoToEntityEvent(entity));
    }

    @Override
    public boolean isNew() {
        return isNew;
    }
}
