/*
 * Keeps project metadata in step after model edits by reacting to change events posted on the
 * event bus: localized messages, view configs, screen XML, entity sources and embedded column
 * overrides. Each subscriber reads the item and its ChangeTracker, then calls private helpers that
 * edit the shared Project model and write through the injected stores and writers. Many helpers
 * post fresh EntityChangeEvent or ScreenChangedEvent objects for every model they touch, so one
 * edit can fan out into further events. Some view work is handed to app.accessSynchronously
 * instead of running inline. The instance registers itself when constructed and must be
 * unregistered through dispose.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.DataStore;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.code.source.ReservedWordChecker;
import com.telsaria.studio.backend.entity.AttributeProcessor;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.backend.entity.view.ModelBackend;
import com.telsaria.studio.backend.entity.view.PropertyFinder;
import com.telsaria.studio.backend.entity.view.PropertyReference;
import com.telsaria.studio.backend.entity.view.ViewEntityChange;
import com.telsaria.studio.backend.listener.EntityListenerLookup;
import com.telsaria.studio.backend.sd.ScreenDataProvider;
import com.telsaria.studio.backend.sd.ScreenRegistry;
import com.telsaria.studio.backend.sd.ScreenStore;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.PropertyFile;
import com.telsaria.studio.common.ScreenContainer;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.error.ViewSyntaxException;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.events.AttributeEvent;
import com.telsaria.studio.common.event.BeanNameChangedEvent;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.event.ClassRenamedEvent;
import com.telsaria.studio.common.event.EntityBeanChangedEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.event.EntityDeletedEvent;
import com.telsaria.studio.common.event.EnumMessageChangedEvent;
import com.telsaria.studio.common.event.EnumValuesChangedEvent;
import com.telsaria.studio.common.event.IgnoredEvent;
import com.telsaria.studio.common.event.MigrationIssue;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.event.ScreenCommand;
import com.telsaria.studio.common.event.ViewCommitEvent;
import com.telsaria.studio.common.event.ViewLoaderContext;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.CardinalityType;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EntityMessage;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.JavaClassType;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.ModelType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyModel;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.jpa.JoinTable;
import com.telsaria.studio.ui.datamodel.RelatedAttributeRemover;
import com.telsaria.studio.ui.datamodel.screen.component.ComponentDescriptor;
import com.telsaria.studio.ui.datamodel.screen.finder.ComponentFinder;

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

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state of its own beyond the injected collaborators; all data it changes lives in the
 * Project model, the message store and the view and screen stores.
 */
public class AppChangeListener {
    private App app;
    private Project appModel;
    EventEngine eventBus;

    private DataStore messageStore;
    ViewEntityChange viewWriter;
    private ModelBackend viewBuilder;
    private ScreenStore xmlProcessor;
    private EntityService attributeWriter;
    private final ComponentFinder componentFinder;
    private ReservedWordChecker sourceWriter;
    private final AttributeProcessor attributeProcessor;

    public AppChangeListener(App app, Project appModel, EventEngine eventBus, DataStore messageStore,
                             ViewEntityChange viewWriter,
                             ModelBackend viewBuilder,
                             ScreenStore xmlProcessor,
                             ScreenDataProvider screenDataProvider,
                             EntityService attributeWriter,
                             ComponentFinder componentFinder,
                             ReservedWordChecker sourceWriter,
                             AttributeProcessor attributeProcessor) {
        this.app = app;
        this.appModel = appModel;
        this.eventBus = eventBus;
        this.viewWriter = viewWriter;
        this.messageStore = messageStore;
        this.viewBuilder = viewBuilder;
        this.xmlProcessor = xmlProcessor;
        this.attributeWriter = attributeWriter;
        this.componentFinder = componentFinder;
        this.sourceWriter = sourceWriter;
        this.attributeProcessor = attributeProcessor;

        // Registering here means @Subscribe methods can fire as soon as the constructor returns,
        // before init runs; dispose is the matching unregister.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onEntityUpdated(EntityChangeEvent event) {
        // Each block below tests its own condition, so one event may run several of them, in this
        // order.
        ChangeTracker changes = event.getChanges();

        final Entity entity = (Entity) event.getItem();

        /*
          New entity
         */
        if (event.isNew()) {
            // For a new entity, the class caption key is the bare class name in the entity's
            // package bundle, created only if no default text exists yet; false keeps the
            // generated text from being built in upper-case mode.
            ensureMessage(entity.getModule(),
                    entity.getPackageName(),
                    entity.getClassName(),
                    entity.getClassName(),
                    false);

            updateCompositeKeySource(entity);
        }

        if (changes.isChanged("className")) {
            // The old class name is needed because captions are stored under "OldName.attr" keys
            // and have to be moved to the new name.
            updateAttributeMessages(entity, (String) changes.getOldValue("className"));
        }

        /*
          Entity renamed: update views, screens and dependent sources
         */
        if (event.isRenamed()) {
            // Views, screen datasources and the sources of referencing entities all still hold the
            // old name, which is why each of them gets it.
            updateViewsForEntity(entity, event.getOldName());

            renameEntityInScreens(event.getOldName(), entity.getFqn());

            propagateSourceChange(entity, event.getOldName(), changes);
        }

        if (changes.isChanged("attributes")) {
            // Attribute processing runs before the embeddable update, so the overrides and writes
            // there see the processed attribute list.
            attributeProcessor.processAttributes(entity);

            updateEmbeddable(entity, changes);
        }

        // Any of these three changes can alter the _minimal view, so views that inherit from or
        // point to it are re-pointed at a freshly built one.
        if (changes.isChanged("attributes")
                || changes.isChanged("namePattern")
                || changes.isChanged("replaceParent")) {
            // Replace references to the old _minimal view
            replaceMinimalViewParents(entity, changes);
        }

        // If parent is changed we need to update the child entity views
        if (changes.isChanged("parent")) {
            // The old parent supplies the attributes the child no longer inherits; references to
            // each non-system one are removed from the views through updateAttributeViews.
            final Entity parent = (Entity) changes.getOldValue("parent");
            if (parent != null) {
                final Entity child = (Entity) event.getItem();
                for (Attribute a : parent.getAllAttributes()) {
                    if (!a.isSystem()) {
                        updateAttributeViews(a, child);
                    }
                }
            }
        }
    }

    /**
     * Regenerates the Java source of the composite key type of a newly created entity; read-only
     * key types and entities without one are left alone.
     */
    private void updateCompositeKeySource(Entity entity) {
        Entity compKeyType = entity.getCompKeyType();
        if (compKeyType != null) {
            if (!compKeyType.isReadOnly()) {
                // The event is built before the type is normalized and its source rewritten, and
                // is published only after setSource, so it covers both edits.
                EntityChangeEvent event = new EntityChangeEvent(compKeyType, this);
                EntityHelper.normalize(compKeyType);

                StringBuilder sb = new StringBuilder(compKeyType.getSource());
                attributeWriter.regenerateSource(sb, compKeyType, true);
                compKeyType.setSource(sb.toString());

                event.publish(eventBus);
            }
        }
    }

    @Subscribe
    public void onEntityBeanChanged(EntityBeanChangedEvent event) {
        // Listener bean edits reach the entities that use the bean through attributeWriter, with
        // one EntityChangeEvent per entity touched.
        ChangeTracker changes = event.getChanges();
        final EntityListener bean = (EntityListener) event.getItem();

        Set<Entity> processedEntities = new HashSet<>();

        boolean isDeleted = event.isDeleted();
        String fqn = bean.getFqn();
        // On rename, fqn and className hold the previous values, and these old values are what the
        // update calls below receive.
        if (event.isRenamed()) {
            fqn = event.getOldName();
        }

        String className = bean.getBeanName();
        if (changes.isChanged("beanName")) {
            className = (String) changes.getOldValue("beanName");
        }

        if (changes.isChanged("useForEntities")) {
            // The casts assume the tracker stores LinkedHashSet values for this property; any
            // other set type fails with ClassCastException.
            LinkedHashSet<Entity> oldEntities = (LinkedHashSet<Entity>) changes.getOldValue("useForEntities");
            LinkedHashSet<Entity> newEntities = (LinkedHashSet<Entity>) changes.getNewValue("useForEntities");

            for (Entity entity : newEntities) {
                if (!oldEntities.contains(entity)) {
                    attributeWriter.updateListenerIdentifier(entity, bean.getIdentifier());
                    // Newly added entities go into processedEntities so the rename pass below
                    // skips them and does not write or notify them twice.
                    processedEntities.add(entity);
                    notifyEntityChanged(entity);
                }
            }

            // When the bean is deleted, entities it no longer serves are not rewritten, and the
            // rename pass below is skipped too.
            if (!isDeleted) {
                for (Entity entity : oldEntities) {
                    if (!newEntities.contains(entity)) {
                        attributeWriter.updateListenerBean(entity, className, fqn);
                        notifyEntityChanged(entity);
                    }
                }
            }
        }

        if (!isDeleted) {
            // Runs only when the bean name or fqn differs from the values captured above, which
            // after a rename are the old ones.
            if (!Objects.equals(className, bean.getBeanName())
                    || !Objects.equals(fqn, bean.getFqn())) {
                Set<Entity> allEntities = new LinkedHashSet<>(bean.getUseForEntities());
                // Subtracts the entities handled in the first loop; a LinkedHashSet keeps the
                // bean's entity order for the writes.
                allEntities.removeAll(processedEntities);
                for (Entity entity : allEntities) {
                    attributeWriter.updateListenerBean(entity, className, fqn);
                    attributeWriter.updateListenerIdentifier(entity, bean.getIdentifier());
                    notifyEntityChanged(entity);
                }
            }
        }
    }

    /**
     * Posts a plain change event so other subscribers, including this class's own onEntityUpdated,
     * react to the rewritten entity.
     */
    private void notifyEntityChanged(Entity entity) {
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
        eventBus.post(entityChangeEvent);
    }

    /**
     * A view config with syntax errors is not rethrown; it turns into a MigrationIssue event, so
     * callers go on to write the remaining views.
     */
    private void writeView(View view) {
        try {
            viewWriter.write(view);
        } catch (ViewSyntaxException e) {
            // Notify about failure
            eventBus.post(new MigrationIssue("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getInvalidConfig()));
        }
    }

    private void updateEmbeddable(Entity entity, ChangeTracker changes) {
        if (entity.isEmbeddable()) {
            // Overrides are rebuilt before the embedding attributes are written below, so those
            // writes carry the new override maps.
            updateEmbeddedAttributeOverrides(entity);

            ArrayList<Attribute> oldAttributes = (ArrayList<Attribute>) changes.getOldValue("attributes");
            ArrayList<Attribute> newAttributes = (ArrayList<Attribute>) changes.getNewValue("attributes");

            // Every entity in the project is checked, since any of them may embed this type.
            for (Entity e : appModel.getEntities()) {
                updateEmbeddedReferences(entity, e);
            }
        }
    }

    /**
     * Writes the attributes of {@code parent} that embed {@code embeddable}
     *
     * @param embeddable Embeddable type
     * @param parent     Entity that may embed the type
     */
    private void updateEmbeddedReferences(Entity embeddable, Entity parent) {
        // Only non-id embedded attributes whose type fqn equals the embeddable's are collected; an
        // entity with none is neither written nor notified.
        List<Attribute> updatedAttributes = new ArrayList<>();
        for (Attribute a : parent.getAttributes()) {
            if (a.isEmbedded() && !a.isId()) {
                if (embeddable.getFqn().equals(a.getType().getFqn())) {
                    updatedAttributes.add(a);
                }
            }
        }

        if (!updatedAttributes.isEmpty()) {
            attributeWriter.updateAttributes(parent, updatedAttributes);

            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(parent, this);
            eventBus.post(entityChangeEvent);
        }
    }

    /**
     * Parses all embedded attributes and regenerates {@code attributeOverrides} items
     *
     * @param embeddable Embeddable type
     */
    private void updateEmbeddedAttributeOverrides(Entity embeddable) {
        // First pass gathers the non-id embedded attributes of every entity that point at this
        // embeddable by fqn; the second pass rebuilds their override maps.
        List<Attribute> embeddedAttributes = new ArrayList<>();
        for (Entity entity : appModel.getEntities()) {
            for (Attribute a : entity.getAttributes()) {
                if (a.isEmbedded() && !a.isId()) {
                    if (embeddable.getFqn().equals(a.getType().getFqn())) {
                        embeddedAttributes.add(a);
                    }
                }
            }
        }

        for (Attribute a : embeddedAttributes) {
            // Starting from an empty map drops overrides for attributes the embeddable no longer
            // has; a LinkedHashMap keeps the embeddable's attribute order.
            LinkedHashMap<String, String> attributeOverrides = new LinkedHashMap<>();
            LinkedHashMap<String, String> oldOverrides = a.getAttributeOverrides();

            for (Attribute embeddableAttribute : embeddable.getAttributes()) {
                // A transient attribute has no column and gets no override; an override names a
                // column, so a nested embedded attribute gets none of its own either.
                if (!embeddableAttribute.isPersistent() || embeddableAttribute.isEmbedded()) {
                    continue;
                }

                String name = embeddableAttribute.getName();
                // A value the user already set is kept as is; only names with no entry get a
                // generated column name.
                if (oldOverrides.containsKey(name)) {
                    // Use user value
                    attributeOverrides.put(name, oldOverrides.get(name));
                } else {
                    // Generate a default value
                    attributeOverrides.put(name, buildColumnName(a.getName(), embeddableAttribute));
                }
            }

            a.setAttributeOverrides(attributeOverrides);
        }
    }

    /**
     * Passes an empty outer prefix, so the result is just the embedding attribute's name plus the
     * column; see the example below.
     */
    private String buildColumnName(String prefix, Attribute attribute) {
        return buildPrefixedColumnName(prefix, attribute, "");
    }

    /**
     * Generates embedded column name for the given {@code attribute}.
     *
     * @param prefix          Any value
     * @param attr            Embeddable type attribute
     * @param prevColumnValue Column prefix to put first, may be empty
     * @return Column name
     */
    private String buildPrefixedColumnName(String prefix, Attribute attr, String prevColumnValue) {
        // Example: prefix "homeAddress", prevColumnValue "" and a plain attribute with column
        // "CITY" yield "HOME_ADDRESS_CITY"; with prevColumnValue "ORDER" the result is
        // "ORDER_HOME_ADDRESS_CITY".
        String result = "";

        // A null or empty prefix returns "", and the override map then holds an empty column name
        // for that attribute.
        if (Strings.isNullOrEmpty(prefix)) {
            return result;
        }

        prevColumnValue = Strings.nullToEmpty(prevColumnValue);
        // The underscore is added only when an outer prefix exists, so no leading "_" appears for
        // top-level names.
        if (!prevColumnValue.isEmpty()) {
            prevColumnValue += "_";
        }

        String columnPrefix = prevColumnValue + toUpperSnakeCase(prefix);
        // Plain attributes use their mapped column; embedded ones have no single column, so their
        // own name converted to upper snake case is used.
        if (!attr.isEmbedded()) {
            result = columnPrefix + "_" + attr.getColumn();
        } else {
            result = columnPrefix + "_" + toUpperSnakeCase(attr.getName());
        }

        return result;
    }

    protected String toUpperSnakeCase(String prefix) {
        // Guava converts lowerCamel to UPPER_UNDERSCORE, e.g. "homeAddress" to "HOME_ADDRESS"; the
        // input is treated as lowerCamel.
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, prefix);
    }

    private void updateEntitySource(Entity entity, String oldName, ChangeTracker changes) {
        // Rewrites occurrences of oldName in the source held on the model to the entity's current
        // class name; the ".java" suffix forms the file name passed to the writer.
        StringBuilder sb = new StringBuilder(entity.getSource());
        sourceWriter.replaceClassName(sb, entity.getClassName() + ".java", oldName);
        entity.setSource(sb.toString());
    }

    private void propagateSourceChange(Entity entity, String oldName, ChangeTracker changes) {
        // The map groups, per referencing entity, the attributes that point at the renamed entity,
        // so each entity is written once with all of its affected attributes.
        Map<Entity, List<Attribute>> fieldsInjections = EntityHelper.findReferencingAttributes(appModel, entity);
        for (Map.Entry<Entity, List<Attribute>> entry : fieldsInjections.entrySet()) {
            Entity e = entry.getKey();

            attributeWriter.updateAttributes(e, entry.getValue());
            updateEntitySource(e, oldName, changes);

            // A change event is posted per rewritten entity so listeners see its new source.
            EntityChangeEvent event = new EntityChangeEvent(e, this);
            eventBus.post(event);
        }
        // A second group of entities is found through EntityHelper; their whole source is
        // regenerated rather than single attributes, then the class name is replaced in the same
        // way.
        List<Entity> entityListeners = EntityHelper.findDependentEntities(appModel, entity);
        for (Entity e : entityListeners) {
            attributeWriter.updateSource(e);
            updateEntitySource(e, oldName, changes);

            EntityChangeEvent event = new EntityChangeEvent(e, this);
            eventBus.post(event);
        }
    }

    private void updateViewsForEntity(Entity entity, String oldName) {
        // System views are skipped; only user views are rewritten with the old entity name
        // supplied.
        for (View view : entity.getViews()) {
            if (!view.isSystem()) {
                viewWriter.writeRenamed(view, oldName);
            }
        }
    }

    /*
      Replaces references to the old _minimal view with the newly built one
     */
    private void replaceMinimalViewParents(Entity entity, ChangeTracker changes) {
        // Fails fast: every entity handled here is expected to have a _minimal view, and without
        // one an IllegalStateException leaves the rest of onEntityUpdated unrun.
        View oldMinimalView = entity.findView("_minimal");
        if (oldMinimalView == null) {
            throw new IllegalStateException("Entity must have a _minimal view");
        }

        final View newMinimalView = viewBuilder.buildMinimalView(entity);

        // The rewrite of the view objects runs through app.accessSynchronously rather than
        // directly on the event thread.
        app.accessSynchronously(() -> replaceParentViewReferences(entity, oldMinimalView, newMinimalView));
    }

    private void replaceParentViewReferences(Entity entity, View oldMinimalView, View newMinimalView) {
        for (View view : entity.getViews()) {
            // Views inheriting from the old _minimal view by name get the new view's name as
            // parent.
            if (oldMinimalView.getName().equals(view.getParentName())) {
                view.setParentName(newMinimalView.getName());
            }

            // View references for properties
            for (PropertyModel property : view.getProperties()) {
                replaceViewReferences(property, newMinimalView);
            }
        }
    }

    private void replaceViewReferences(PropertyModel property, View minimalView) {
        // Matching is by name against the new minimal view, so a property whose view has that name
        // gets the new View object in its place.
        if (property.getView() != null) {
            if (minimalView.getName().equals(property.getView().getName())) {
                property.setView(minimalView);
            }
        }

        // Recurses through nested properties, so references at any depth are swapped.
        for (PropertyModel subProperty : property.getSubProperties()) {
            replaceViewReferences(subProperty, minimalView);
        }
    }

    @Subscribe
    public void onScreenChanged(ScreenChangedEvent event) {
        ChangeTracker changes = event.getChanges();
        final Screen screen = (Screen) event.getItem();

        // Captions and menu messages are updated first; the ancestor message copy below only runs
        // for new screens or a changed ancestor.
        updateCaptionMessages(changes, event, screen);
        updateMenuItems(changes, event, screen);

        final Screen ancestorScreen = screen.getAncestorScreen();
        if (event.isNew() || changes.isChanged("ancestorRef")) {
            // Messages are copied only when the screen has its own non-blank pack that differs
            // from the ancestor's; a shared pack needs no copy.
            if (ancestorScreen != null &&
                    StringUtils.isNotBlank(screen.getMessagesPack()) &&
                    !Objects.equals(screen.getMessagesPack(), ancestorScreen.getMessagesPack())) {
                Map<String, ?> messages = messageStore.getLocales();
                for (String name : messages.keySet()) {
                    // The store lists the base bundle under the key "default", while copyMessages
                    // takes null for it; the other locale keys pass through unchanged.
                    name = name.equals("default") ? null : name;
                    messageStore.copyMessages(screen, ancestorScreen.getMessagesPack(), name);
                }
            }
        }
    }

    private void updateMenuItems(ChangeTracker changes, ScreenChangedEvent event, Screen screen) {
        // Only a change of id on an existing screen moves menu captions; a new screen has no old
        // key.
        if (changes.isChanged("id") && !event.isNew()) {
            for (Module module : appModel.getModules()) {
                // Only modules with one of these three names hold menu captions; modules with no
                // message pack are skipped.
                if (Arrays.asList("web", "gui", "desktop").contains(module.getName())) {
                    String bundle = messageStore.getMessagesPack(module);
                    if (StringUtils.isBlank(bundle)) {
                        continue;
                    }
                    // Example: id "orders-browse" renamed to "orders-list" moves
                    // "menu-config.orders-browse" to "menu-config.orders-list".
                    String defaultPrefix = "menu-config.";
                    String newKey = defaultPrefix + changes.getNewValue("id");
                    String key = defaultPrefix + changes.getOldValue("id");

                    LocalizedMessage oldMessage = messageStore.getMessage(module, bundle, key);
                    Map<String, String> values = oldMessage.getValues();
                    String oldCaption = values.get("default");
                    // Nothing is copied or removed when the old key has no default text, so a
                    // missing menu entry is left missing.
                    if (oldCaption != null) {
                        messageStore.copyMessage(module, bundle, key, newKey, null);
                        messageStore.removeMessage(module, bundle, key);
                    }
                }
            }
        }
    }

    private void updateCaptionMessages(ChangeTracker changes, ScreenChangedEvent event, Screen screen) {
        InheritanceState state = (InheritanceState) screen.getInheritanceMap().get("caption");
        String bundleName = screen.getMessagesPack();
        // An inherited caption is owned by the ancestor screen, so nothing is created for it;
        // otherwise the caption is checked only on a new screen or when the caption or pack
        // changed.
        if (state != InheritanceState.INHERITED &&
                (changes.isChanged("messagesPack") || changes.isChanged("caption") || event.isNew())) {
            if (!StringUtils.isBlank(bundleName)) {
                String caption = screen.getCaption();
                if (!StringUtils.startsWith(caption, "msg://")) {
                    return;
                }
                String key = caption.substring("msg://".length());

                Module module = screen.getModule();
                LocalizedMessage globalMessage = messageStore.getMessage(module, bundleName, key);
                Map<String, String> values = globalMessage.getValues();
                String oldCaption = values.get("default");
                // Existing text is never overwritten; a missing default gets text generated from
                // the screen id.
                if (oldCaption == null) {
                    LocalizedMessage message = new LocalizedMessage(key);
                    String screenId = screen.getId();
                    message.getValues().put("default", DefaultMessages.fromScreenId(screenId, appModel));
                    messageStore.addMessage(module, bundleName, message);
                }
            }
        }
    }

    @Subscribe
    public void onEntityDeleted(EntityDeletedEvent event) {
        Entity entity = (Entity) event.getItem();

        // Messages and view configs go first, then attributes of other entities that point at this
        // one, then every screen that uses it.
        removeEntityMessages(entity);
        deleteViews(entity);

        removeAttributesOfType(entity);

        removeScreensOfEntity(entity);
    }

    /*
      Removes screens that use this entity
     */
    private void removeScreensOfEntity(Entity entity) {
        // Each removal is bracketed by an AppLockHolder built before the screen is removed and
        // published after the ScreenCommand is posted.
        for (Screen s : ScreenRegistry.findScreens(appModel, entity)) {
            AppLockHolder appLockHolder = new AppLockHolder(appModel, this);

            appModel.getScreens().remove(s);

            ScreenCommand command = new ScreenCommand(s, this);
            eventBus.post(command);

            appLockHolder.publish(eventBus);
        }
    }

    @Subscribe
    public void onClassRenamed(ClassRenamedEvent event) {
        // Removes every message under "ClassName." in the base project module bundle of the enum's
        // package, read from the renamed item.
        Module module = appModel.getModule(BaseProjectModule.class);
        String packageName = ((EnumModel) event.getItem()).getPackageName();
        String className = ((EnumModel) event.getItem()).getClassName();
        messageStore.removeMessagesByPrefix(module, packageName, className + ".");
    }

    @Subscribe
    public void onBeanNameChanged(BeanNameChangedEvent event) {
        EntityListener bean = (EntityListener) event.getItem();

        // Every entity found to use the bean is rewritten with its current name and fqn, then
        // announced.
        LinkedHashSet<Entity> entities = EntityListenerLookup.findEntities(appModel, bean);
        for (Entity entity : entities) {
            attributeWriter.updateListenerBean(entity, bean.getBeanName(), bean.getFqn());

            notifyEntityChanged(entity);
        }
    }

    /*
      Removes all attributes which reference this type
     */
    private void removeAttributesOfType(Entity entity) {
        // The list is cleared per entity and reused, so it only holds attributes of the entity
        // being checked.
        List<Attribute> removedAttributes = new ArrayList<>();
        for (Entity e : appModel.getEntities()) {
            removedAttributes.clear();
            for (Attribute a : e.getAttributes()) {
                // Matching uses equals against the attribute's type, so only attributes typed with
                // the deleted entity itself are removed.
                if (entity.equals(a.getType())) {
                    removedAttributes.add(a);
                }
            }

            if (!removedAttributes.isEmpty()) {
                // Removal comes before writeAttributes so the rewritten source no longer declares
                // the fields.
                e.getAttributes().removeAll(removedAttributes);

                StringBuilder sb = new StringBuilder(e.getSource());
                attributeWriter.writeAttributes(sb, e);
                e.setSource(sb.toString());

                notifyEntityChanged(e);

                // Properties that used the removed attributes are then removed from the views that
                // reference them.
                for (Attribute a : removedAttributes) {
                    updateAttributeViews(a, e);
                }
            }
        }
    }

    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        // Views removed by a screen container are not deleted from the config
        if (event.getSender() instanceof ScreenContainer) {
            return;
        }

        View view = event.getView();
        viewWriter.remove(view);
    }

    @Subscribe
    public void onViewChanged(ViewCommitEvent event) {
        ChangeTracker changes = event.getChanges();
        final View view = (View) event.getItem();

        // A rename of an existing view is pushed to screens and other views; a new view has no old
        // name to replace.
        if (changes.isChanged("name") && !event.isNew()) {
            String newName = (String) changes.getNewValue("name");
            String oldName = (String) changes.getOldValue("name");

            // Changes sent by a ViewEntityChange skip the rename and sync tasks; screen
            // datasources and other views are still renamed.
            if (!(event.getSender() instanceof ViewEntityChange)) {
                Entity entity = view.getEntity();
                app.accessSynchronously(new ViewRenameTask(this, entity, oldName, newName));
            }

            renameViewInScreens(oldName, newName);
            renameViewInOtherViews(view, oldName);
        }

        if (!(event.getSender() instanceof ViewEntityChange)) {
            app.accessSynchronously(new ViewSyncTask(this, event, view, changes));
        }
    }

    private void renameEntityInScreens(String oldName, String newName) {
        for (Screen screen : appModel.getScreens()) {
            // The event is created lazily on the first matching datasource, before any edit, and
            // its changes are collected only after the XML is regenerated.
            ScreenChangedEvent screenChangedEvent = null;

            boolean changed = false;
            for (Datasource ds : screen.getAllDatasources()) {
                if (oldName.equals(ds.getEntityClassName())) {
                    changed = true;
                    if (screenChangedEvent == null) {
                        screenChangedEvent = new ScreenChangedEvent(screen, this);
                    }

                    ds.setEntityClassName(newName);
                }
            }

            if (changed) {
                // entity class name has changed, update xml
                xmlProcessor.updateXml(screen);

                screen.setProcessedXml(xmlProcessor.processXml(screen));

                screenChangedEvent.collectChanges();
                eventBus.post(screenChangedEvent);
            }
        }
    }

    private void renameAttributeInScreens(ViewLoaderContext context) {
        ChangeTracker changes = context.getChanges();
        Attribute attribute = (Attribute) context.getItem();
        // The copy carries the attribute's old name and, when it changed, its old mapping type, so
        // component lookup matches what screens still contain.
        Attribute updatedAttribute = new Attribute().copyFrom(attribute);
        updatedAttribute.setName((String) changes.getOldValue("name"));

        if (changes.isChanged("mappingType")) {
            updatedAttribute.setMappingType((MappingType) changes.getOldValue("mappingType"));
        }
        Entity entity = context.getEntity();
        for (Screen screen : appModel.getScreens()) {
            // Only the screen's direct datasources are checked; an entity missing on a datasource
            // is looked up by class name.
            for (Datasource datasource : screen.getDatasources()) {
                Entity datasourceEntity = datasource.getEntity();
                if (datasourceEntity == null && datasource.getEntityClassName() != null) {
                    datasourceEntity = appModel.findEntity(datasource.getEntityClassName());
                }
                if (datasourceEntity != null && isEntityReferencedBy(datasourceEntity, entity)) {
                    updateScreenComponents(entity, attribute, updatedAttribute, screen);
                    // Break after the first matching datasource, so each screen's components are
                    // rewritten at most once.
                    break;
                }
            }
        }
    }

    /**
     * Returns true when any class-typed attribute of entityFrom, inherited ones included, has
     * entityTo as its type, or when both share an fqn.
     */
    private boolean isEntityReferencedBy(Entity entityFrom, Entity entityTo) {
        for (Attribute a : entityFrom.getAllAttributes()) {
            if (a.isClass()) {
                if (a.getType().equals(entityTo)) {
                    return true;
                }
            }
        }
        return entityFrom.getFqn().equals(entityTo.getFqn());
    }

    private void updateScreenComponents(Entity entity, Attribute oldAttr, Attribute attr, Screen screen) {
        // Components are looked up with the old-name copy; when none match, the screen XML is not
        // parsed or rewritten.
        List<ComponentDescriptor> componentDescriptors = componentFinder.findComponents(entity, attr, screen);
        if (componentDescriptors.isEmpty()) {
            return;
        }
        Document xmlDocument = XmlDocuments.parse(screen.getXml());

        for (ComponentDescriptor cd : componentDescriptors) {
            for (Element element : componentFinder.findElements(attr, cd, xmlDocument)) {
                // Grid elements carry the attribute path in "property"; other elements carry it in
                // "id"; elements with neither are left untouched.
                if ("grid".equals(cd.getType()) && element.getAttributeNode("property") != null) {
                    String propertyValue = element.getAttribute("property");
                    String dsName = cd.getDatasource();
                    // The new value is built from the current attribute name, since oldAttr here
                    // receives the model's renamed attribute.
                    String newPropertyValue = rewriteIdPrefix(propertyValue, oldAttr.getName(), dsName);
                    element.setAttribute("property", newPropertyValue);
                } else if (element.getAttributeNode("id") != null) {
                    String currentValue = element.getAttribute("id");
                    String dsName = cd.getDatasource();
                    String newId = rewriteIdPrefix(currentValue, oldAttr.getName(), dsName);
                    element.setAttribute("id", newId);
                }
            }
        }
        // The event is created before setXml so that collectChanges picks up the new XML and
        // processed XML.
        ScreenChangedEvent updateEvent = new ScreenChangedEvent(screen, this);
        screen.setXml(XmlDocuments.toXml(xmlDocument, appModel));
        screen.setProcessedXml(xmlProcessor.processXml(screen));
        updateEvent.collectChanges();
        eventBus.post(updateEvent);
    }

    /**
     * Replaces the first path segment of id with attrName, keeping any datasource prefix from
     * dsName and the rest of the path. Example with dsName null: id "customer.name" and attrName
     * "client" give "client.name". With dsName "ordersDs.items": dsPrefix "ordersDs.", id
     * "ordersDs.customer.name" gives "ordersDs.client.name", since the second dot at index 17
     * starts the kept tail ".name".
     */
    private String rewriteIdPrefix(String id, String attrName, @Nullable String dsName) {
        boolean prefixInjected = false;
        String newId = attrName;
        String dsPrefix = null;
        if (dsName != null) {
            int idx = dsName.indexOf('.');
            // A dot at index 0 or no dot means no prefix, so newId stays just the attribute name.
            if (idx > 0) {
                dsPrefix = dsName.substring(0, idx + 1);
                newId = dsPrefix + newId;
                prefixInjected = true;
            }
        }
        int idx = id.indexOf('.');
        // An id with no dot is replaced as a whole by newId, dropping nothing else.
        if (idx > 0) {
            if (prefixInjected) {
                idx = id.indexOf('.', idx + 1);
                if (idx != -1) {
                    newId += id.substring(idx);
                }
            } else {
                newId += id.substring(idx);
            }
        }
        return newId;
    }

    private void renameViewInScreens(String oldName, String newName) {
        for (Screen screen : appModel.getScreens()) {
            ScreenChangedEvent screenChangedEvent = null;

            boolean changed = false;
            for (Datasource ds : screen.getAllDatasources()) {
                // Datasources match by exact view name; other datasources of the same screen are
                // left alone.
                if (oldName.equals(ds.getViewName())) {
                    changed = true;
                    if (screenChangedEvent == null) {
                        screenChangedEvent = new ScreenChangedEvent(screen, this);
                    }

                    ds.setViewName(newName);
                }
            }

            if (changed) {
                // view name has changed, update xml
                xmlProcessor.updateXml(screen);

                screen.setProcessedXml(xmlProcessor.processXml(screen));

                screenChangedEvent.collectChanges();
                eventBus.post(screenChangedEvent);
            }
        }
    }

    /*
       Updates references to the renamed view in other views
     */
    private void renameViewInOtherViews(View ignoredView, String oldName) {
        // The renamed view itself is skipped; its own name is already new.
        for (View v : appModel.getViews()) {
            if (v.equals(ignoredView)) {
                continue;
            }

            ViewCommitEvent sync = new ViewCommitEvent(v, this);
            // Edits go to a copy, which is then copied back into v; collectChanges compares
            // against the state taken when sync was built, and the config is written only if
            // something changed.
            View syncView = new View().copyFrom(v);

            for (PropertyModel property : syncView.getProperties()) {
                // ignoredView.getName() already holds the new name, since this runs after the
                // rename was committed.
                renameViewPropertyNames(property, ignoredView.getEntity(), oldName, ignoredView.getName());
            }

            v.copyFrom(syncView);

            sync.collectChanges();
            if (sync.hasChanges()) {
                try {
                    viewWriter.write(syncView);
                } catch (ViewSyntaxException e) {
                    // Notify about failure
                    eventBus.post(new MigrationIssue("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getInvalidConfig()));
                }
            }
        }
    }

    private void renameViewPropertyNames(PropertyModel property, Entity entity, String oldViewName, String newViewName) {
        // Only properties whose entity equals the renamed view's entity and whose non-empty view
        // name matches the old name are renamed.
        if (property.getEntity() != null
                && !Strings.isNullOrEmpty(property.getViewName())
                && property.getEntity().equals(entity)) {
            if (property.getViewName().equals(oldViewName)) {
                property.setViewName(newViewName);
            }
        }

        // Recurses into all sub-properties, not only class-typed ones, so nested references at any
        // depth are found.
        for (PropertyModel subProperty : property.getSubProperties()) {
            renameViewPropertyNames(subProperty, entity, oldViewName, newViewName);
        }
    }

    @Subscribe
    public void onIgnoredEvent(IgnoredEvent event) {
    }

    private void deleteViews(Entity entity) {
        // Each view of the entity is removed from the config, system views included.
        for (View view : entity.getViews()) {
            viewWriter.remove(view);
        }
    }

    final void renameProperty(View view, PropertyModel property, PropertyModel parent, Entity entity, String oldName, String newName) {
        // A top-level property matches when the view belongs to the entity whose attribute was
        // renamed and the property has the old name.
        boolean topLevelRenamed = parent == null
                && entity.equals(view.getEntity())
                && oldName.equals(property.getName());

        // A nested property matches when its parent points at an entity with the same name, so
        // references through associations are renamed too.
        boolean innerRenamed = parent != null
                && parent.getEntity() != null
                && entity.getName().equals(parent.getEntity().getName())
                && property.getName().equals(oldName);

        if (topLevelRenamed || innerRenamed) {
            property.setName(newName);
            // The whole view is written after each matching property, so a view with several
            // matches is written several times.
            try {
                viewWriter.write(view);
            } catch (ViewSyntaxException e) {
                // Notify about failure
                eventBus.post(new MigrationIssue("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getInvalidConfig()));
            }
        }

        // Only class-typed properties have nested properties worth descending into; the property
        // itself is passed as the parent for the check above.
        if (property.isClass()) {
            for (PropertyModel subProperty : property.getSubProperties()) {
                renameProperty(view, subProperty, property, entity, oldName, newName);
            }
        }
    }

    private List<String> namesMissingFrom(List<Attribute> sourceAttributes, List<Attribute> targetAttributes) {
        // Returns the names of source attributes whose name is absent from the target list, in
        // source order.
        List<String> missingNames = new LinkedList<>();
        List<Attribute> missingAttributes = attributesMissingFrom(sourceAttributes, targetAttributes);
        for (Attribute a : missingAttributes) {
            missingNames.add(a.getName());
        }
        return missingNames;
    }

    private List<Attribute> attributesMissingFrom(List<Attribute> sourceAttributes, List<Attribute> targetAttributes) {
        // Names are compared, not attribute objects, so an attribute that changed but kept its
        // name is not counted as missing.
        List<String> targetNames = namesOf(targetAttributes);
        List<Attribute> missingAttributes = new ArrayList<>();
        for (Attribute att : sourceAttributes) {
            if (!targetNames.contains(att.getName())) {
                missingAttributes.add(att);
            }
        }
        return missingAttributes;
    }

    /**
     * Returns names present in attributes2 but not in attributes1; duplicates in attributes2 are
     * kept.
     */
    private List<String> namesOnlyIn(List<Attribute> attributes1, List<Attribute> attributes2) {
        List<String> names1 = namesOf(attributes1);
        List<String> names2 = namesOf(attributes2);

        List<String> exclusiveNames2 = new LinkedList<>();
        for (String name : names2) {
            if (!names1.contains(name)) {
                exclusiveNames2.add(name);
            }
        }
        return exclusiveNames2;
    }

    private List<String> namesOf(List<Attribute> attributes) {
        // Lookups on these LinkedList name lists are linear, so callers comparing two lists do
        // work proportional to the product of their sizes.
        List<String> names = new LinkedList<>();
        for (Attribute a : attributes) {
            names.add(a.getName());
        }
        return names;
    }

    private void removeAttributeMessages(Entity entity, Attribute attribute) {
        Module module = entity.getModule();
        String bundle = entity.getPackageName();
        // Keys follow the "ClassName.attribute" form used throughout this class.
        String key = entity.getClassName() + "." + attribute.getName();

        messageStore.removeMessage(module, bundle, key);
    }

    private void removeEntityMessages(Entity entity) {
        Module module = entity.getModule();
        String bundle = entity.getPackageName();
        String className = entity.getClassName();
        // Removes both the class caption key and every "ClassName." attribute key in the entity's
        // bundle.
        messageStore.removeMessage(module, bundle, className);
        messageStore.removeMessagesByPrefix(module, bundle, className + ".");
    }

    @Subscribe
    public void onEnumValuesChanged(EnumValuesChangedEvent event) {
        ChangeTracker changes = event.getChanges();
        final EnumModel enumModel = (EnumModel) event.getItem();
        if (changes.isChanged("values")) {
            // The old value list is passed so entries that no longer exist can have their messages
            // dropped.
            addMissingEnumValues(enumModel, (List<EnumValue>) changes.getOldValue("values"));
        }
        if (changes.isChanged("className")) {
            updateEnumValueMessages(enumModel, (String) changes.getOldValue("className"));
        }
        // We need to update all referencing entities in case of type changes
        if (!event.isNew() && changes.isChanged("type")) {
            updateEnumAttributes((AttributeType) changes.getOldValue("type"), enumModel);
        }
    }

    private void updateEnumAttributes(AttributeType oldType, EnumModel enumModel) {
        // Each entity with enum attributes whose type fqn matches is rewritten and announced; the
        // others are left alone.
        for (Entity entity : appModel.getEntities()) {
            List<Attribute> updatedAttributes = new ArrayList<>();
            for (Attribute a : entity.getAttributes()) {
                if (a.isEnum() && enumModel.getFqn().equals(a.getType().getFqn())) {
                    updatedAttributes.add(a);
                }
            }

            if (!updatedAttributes.isEmpty()) {
                attributeWriter.updateAttributes(entity, updatedAttributes);

                EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
                eventBus.post(entityChangeEvent);
            }
        }
    }

    /**
     * Receives the enum's old values; each whose name is no longer found on the enum goes to
     * addEnumValueMessage.
     */
    private void addMissingEnumValues(EnumModel enumModel, List<EnumValue> addedEnumValues) {
        enumModel.getValues();

        for (EnumValue value : addedEnumValues) {
            if (enumModel.findValue(value.getName()) == null) {
                addEnumValueMessage(enumModel, value);
            }
        }
    }

    private void addEnumValueMessage(EnumModel enumModel, EnumValue value) {
        Module module = appModel.getModule(BaseProjectModule.class);
        String packageName = enumModel.getPackageName();
        String className = enumModel.getClassName();
        String key = className + "." + value.getName();

        // The key is "EnumClass.VALUE" in the base project module bundle of the enum's package,
        // and it is removed from the store.
        messageStore.removeMessage(module, packageName, key);
    }

    private void updateAttributeMessages(Entity entity, String oldClassName) {
        Module module = entity.getModule();

        // The class caption moves first, then each attribute caption key from the old class name
        // to the new one.
        ensureDefaultMessage(module, entity.getPackageName(), oldClassName, entity.getClassName());

        for (Attribute attribute : entity.getAttributes()) {
            updateAttributeCaption(entity, oldClassName, attribute.getName(), module, false);
        }
    }

    private void updateEnumValueMessages(EnumModel enumModel, String oldClassName) {
        Module module = appModel.getModule(BaseProjectModule.class);

        String newBundleName = enumModel.getPackageName();
        String newClassName = enumModel.getClassName();

        // Enum value captions live under "OldClass.VALUE" and are moved per value; true makes any
        // generated default use the lower-cased value name.
        for (EnumValue value : enumModel.getValues()) {
            updateAttributeCaption(enumModel, oldClassName, value.getName(), module, true);
        }
    }

    private void updateAttributeCaption(ModelType entity, String oldClassName,
                                        String attributeName, Module module, boolean upperCase) {
        String bundle = entity.getPackageName();
        String oldKey = oldClassName + "." + attributeName;
        String newKey = entity.getClassName() + "." + attributeName;

        LocalizedMessage oldMessage = messageStore.getMessage(module, bundle, oldKey);
        LocalizedMessage newMessage = messageStore.getMessage(module, bundle, newKey);
        // If the old key has text, it is copied only when the new key is empty, so existing new
        // text wins, and the old key is removed either way.
        if (oldMessage.getValues().get("default") != null) {
            // Copy old message
            if (newMessage.getValues().get("default") == null) {
                messageStore.copyMessage(module, bundle, oldKey, newKey, null);
            }

            messageStore.removeMessage(module, bundle, oldKey);
        } else if (newMessage.getValues().get("default") == null) {
            String key = entity.getClassName() + "." + attributeName;
            ensureMessage(module, entity.getPackageName(), key, upperCase ? attributeName.toLowerCase() : attributeName, true);
        }
    }

    private void ensureDefaultMessage(Module module, String bundle, String oldClassName, String className) {
        LocalizedMessage message = messageStore.getMessage(module, bundle, className);
        Map<String, String> values = message.getValues();
        String defaultMessage = values.get("default");
        // Text already under the new class name is kept and the old key stays; otherwise the old
        // message is copied with a generated fallback and the old key removed.
        if (defaultMessage == null) {
            // A null className skips the copy but still removes the old key.
            if (className != null) {
                messageStore.copyMessage(module, bundle, oldClassName, className, DefaultMessages.fromClassName(className));
            }
            messageStore.removeMessage(module, bundle, oldClassName);
        }
    }

    @Subscribe
    public void onEnumMessageChanged(EnumMessageChangedEvent event) {
        ChangeTracker changes = event.getChanges();

        // A new value gets "EnumClass.NAME" text generated from the lower-cased name; a renamed
        // value has its message key moved instead.
        if (event.isNew()) {
            final EnumModel enumModel = event.getEnumModel();
            EnumValue value = (EnumValue) event.getItem();
            String name = value.getName();
            String defaultName = enumModel.getClassName() + "." + name;
            ensureMessage(appModel.getModule(BaseProjectModule.class), enumModel.getPackageName(), defaultName, name.toLowerCase(), true);
        } else if (changes.isChanged("name")) {
            String oldName = (String) changes.getOldValue("name");
            String newName = (String) changes.getNewValue("name");
            renameAttributeMessages(event.getEnumModel(), oldName, newName, appModel.getModule(BaseProjectModule.class));
        }
    }

    @Subscribe
    public void onAttributeChanged(ViewLoaderContext context) {
        ChangeTracker changes = context.getChanges();

        // The branches are exclusive: a name change wins over a type or join table change reported
        // in the same event, and only the first matching one runs.
        if (context.isNew()) {
            Entity entity = context.getEntity();
            onEntityAttributeAdded(entity, (EntityMessage) context.getItem());

            // A new attribute whose name was set may be the inverse side of a relation, so
            // mappedBy is synced as well.
            if (changes.isChanged("name")) {
                updateMappedBy(context);
            }
        } else if (changes.isChanged("name")) {
            final String oldName = (String) changes.getOldValue("name");
            final String newName = (String) changes.getNewValue("name");
            final Entity entity = context.getEntity();
            onAttributeRenamed(entity, (EntityMessage) context.getItem(), oldName, newName);

            // rename attribute in views
            for (Entity e : appModel.getEntities()) {
                for (View view : e.getViews()) {
                    // _minimal and _local views are skipped; every other view of every entity gets
                    // its own synchronous rename task.
                    if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                        // syncs views
                        app.accessSynchronously(new ViewPropertiesTask(this, view, context, oldName, newName));
                    }
                }
            }

            // mappedBy, meta-property relations and screen components are updated after the
            // messages and views.
            updateMappedBy(context);
            renameAttributeInScreens(context);
        } else if (changes.isChanged("type")) {
            final Entity entity = context.getEntity();

            updateAttributeType((Attribute) context.getItem(), (ModelType) changes.getOldValue("type"), entity);
        } else if (changes.isChanged("joinTable")) {
            updateJoinTableOwner(context);
        }
    }

    private void updateAttributeType(Attribute attribute, ModelType oldType, Entity entity) {
        ModelType newType = attribute.getType();

        // Java class and enum types both count as class-like here.
        boolean oldTypeIsClass = oldType instanceof JavaClassType || oldType instanceof EnumModel;
        boolean newTypeIsClass = newType instanceof JavaClassType || newType instanceof EnumModel;
        // Nothing to update when both the old and the new type are Java class or enum types
        if (newTypeIsClass && oldTypeIsClass) {
            return;
        }

        List<PropertyReference> viewReferences = PropertyFinder.findReferences(attribute, entity, appModel);
        if (!viewReferences.isEmpty()) {
            List<View> viewsToWrite = new ArrayList<>();
            for (PropertyReference ref : viewReferences) {
                PropertyModel property = ref.getProperty();

                // Remove old data
                property.getSubProperties().clear();
                property.setViewName(null);
                property.setView(null);
                property.setEntity(null);
                property.setClass(false);

                // A new entity type makes the property a class property showing the target's
                // _minimal view; without such a view the property is removed from its view. For
                // any other type it stays plain.
                if (newType instanceof Entity) {
                    Entity e = (Entity) newType;

                    View minimal = e.findView("_minimal");
                    if (minimal != null) {
                        property.setEntity((Entity) newType);
                        property.setView(minimal);
                        property.setClass(true);
                    } else {
                        ref.removeProperty(appModel.getAppLock());
                    }
                }
                // Views are collected without duplicates so each one is written once, after all
                // its properties are updated.
                if (!viewsToWrite.contains(ref.getView())) {
                    viewsToWrite.add(ref.getView());
                }
            }
            for (View viewToWrite : viewsToWrite) {
                writeView(viewToWrite);
            }
        }
    }

    private void updateJoinTableOwner(ViewLoaderContext context) {
        Attribute attribute = (Attribute) context.getItem();
        // Only owning many-to-many attributes to an entity with a join table are synced; the
        // inverse side is the one that gets updated.
        if (attribute.getCardinality() == CardinalityType.MANY_TO_MANY
                && attribute.getType() instanceof Entity) {
            if (attribute.getJoinTable() != JoinTable.NONE) {
                if (attribute.isOwner()) {
                    final Entity entity = context.getEntity();
                    final Attribute attrCopy = new Attribute(attribute);
                    // The copy keeps the old join table, so the inverse attribute is looked up by
                    // the settings it still matches.
                    attrCopy.setJoinTable((JoinTable) context.getChanges().getOldValue("joinTable"));
                    Attribute compatibleAttr = EntityHelper.findInverseAttribute(entity, attrCopy, CardinalityType.MANY_TO_MANY);
                    if (compatibleAttr != null && compatibleAttr.isOwner()) {
                        // The other side gets the same table name with join and inverse columns
                        // swapped, so both sides describe one table from their own end.
                        compatibleAttr.setJoinTable(new JoinTable(
                                attribute.getJoinTable().getName(),
                                attribute.getJoinTable().getInverseJoinColumn(),
                                attribute.getJoinTable().getJoinColumn()
                        ));
                        Entity compatType = (Entity) attribute.getType();
                        attributeWriter.updateAttributes(compatType, Collections.singletonList(compatibleAttr));
                        notifyEntityChanged(compatType);
                    }
                }
            }
        }
    }

    private void updateMappedBy(ViewLoaderContext context) {
        ChangeTracker changes = context.getChanges();

        Entity entity = context.getEntity();

        // Runs only for a pure rename; if the type or cardinality also changed, the old relation
        // is not looked up.
        if (changes.isChanged("name")
                && !changes.isChanged("type")
                && !changes.isChanged("cardinality")) {
            RelatedAttributeRemover remover = app.getBean(RelatedAttributeRemover.class);
            Attribute oldAttribute = (Attribute) context.getItem();
            Attribute prevAttribute = new Attribute().copyFrom(oldAttribute);
            // The relation is looked up by the old name, which is what the other side's mappedBy
            // still holds.
            prevAttribute.setName((String) changes.getOldValue("name"));

            final PropertyFile relation = remover.findRelation(entity, prevAttribute);
            if (relation != null) {
                // rename mappedBy
                if (StringUtils.isNotBlank(((Attribute) relation.second).getMappedBy())) {
                    ((Attribute) relation.second).setMappedBy((String) changes.getNewValue("name"));

                    attributeWriter.updateAttributes((Entity) relation.first, Collections.singletonList((Attribute) relation.second));

                    EntityChangeEvent entityChangeEvent = new EntityChangeEvent((Entity) relation.first, this);
                    eventBus.post(entityChangeEvent);
                }
            }
        }

        // Runs after the mappedBy check whatever its outcome; it returns early if the name did not
        // change.
        updateMetaPropertyRelations(changes, entity);
    }

    private void updateMetaPropertyRelations(ChangeTracker changes, Entity entity) {
        if (!changes.isChanged("name")) {
            return;
        }

        String oldName = (String) changes.getOldValue("name");
        // A blank old name means the attribute was just named, so no other attribute can refer to
        // it yet.
        if (StringUtils.isBlank(oldName)) {
            return;
        }

        List<Attribute> updatedAttributes = new ArrayList<>();
        String newName = (String) changes.getNewValue("name");

        for (Attribute a : entity.getAttributes()) {
            if (a.getMetaPropertyRelatedProperties().contains(oldName)) {
                // Example: related properties {"firstName", "lastName"} with "lastName" renamed to
                // "surname" become {"firstName", "surname"}, keeping order; if "surname" was
                // already there the two merge into one entry.
                Set<String> newPropertyRelationSet = new LinkedHashSet<>();
                for (String property : a.getMetaPropertyRelatedProperties()) {
                    if (oldName.equals(property)) {
                        newPropertyRelationSet.add(newName);
                    } else {
                        newPropertyRelationSet.add(property);
                    }
                }

                // apply new relation set
                a.setMetaPropertyRelatedProperties(newPropertyRelationSet);
                updatedAttributes.add(a);
            }
        }

        // All updated attributes of the entity are written in one call and announced once.
        if (!updatedAttributes.isEmpty()) {
            attributeWriter.updateAttributes(entity, updatedAttributes);

            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
            eventBus.post(entityChangeEvent);
        }
    }

    private void renameAttributeMessages(ModelType entity, String oldName, String newName, Module module) {
        String bundle = entity.getPackageName();
        String oldKey = entity.getClassName() + "." + oldName;
        String newKey = entity.getClassName() + "." + newName;

        LocalizedMessage oldMessage = messageStore.getMessage(module, bundle, oldKey);
        LocalizedMessage newMessage = messageStore.getMessage(module, bundle, newKey);
        // Same move as updateAttributeCaption, but both keys use the current class name and only
        // the attribute part differs.
        if (oldMessage.getValues().get("default") != null) {
            // Copy old message
            if (newMessage.getValues().get("default") == null) {
                messageStore.copyMessage(module, bundle, oldKey, newKey, null);
            }

            messageStore.removeMessage(module, bundle, oldKey);
        } else if (newMessage.getValues().get("default") == null) {
            // Put default value
            ensureAttributeMessage(entity, newName, module);
        }
    }

    private void onAttributeRenamed(Entity entity, EntityMessage message, String oldName, String newName) {
        renameAttributeMessages(entity, oldName, newName, entity.getModule());
    }

    private void onEntityAttributeAdded(Entity entity, EntityMessage message) {
        ensureAttributeMessage(entity, message.getName(), entity.getModule());
    }

    private void ensureAttributeMessage(ModelType entity, String attributeName, Module module) {
        String key = entity.getClassName() + "." + attributeName;
        // true is passed, so generated attribute captions always use the upper-case mode of
        // DefaultMessages.fromName.
        ensureMessage(module, entity.getPackageName(), key, attributeName, true);
    }

    private void ensureMessage(Module module, String bundle, String key, String message, boolean upperCase) {
        LocalizedMessage existingMessage = messageStore.getMessage(module, bundle, key);
        // Existing default text is never replaced; a key is added only when the default locale is
        // empty.
        if (existingMessage.getValues().get("default") == null) {
            LocalizedMessage globalMessage = new LocalizedMessage(key);
            globalMessage.getValues().put("default", DefaultMessages.fromName(message, upperCase));

            messageStore.addMessage(module, bundle, globalMessage);
        }
    }

    @Subscribe
    public void onAttributeEvent(AttributeEvent event) {
        final Attribute attribute = (Attribute) event.getItem();
        final Entity entity = event.getEntity();
        // Drops the attribute's caption key, then removes the view properties that reference it.
        removeAttributeMessages(entity, attribute);
        updateAttributeViews(attribute, entity);
    }

    protected void updateAttributeViews(Attribute attribute, Entity entity) {
        // Update views
        List<View> viewsToWrite = new ArrayList<>();
        // A view is queued only when removeProperty reports a removal, and each queued view is
        // written once after all references are processed.
        for (PropertyReference ref : PropertyFinder.findReferences(attribute, entity, appModel)) {
            if (ref.removeProperty(appModel.getAppLock())) {
                if (!viewsToWrite.contains(ref.getView())) {
                    viewsToWrite.add(ref.getView());
                }
            }
        }
        for (View viewToWrite : viewsToWrite) {
            writeView(viewToWrite);
        }
    }
}
