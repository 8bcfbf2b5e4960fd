/*
 * Keeps a studio project's dependent artifacts in step with model edits by subscribing to change
 * and removal events on the event engine. Each handler carries an edit into localized message
 * packs, entity Java source, view configuration, screen XML and REST query or service files. Many
 * handlers post further EntityChangeEvent, ScreenChangeEvent or ViewChangeEvent instances back to
 * the same engine, so one edit can cascade through several handlers here and elsewhere. Work on
 * views and REST files is wrapped in app.accessSynchronously, while message-pack and entity-source
 * updates are applied directly in the handler. The injected Project is shared state: its entities,
 * screens, views and REST queries are read and mutated in place.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.ed.view.ViewHelper;
import com.telsaria.studio.backend.ed.view.ViewLoader;
import com.telsaria.studio.backend.listener.ListenerDesignHelper;
import com.telsaria.studio.backend.rest.RestQueryLoader;
import com.telsaria.studio.backend.rest.RestServiceLoader;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.events.EntityListenerRemoveEvent;
import com.telsaria.studio.common.events.EntityRemoveEvent;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumRemoveEvent;
import com.telsaria.studio.common.events.EnumValueChangeEvent;
import com.telsaria.studio.common.events.MenuConfigChangeEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestQueryChangeEvent;
import com.telsaria.studio.common.events.RestQueryRemoveEvent;
import com.telsaria.studio.common.events.RestServiceChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewRemoveEvent;
import com.telsaria.studio.common.exceptions.InvalidConfigAccessException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.appender.AttributesContainerInfo;
import com.telsaria.studio.ui.ed.attr.remover.ScreenAttributeRemover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Receives events from the constructor's registration until stop is called, and routes each event
 * through private helpers. The helpers read the shared Project and write through the injected
 * loaders and parsers.
 */
public class ModelUpdateManager {

    private App app;
    private Project project;
    /**
     * Both delivers the events handled here and receives every event this class posts. Unlike most
     * fields it is package-private and not final.
     */
    EventEngine eventEngine;
    private LocMessageLoader messageLoader;
    /**
     * Package-private; writes and removes view definitions for the view handlers and helpers
     * below.
     */
    ViewLoader viewLoader;
    private ViewController viewController;
    private ScreenXmlParser screenXmlParser;
    private EntitySourceParser entitySourceParser;
    private final ScreenAttributeRemover screenAttributeRemover;
    private JavaParser javaParser;
    private final EntityLoader entityLoader;
    private RestQueryLoader restQueryLoader;
    private RestServiceLoader restServiceLoader;

    public ModelUpdateManager(App app,
                              Project project,
                              EventEngine eventEngine,
                              LocMessageLoader messageLoader,
                              ViewLoader viewLoader,
                              ViewController viewController,
                              ScreenXmlParser screenXmlParser,
                              ScreenLoader screenLoader,
                              EntitySourceParser entitySourceParser,
                              ScreenAttributeRemover screenAttributeRemover,
                              JavaParser javaParser,
                              EntityLoader entityLoader,
                              RestQueryLoader restQueryLoader,
                              RestServiceLoader restServiceLoader) {
        this.app = app;
        this.project = project;
        this.eventEngine = eventEngine;
        this.messageLoader = messageLoader;
        this.viewLoader = viewLoader;
        this.viewController = viewController;
        this.screenXmlParser = screenXmlParser;
        this.entitySourceParser = entitySourceParser;
        this.screenAttributeRemover = screenAttributeRemover;
        this.javaParser = javaParser;
        this.entityLoader = entityLoader;
        this.restQueryLoader = restQueryLoader;
        this.restServiceLoader = restServiceLoader;
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void stop() {
        // Pairs with the registration in the constructor, so a destroyed instance no longer
        // receives events.
        eventEngine.unregister(this);
    }

    /**
     * Dispatches on which properties of the entity changed. The checks are independent, so one
     * event can run several branches, and their order matters. For example, a class rename runs
     * first inside the old package. A package move then finds messages under the current class
     * name.
     */
    @Subscribe
    public void onEntityChange(EntityChangeEvent event) {
        Changes changes = event.getChanges();
        Entity entity = event.getObject();
        // A new entity gets a default caption message keyed by its bare class name, built from the
        // class name with full natural formatting (the flag is false). Its composite key type also
        // gets equals and hashCode if it lacks them.
        if (event.isNew()) {
            createDefLocMsg(entity.getModule(), entity.getPackageName(), entity.getClassName(), entity.getClassName(), false);
            updateCompKeyEntity(entity);
        }
        // Renames the caption and attribute message keys while they still sit in the pack that
        // held them before this event.
        if (changes.isChanged("className")) {
            updateEntityClassNameMessages(entity, (String) changes.getPrev("className"), changes);
        }

        // Moves keys that already carry the current class name from the previous package's pack
        // into the new one. It depends on the class-name step above having run first.
        if (changes.isChanged("packageName")) {
            updateEntityPackageMessages(entity, (String) changes.getPrev("packageName"));
        }

        // A class or package rename changes the FQN. Non-system views, screen datasources and
        // every entity that references or extends this one must follow it.
        if (event.isFqnChanged()) {
            updateViewClassName(entity, event.getPrevFqn());
            updateEntityNameInScreens(event.getPrevFqn(), entity.getFqn());
            updateReferenceEntity(entity, event.getPrevFqn(), changes);
        }

        // Local views are reloaded for the entity and for every descendant, because the
        // descendants inherit the attribute list. Embeddable entities also need their override
        // columns recomputed.
        if (changes.isChanged("attributes")) {
            entityLoader.reloadLocalView(entity);
            EntityDesignHelper.getAllChildEntities(project, entity).forEach(entityLoader::reloadLocalView);
            updateAttributeOverrides(entity, changes);
        }

        // Minimal and base views are rebuilt for the entity and all its descendants when any of
        // these three properties change.
        if (changes.isChanged("attributes")
                || changes.isChanged("namePattern")
                || changes.isChanged("replaceParent")) {
            reloadMinimalView(entity);
            entityLoader.reloadBaseView(entity);

            EntityDesignHelper.getAllChildEntities(project, entity)
                    .forEach(child -> {
                        reloadMinimalView(child);
                        entityLoader.reloadBaseView(child);
                    });
        }

        // After a reparent, the non-system attributes of the previous parent are removed from
        // views that reach them through this entity. Views could otherwise still list properties
        // the entity no longer inherits.
        if (changes.isChanged("parent")) {
            Entity prevParent = (Entity) changes.getPrev("parent");
            if (prevParent != null) {
                Entity changeEntity = event.getObject();
                for (EntityAttribute attr : prevParent.getAllAttributes()) {
                    if (!attr.isSystem()) {
                        removeAttributeFromViews(attr, changeEntity);
                    }
                }
            }
        }

        // A blank discriminator column on either side is read as "DTYPE" before index columns are
        // rewritten. For example, null to "KIND" renames DTYPE to KIND in the indexes, and "KIND"
        // to blank renames it back.
        if (changes.isChanged("discriminatorColumnName")) {
            String prevColumn = (String) changes.getPrev("discriminatorColumnName");
            if (StringUtils.isBlank(prevColumn)) {
                prevColumn = "DTYPE";
            }
            String currColumn = (String) changes.getCurr("discriminatorColumnName");
            if (StringUtils.isBlank(currColumn)) {
                currColumn = "DTYPE";
            }
            updateColumnInIndex(prevColumn, currColumn, entity);
        }
    }

    /**
     * Adds equals and hashCode to a composite key type that lacks them, and regenerates its method
     * source. The change event is built before the edits and posted with postIfChanged afterwards,
     * so it goes out only when the edits produce a change it detects.
     */
    private void updateCompKeyEntity(Entity entity) {
        final Entity compKeyType = entity.getCompKeyType();
        if (compKeyType != null && !compKeyType.hasEqualsAndHashCode()) {
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(compKeyType, this);
            EntityDesignHelper.addEqualsAndHasCodeMethods(compKeyType);
            StringBuilder source = new StringBuilder(compKeyType.getSource());
            entitySourceParser.methodsToSource(source, compKeyType, true);
            compKeyType.setSource(source.toString());
            entityChangeEvent.postIfChanged(eventEngine);
        }
    }

    /**
     * Keeps entity sources in step with a listener's target set and identity. prevFqn and
     * prevBeanName default to the current values and take the previous ones only when those
     * changed. Removal therefore always targets the reference as it is written in the source.
     */
    @Subscribe
    public void onEntityListenerChange(EntityListenerChangeEvent event) {
        Changes changes = event.getChanges();
        EntityListener listener = event.getObject();
        Set<Entity> newEntities = new HashSet<>();

        boolean isNew = event.isNew();

        String prevFqn = listener.getFqn();
        if (event.isFqnChanged()) {
            prevFqn = event.getPrevFqn();
        }

        String prevBeanName = listener.getBeanName();
        if (changes.isChanged("beanName")) {
            prevBeanName = (String) changes.getPrev("beanName");
        }

        // Diffs the previous and current target sets. Added entities get the listener's current
        // identifier. Dropped entities lose the reference under the previous bean name and FQN.
        // For example, prev {A, B} and curr {B, C} adds to C and removes from A.
        if (changes.isChanged("useForEntities")) {
            LinkedHashSet<Entity> prevEntities = (LinkedHashSet<Entity>) changes.getPrev("useForEntities");
            LinkedHashSet<Entity> currEntities = (LinkedHashSet<Entity>) changes.getCurr("useForEntities");

            for (Entity curr : currEntities) {
                if (!prevEntities.contains(curr)) {
                    entitySourceParser.addListener(curr, listener.getIdentifier());
                    newEntities.add(curr);
                    writeEntity(curr);
                }
            }

            // A new listener has no earlier references in any source, so the removal pass is
            // skipped.
            if (!isNew) {
                for (Entity prev : prevEntities) {
                    if (!currEntities.contains(prev)) {
                        entitySourceParser.removeListener(prev, prevBeanName, prevFqn);
                        writeEntity(prev);
                    }

                }
            }
        }

        // On a rename of an existing listener, every target still using it has its old reference
        // swapped for the new identifier. Entities added above already carry the new one and are
        // excluded. With prev {A, B}, curr {B, C} and a renamed bean, only B is rewritten here.
        if (!isNew
                && (!Objects.equals(prevBeanName, listener.getBeanName())
                || !Objects.equals(prevFqn, listener.getFqn()))) {
            Set<Entity> modified = new LinkedHashSet<>(listener.getUseForEntities());
            modified.removeAll(newEntities);
            for (Entity modify : modified) {
                entitySourceParser.removeListener(modify, prevBeanName, prevFqn);
                entitySourceParser.addListener(modify, listener.getIdentifier());
                writeEntity(modify);
            }
        }

    }

    /**
     * Posts an EntityChangeEvent for the entity unconditionally, unlike the postIfChanged pattern
     * used elsewhere. In-memory source edits reach other subscribers through this event.
     */
    private void writeEntity(Entity entity) {
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
        eventEngine.post(entityChangeEvent);
    }

    /**
     * A config with syntax errors turns into a notification naming its path instead of an
     * exception. A loop over several views therefore still writes the remaining views.
     */
    private void writeView(View view) {
        try {
            this.viewLoader.writeView(view);
        } catch (InvalidConfigAccessException e) {
            eventEngine.post(new NotificationEvent(
                    "Cannot write view",
                    "Cannot write view into config with syntax errors. " +
                            "Invalid config: " + e.getConfigPath()));
        }
    }

    /**
     * Only embeddable entities matter here. First the override maps on every attribute that embeds
     * the entity are recomputed. Then each project entity that embeds it has those attributes
     * regenerated in its source.
     */
    private void updateAttributeOverrides(Entity entity, Changes changes) {
        if (entity.isEmbeddable()) {
            fixEmbeddedAttrsAttributeOverrides(entity);

            ArrayList<EntityAttribute> prevAttrs = (ArrayList<EntityAttribute>) changes.getPrev("attributes");
            ArrayList<EntityAttribute> currAttrs = (ArrayList<EntityAttribute>) changes.getCurr("attributes");
            for (Entity projectEntity : project.getEntities()) {
                updateAttributeOverrides(entity, projectEntity);
            }
        }
    }

    /**
     * Collects the non-id attributes of one entity that embed the given embeddable, matched by
     * type FQN. If any exist, it regenerates their declarations and posts one change event for
     * that entity.
     */
    private void updateAttributeOverrides(Entity embeddableEntity, Entity projectEntity) {
        List<EntityAttribute> suitableEmbeddedAttrs = new ArrayList<>();
        for (EntityAttribute attr : projectEntity.getAttributes()) {
            if (attr.isEmbedded() && !attr.isId() && embeddableEntity.getFqn().equals(attr.getType().getFqn())) {
                suitableEmbeddedAttrs.add(attr);
            }
        }
        if (!suitableEmbeddedAttrs.isEmpty()) {
            entitySourceParser.modifyAttributes(projectEntity, suitableEmbeddedAttrs);
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(projectEntity, this);
            eventEngine.post(entityChangeEvent);
        }
    }

    /**
     * Rebuilds each embedding attribute's override map from the embeddable's current attributes,
     * in their declared order. An existing column is kept for a name still present. A new name
     * gets a generated column. Entries for attributes no longer in the embeddable are dropped
     * because a fresh map replaces the old one.
     */
    private void fixEmbeddedAttrsAttributeOverrides(Entity embeddableEntity) {
        List<EntityAttribute> useEmbAttributes = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            for (EntityAttribute attribute : projectEntity.getAttributes()) {
                if (attribute.isEmbedded() && !attribute.isId()
                        && embeddableEntity.getFqn().equals(attribute.getType().getFqn())) {
                    useEmbAttributes.add(attribute);
                }
            }
        }

        for (EntityAttribute useEmbAttribute : useEmbAttributes) {
            LinkedHashMap<String, String> actualAttrs = new LinkedHashMap<>();
            LinkedHashMap<String, String> attributeOverrides = useEmbAttribute.getAttributeOverrides();

            for (EntityAttribute attr : embeddableEntity.getAttributes()) {
                // An override names a column, so a nested embedded attribute gets none of its own.
                if (!attr.isPersistent() || attr.isEmbedded()) continue;
                String attrName = attr.getName();
                if (attributeOverrides.containsKey(attrName)) {
                    actualAttrs.put(attrName, attributeOverrides.get(attrName));
                } else {
                    // For example, embedding attribute homeAddress and new attribute city whose
                    // clear valid column name is CITY gives HOME_ADDRESS_CITY.
                    actualAttrs.put(attrName, generateColumnNameForOverrideAttr(useEmbAttribute.getName(), attr));
                }
            }

            useEmbAttribute.setAttributeOverrides(actualAttrs);
        }
    }

    /**
     * Entry point with no attribute-name prefix and no column prefix.
     */
    private String generateColumnNameForOverrideAttr(String attributeName, EntityAttribute attributeOverride) {
        return generateColumnNameForOverrideAttr(attributeName, attributeOverride, "", "");
    }

    /**
     * Returns an empty string when the embedding attribute name is null or empty. Otherwise the
     * column is an optional prefix plus underscore, then the embedding name in upper underscore,
     * then an underscore and the embedded attribute's column. A nested embedded attribute
     * contributes its upper-underscore name instead.
     */
    private String generateColumnNameForOverrideAttr(String attributeName, EntityAttribute attr, String attrNamePrefix, String columnPrefix) {
        String columnName = "";
        if (Strings.isNullOrEmpty(attributeName)) {
            return columnName;
        }
        columnPrefix = Strings.nullToEmpty(columnPrefix);
        if (!columnPrefix.isEmpty()) {
            columnPrefix = columnPrefix + "_";
        }
        // For example, column prefix CUST and attribute homeAddress give CUST_HOME_ADDRESS here.
        // Without a prefix the result is just HOME_ADDRESS.
        columnPrefix = columnPrefix + toUnderscore(attributeName);

        String attrName = Strings.nullToEmpty(attrNamePrefix);
        if (!attrName.isEmpty()) {
            attrName = attrName + ".";
        }
        attrName = attrName + attr.getName();

        if (!attr.isEmbedded()) {
            columnName = columnPrefix + "_" + attr.getClearValidColumnName();
        } else {
            columnName = columnPrefix + "_" + toUnderscore(attr.getName());
        }
        return columnName;
    }

    protected String toUnderscore(String value) {
        // Uses Guava CaseFormat, so "homeAddress" becomes "HOME_ADDRESS".
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value);
    }

    /**
     * Removes the import of the previous FQN from a referencing entity's source. The file name
     * passed to the parser is the class name with a .java suffix.
     */
    private void updateImports(Entity ref, String prevFqn, Changes changes) {
        StringBuilder sb = new StringBuilder(ref.getSource());
        javaParser.removeImport(sb, ref.getClassName() + ".java", prevFqn);
        ref.setSource(sb.toString());
    }

    /**
     * Makes two passes over the entities that refer to the renamed one. Entities holding
     * attributes of its type get those declarations regenerated. Child entities get their parent
     * declaration regenerated. Both drop the stale import and post a change event. An entity that
     * is both a referrer and a child is handled and posted twice.
     */
    private void updateReferenceEntity(Entity entity, String prevFqn, Changes changes) {
        for (Map.Entry<Entity, List<EntityAttribute>> entry : EntityDesignHelper.getRelatedAttrs(project, entity).entrySet()) {
            Entity ref = entry.getKey();
            entitySourceParser.modifyAttributes(ref, entry.getValue());
            updateImports(ref, prevFqn, changes);
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(ref, this);
            eventEngine.post(entityChangeEvent);
        }

        for (Entity ref : EntityDesignHelper.getChildEntities(project, entity)) {
            entitySourceParser.modifyParent(ref);
            updateImports(ref, prevFqn, changes);
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(ref, this);
            eventEngine.post(entityChangeEvent);

        }
    }

    /**
     * System views are skipped. Each remaining view is renamed from the previous FQN to the
     * entity's current class.
     */
    private void updateViewClassName(Entity entity, String prevFqn) {
        for (View view : entity.getViews()) {
            if (!view.isSystem()) {
                viewLoader.renameClass(view, prevFqn);
            }
        }
    }

    /**
     * Requires a _minimal view on the entity and throws IllegalStateException without one. The
     * replacement is computed by the view controller, and the swap is done inside
     * app.accessSynchronously by ViewSync.
     */
    private void reloadMinimalView(Entity entity) {
        View oldMinimal = entity.getView("_minimal");
        if (oldMinimal == null)
            throw new IllegalStateException("Entity must have a _minimal view");

        View newMinimal = viewController.getMinimal(entity);

        app.accessSynchronously(new ViewSync(this, oldMinimal, newMinimal));
    }

    /**
     * For every view of the entity, the parent name is moved from the old view's name to the new
     * view's name. Every property tree is then rescanned for references to the new view.
     */
    private void updateParentView(Entity entity, View oldView, View newView) {
        for (View v : entity.getViews()) {
            if (oldView.getName().equals(v.getParentName())) {
                v.setParentName(newView.getName());
            }

            for (View.Property p : v.getProperties()) {
                updatePropertyView(p, newView);
            }
        }
    }

    /**
     * Recursively replaces any property view whose name equals newView's name with the newView
     * object itself. This also covers the sub-properties of nested class properties.
     */
    private void updatePropertyView(View.Property property, View newView) {
        if (property.getView() != null && newView.getName().equals(property.getView().getName())) {
            property.setView(newView);
        }

        for (View.Property subProperty : property.getSubProperties()) {
            updatePropertyView(subProperty, newView);
        }
    }

    /**
     * Handles three follow-ups in order: the caption message, the menu caption message, and
     * message-pack inheritance. The last applies to new screens or changed ancestors whose own
     * pack is set and differs from the ancestor's pack.
     */
    @Subscribe
    public void onScreenChangeEvent(ScreenChangeEvent event) {
        Changes changes = event.getChanges();
        Screen screen = event.getObject();

        updateScreenCaption(changes, event, screen);

        updateMenuScreenCaption(changes, event, screen);

        Screen ancestor = screen.getAncestorScreen();
        if (
                (event.isNewScreen() || changes.isChanged("ancestorRef"))
        ) {
            if (ancestor != null && StringUtils.isNotBlank(screen.getMessagesPack())) {
                if (!Objects.equals(screen.getMessagesPack(), ancestor.getMessagesPack())) {
                    Map<String, String> availableLocales = messageLoader.getAvailableLocales();
                    // Adds an include of the ancestor's pack for every available locale. The
                    // "default" locale is passed as null, which addInclude receives for the
                    // default messages file.
                    for (String locale : availableLocales.keySet()) {
                        messageLoader.addInclude(
                                screen,
                                ancestor.getMessagesPack(),
                                locale.equals("default") ? null : locale
                        );
                    }
                }
            }
        }
    }

    /**
     * Only rename id edits on an existing screen are handled, and only in modules named web, gui
     * or desktop. For example, renaming order-browse to order-list copies menu-config.order-browse
     * to menu-config.order-list and removes the old key. This happens only when the old key has a
     * default value.
     */
    private void updateMenuScreenCaption(Changes changes, ScreenChangeEvent event, Screen screen) {
        if (changes.isChanged("id") && !event.isNewScreen()) {
            for (Module module : project.getModules()) {
                if (Arrays.asList("web", "gui", "desktop").contains(module.getName())) {
                    String mainMsgPack = messageLoader.getMainMessagePack(module);
                    // A module with a blank main pack is skipped; the others are still visited.
                    if (StringUtils.isBlank(mainMsgPack)) continue;

                    String newKeyValue = "menu-config." + changes.getCurr("id");
                    String oldKeyValue = "menu-config." + changes.getPrev("id");

                    LocMessage msg = messageLoader.loadMessage(module, mainMsgPack, oldKeyValue);

                    if (msg.getValues().get("default") != null) {
                        messageLoader.copyMessage(module, mainMsgPack, oldKeyValue, newKeyValue, null);
                        messageLoader.removeMessage(module, mainMsgPack, oldKeyValue);
                    }
                }
            }
        }
    }

    /**
     * Skipped when the caption is inherited from the parent, when the pack is blank, or when
     * nothing relevant changed. A missing default caption message is created, and an existing one
     * is left untouched.
     */
    private void updateScreenCaption(Changes changes, ScreenChangeEvent event, Screen screen) {
        InheritanceState inheritanceState = screen.getInheritanceMap().get("caption");
        String messagePack = screen.getMessagesPack();
        if (inheritanceState != InheritanceState.PARENT &&
                (changes.isChanged("messagesPack")
                        || changes.isChanged("caption")
                        || event.isNewScreen())
                && !StringUtils.isBlank(messagePack)) {
            String captionKey = screen.getCaption();
            if (!StringUtils.startsWith(captionKey, "msg://")) return;
            captionKey = captionKey.substring(6);

            final Module module = screen.getModule();
            LocMessage msg = messageLoader.loadMessage(module, messagePack, captionKey);

            if (msg.getValues().get("default") == null) {
                LocMessage message = new LocMessage(captionKey);
                String currId = screen.getId();
                // The created default value is a natural caption generated from the screen id.
                message.getValues().put("default", StudioUtils.makeScreenNaturalCaption(currId, project));
                messageLoader.saveMessage(module, messagePack, message);
            }
        }
    }

    /**
     * Removes everything tied to a deleted entity. It clears message keys and views, then removes
     * referring attributes from all entities. It then deletes screens that use the entity,
     * together with their message packs, and finally the REST queries on it.
     */
    @Subscribe
    public void onEntityRemove(EntityRemoveEvent event) {
        Entity e = event.getObject();
        removeEntityFromMessagePacks(e);
        removeEntityViews(e);
        removeEntityFromOtherEntities(e, false);
        removeScreensWithEntity(e, true);
        removeEntityRestQueries(e);
    }

    /**
     * Matches are collected into a set before removeAll, so the project's query collection is not
     * changed while it is being streamed. Remove events are posted only after the collection is
     * updated. ObjectUtils.equals tolerates a query with no entity.
     */
    private void removeEntityRestQueries(Entity entity) {
        Set<RestQuery> toRemove = project.getRestQueries().stream().filter(restQuery ->
                ObjectUtils.equals(restQuery.getEntity(), entity)
        ).collect(Collectors.toSet());
        project.getRestQueries().removeAll(toRemove);
        toRemove.forEach(restQuery -> eventEngine.post(new RestQueryRemoveEvent(restQuery, this)));
    }

    /**
     * Each screen gets its own ProjectChangeEvent, built before the screen leaves the project's
     * list and posted afterwards through postIfChanged. The flag on the remove event controls
     * message-pack deletion: true for entity removal, false for core-module removal.
     */
    private void removeScreensWithEntity(Entity entity, boolean removeMessagePack) {
        for (Screen screen : ScreenDesignHelper.getAllUsed(project, entity)) {
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
            project.getScreens().remove(screen);
            ScreenRemoveEvent screenRemoveEvent = new ScreenRemoveEvent(screen, this);
            screenRemoveEvent.setRemoveMsgPack(removeMessagePack);
            eventEngine.post(screenRemoveEvent);
            projectChangeEvent.postIfChanged(eventEngine);
        }
    }

    /**
     * Enum messages live in the global module under the enum's package. Every key starting with
     * ClassName. is removed, for example Status.NEW and Status.DONE.
     */
    @Subscribe
    public void onEnumRemove(EnumRemoveEvent event) {
        Module module = project.getModule(Module.Global.class);
        String messagePack = event.getObject().getPackageName();
        String classname = event.getObject().getClassName();
        messageLoader.removeMessages(module, messagePack, classname + ".");
    }

    /**
     * Strips the listener from every entity that uses it, matched by bean name and FQN, and posts
     * a change event for each such entity.
     */
    @Subscribe
    public void onEntityListenerRemove(EntityListenerRemoveEvent event) {
        EntityListener listener = event.getObject();
        for (Entity use : ListenerDesignHelper.getListenerUsages(project, listener)) {
            entitySourceParser.removeListener(use, listener.getBeanName(), listener.getFqn());
            writeEntity(use);
        }
    }

    /**
     * Removes attributes typed by the deleted entity from other entities. With
     * onlyFromNonPersistent set, persistent entities are skipped, because the core-removal path
     * deletes those entities outright. The list is reused and cleared for each entity.
     */
    private void removeEntityFromOtherEntities(Entity entityToRemove, boolean onlyFromNonPersistent) {
        List<EntityAttribute> attrsToRemove = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            if (onlyFromNonPersistent && !projectEntity.isNonPersistent())
                continue;
            attrsToRemove.clear();
            for (EntityAttribute attr : projectEntity.getAttributes()) {
                if (entityToRemove.equals(attr.getType())) {
                    attrsToRemove.add(attr);
                }
            }

            if (!attrsToRemove.isEmpty()) {
                // Attributes leave the model before deleteUnusedFields runs on a copy of the
                // source. The copy is then stored back, and the entity is posted before its views
                // are cleaned.
                projectEntity.getAttributes().removeAll(attrsToRemove);
                StringBuilder newSource = new StringBuilder(projectEntity.getSource());
                entitySourceParser.deleteUnusedFields(newSource, projectEntity);
                projectEntity.setSource(newSource.toString());
                writeEntity(projectEntity);

                for (EntityAttribute attribute : attrsToRemove) {
                    removeAttributeFromViews(attribute, projectEntity);
                }
            }
        }
    }

    @Subscribe
    public void onViewRemove(ViewRemoveEvent event) {
        // A removal reported with a FileWatcher source is not passed back to the view loader.
        if (event.getSource() instanceof FileWatcher) return;
        View view = event.getView();
        viewLoader.removeView(view);
    }

    /**
     * A rename of an existing view is handled regardless of the event's source. Screen datasources
     * and other views' properties are moved from the old name to the new one. Changes that did not
     * come from the view loader are also written out through ViewWriter.
     */
    @Subscribe
    public void onViewChange(final ViewChangeEvent event) {
        final Changes changes = event.getChanges();
        final View view = event.getObject();
        if (changes.isChanged("name") && !event.isNew()) {
            final String currName = (String) changes.getCurr("name");
            final String prevName = (String) changes.getPrev("name");
            // Child views of the same entity that name the old view as parent are repointed and
            // written. A config error becomes a notification instead of ending the loop.
            if (!(event.getSource() instanceof ViewLoader)) {
                Entity entity = view.getEntity();
                app.accessSynchronously(new Runnable() {
                    @Override
                    public void run() {
                        for (View childView : entity.getViews()) {
                            if (Objects.equals(prevName, childView.getParentName())) {
                                childView.setParentName(currName);
                                try {
                                    viewLoader.writeView(childView);
                                } catch (InvalidConfigAccessException e) {
                                    eventEngine.post(new NotificationEvent(
                                            "Cannot write view",
                                            "Cannot write view into config with syntax errors. " +
                                                    "Invalid config: " + e.getConfigPath()));
                                }
                            }
                        }
                    }
                });
            }
            updateViewNameInScreens(prevName, currName);
            updateViewNameInViewConfig(view, prevName);
        }

        if (!(event.getSource() instanceof ViewLoader)) {
            app.accessSynchronously(new ViewWriter(this, event, view, changes));
        }
    }

    @Subscribe
    public void onRestQueryChange(RestQueryChangeEvent event) {
        Changes changes = event.getChanges();
        RestQuery restQuery = event.getObject();

        // Events the loader itself posted are not written back. A new query is written whole, and
        // an existing one is written together with its change set.
        if (!(event.getSource() instanceof RestQueryLoader)) {
            app.accessSynchronously(() -> {
                if (event.isNew()) {
                    restQueryLoader.writeRestQuery(restQuery);
                } else {
                    restQueryLoader.writeRestQuery(restQuery, changes);
                }
            });
        }
    }

    @Subscribe
    public void onRestQueryRemove(RestQueryRemoveEvent event) {
        // Removal reported by the loader itself is not passed back to it.
        if (event.getSource() instanceof RestQueryLoader) return;
        RestQuery restQuery = event.getRestQuery();
        restQueryLoader.removeRestQuery(restQuery);
    }

    @Subscribe
    public void onRestServiceChange(RestServiceChangeEvent event) {
        RestService restService = event.getObject();
        Changes changes = event.getChanges();
        // As with queries, changes reported by the service loader are ignored. Others are written
        // with their change set inside app.accessSynchronously.
        if (!(event.getSource() instanceof RestServiceLoader)) {
            app.accessSynchronously(() -> {
                restServiceLoader.writeRestService(restService, changes);
            });
        }
    }

    /**
     * prevFqn must be non-null. For each screen, the change event is created lazily, just before
     * the first datasource is edited, so it captures the screen before any change. Screens with no
     * matching datasource get no event and no XML regeneration.
     */
    private void updateEntityNameInScreens(String prevFqn, String curFqn) {
        for (Screen screen : project.getScreens()) {
            ScreenChangeEvent screenChangeEvent = null;
            boolean viewFoundInScreen = false;
            for (Datasource datasource : screen.getAllDatasources()) {
                if (prevFqn.equals(datasource.getEntityClassName())) {
                    viewFoundInScreen = true;
                    if (screenChangeEvent == null) {
                        screenChangeEvent = new ScreenChangeEvent(screen, this);
                    }
                    datasource.setEntityClassName(curFqn);
                }
            }

            if (viewFoundInScreen) {
                // Attributes are pushed back into the XML before inheritance is reprocessed.
                // collectChanges then sees the final XML.
                screenXmlParser.attributesToXml(screen);
                screen.setProcessedXml(screenXmlParser.processXmlInheritance(screen));
                screenChangeEvent.collectChanges();
                eventEngine.post(screenChangeEvent);
            }
        }
    }

    /**
     * Builds a copy of the attribute as it was before the change, with the previous name and, if
     * changed, the previous mapping type. The screen lookup then finds elements that still use the
     * old attribute.
     */
    private void updateAttributeNameInScreen(AttributeChangeEvent event) {
        final Changes changes = event.getChanges();
        final EntityAttribute currAttr = event.getObject();
        EntityAttribute prevAttr = new EntityAttribute().copyFrom(currAttr);
        prevAttr.setName((String) changes.getPrev("name"));

        if (changes.isChanged("mappingType")) {
            prevAttr.setMappingType((EntityAttribute.MappingType) changes.getPrev("mappingType"));
        }
        Entity entity = event.getEntity();
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity dsEntity = datasource.getEntity();
                // A datasource without a resolved entity is resolved through its entity class
                // name. It is skipped if that also fails.
                if (dsEntity == null && datasource.getEntityClassName() != null) {
                    dsEntity = project.getEntity(datasource.getEntityClassName());
                }

                // Each screen is rewritten at most once. The loop stops at the first matching
                // datasource, because the rewrite covers every container in the screen.
                if (dsEntity != null && isSuitableDsEntity(dsEntity, entity)) {
                    updateAttributeNameInScreen(entity, currAttr, prevAttr, screen);
                    break;
                }
            }
        }
    }

    /**
     * Entities without indexes are left alone. Otherwise the event-before-edit pattern applies:
     * the index columns are renamed, attributes are regenerated into source, and the event is
     * posted only if something changed.
     */
    private void updateColumnInIndex(String prevColumn, String currColumn, Entity entity) {
        if (entity.getIndexes() == null) {
         return;
        }
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
        EntityDesignHelper.updateColumnInIndex(prevColumn, currColumn, entity);
        entitySourceParser.attributesToSource(entity, false);
        entityChangeEvent.postIfChanged(eventEngine);
    }

    /**
     * Returns true when the datasource entity has a class-typed attribute, own or inherited, whose
     * type is the attribute's entity. It also returns true when both entities share an FQN. For
     * example, Order with a customer attribute of type Customer qualifies for Customer renames.
     */
    private boolean isSuitableDsEntity(Entity dsEntity, Entity attrEntity) {
        for (EntityAttribute dsAttr : dsEntity.getAllAttributes()) {
            if (dsAttr.isClass()) {
                if (dsAttr.getType().equals(attrEntity)) {
                    return true;
                }
            }
        }
        return dsEntity.getFqn().equals(attrEntity.getFqn());
    }

    private void updateAttributeNameInScreen(Entity entity, EntityAttribute currAttr, EntityAttribute prevAttr,
                                             Screen screen) {
        // Finds the containers that still reference the attribute under its previous name. A
        // screen with none is returned from before any XML parsing.
        List<AttributesContainerInfo> containerInfos = screenAttributeRemover.getContainersWithAttribute(entity, prevAttr, screen);
        if (containerInfos.isEmpty()) {
            return;
        }

        Document document = StudioXml.parse(screen.getXml());
        for (AttributesContainerInfo containerInfo : containerInfos) {
            for (Element element : screenAttributeRemover.getElementsForEntityAttribute(prevAttr, containerInfo, document)) {
                // In grid containers the attribute is referenced by the property attribute.
                // Elsewhere it is referenced by the element id.
                if ("grid".equals(containerInfo.getContainerType())
                        && element.getAttributeNode("property") != null) {

                    element.setAttribute("property", generateNewName(element.getAttribute("property"), currAttr.getName(),
                            containerInfo.getAttributeName()));
                } else if (element.getAttributeNode("id") != null) {
                    element.setAttribute("id", generateNewName(element.getAttribute("id"), currAttr.getName(),
                            containerInfo.getAttributeName()));
                }
            }
        }

        // The event is built before the XML is replaced, so collectChanges records the difference
        // between the old and new XML.
        ScreenChangeEvent screenChangeEvent = new ScreenChangeEvent(screen, this);
        screen.setXml(StudioXml.print(document, project));
        screen.setProcessedXml(screenXmlParser.processXmlInheritance(screen));
        screenChangeEvent.collectChanges();
        eventEngine.post(screenChangeEvent);
    }

    /**
     * Builds the renamed reference. A dotted container name such as "customer.address" adds its
     * first segment as a prefix, making the name composed. Any tail after the element's first dot
     * is kept, or after its second dot when composed. A dot at index 0 is not treated as a
     * separator.
     */
    private String generateNewName(String elemName, String newAttrName, @Nullable String containerAttrName) {
        String newName = newAttrName;
        boolean composedAttribute = false;
        if (containerAttrName != null) {
            int contIdx = containerAttrName.indexOf('.');
            if (contIdx > 0) {
                newName = containerAttrName.substring(0, contIdx + 1) + newName;
                composedAttribute = true;
            }
        }

        // Examples: "customer.name" renamed to client with no container gives "client.name". With
        // container "customer.address", "customer.street" renamed to streetLine gives
        // "customer.streetLine", and "customer.street.len" gives "customer.streetLine.len".
        int pointIdx = elemName.indexOf('.');
        if (pointIdx > 0) {
            if (composedAttribute) {
                int idx = elemName.indexOf('.', pointIdx + 1);
                if (idx != -1) {
                    newName = newName + elemName.substring(idx);
                }
            } else {
                newName = newName + elemName.substring(pointIdx);
            }
        }
        return newName;
    }

    /**
     * Matches datasources by view name only, whatever their entity. Like the entity-FQN pass, it
     * creates one event per screen lazily before the first edit and posts it after the XML is
     * regenerated.
     */
    private void updateViewNameInScreens(String prevName, String currName) {
        for (Screen screen : project.getScreens()) {
            ScreenChangeEvent screenChangeEvent = null;
            boolean viewFoundInScreen = false;
            for (Datasource datasource : screen.getAllDatasources()) {
                if (prevName.equals(datasource.getViewName())) {
                    viewFoundInScreen = true;
                    if (screenChangeEvent == null) {
                        screenChangeEvent = new ScreenChangeEvent(screen, this);
                    }
                    datasource.setViewName(currName);
                }
            }

            if (viewFoundInScreen) {
                screenXmlParser.attributesToXml(screen);
                screen.setProcessedXml(screenXmlParser.processXmlInheritance(screen));
                screenChangeEvent.collectChanges();
                eventEngine.post(screenChangeEvent);
            }
        }
    }

    /**
     * For each other view whose property tree references the renamed view's entity and old name,
     * the edit is made on a copy. The copy is then written back into the original. The event built
     * from the original beforehand lets collectChanges detect the difference, and the view is
     * written only when it has changes.
     */
    private void updateViewNameInViewConfig(final View view, String prevName) {
        for (final View v : project.getViews(true)) {
            if (!v.equals(view) && v.getProperties().stream().anyMatch(
                    property -> isPropertyContainsView(property, view.getEntity(), prevName))) {
                ViewChangeEvent viewChangeEvent = new ViewChangeEvent(v, this);
                View _view = new View().copyFrom(v);
                for (View.Property property : _view.getProperties()) {
                    updateViewNameInProperty(property, view.getEntity(), prevName, view.getName());
                }
                v.copyFrom(_view);
                viewChangeEvent.collectChanges();
                if (viewChangeEvent.hasChanges()) {
                    try {
                        viewLoader.writeView(_view);
                    } catch (InvalidConfigAccessException e) {
                        eventEngine.post(new NotificationEvent(
                                "Cannot write view",
                                "Cannot write view into config with syntax errors. " +
                                        "Invalid config: " + e.getConfigPath()));
                    }
                }
            }
        }
    }

    /**
     * Depth-first search through the property tree. A match needs a non-null entity, a non-empty
     * view name, an equal entity, and an equal view name.
     */
    private boolean isPropertyContainsView(View.Property property, Entity entity, String viewName) {
        if (property.getEntity() != null
                && !Strings.isNullOrEmpty(property.getViewName())
                && property.getEntity().equals(entity)
                && property.getViewName().equals(viewName)) {
            return true;
        }

        for (View.Property subProperty : property.getSubProperties()) {
            if (isPropertyContainsView(subProperty, entity, viewName))
                return true;
        }
        return false;
    }

    /**
     * Uses the same match rule as isPropertyContainsView but does not stop at the first hit. Every
     * matching property in the tree is renamed.
     */
    private void updateViewNameInProperty(View.Property property, Entity entity, String prevViewName, String currViewName) {
        if (property.getEntity() != null
                && !Strings.isNullOrEmpty(property.getViewName())
                && property.getEntity().equals(entity)
                && property.getViewName().equals(prevViewName)) {
            property.setViewName(currViewName);
        }

        for (View.Property subProperty : property.getSubProperties()) {
            updateViewNameInProperty(subProperty, entity, prevViewName, currViewName);
        }
    }

    @Subscribe
    public void onMenuConfigChange(MenuConfigChangeEvent event) {

    }

    /**
     * Removes each view of the entity through the loader. The entity's own view list is not
     * modified here.
     */
    private void removeEntityViews(Entity e) {
        for (View view : e.getViews()) {
            viewLoader.removeView(view);
        }
    }

    /**
     * Renames a property that refers to the renamed attribute in two cases. The first is a
     * top-level property of a view on the entity. The second is a nested property whose parent's
     * entity has the same name. The view is written after each rename, so a view with several
     * matches is written several times. Only class properties are descended into.
     */
    void renameAttributeInView(View view, View.Property property, View.Property parentProperty, Entity entity, String prevName, String currName) {
        boolean condition1 = parentProperty == null && entity.equals(view.getEntity()) && prevName.equals(property.getName());
        boolean condition2 = parentProperty != null
                && parentProperty.getEntity() != null && entity.getName().equals(parentProperty.getEntity().getName())
                && property.getName().equals(prevName);

        if (condition1 || condition2) {
            property.setName(currName);
            try {
                viewLoader.writeView(view);
            } catch (InvalidConfigAccessException e) {
                eventEngine.post(new NotificationEvent(
                        "Cannot write view",
                        "Cannot write view into config with syntax errors. " +
                                "Invalid config: " + e.getConfigPath()));
            }
        }
        if (property.isClass()) {
            for (View.Property subProperty : property.getSubProperties()) {
                renameAttributeInView(view, subProperty, property, entity, prevName, currName);
            }
        }
    }

    /**
     * Compares by name only, keeping the order of the previous list. For example, prev [a, b, c]
     * and curr [b, d] give removed [a, c].
     */
    private List<String> getRemovedAttributeNames(List<EntityAttribute> prevAttrs, List<EntityAttribute> currAttrs) {
        List<String> removedAttributes = new LinkedList<>();
        for (EntityAttribute attribute : getRemovedAttributes(prevAttrs, currAttrs)) {
            removedAttributes.add(attribute.getName());
        }

        return removedAttributes;
    }

    private List<EntityAttribute> getRemovedAttributes(List<EntityAttribute> prevAttrs, List<EntityAttribute> currAttrs) {
        List<String> curr = getAttributeNames(currAttrs);
        List<EntityAttribute> removed = new ArrayList<>();
        for (EntityAttribute attribute : prevAttrs) {
            if (!curr.contains(attribute.getName()))
                removed.add(attribute);
        }
        return removed;
    }

    /**
     * For the same lists, added is [d]. Both lookups are linear list scans, and duplicate names
     * are kept.
     */
    private List<String> getAddedAttributeNames(List<EntityAttribute> prevAttrs, List<EntityAttribute> currAttrs) {
        List<String> prev = getAttributeNames(prevAttrs);
        List<String> curr = getAttributeNames(currAttrs);
        List<String> addedAttributes = new LinkedList<>();

        for (String currName : curr) {
            if (!prev.contains(currName)) {
                addedAttributes.add(currName);
            }
        }

        return addedAttributes;
    }

    private List<String> getAttributeNames(List<EntityAttribute> attrs) {
        List<String> names = new LinkedList<>();
        for (EntityAttribute attr : attrs) {
            names.add(attr.getName());
        }
        return names;
    }

    /**
     * Attribute messages are keyed ClassName.attribute in the entity's package pack within its own
     * module.
     */
    private void removeAttributeFromMessagePacks(Entity e, EntityAttribute a) {
        Module module = e.getModule();
        String messagePack = e.getPackageName();
        String key = e.getClassName() + "." + a.getName();
        messageLoader.removeMessage(module, messagePack, key);
    }

    /**
     * Removes both the bare caption key and every key prefixed with ClassName. For example, for
     * Order this removes "Order" and "Order.number", but not "OrderLine.qty".
     */
    private void removeEntityFromMessagePacks(Entity e) {
        Module module = e.getModule();
        String messagePack = e.getPackageName();
        String classname = e.getClassName();
        messageLoader.removeMessage(module, messagePack, classname);
        messageLoader.removeMessages(module, messagePack, classname + ".");
    }

    /**
     * The three checks are independent. A type change is only propagated for enums that existed
     * before this event.
     */
    @Subscribe
    public void onEnumChange(EnumChangeEvent event) {
        Changes changes = event.getChanges();
        Enum anEnum = event.getObject();

        if (changes.isChanged("values")) {
            List<Enum.Value> prevValues = (List<Enum.Value>) changes.getPrev("values");
            handleRemovedEnumValues(anEnum, prevValues);
        }
        if (changes.isChanged("className")) {
            updateEnumMessages(anEnum, (String) changes.getPrev("className"));
        }
        if (!event.isNew() && changes.isChanged("type")) {
            updateEnumTypeInEntities((Enum.Type) changes.getPrev("type"), anEnum);
        }

    }

    /**
     * Regenerates the declarations of each entity's own attributes whose type is this enum. One
     * change event is posted per affected entity.
     */
    private void updateEnumTypeInEntities(Enum.Type prevType, Enum anEnum) {
        for (Entity projectEntity : project.getEntities()) {
            List<EntityAttribute> usedAttrs = new ArrayList<>();
            for (EntityAttribute attr : projectEntity.getAttributes()) {
                if (attr.isEnum() && anEnum.getFqn().equals(attr.getType().getFqn())) {
                    usedAttrs.add(attr);
                }
            }
            if (!usedAttrs.isEmpty()) {
                entitySourceParser.modifyAttributes(projectEntity, usedAttrs);
                EntityChangeEvent entityChangeEvent = new EntityChangeEvent(projectEntity, this);
                eventEngine.post(entityChangeEvent);
            }
        }
    }

    /**
     * A value name present before but not found on the enum now has its message removed. Renamed
     * values are handled through onEnumValueChange instead.
     */
    private void handleRemovedEnumValues(Enum e, List<Enum.Value> prev) {
        e.getValues();
        for (Enum.Value value : prev) {
            if (e.getValue(value.getName()) == null) {
                removeEnumValueFromMessagePacks(e, value);
            }
        }
    }

    /**
     * Enum value messages use the global module and the key ClassName.VALUE in the enum's package.
     */
    private void removeEnumValueFromMessagePacks(Enum anEnum, Enum.Value value) {
        Module module = project.getModule(Module.Global.class);
        String messagePack = anEnum.getPackageName();
        String key = anEnum.getClassName() + "." + value.getName();
        messageLoader.removeMessage(module, messagePack, key);
    }

    /**
     * Returns without action when there was no previous package. Otherwise, keys equal to the
     * current class name or starting with it plus a dot are moved to the new pack. For example,
     * moving Order moves "Order" and "Order.number" but leaves "OrderLine.qty".
     */
    private void updateEntityPackageMessages(Entity entity, String prevPackageName) {
        if (prevPackageName == null) {
            return;
        }
        Module module = entity.getModule();
        String currMessagePack = entity.getPackageName();
        String currClassname = entity.getClassName();

        TreeMap<String, LocMessage> allMessages = messageLoader.loadMessages(module, prevPackageName);
        TreeMap<String, LocMessage> foundMessages = new TreeMap<>();

        for (String key : allMessages.keySet()) {
            if (!key.equals(currClassname) && !key.startsWith(currClassname + ".")) continue;
            foundMessages.put(key, allMessages.get(key));
        }

        // Matches are collected first and moved afterwards, so the loaded map is not edited while
        // its keys are being iterated.
        for (String key : foundMessages.keySet()) {
            messageLoader.removeMessage(module, prevPackageName, key);
            messageLoader.saveMessage(module, currMessagePack, foundMessages.get(key));
        }
    }


    /**
     * Reads the previous package when the package also changed, because at this point the messages
     * are still in the old pack. Returns without action if that pack is null. The caption key
     * moves first, then each own attribute's key.
     */
    private void updateEntityClassNameMessages(Entity entity, String prevClassname, Changes changes) {
        String messagePack = changes.isChanged("packageName") ?
                (String) changes.getPrev("packageName") : entity.getPackageName();

        if (messagePack == null) {
            return;
        }

        Module module = entity.getModule();
        String currClassname = entity.getClassName();

        updateDatatypeMessages(module, messagePack, prevClassname, currClassname);

        // Reports the message pack the attribute messages are still stored in, with the entity's current class name
        Datatype stubActualPackageNameEntity = new Datatype() {
            @Override
            public String getPackageName() {
                return messagePack;
            }

            @Override
            public String getClassName() {
                return entity.getClassName();
            }

            @Override
            public String getFqn() {
                return entity.getFqn();
            }

            public String getLabel() {
                return entity.getLabel();
            }
        };
        for (EntityAttribute attribute : entity.getAttributes()) {
            copyValuesLocMsg(stubActualPackageNameEntity, prevClassname, attribute.getName(), module, false);
        }
    }

    /**
     * Moves each value's message key from the previous class name to the current one in the global
     * module. Values without a message get a lowercased default.
     */
    private void updateEnumMessages(Enum anEnum, String prevClassname) {
        Module module = project.getModule(Module.Global.class);
        String messagePackage = anEnum.getPackageName();
        String currClassname = anEnum.getClassName();

        for (Enum.Value value : anEnum.getValues()) {
            copyValuesLocMsg(anEnum, prevClassname, value.getName(), module, true);
        }
    }

    /**
     * Moves the message at prevClassName.attr to CurrClassName.attr in the same pack. An existing
     * target is kept, and the old key is removed either way. When neither key has a default value,
     * one is created from attrValue. When only the target exists, nothing changes. For example,
     * Order.number moves to PurchaseOrder.number.
     */
    private void copyValuesLocMsg(Datatype datatype, String prevClassName, String attrValue, Module module,
                                  boolean valueToLowerCase) {
        String messagePack = datatype.getPackageName();
        String oldKey = prevClassName + "." + attrValue;
        String newKey = datatype.getClassName() + "." + attrValue;

        LocMessage oldLocMessage = messageLoader.loadMessage(module, messagePack, oldKey);
        LocMessage newLocMessage = messageLoader.loadMessage(module, messagePack, newKey);

        if (oldLocMessage.getValues().get("default") != null) {
            if (newLocMessage.getValues().get("default") == null) {
                messageLoader.copyMessage(module, messagePack, oldKey, newKey, null);
            }
            messageLoader.removeMessage(module, messagePack, oldKey);
        } else if (newLocMessage.getValues().get("default") == null) {
            String key = datatype.getClassName() + "." + attrValue;
            // valueToLowerCase is true for enum values, so a value such as NEW yields its default
            // text from "new".
            createDefLocMsg(module, datatype.getPackageName(), key, valueToLowerCase ? attrValue.toLowerCase() : attrValue, true);
        }
    }

    /**
     * Acts only when the target key lacks a default value. It copies from fromKey with a natural
     * message derived from toKey as the last argument, then removes fromKey. A null toKey skips
     * the copy but still removes the source key. An existing target leaves fromKey untouched.
     */
    private void updateDatatypeMessages(Module module, String messagePack, String fromKey, String toKey) {
        LocMessage existingMessage = messageLoader.loadMessage(module, messagePack, toKey);
        if (existingMessage.getValues().get("default") == null) {
            if (toKey != null) {
                messageLoader.copyMessage(module, messagePack, fromKey, toKey, StudioUtils.makeNaturalMessage(toKey));
            }
            messageLoader.removeMessage(module, messagePack, fromKey);
        }
    }

    /**
     * A new value gets a default message from its lowercased name with only the first letter
     * uppercased. A renamed value has its message moved to the new key.
     */
    @Subscribe
    public void onEnumValueChange(EnumValueChangeEvent event) {
        Changes changes = event.getChanges();
        if (event.isNew()) {
            Enum amEnum = event.getEnum();
            String objectName = event.getObject().getName();
            String key = amEnum.getClassName() + "." + objectName;
            createDefLocMsg(project.getModule(Module.Global.class), amEnum.getPackageName(), key, objectName.toLowerCase(), true);
        } else if (changes.isChanged("name")) {
            String prevName = (String) changes.getPrev("name");
            String currName = (String) changes.getCurr("name");

            copyValueLocMsg(event.getEnum(), prevName, currName, project.getModule(Module.Global.class));
        }
    }

    /**
     * The name, type and join-table branches are exclusive, so a rename that also changes the type
     * or join table only runs the rename branch. Column changes are checked independently of all
     * three.
     */
    @Subscribe
    public void onAttributeChange(com.telsaria.studio.common.events.AttributeChangeEvent event) {
        Changes changes = event.getChanges();
        if (event.isNew()) {
            createAttributeLocMessage(event.getEntity(), (Attribute) event.getObject());
            // A new attribute can still carry a name change, for example one assigned during
            // creation, so mappedBy and meta-property links are updated too.
            if (changes.isChanged("name")) {
                updateRelatedAttrs(event);
            }
        } else if (changes.isChanged("name")) {
            final String prevName = (String) changes.getPrev("name");
            final String currName = (String) changes.getCurr("name");

            copyAttributeLocMessage(event.getEntity(), (Attribute) event.getObject(), prevName, currName);

            // Every non-system view of every entity gets a PropertyBinder run through
            // app.accessSynchronously, because properties can reach the attribute through
            // references from other entities.
            for (Entity entity : project.getEntities()) {
                for (final View view : entity.getViews()) {
                    if (view.isSystem()) continue;
                    app.accessSynchronously(new PropertyBinder(this, view, event, prevName, currName));

                }
            }
            updateRelatedAttrs(event);
            updateAttributeNameInScreen(event);
        } else if (changes.isChanged("type")) {
            Entity changeEntity = event.getEntity();
            EntityAttribute changeAttribute = event.getObject();
            Datatype prevType = (Datatype) changes.getPrev("type");
            updateViewProperties(changeAttribute, prevType, changeEntity);
        } else if (changes.isChanged("joinTable")) {
            updateJoinTable(event);
        }

        if (changes.isChanged("column")) {
            String prevColumn = (String) changes.getPrev("column");
            String currColumn = (String) changes.getCurr("column");
            updateColumnInIndex(prevColumn, currColumn, event.getEntity());
        }
    }

    /**
     * Switching between basic and enum types leaves view structure unchanged, so it returns early.
     * Otherwise, every property using the attribute is reset to a plain property. If the new type
     * is an entity with a _minimal view, the property becomes a class property bound to that view.
     * If the entity has none, the property is removed under the project lock.
     */
    private void updateViewProperties(EntityAttribute changeAttribute, Datatype prevType, Entity changeEntity) {
        Datatype currType = changeAttribute.getType();

        boolean isSimplePrevType = prevType instanceof Datatypes.BasicDatatype ||
                prevType instanceof Enum;
        boolean isSimpleCurrType = currType instanceof Datatypes.BasicDatatype ||
                currType instanceof Enum;

        if (isSimplePrevType && isSimpleCurrType) return;

        List<ViewHelper.PropertyInfo> usedProperty = ViewHelper.getUsedProperties(changeAttribute, changeEntity, project);
        if (usedProperty.isEmpty()) return;

        List<View> toWrite = new ArrayList<>();
        for (ViewHelper.PropertyInfo propertyInfo : usedProperty) {
            View.Property propertyToChange = propertyInfo.getProperty();
            propertyToChange.getSubProperties().clear();
            propertyToChange.setViewName(null);
            propertyToChange.setView(null);
            propertyToChange.setEntity(null);
            propertyToChange.setClass(false);

            if (currType instanceof Entity) {
                View minimal = ((Entity) currType).getView("_minimal");
                if (minimal == null) {
                    propertyInfo.remove(project.getAppLock());
                } else {
                    propertyToChange.setEntity((Entity) currType);
                    propertyToChange.setView(minimal);
                    propertyToChange.setClass(true);
                }
            }

            // Each affected view is collected once and written once after all of its properties
            // are processed.
            if (!toWrite.contains(propertyInfo.getView())) {
                toWrite.add(propertyInfo.getView());
            }
        }
        for (View view : toWrite) {
            writeView(view);
        }
    }

    /**
     * Only an owning many-to-many attribute of entity type with a join table is handled. The other
     * side is found with the previous join table. It is updated only if it is also an owner: it
     * gets the same table name with the changed side's inverse join column and join column passed
     * in that order.
     */
    private void updateJoinTable(AttributeChangeEvent event) {
        EntityAttribute changeAttr = event.getObject();
        if (changeAttr.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY
                && changeAttr.getType() instanceof Entity
                && changeAttr.getJoinTable() != JoinTable.NULL_ANNOTATION
                && changeAttr.isOwner()) {

            Entity changeEntity = event.getEntity();
            EntityAttribute changeAttrCopy = new EntityAttribute(changeAttr);
            JoinTable prevJoinTable = (JoinTable) event.getChanges().getPrev("joinTable");
            // The lookup copy carries the previous join table, because the related attribute still
            // matches the old table definition.
            changeAttrCopy.setJoinTable(prevJoinTable);
            EntityAttribute relatedAttr = EntityDesignHelper.getRelatedAttr(changeEntity, changeAttrCopy,
                    EntityAttribute.Cardinality.MANY_TO_MANY);

            if (relatedAttr == null || !relatedAttr.isOwner()) return;

            JoinTable joinTable = new JoinTable(changeAttr.getJoinTable().getName(),
                    changeAttr.getJoinTable().getInverseJoinColumn(),
                    changeAttr.getJoinTable().getJoinColumn());
            relatedAttr.setJoinTable(joinTable);

            Entity relatedEntity = (Entity) changeAttr.getType();
            entitySourceParser.modifyAttributes(relatedEntity, Collections.singletonList(relatedAttr));
            writeEntity(relatedEntity);
        }
    }

    /**
     * Only a pure rename, without a type or cardinality change, updates mappedBy. The related
     * attribute is found under the previous name. It is regenerated and posted only when it has a
     * non-blank mappedBy. Meta-property links are then updated in every case.
     */
    private void updateRelatedAttrs(com.telsaria.studio.common.events.AttributeChangeEvent event) {
        Changes changes = event.getChanges();
        Entity entity = event.getEntity();

        if (changes.isChanged("name")
                && !changes.isChanged("type")
                && !changes.isChanged("cardinality")) {
            RelatedAttributeRemover relatedAttributeRemover = app.getBean(RelatedAttributeRemover.class);
            EntityAttribute attribute = event.getObject();
            EntityAttribute prevAttr = new EntityAttribute().copyFrom(attribute);
            prevAttr.setName((String) changes.getPrev("name"));
            Pair<Entity, EntityAttribute> relatedAttribute = relatedAttributeRemover.getRelatedAttribute(entity, prevAttr);
            if (relatedAttribute != null && StringUtils.isNotBlank(relatedAttribute.second.getMappedBy())) {
                relatedAttribute.second.setMappedBy((String) changes.getCurr("name"));
                entitySourceParser.modifyAttributes(relatedAttribute.first, Collections.singletonList(relatedAttribute.second));
                EntityChangeEvent entityChangeEvent = new EntityChangeEvent(relatedAttribute.first, this);
                eventEngine.post(entityChangeEvent);
            }
        }
        updateMetaPropertyRelatedAttrs(changes, entity);
    }

    /**
     * Replaces the old name in each own attribute's related-properties set while keeping the
     * order. For example, {firstName, lastName} with firstName renamed to givenName gives
     * {givenName, lastName}. If the new name is already present, the LinkedHashSet collapses the
     * duplicate.
     */
    private void updateMetaPropertyRelatedAttrs(Changes changes, Entity entity) {
        if (!changes.isChanged("name")) return;

        String prevName = (String) changes.getPrev("name");
        if (StringUtils.isBlank(prevName)) return;

        List<EntityAttribute> toModifyAttrs = new ArrayList<>();

        String currName = (String) changes.getCurr("name");
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.getMetaPropertyRelatedProperties().contains(prevName)) {
                Set<String> newRelatedProperties = new LinkedHashSet<>();
                for (String relatedProp : attribute.getMetaPropertyRelatedProperties()) {
                    if (prevName.equals(relatedProp)) {
                        newRelatedProperties.add(currName);
                    } else {
                        newRelatedProperties.add(relatedProp);
                    }
                }
                attribute.setMetaPropertyRelatedProperties(newRelatedProperties);
                toModifyAttrs.add(attribute);
            }
        }
        // Entity source is regenerated and posted once, only if at least one attribute changed.
        if (!toModifyAttrs.isEmpty()) {
            entitySourceParser.modifyAttributes(entity, toModifyAttrs);
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
            eventEngine.post(entityChangeEvent);
        }
    }

    /**
     * Same move rules as copyValuesLocMsg, but within one class: Status.NEW becomes
     * Status.CREATED. A missing message is created from the new name with only its first letter
     * uppercased.
     */
    private void copyValueLocMsg(Datatype datatype, String prevName, String newName, Module module) {
        String messagePack = datatype.getPackageName();
        String oldKey = datatype.getClassName() + "." + prevName;
        String newKey = datatype.getClassName() + "." + newName;

        LocMessage oldLocMessage = messageLoader.loadMessage(module, messagePack, oldKey);
        LocMessage newLocMessage = messageLoader.loadMessage(module, messagePack, newKey);

        if (oldLocMessage.getValues().get("default") != null) {
            if (newLocMessage.getValues().get("default") == null) {
                messageLoader.copyMessage(module, messagePack, oldKey, newKey, null);
            }
            messageLoader.removeMessage(module, messagePack, oldKey);
        } else if (newLocMessage.getValues().get("default") == null) {
            createValueLocMsg(datatype, newName, module);
        }
    }

    private void copyAttributeLocMessage(Entity entity, Attribute attribute, String prevName, String newName) {
        copyValueLocMsg(entity, prevName, newName, entity.getModule());
    }

    private void createValueLocMsg(Datatype datatype, String name, Module module) {
        String key = datatype.getClassName() + "." + name;
        createDefLocMsg(module, datatype.getPackageName(), key, name, true);
    }

    /**
     * Creates a default message only when the key has no default value, so existing translations
     * are never overwritten.
     */
    private void createDefLocMsg(Module module, String packageName, String key, String value,
                                 boolean onlyFirstLetterToUpperCase) {
        LocMessage existingMessage = messageLoader.loadMessage(module, packageName, key);
        if (existingMessage.getValues().get("default") == null) {
            LocMessage locMessage = new LocMessage(key);
            locMessage.getValues().put("default", StudioUtils.makeNaturalMessage(value, onlyFirstLetterToUpperCase));
            messageLoader.saveMessage(module, packageName, locMessage);
        }
    }

    private void createAttributeLocMessage(Entity entity, Attribute attribute) {
        createValueLocMsg(entity, attribute.getName(), entity.getModule());
    }

    @Subscribe
    public void onAttributeRemoved(AttributeRemoveEvent event) {
        EntityAttribute attribute = event.getObject();
        Entity entity = event.getEntity();
        removeAttributeFromMessagePacks(entity, attribute);
        removeAttributeFromViews(attribute, entity);
    }

    /**
     * Removes each property that uses the attribute under the project's app lock. A view is
     * written only if at least one removal on it succeeded, and only once.
     */
    protected void removeAttributeFromViews(EntityAttribute attribute, Entity attrEntity) {
        List<View> toWrite = new ArrayList<>();

        for (ViewHelper.PropertyInfo propertyInfo : ViewHelper.getUsedProperties(attribute, attrEntity, project)) {
            if (propertyInfo.remove(project.getAppLock())) {
                if (!toWrite.contains(propertyInfo.getView())) {
                    toWrite.add(propertyInfo.getView());
                }
            }
        }
        for (View view : toWrite) {
            writeView(view);
        }
    }

    /**
     * Runs when the core flag changes to a project that is no longer core. Each persistent entity
     * loses its messages, views, referencing attributes in non-persistent entities, screens
     * (keeping their packs) and loaded state. The list is a snapshot, and entities leave the
     * project in a single removeAll after the loop, so the project's list is not changed during
     * iteration.
     */
    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        if (changes.isChanged("core") && !project.isCore()) {
            List<Entity> persistentEntities = project.getEntities().stream().filter(e -> !e.isNonPersistent()).collect(Collectors.toList());
            persistentEntities.forEach(e -> {
                removeEntityFromMessagePacks(e);
                removeEntityViews(e);
                removeEntityFromOtherEntities(e, true);
                removeScreensWithEntity(e, false);
                entityLoader.removeEntity(e);
            });
            restQueryLoader.onCoreModuleRemoval();
            project.getEntities().removeAll(persistentEntities);
        }
    }
}
