/*
 * Edits a copy of an entity across tabbed sub-pages and, on save, validates it and writes it back
 * into the project model. loadEntity keeps the project's instance and makes a working copy. A tab
 * switch first commits the current tab into that copy through canApply and only then loads the
 * next tab. setSavedState runs duplicate, replace-parent, table-name and reserved-keyword checks.
 * applyChanges then copies the working entity into the original, registers new entities, posts
 * attribute, column and entity change events and may open a mapping dialog. The page subscribes to
 * the event bus in its constructor and unregisters in close.
 */
package com.telsaria.studio.ui.designer;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.EntityKinds;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.db.DatabaseInspector;
import com.telsaria.studio.backend.entity.db.SchemaProvider;
import com.telsaria.studio.backend.entity.view.MetaDataProvider;
import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.backend.settings.ConfigKeys;
import com.telsaria.studio.backend.settings.Setting;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.event.AttributeChange;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.event.ColumnChange;
import com.telsaria.studio.common.event.ContextHelpEvent;
import com.telsaria.studio.common.event.EntityChange;
import com.telsaria.studio.common.event.EntityListenerHistoryAction;
import com.telsaria.studio.common.event.FileChangedEvent2;
import com.telsaria.studio.common.event.OpenEditorEvent;
import com.telsaria.studio.common.event.ScreenOpenedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionHolder;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.ReopenablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.CloseListener;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.DiffChecker;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.designer.constraints.UniqueConstraintsPage;
import com.telsaria.studio.ui.designer.ddl.DdlPanel;
import com.telsaria.studio.ui.designer.instancename.InstanceNamePanel;
import com.telsaria.studio.ui.screen.insert.AttributeInserter;
import com.telsaria.studio.ui.screen.insert.ComponentInfo;
import com.telsaria.studio.ui.screen.insert.MappingDialog;
import com.telsaria.studio.ui.designer.mapping.resolve.MappingResolver;
import com.telsaria.studio.ui.discriminator.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.ui.designer.source.SourcePage;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDesignPage extends AbstractPage implements AccordionHolder, ReopenablePage {

    /**
     * Page type key returned by getPageType.
     */
    public static final String ENTITY_TYPE = "ent";

    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;
    EventEngine eventBus;

    /**
     * Change tracker over workingEntity. It is null until loadEntity, rebuilt there and after each
     * apply, and reset on every successful tab switch.
     */
    private ChangeSet tracker;
    private MetaDataProvider viewFactory;
    private AttributeInserter mappingService;
    private MappingResolver mappingResolver;
    private AttributeMapper attributeMapper;

    /**
     * Copy edited by the tabs; the project only sees its edits when applyChanges copies it into
     * originalEntity.
     */
    private Entity workingEntity;
    /**
     * The instance loaded from the project; applyChanges copies the working copy into it.
     */
    Entity originalEntity;
    /**
     * True until the first successful apply; it decides the diff base, the id-attribute event and
     * isDirty.
     */
    boolean isNew;

    EntityPropertiesPanel attributesPage;
    /**
     * Tab whose content is currently loaded from workingEntity; it starts as attributesPage, the
     * first tab added.
     */
    private EntityPage currentPage;
    private InstanceNamePanel instanceNamePage;
    private UniqueConstraintsPage uniqueConstraintsPage;
    SourcePage sourcePage;
    private DdlPanel ddlPage;
    TabSheet tabSheet;

    /**
     * Set only while switchPage reverts the selection. TabChangeHandler then ignores the change
     * event that the revert fires instead of calling switchPage again.
     */
    boolean switchingTab;
    private final ProjectStore context;


    public EntityDesignPage(App app, Messages messages, EventEngine eventBus, Project project, PageNavigator pageManager,
                            SchemaProvider schemaProvider, MetaDataProvider viewFactory,
                            EntityPropertiesPanel attributesPage, InstanceNamePanel instanceNamePage,
                            UniqueConstraintsPage uniqueConstraintsPage, SourcePage sourcePage, DdlPanel ddlPage,
                            AttributeInserter mappingService, BackendContext backendContext, MappingResolver mappingResolver,
                            AttributeMapper attributeMapper, ProjectStore context) {
        super(app, pageManager, messages, backendContext);
        this.eventBus = eventBus;
        this.project = project;
        this.viewFactory = viewFactory;
        this.attributesPage = attributesPage;
        this.instanceNamePage = instanceNamePage;
        this.uniqueConstraintsPage = uniqueConstraintsPage;
        this.sourcePage = sourcePage;
        this.ddlPage = ddlPage;
        this.mappingService = mappingService;
        this.mappingResolver = mappingResolver;
        this.attributeMapper = attributeMapper;
        this.context = context;
        eventBus.register(this);

        // The OK, apply and diff buttons are placed ahead of the close button.
        insertBeforeClose(createOkButton());
        insertBeforeClose(createApplyButton());
        insertBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        ComponentIds.assignId(tabSheet, "tabSheetEntityDesign");
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(attributesPage, messages.get("EntityDesignPage.entity"), null);
        tabSheet.addTab(instanceNamePage, messages.get("EntityDesignPage.instanceName"), null);
        tabSheet.addTab(uniqueConstraintsPage, messages.get("EntityDesignPage.uniqueConstraints"), null);
        tabSheet.addTab(sourcePage, messages.get("EntityDesignPage.source"), null);
        instanceNamePage.setCodeNavigator(new EntityNavigationListener(this));
        tabSheet.addSelectedTabChangeListener(new TabChangeHandler(this));

        tabSheet.addTab(ddlPage, messages.get("EntityDesignPage.ddl"), null);
        this.contentLayout.addComponent(tabSheet);

        this.currentPage = attributesPage;
    }

    @Override
    public void onShow() {
        // Posts the context help event for whichever tab is selected when the page is shown.
        fireNavigationEvent();
    }

    /**
     * Commits the current tab into workingEntity through canApply. On success the tracker is
     * reset, the old tab is cleared, and the new tab is loaded with the same working copy and
     * focused.
     */
    void switchPage(EntityPage page) {
        if (canApply()) {
            tracker.reset();
            this.currentPage.clear();
            this.currentPage = page;
            this.currentPage.loadEntity(workingEntity);
            this.currentPage.focusEditor();
            fireNavigationEvent();
        } else {
            // On a failed commit the previous tab is selected again. The finally block clears
            // switchingTab even if setSelectedTab throws; otherwise later tab changes would be
            // ignored.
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

    /**
     * Must run before the page is used, because tracker and workingEntity stay null until then.
     * The tabs edit a copy, so the project's entity changes only in applyChanges.
     */
    public void loadEntity(Entity entity, boolean isNew) {
        this.originalEntity = entity;
        this.isNew = isNew;
        this.workingEntity = new Entity().copyFrom(entity);
        this.tracker = new ChangeSet(workingEntity);
        currentPage.loadEntity(workingEntity);
        this.currentPage.focusEditor();
    }

    @Override
    @Nullable
    protected Path getFilePath() {
        // Resolves the original entity's reference in the working copy's module, so a renamed but
        // unapplied entity still maps to its existing file.
        return workingEntity.getModule().resolvePath(originalEntity.getReference());
    }

    /**
     * Returns without saving while a modal window is open. Each failed validation shows a tray
     * message and returns, leaving the working copy unapplied.
     */
    @Override
    protected void setSavedState(boolean closeAfterSave) {
        if (app.hasModalWindow()) {
            return;
        }
        // The reference is rebuilt from the edited package and class name, so a rename changes it
        // here.
        QualifiedName qualifiedName = QualifiedName.of(workingEntity.getPackageName(), workingEntity.getClassName());
        workingEntity.setReference(qualifiedName.withExtension(".java"));

        // The duplicate check runs only when that rebuild changed the reference; an unchanged
        // reference belongs to this entity itself.
        if (!workingEntity.getReference().equals(originalEntity.getReference())) {
            Entity duplicate = findDuplicateEntity(workingEntity);
            if (duplicate != null) {
                app.showTrayMessageWithDescription("Validation error", "Entity " + duplicate.getReference() + " already exists");
                return;
            }
        }

        if (!checkReplaceParent(workingEntity)) {
            app.showTrayMessageWithDescription("Validation error", messages.get("EntityDesignPage.replaceParentExists", workingEntity.getParent()));
            return;
        }

        if (!isTableNameUnique()) {
            app.showTrayMessageWithDescription("Validation error", messages.get("EntityDesignPage.tableNameExists"));
            return;
        }

        // Reserved keywords don't block the save; they are listed as HTML items in a confirm
        // dialog. Confirming stores each one as a freeDbmsKeywords setting, saves the project and
        // then applies. Cancelling applies nothing.
        Set<String> reservedKeywords = findReservedKeywords();
        if (!reservedKeywords.isEmpty()) {
            StringBuilder output = new StringBuilder(messages.get("EntityDesignPage.reservedDbmsKeywords"));
            output.append("<ul>");

            for (String keyword: reservedKeywords) {
                output.append("<li>").append(keyword).append("</li>");
            }
            output.append("</ul>");

            app.showConfirmDialogWithButtons(output.toString(), messages.get(MessageKeys.YES), messages.get(MessageKeys.CANCEL), new CloseListener() {
                @Override
                public void onClose(boolean okClicked) {
                    if (okClicked) {
                        for (String keyword: reservedKeywords) {
                            project.getSettings().put("freeDbmsKeywords", new Setting(keyword, ConfigKeys.STRING));
                        }
                        context.save(project);
                        applyChanges(closeAfterSave);
                    }
                }
            });
        } else {
            applyChanges(closeAfterSave);
        }
    }

    @Override
    @Nullable
    protected String getSourceName() {
        // Label that names the entity by its FQN for local history.
        return messages.get("LocalHistory.applyObject", "entity", workingEntity.getFqn());
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    private void applyChanges(boolean closeAfterSave) {
        // The EntityChange is created before originalEntity is overwritten and finished only after
        // the attribute and column changes are applied. It is posted only for a new entity or when
        // it has changes.
        EntityChange change = new EntityChange(originalEntity, this, isNew);
        originalEntity.copyFrom(workingEntity);

        // Points every project attribute typed as the working copy at the original instead, so the
        // project keeps no reference to the temporary copy.
        for (Entity entity: project.getEntities()) {
            for (Attribute attribute: entity.getAttributes()) {
                if (attribute.getType() == workingEntity) {
                    attribute.setType(originalEntity);
                }
            }
        }

        // Only an entity not yet in the project takes this path. An existing instance with the
        // same class name and reference is overwritten rather than adding a second one. Otherwise
        // the entity is added, and its entity and local views are created and registered through
        // ViewRegistrar. The history action is published in both cases.
        if (!project.getEntities().contains(originalEntity)) {
            EntityListenerHistoryAction historyAction = new EntityListenerHistoryAction(project, this);
            Entity duplicate = findDuplicateEntity(originalEntity);
            if (duplicate != null) {
                duplicate.copyFrom(originalEntity);
            } else {
                project.getEntities().add(originalEntity);
                ViewDescriptor entityView = viewFactory.createEntityView(originalEntity);
                ViewDescriptor localView = viewFactory.createLocalView(originalEntity);

                app.accessSynchronously(new ViewRegistrar(this, entityView, localView));
            }
            historyAction.publish(eventBus);
        }

        // Only attribute editors with a changed mapping or a new attribute are applied and posted.
        for (AttributeChange attributeChange: attributesPage.getAttributeEditors()) {
            if (attributeChange.isMappingChanged() || attributeChange.isNewAttribute()) {
                attributeChange.applyTo(originalEntity);
                eventBus.post(attributeChange);
            }
        }

        // For a new entity of the ENTITY kind, also posts a change for its id attribute, if it has
        // one.
        if (isNew && EntityKind.kindOf(originalEntity) == EntityKinds.ENTITY) {
            Attribute pkAttribute = EntityUtils.getIdAttribute(originalEntity);
            if (pkAttribute != null) {
                AttributeChange pkChange = new AttributeChange(pkAttribute, this, originalEntity, true);
                eventBus.post(pkChange);
            }
        }

        attributesPage.reloadAttributeEditors();
        // Column changes are read after the attribute editors are reloaded; each is applied to the
        // original and posted.
        for (ColumnChange editor: attributesPage.getPendingEditors()) {
            editor.applyTo(originalEntity);
            eventBus.post(editor);
        }
        change.finish();

        if (isNew || change.hasChanges()) {
            eventBus.post(change);
        }
        // With a fresh tracker and isNew false, later applies post the EntityChange only when it
        // has changes.
        this.tracker = new ChangeSet(workingEntity);
        isNew = false;

        if (closeAfterSave) {
            pageManager.closePage(true);
        } else {
            showNotSavedWarning();
        }

        // The mapping dialog reads the pending editors through collectAttributeMappings, so
        // clearPendingEditors must come after it or column mappings would never be offered.
        showMappingDialog();
        attributesPage.clearPendingEditors();
    }

    /**
     * Collects the table name and column names that DatabaseInspector treats as reserved for the
     * project, skipping blank ones. The LinkedHashSet keeps the table first, then the columns in
     * attribute order. A name such as "order" used by both the table and a column is listed once.
     */
    private Set<String> findReservedKeywords() {
        Set<String> result = new LinkedHashSet<>();

        String dbTable = workingEntity.getTable();
        if (StringUtils.isNotBlank(dbTable)) {
            if (DatabaseInspector.isReservedWord(dbTable, project)) {
                result.add(dbTable);
            }
        }

        for (Attribute attribute: workingEntity.getAttributes()) {
            String column = attribute.getColumn();
            if (StringUtils.isNotBlank(column)) {
                if (DatabaseInspector.isReservedWord(column, project)) {
                    result.add(column);
                }
            }
        }

        return result;
    }

    /**
     * Fails when another entity, with a different FQN and not the saved original, also replaces
     * the same parent. Entities without the replace flag or without a parent always pass.
     */
    private boolean checkReplaceParent(Entity entity) {
        if (entity.isReplaceParent() && entity.getParent() != null) {
            Entity parent = entity.getParent();

            for (Entity checked: project.getEntities()) {
                if (checked.isReplaceParent() && parent.equals(checked.getParent()) &&
                        checked != originalEntity && !Objects.equals(checked.getFqn(), entity.getFqn())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes for a null or empty table name, or for one equal to the original's ignoring case.
     * Otherwise it fails if any other entity uses the name ignoring case, e.g. "ORDERS" against an
     * existing "orders".
     */
    private boolean isTableNameUnique() {
        String currentName = workingEntity.getTable();
        if (Strings.isNullOrEmpty(currentName)) {
            return true;
        }

        if (currentName.equalsIgnoreCase(originalEntity.getTable())) {
            return true;
        }

        for (Entity entity: project.getEntities()) {
            if (Strings.isNullOrEmpty(entity.getTable())) {
                continue;
            }

            if (entity.getTable().equalsIgnoreCase(currentName)) {
                if (entity != originalEntity) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * For each pending column editor, resolves the screen components for the attribute through
     * mappingResolver. It binds each one while collecting and records the screens they belong to.
     * Attributes with no components are left out, so an empty map means there is nothing to offer.
     */
    private Map<Attribute, Set<Screen>> collectAttributeMappings() {
        Map<Attribute, Set<Screen>> result = new HashMap<>();

        for (ColumnChange editor: attributesPage.getPendingEditors()) {
            Set<Screen> screens = new HashSet<>();
            Attribute attribute = (Attribute) editor.getAttribute();

            List<ComponentInfo> components = mappingResolver.resolveComponents(originalEntity, attribute);
            for (ComponentInfo component: components) {
                mappingResolver.bindComponent(component, attribute);
                screens.add(component.getScreen());
            }

            if (!screens.isEmpty()) {
                result.put(attribute, screens);
            }
        }

        return result;
    }

    public void addAttribute(Attribute attribute) {
        attributesPage.addAttribute(attribute);
    }

    private void showMappingDialog() {
        // Only complex new attributes are considered, and template components are looked up only
        // when there are some.
        List<Attribute> affectedAttributes = mappingService.selectComplexAttributes(attributesPage.getNewAttributes());
        List<ComponentInfo> components = Collections.emptyList();

        if (!affectedAttributes.isEmpty()) {
            components = mappingService.findTemplateComponents(originalEntity);
            // removeLocalMappings removes items from this list, so selectComplexAttributes has to
            // return a modifiable list.
            removeLocalMappings(affectedAttributes, components);
        }

        Map<Attribute, Set<Screen>> mappings = collectAttributeMappings();

        // The dialog opens if complex attributes remain and there are template components to place
        // them in, or if any column mapping was collected; WindowCloseHandler runs when it closes.
        if ((!affectedAttributes.isEmpty() && !components.isEmpty()) || !mappings.isEmpty()) {
            MappingDialog dialog = new MappingDialog(affectedAttributes, components, mappings, originalEntity, app);
            dialog.addCloseListener(new WindowCloseHandler(this));
            app.showWindow(dialog);
        }
    }

    /**
     * Drops LOCAL-mapped attributes whenever some template component is bound and uses the
     * "_local" or "_minimal" view. Matches are gathered in a set and removed afterwards. This
     * avoids changing the list while iterating it and tolerates repeated matches.
     */
    private void removeLocalMappings(List<Attribute> affectedAttributes, List<ComponentInfo> components) {
        Set<Attribute> toRemove = new HashSet<>();

        for (Attribute attribute: affectedAttributes) {
            if (attribute.getMappingType() == MappingType.LOCAL) {
                for (ComponentInfo component: components) {
                    if (component.isBound() && ("_local".equals(component.getViewName()) ||
                        "_minimal".equals(component.getViewName()))) {
                        toRemove.add(attribute);
                    }
                }
            }
        }

        affectedAttributes.removeAll(toRemove);
    }

    /**
     * Returns the first project entity with the same class name and reference that is a different
     * instance, or null; the entity never counts as its own duplicate.
     */
    private Entity findDuplicateEntity(Entity entity) {
        Entity result = null;
        for (Entity e: project.getEntities()) {
            if (e.getClassName().equals(entity.getClassName())) {
                if (e.getReference().equals(entity.getReference())) {
                    if (e != entity) {
                        result = e;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        // Unregisters so the event bus stops delivering events to a closed page.
        eventBus.unregister(this);
        super.close();
    }

    @Override
    protected void onDiffRequested() {
        // A new entity is compared against an empty name and a null source, since it has no saved
        // original to diff against.
        SourceDiff sourceDiff = new SourceDiff(isNew ? "" : originalEntity.getReference(), workingEntity.getReference(),
                isNew ? null: originalEntity.getSource(), workingEntity.getSource(), null);
        DiffChecker checker = new DiffChecker(sourceDiff, Collections.emptyList());

        if (checker.hasDifferences()) {
            app.showWindow(checker);
        } else {
            warnNoChanges();
        }
    }

    @Override
    protected boolean hasNoChanges() {
        // Only the source text and the data store are compared; isSameText comes from the base
        // page.
        return isSameText(originalEntity.getSource(), workingEntity.getSource()) &&
                Objects.equals(originalEntity.getDataStore(), workingEntity.getDataStore());
    }

    @Override
    public String getTitle() {
        return messages.get("EntityDesignPage.caption");
    }

    @Override
    protected boolean canApply() {
        // Commits the current tab into workingEntity. A validation exception becomes a tray
        // message and false; other exceptions propagate, and isClosable catches them.
        try {
            return currentPage.commitEntity(workingEntity);
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * Returns true to close at once, and false once a dialog has taken over the decision. A commit
     * that throws is logged and lets the page close; an unchanged entity closes silently.
     */
    @Override
    public boolean isClosable() {
        if (app.isReadOnlyMode()) {
            return true;
        }
        // When the project isn't set to ask, the page warns and closes without saving.
        if (!isAskBeforeClosing(project)) {
            warnNoSaved();
            return true;
        }
        // Starts true so that a false from canApply, and not only an exception, selects the
        // discard-or-cancel dialog.
        boolean hasErrors = true;

        try {
            if (canApply()) {
                if (hasNoChanges()) {
                    return true;
                }
                hasErrors = false;
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }
        if (!hasErrors) {
            // The entity is modified and valid, so a four-option dialog opens; DialogCloseHandler
            // stores its do-not-show states whatever the answer.
            Map savedState = getIgnoreOptions();
            app.showOptionsDialogWithStates(messages.get("EntityDesignPage.closeTitle"), messages.get("EntityDesignPage.modified"), new String[] {
                            messages.get(MessageKeys.SAVE),
                            messages.get(MessageKeys.DISCARD),
                            messages.get("showDiff"),
                            messages.get(MessageKeys.CANCEL)
                    }, savedState, new DialogCloseHandler(this, savedState)
            );
        } else {
            app.showOptionsDialog(messages.get("EntityDesignPage.closeTitle"), messages.get("EntityDesignPage.errorOnCommit"), new String[] {
                    messages.get("EntityDesignPage.closeDiscard"),
                    messages.get(MessageKeys.CANCEL) }, new CloseDiscardHandler(this)
            );
        }
        return false;
    }

    @Override
    public String getPageType() {
        return ENTITY_TYPE;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent2 event) {
        // Events can arrive before loadEntity, while originalEntity is still null.
        if (originalEntity == null) {
            return;
        }
        // Matches by suffix, so a longer file name that ends in the reference counts.
        if (event.getFileName().endsWith(originalEntity.getReference())) {
            app.accessSynchronously(new ReferenceChangeRefresher(this));
        }
    }

    @Subscribe
    public void onHistoryAction(EntityListenerHistoryAction action) {
        Object source = action.getSource();

        // Ignores actions from any entity design page, including the one applyChanges publishes
        // with this page as source, and from the entities navigator.
        if (!(source instanceof EntityDesignPage) &&
                !(source instanceof EntitiesNavigatorContent)) {

            if (action.getChangeSet().hasChangesFor("entities")) {
                app.accessSynchronously(new EntitiesChangeRefresher(this));
            }
        }
    }

    @Subscribe
    public void onOpenEditor(OpenEditorEvent event) {
        // Opens the settings window only after the current tab commits, so it sees the latest
        // edits; a failed commit opens nothing.
        if (canApply()) {
            EntitySettingsWindow window = new EntityWindow(this, messages, app, workingEntity,
                    project, false);
            window.setModal(true);
            app.addWindow(window);
        }
    }

    /**
     * Maps onto originalEntity each new attribute that attributeMapper says needs mapping and
     * leaves the rest alone.
     */
    final void applyPendingChanges() {
        for (Attribute attribute : attributesPage.getNewAttributes()) {
            if (attributeMapper.needsMapping(originalEntity, attribute)) {
                attributeMapper.mapAttribute(originalEntity, attribute);
            }
        }
    }

    private void fireNavigationEvent() {
        // Maps the selected tab to its help key; a tab not listed leaves the key null.
        String pageName = null;
        if (tabSheet.getSelectedTab() == attributesPage) {
            pageName = "properties";
        } else if (tabSheet.getSelectedTab() == instanceNamePage) {
            pageName = "instance_name";
        } else if (tabSheet.getSelectedTab() == uniqueConstraintsPage) {
            pageName = "unique_constraint";
        } else if (tabSheet.getSelectedTab() == sourcePage) {
            pageName = "source";
        } else if (tabSheet.getSelectedTab() == ddlPage) {
            pageName = "ddl";
        }
        eventBus.post(new ContextHelpEvent(this, "entity_page", pageName, null));
    }

    public NavigationListener createPageListener() {
        return  new EntityNavigationListener(this);
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        // The navigator tab is selected only when an accordion is given, but the entity is
        // selected in the navigator either way.
        EntitiesNavigatorContent entitiesNavigatorContent = app.getBean(EntitiesNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(entitiesNavigatorContent);
        }
        entitiesNavigatorContent.selectEntity(originalEntity);
    }

    @Override
    public void reload() {
        // Posts nothing before loadEntity has run.
        if (originalEntity != null) {
            eventBus.post(new ScreenOpenedEvent(originalEntity));
        }
    }

    @Override
    public boolean isDirty() {
        // Dirty means only "not yet applied": it is true until the first applyChanges, whatever
        // edits are pending.
        return isNew;
    }
}
