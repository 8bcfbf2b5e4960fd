/*
 * Keeps the project model consistent after an edit by listening for model-change events on the
 * EventEngine and carrying each change into message bundles, views, screens, entity mappings and
 * the REST query and data-source services. Each handler reads old and new values from the event's
 * ChangeSet, edits the related model objects, writes them back through the store and writer
 * fields, and posts new change events for the objects it changed, so one edit can cascade through
 * further handlers here and elsewhere. Work that edits views or the REST services goes through
 * app.accessSynchronously, as task objects or lambdas. Events whose sender or origin is the
 * service that does the writing are skipped. The instance registers on the bus in its constructor
 * and unregisters in destroy.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.MessageStore;
import com.telsaria.studio.backend.code.writer.SourceWriter;
import com.telsaria.studio.backend.ed.EntityHelper;
import com.telsaria.studio.backend.ed.EntityStore;
import com.telsaria.studio.backend.ed.MappingUpdater;
import com.telsaria.studio.backend.ed.view.CommittedViewProperty;
import com.telsaria.studio.backend.ed.view.ViewFactory;
import com.telsaria.studio.backend.ed.view.ViewPropertyFinder;
import com.telsaria.studio.backend.ed.view.ViewWriter;
import com.telsaria.studio.backend.listener.ListenerUsageFinder;
import com.telsaria.studio.backend.rest.DataSourceService;
import com.telsaria.studio.backend.rest.RestQueryService;
import com.telsaria.studio.backend.sd.ScreenDataLoader;
import com.telsaria.studio.backend.sd.ScreenFinder;
import com.telsaria.studio.backend.sd.XmlProcessor;
import com.telsaria.studio.common.MessageUtils;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.ViewRemovalOrigin;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.errors.ConfigSyntaxException;
import com.telsaria.studio.common.event.AttributeAddEvent;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.event.BeanChangeEvent;
import com.telsaria.studio.common.event.BeanRemovedEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.event.ClassChangeEvent;
import com.telsaria.studio.common.event.EmptyEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.event.EntityRemovedEvent;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumValueChangeEvent;
import com.telsaria.studio.common.event.RestDataSourceChangeEvent;
import com.telsaria.studio.common.events.RestQueryChangeEvent;
import com.telsaria.studio.common.event.RestQueryRemovedEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ScreenRemovedEvent;
import com.telsaria.studio.common.event.ShowErrorEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.EnumIdType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.MessageBundle;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.NamedEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertiesHolder;
import com.telsaria.studio.common.model.RestDataSource;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TypeRef;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.datamodel.MetaPropertyHelper;
import com.telsaria.studio.ui.datamodel.screen.model.ComponentDescriptor;
import com.telsaria.studio.ui.datamodel.screen.resolve.ComponentResolver;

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
 * Holds no state of its own beyond its collaborators; every handler works on the shared Project
 * and reaches storage only through the injected stores, writers and services.
 */
public class ModelSyncListener {
    private App app;
    private Project project;
    /**
     * Package-private so the task classes built with this listener as their first argument can
     * post events on the same bus.
     */
    EventEngine eventBus;
    private MessageStore messageStore;
    /**
     * Package-private for the same reason as eventBus: view tasks write views through it.
     */
    ViewWriter viewStore;
    private ViewFactory viewFactory;
    private XmlProcessor xmlProcessor;
    private MappingUpdater mappingUpdater;
    private final ComponentResolver componentResolver;
    private SourceWriter sourceWriter;
    private final EntityStore entityStore;
    private RestQueryService restQueryService;
    private DataSourceService dataSourceService;

    /**
     * The screenDataLoader argument is accepted but not kept in a field.
     */
    public ModelSyncListener(App app, Project project, EventEngine eventBus, MessageStore messageStore,
                             ViewWriter viewStore, ViewFactory viewFactory,
                             XmlProcessor xmlProcessor, ScreenDataLoader screenDataLoader,
                             MappingUpdater mappingUpdater, ComponentResolver componentResolver,
                             SourceWriter sourceWriter,
                             EntityStore entityStore,
                             RestQueryService restQueryService,
                             DataSourceService dataSourceService) {
        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.messageStore = messageStore;
        this.viewStore = viewStore;
        this.viewFactory = viewFactory;
        this.xmlProcessor = xmlProcessor;
        this.mappingUpdater = mappingUpdater;
        this.componentResolver = componentResolver;
        this.sourceWriter = sourceWriter;
        this.entityStore = entityStore;
        this.restQueryService = restQueryService;
        this.dataSourceService = dataSourceService;
        // Registration happens in the constructor, so events start arriving before init runs;
        // destroy is the only place that undoes it.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy(){
        // Without this call the bus would keep delivering events to a disposed listener.
        eventBus.unregister(this);
    }

    /**
     * The order of the checks matters: className is handled before packageName, so
     * updatePackageMessages still finds the entity's messages under the old package, and
     * updateMessagesPackage then moves the renamed keys. A change of both runs both branches and
     * then the FQN branch.
     */
    @Subscribe
    public void onEntityChanged(EntityChangeEvent event) {
        ChangeSet params = event.getChanges();
        Entity entity = (Entity)event.getSubject();
        // New entities get a caption under the bare class name key and, when they have a composite
        // key type, that type's source is regenerated.
        if (event.isNew()) {
            // add messages
            putDefaultMessage(entity.getModule(), entity.getPackageName(), entity.getClassName(), entity.getClassName(), false);
            updateCompKeySource(entity);
        }
        if (params.isChanged("className")) {
            updatePackageMessages(entity, (String) params.getOldValue("className"), params);
        }
        if (params.isChanged("packageName")) {
            updateMessagesPackage(entity, (String) params.getOldValue("packageName"));
        }
        // The FQN branch covers a change of class name, package or both: it moves views, rewrites
        // datasource class names in screens and then regenerates mappings and sources of entities
        // that point at this one.
        if (event.isFqnChanged()) {
            updateViewPackage(entity, event.getOldFqn());
            renameEntityClassReferences(event.getOldFqn(), entity.getFqn());
            updateRelatedEntities(entity, event.getOldFqn(), params);
        }
        // Embedded attributes in other entities are refreshed only after the store has reread this
        // entity's attributes.
        if (params.isChanged("attributes")) {
            entityStore.refreshAttributes(entity);
            refreshEmbeddedAttributes(entity, params);
        }
        // The _minimal view depends on the attribute list, the name pattern and replaceParent, so
        // any of them rebuilds it; refreshMinimalView throws if the entity has no _minimal view.
        if (params.isChanged("attributes") || params.isChanged("namePattern") || params.isChanged("replaceParent")) {
            // Attributes change should update _minimal view
            refreshMinimalView(entity);
            entityStore.refreshEntity(entity);
        }
        // When the parent changes, the views are refreshed for every non-system attribute of the
        // old parent, so properties that were inherited from it get rebuilt on the child; a null
        // old parent skips this.
        if (params.isChanged("parent")) {
            Entity parent = (Entity) params.getOldValue("parent");
            if (parent != null) {
                Entity child = (Entity) event.getSubject();
                for (Attribute attr : parent.getAllAttributes()) {
                    if (!attr.isSystem())
                        refreshViewsForAttribute(attr, child);
                }
            }
        }

    }

    /**
     * Regenerates the source of the composite key class from its model after a new entity appears;
     * a null or read-only key type is left untouched.
     */
    private void updateCompKeySource(Entity entity) {
        Entity compKeyType = entity.getCompKeyType();
        if (compKeyType != null && compKeyType.isReadOnly() == false) {
            // The event is built before the key is updated and the source is rewritten, and is
            // published only at the end.
            EntityChangeEvent event = new EntityChangeEvent(compKeyType, this);
            EntityHelper.updateCompKey(compKeyType);

            // mappingUpdater.updateSource edits the StringBuilder in place, which is then stored
            // back as the new source.
            StringBuilder sb = new StringBuilder(compKeyType.getSource());
            mappingUpdater.updateSource(sb, compKeyType, true);
            compKeyType.setSource(sb.toString());
            event.publish(eventBus);
        }
    }

    /**
     * Keeps listener registrations in entity mappings in step with the bean: entities newly in
     * useForEntities get the listener added, entities dropped from it get it removed, and a rename
     * moves the registration on all remaining entities.
     */
    @Subscribe
    public void onBeanChanged(BeanChangeEvent event) {
        ChangeSet params = event.getChanges();
        EntityListener bean = (EntityListener)event.getSubject();
        Set<Entity> handledEntities = new HashSet<>();
        boolean isNew = event.isNew();
        // The old FQN and old bean name are used for removal, because the entity mappings still
        // hold the listener under its previous identity.
        String fqn = bean.getFqn();
        if (event.isFqnChanged()) {
            fqn = event.getOldFqn();
        }
        String beanName = bean.getBeanName();
        if (params.isChanged("beanName")) {
            beanName = (String)params.getOldValue("beanName");
        }
        // Example: old {A, B} and new {B, C} adds the listener to C, removes it from A unless the
        // bean is new, and leaves B to the rename step below.
        if (params.isChanged("useForEntities")) {
            LinkedHashSet<Entity> removed = (LinkedHashSet<Entity>) params.getOldValue("useForEntities");
            LinkedHashSet<Entity> added = (LinkedHashSet<Entity>) params.getNewValue("useForEntities");
            // Entities added here are remembered in handledEntities so the rename step does not
            // remove and re-add them a second time.
            for (Entity entity : added) {
                if (!removed.contains(entity)) {
                    mappingUpdater.addListener(entity, bean.getIdentifier());
                    handledEntities.add(entity);
                    saveEntity(entity);
                }
            }
            if (!isNew) {
                for (Entity entity : removed) {
                    if (!added.contains(entity)) {
                        mappingUpdater.removeListener(entity, beanName, fqn);
                        saveEntity(entity);
                    }
                }
            }
        }

        // Runs only when the bean name or FQN actually differs from the old values, so an edit
        // that touches neither costs nothing.
        if (!isNew) {
            if (!Objects.equals(beanName, bean.getBeanName()) || !Objects.equals(fqn, bean.getFqn())) {
                // Copied into a new set before removeAll so the bean's own useForEntities
                // collection is not changed.
                Set<Entity> useForEntities = new LinkedHashSet<>(bean.getUseForEntities());
                useForEntities.removeAll(handledEntities);
                for (Entity entity : useForEntities) {
                    mappingUpdater.removeListener(entity, beanName, fqn);
                    mappingUpdater.addListener(entity, bean.getIdentifier());
                    saveEntity(entity);
                }
            }
        }
    }

    /**
     * Posts a change event for the entity so that other subscribers persist and refresh it;
     * nothing is written here directly.
     */
    private void saveEntity(Entity entity) {
        EntityChangeEvent ev = new EntityChangeEvent(entity, this);
        eventBus.post(ev);
    }

    /**
     * Writes one view through the ViewWriter; a config with syntax errors is reported to the user
     * as a ShowErrorEvent instead of an exception reaching the bus.
     */
    private void writeView(View view) {
        try {
            viewStore.writeView(view);
        } catch (ConfigSyntaxException e) {
            eventBus.post(new ShowErrorEvent("Cannot write view",
                    "Cannot write view into config with syntax errors. Invalid config: " + e.getConfig()));
        }
    }

    /**
     * Only embeddable entities trigger work: first the attribute overrides of every embedded
     * attribute using this embeddable are rebuilt, then each entity in the project is offered the
     * refreshed embedded attributes.
     */
    private void refreshEmbeddedAttributes(Entity entity, ChangeSet params) {
        if (entity.isEmbeddable()) {
            // Rebuild attribute overrides of the embedded attributes
            rebuildAttributeOverrides(entity);

            // Refresh embedded attributes in entities that use this embeddable
            ArrayList removed = (ArrayList) params.getOldValue("attributes");
            ArrayList added = (ArrayList) params.getNewValue("attributes");

            for (Entity otherEntity : project.getEntities()) {
                copyEmbeddedAttributes(entity, otherEntity);
            }
        }
    }

    /**
     * Collects the non-id embedded attributes of otherEntity whose type has the embeddable's FQN
     * and regenerates their mapping; an entity with no such attribute gets no update and no event.
     */
    private void copyEmbeddedAttributes(Entity embeddableEntity, Entity otherEntity) {
        List<Attribute> refreshedEmbedded = new ArrayList<>();
        for (Attribute attribute : otherEntity.getAttributes()) {
            // The comparison is by FQN string, so it matches even when the attribute holds a
            // different TypeRef instance for the same class.
            if (attribute.isEmbedded() && !attribute.isId() &&
                    embeddableEntity.getFqn().equals(attribute.getType().getFqn())) {
                refreshedEmbedded.add(attribute);
            }
        }

        if (!refreshedEmbedded.isEmpty()) {
            mappingUpdater.updateAttributes(otherEntity, refreshedEmbedded);
            EntityChangeEvent ev = new EntityChangeEvent(otherEntity, this);
            eventBus.post(ev);
        }
    }

    /**
     * Scans every entity for non-id embedded attributes typed with this embeddable and rebuilds
     * each one's override map from the embeddable's current attributes.
     */
    private void rebuildAttributeOverrides(Entity entity) {
        List<Attribute> refreshedEmbedded = new ArrayList<>();
        for (Entity otherEntity : project.getEntities()) {
            for (Attribute attribute : otherEntity.getAttributes()) {
                if (attribute.isEmbedded() && !attribute.isId() &&
                        entity.getFqn().equals(attribute.getType().getFqn())) {
                    refreshedEmbedded.add(attribute);
                }
            }
        }

        // The new map is built from scratch in the embeddable's attribute order, so overrides for
        // attributes that were removed or are no longer persistent drop out.
        for (Attribute embeddedAttribute : refreshedEmbedded) {
            LinkedHashMap<String, String> newAttributeOverrides = new LinkedHashMap<>();
            // Example: existing {street: ADDR_STREET} on attribute homeAddress, embeddable
            // attributes street and zip; the result keeps ADDR_STREET for street and adds a
            // generated HOME_ADDRESS_ column name for zip.
            LinkedHashMap<String, String> attributeOverrides = embeddedAttribute.getAttributeOverrides();
            for (Attribute attr : entity.getAttributes()) {
                // An override names a column, so a nested embedded attribute gets none of its own.
                if (!attr.isPersistent() || attr.isEmbedded())
                    continue;
                String attrName = attr.getName();
                // An existing override is kept as is, so a column name set by hand survives the
                // rebuild.
                if (attributeOverrides.containsKey(attrName)) {
                    newAttributeOverrides.put(attrName, attributeOverrides.get(attrName));
                } else {
                    newAttributeOverrides.put(attrName, buildColumnName(embeddedAttribute.getName(), attr));
                }
            }

            // Only the model attribute is changed here; the mapping is regenerated later by
            // copyEmbeddedAttributes.
            embeddedAttribute.setAttributeOverrides(newAttributeOverrides);
        }
    }

    /**
     * Builds a column name for an attribute of an embeddable at top level, with no parent path and
     * no prefix.
     */
    private String buildColumnName(String propertyName, Attribute relatedProperty) {
        return buildEmbeddedColumnName(propertyName, relatedProperty, "", "");
    }

    /**
     * Returns an empty string when propertyName is null or empty. The prefix is the optional
     * propertyPrefix plus an underscore, followed by propertyName in constant case.
     */
    private String buildEmbeddedColumnName(String propertyName, Attribute relatedProperty, String parentPath, String propertyPrefix) {
        String result = "";
        if (Strings.isNullOrEmpty(propertyName))
            return result;

        String prefix = Strings.nullToEmpty(propertyPrefix);
        if (!prefix.isEmpty())
            prefix += "_";

        // Example: propertyName homeAddress and no prefix gives HOME_ADDRESS.
        prefix += toConstantCase(propertyName);

        String path = Strings.nullToEmpty(parentPath);
        if (!path.isEmpty())
            path += ".";

        path += relatedProperty.getName();

        // A plain attribute contributes its getClearValidColumnName(); an embedded one contributes
        // its own name in constant case, so nested geoPoint under homeAddress gives
        // HOME_ADDRESS_GEO_POINT.
        if (!relatedProperty.isEmbedded()) {
            result = prefix + "_" + relatedProperty.getClearValidColumnName();
        } else {
            result = prefix + "_" + toConstantCase(relatedProperty.getName());
        }
        return result;
    }

    /**
     * Guava CaseFormat turns lower camel into upper underscore: homeAddress becomes HOME_ADDRESS.
     */
    protected String toConstantCase(String text) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, text);
    }

    /**
     * Rewrites references to oldFqn in the entity's stored source text; the class name plus .java
     * is passed as the file name.
     */
    private void updateSourceFile(Entity entity, String oldFqn, ChangeSet params) {
        // Update the entity's .java source
        StringBuilder sb = new StringBuilder(entity.getSource());

        sourceWriter.replaceClassReference(sb, entity.getClassName() + ".java", oldFqn);

        entity.setSource(sb.toString());
    }

    /**
     * Two passes over entities that depend on the changed one: entities whose specific attributes
     * point at it get just those attributes regenerated, while the others get all their mappings
     * regenerated.
     */
    private void updateRelatedEntities(Entity entity, String oldFqn, ChangeSet params) {
        // Each entity in either pass also has its source rewritten for the old FQN and gets its
        // own change event.
        Map<Entity, List<Attribute>> entitiesToRefreshMappings = EntityHelper.findMappingsToRefresh(project, entity);
        for (Map.Entry<Entity, List<Attribute>> entry : entitiesToRefreshMappings.entrySet()) {
            Entity ent = entry.getKey();
            List<Attribute> attributes = entry.getValue();
            mappingUpdater.updateAttributes(ent, attributes);
            updateSourceFile(ent, oldFqn, params);
            EntityChangeEvent ev = new EntityChangeEvent(ent, this);
            eventBus.post(ev);
        }

        List<Entity> entitiesToRefresh = EntityHelper.findEntitiesToRefresh(project, entity);
        for (Entity ent : entitiesToRefresh) {
            mappingUpdater.updateMappings(ent);
            updateSourceFile(ent, oldFqn, params);
            EntityChangeEvent ev = new EntityChangeEvent(ent, this);
            eventBus.post(ev);
        }
    }

    /**
     * Moves each non-system view of the entity through the ViewWriter; system views are skipped.
     * The caller passes the old FQN as oldPackageName.
     */
    private void updateViewPackage(Entity entity, String oldPackageName) {
        // views
        for (View v : entity.getViews()) {
            if (!v.isSystem()) {
                viewStore.moveView(v, oldPackageName);
            }
        }
    }

    /**
     * The replacement _minimal view is created from the entity's current attributes right away,
     * but swapping it in is handed to a task run through app.accessSynchronously.
     */
    private void refreshMinimalView(Entity entity) {
        View minimalView = entity.findView("_minimal");
        if (minimalView == null) {
            throw new IllegalStateException("Entity must have a _minimal view");
        }
        View newMinimalView = viewFactory.createMinimalView(entity);
        app.accessSynchronously(new MinimalViewReplaceTask(this, minimalView, newMinimalView));
    }

    /**
     * Re-points every view of the entity whose parent name is currentView's name to newView's
     * name, and updates property view references in all of them.
     */
    private void replaceParentView(Entity entity, View currentView, View newView) {
        for (View view : entity.getViews()) {
            if (currentView.getName().equals(view.getParentName()))
                view.setParentName(newView.getName());
            for (ViewProperty property : view.getProperties()) {
                replaceViewReference(property, newView);
            }
        }
    }

    /**
     * Replaces any property view whose name matches newView's name with the newView object itself,
     * recursing through all sub-properties.
     */
    private void replaceViewReference(ViewProperty property, View newView) {
        if (property.getView() != null && newView.getName().equals(property.getView().getName()))
            property.setView(newView);
        for (ViewProperty subProp : property.getSubProperties()) {
            replaceViewReference(subProp, newView);
        }
    }

    /**
     * Handles a screen change in three steps: make sure the caption message exists, rename
     * menu-config keys after an id change, and copy messages from the ancestor screen when the
     * screen is new or its ancestor changed.
     */
    @Subscribe
    public void onScreenChanged(ScreenChangeEvent event) {
        ChangeSet params = event.getChanges();
        Screen screen = (Screen) event.getSubject();

        updateCaptionMessage(params, event, screen);

        updateMenuConfig(params, event, screen);

        // copy messages from ancestor screen
        Screen ancestorScreen = screen.getAncestorScreen();
        // Copying happens only when the ancestor uses a different, non-blank messages pack from
        // this screen; with the same pack the messages are already shared.
        if (event.isNew() || params.isChanged("ancestorRef")) {
            if (ancestorScreen != null && StringUtils.isNotBlank(screen.getMessagesPack()) &&
                    !Objects.equals(screen.getMessagesPack(), ancestorScreen.getMessagesPack())) {
                // Only the keys of the languages map are used; the default language is passed to
                // copyMessages as null, every other one by its key.
                Map<String, ?> messages = messageStore.getLanguages();
                for (String lang : messages.keySet()) {
                    messageStore.copyMessages(screen, ancestorScreen.getMessagesPack(), lang.equals("default") ? null : lang);
                }
            }
        }
    }

    /**
     * After a screen id change, moves the menu-config.<id> message to the new id in each module
     * named web, gui or desktop. New screens are skipped because they have no old key.
     */
    private void updateMenuConfig(ChangeSet params, ScreenChangeEvent event, Screen screen) {
        if (params.isChanged("id") && !event.isNew()) {
            for (Module module : project.getModules()) {
                if (Arrays.asList("web", "gui", "desktop").contains(module.getName())) {
                    String messagePack = messageStore.getMessagesPack(module);
                    // A blank messages pack ends the whole method, so modules later in the list
                    // are not visited.
                    if (StringUtils.isBlank(messagePack))
                        return;

                    String newKey = "menu-config." + params.getNewValue("id");
                    String oldKey = "menu-config." + params.getOldValue("id");
                    // Example: id changing from a to b moves menu-config.a to menu-config.b, but
                    // only when menu-config.a has a default value.
                    MessageBundle currentBundle = messageStore.getMessage(module, messagePack, oldKey);
                    String currentValue = currentBundle.getValues().get("default");
                    if (currentValue != null) {
                        messageStore.renameMessage(module, messagePack, oldKey, newKey, null);
                        messageStore.removeMessage(module, messagePack, oldKey);
                    }
                }
            }
        }
    }

    private void updateCaptionMessage(ChangeSet params, ScreenChangeEvent event, Screen screen) {
        InheritanceState inheritanceState = screen.getInheritanceMap().get("caption");
        String messagesPack = screen.getMessagesPack();
        if (inheritanceState != InheritanceState.INHERITED && (params.isChanged("messagesPack") || params.isChanged("caption") || event.isNew())) {
            if (!StringUtils.isBlank(messagesPack)) {
                String caption = screen.getCaption();
                if (!StringUtils.startsWith(caption, "msg://"))
                    return;

                String key = caption.substring("msg://".length());
                Module module = screen.getModule();
                MessageBundle bundle = messageStore.getMessage(module, messagesPack, key);
                String def = bundle.getValues().get("default");
                // An existing default is never overwritten; only a missing one is filled with the
                // caption MessageUtils derives from the screen id.
                if (def == null) {
                    // generate default message
                    bundle = new MessageBundle(key);
                    String screenId = screen.getId();
                    String captionMsg = MessageUtils.screenCaption(screenId, project);
                    bundle.getValues().put("default", captionMsg);
                    messageStore.putMessage(module, messagesPack, bundle);
                }
            }
        }
    }

    /**
     * Cleans up after an entity removal: its messages, its views in the ViewWriter, attributes in
     * other entities typed with it, screens found for it and REST queries on it.
     */
    @Subscribe
    public void onEntityRemoved(EntityRemovedEvent event) {
        Entity entity = (Entity) event.getSubject();
        removeEntityMessages(entity);
        refreshViews(entity);
        removeAttributesOfType(entity);
        removeScreens(entity);
        removeRestQueries(entity);
    }

    /**
     * The matching queries are collected first and removed afterwards, because changing the
     * project's collection while streaming over it is not allowed; each removed query then gets a
     * RestQueryRemovedEvent.
     */
    private void removeRestQueries(Entity entity) {
        Set<RestQuery> removed = project.getRestQueries().stream()
                .filter(q -> ObjectUtils.equals(q.getEntity(), entity))
                .collect(Collectors.toSet());
        project.getRestQueries().removeAll(removed);
        removed.forEach(query -> eventBus.post(new RestQueryRemovedEvent(query, this)));
    }

    /**
     * For each screen found for the entity, a project-level ScreenRemoveEvent is built before the
     * removal and published after the screen is dropped and its ScreenRemovedEvent is posted.
     */
    private void removeScreens(Entity entity) {
        List<Screen> screens = ScreenFinder.findScreens(project, entity);
        for (Screen scr : screens) {
            ScreenRemoveEvent screenRemoveEvent = new ScreenRemoveEvent(project, this);
            project.getScreens().remove(scr);
            eventBus.post(new ScreenRemovedEvent(scr, this));
            screenRemoveEvent.publish(eventBus);
        }
    }

    /**
     * The subject is cast to EnumDescriptor. All messages in the global module under its package
     * whose keys start with ClassName. are removed, leaving the bare class key.
     */
    @Subscribe
    public void onClassChanged(ClassChangeEvent event) {
        Module module = project.getModule(GlobalModule.class);
        String packagePrefix = ((EnumDescriptor) event.getSubject()).getPackageName();
        String classFqn = ((EnumDescriptor) event.getSubject()).getClassName();
        messageStore.removeMessagesWithPrefix(module, packagePrefix, classFqn + ".");
    }

    /**
     * Removes the bean's listener registration, under its current name and FQN, from every entity
     * that uses it and posts a change event for each.
     */
    @Subscribe
    public void onBeanRemoved(BeanRemovedEvent event) {
        EntityListener bean = (EntityListener) event.getSubject();
        LinkedHashSet<Entity> entities = ListenerUsageFinder.findEntities(project, bean);
        for (Entity entity : entities) {
            mappingUpdater.removeListener(entity, bean.getBeanName(), bean.getFqn());
            saveEntity(entity);
        }
    }

    /**
     * Drops from every entity the attributes whose type is the removed entity, regenerates that
     * entity's source, posts its change event and then refreshes the views that used those
     * attributes.
     */
    private void removeAttributesOfType(Entity entity) {
        List<Attribute> processedAttributes = new ArrayList<>();
        for (Entity ent : project.getEntities()) {
            // The list is reused and cleared per entity, so only the current entity's attributes
            // are removed and refreshed.
            processedAttributes.clear();
            for (Attribute attr : ent.getAttributes()) {
                if (entity.equals(attr.getType())) {
                    processedAttributes.add(attr);
                }
            }
            if (!processedAttributes.isEmpty()) {
                ent.getAttributes().removeAll(processedAttributes);
                StringBuilder sb = new StringBuilder(ent.getSource());
                mappingUpdater.writeSource(sb, ent);
                ent.setSource(sb.toString());
                saveEntity(ent);
                for (Attribute attr : processedAttributes) {
                    refreshViewsForAttribute(attr, ent);
                }
            }
        }
    }

    /**
     * Removes a deleted view from the ViewWriter's store; events whose origin is a
     * ViewRemovalOrigin are ignored.
     */
    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        if (event.getOrigin() instanceof ViewRemovalOrigin) {
            return;
        }
        View view = event.getView();
        viewStore.removeView(view);
    }

    /**
     * On a rename of an existing view, screens and other views that point at the old name are
     * updated; the rename task and the general change task run only when the event was not sent by
     * a ViewWriter.
     */
    @Subscribe
    public void onViewChanged(ViewChangeEvent event) {
        ChangeSet params = event.getChanges();
        View view = (View) event.getSubject();

        if (params.isChanged("name") && !event.isNew()) {
            String newViewName = (String)params.getNewValue("name");
            String oldViewName = (String)params.getOldValue("name");
            if (!(event.getSender() instanceof ViewWriter)) {
                Entity e = view.getEntity();

                app.accessSynchronously(new ViewRenameTask(this, e, oldViewName, newViewName));
            }

            // Screen datasources and other views' properties are updated for every rename, whoever
            // sent the event.
            renameViewReferences(oldViewName, newViewName);
            updatePropertyReferences(view, oldViewName);
        }

        if (!(event.getSender() instanceof ViewWriter)) {
            app.accessSynchronously(new ViewChangeTask(this, event, view, params));
        }
    }

    /**
     * Pushes a created or edited REST query into RestQueryService, picking create or update from
     * isNew; events sent by RestQueryService itself are ignored.
     */
    @Subscribe
    public void onRestQueryChanged(RestQueryChangeEvent event) {
        ChangeSet params = event.getChanges();
        RestQuery restQuery = (RestQuery) event.getSubject();

        if (!(event.getSender() instanceof RestQueryService)) {
            app.accessSynchronously(() -> {
                if (event.isNew()) {
                    restQueryService.create(restQuery);
                } else {
                    restQueryService.update(restQuery, params);
                }
            });
        }
    }

    /**
     * Removes the query from RestQueryService unless the event's origin is that service.
     */
    @Subscribe
    public void onRestQueryRemoved(RestQueryRemovedEvent event) {
        if (event.getOrigin() instanceof RestQueryService) {
            return;
        }
        RestQuery restQuery = event.getRestQuery();
        restQueryService.remove(restQuery);
    }

    /**
     * Hands data-source edits to DataSourceService unless the service itself sent the event.
     */
    @Subscribe
    public void onRestDataSourceChanged(RestDataSourceChangeEvent event) {
        RestDataSource ds = (RestDataSource) event.getSubject();
        ChangeSet params = event.getChanges();
        if (!(event.getSender() instanceof DataSourceService)) {
            app.accessSynchronously(() -> dataSourceService.update(ds, params));
        }
    }

    /**
     * Rewrites datasources in every screen whose entity class name equals oldFqn, then regenerates
     * the screen XML and posts one change event per changed screen.
     */
    private void renameEntityClassReferences(String oldFqn, String newFqn) {
        for (Screen screen : project.getScreens()) {
            boolean processed = false;
            ScreenChangeEvent scrEvent = null;
            for (PropertiesHolder ds : screen.getAllDatasources()) {
                if (oldFqn.equals(ds.getEntityClassName())) {
                    processed = true;
                    // One event per screen, created lazily before the first datasource edit, so
                    // the screen state before the rename can be compared on detectChanges.
                    if (scrEvent == null) {
                        scrEvent = new ScreenChangeEvent(screen, this);
                    }
                    ds.setEntityClassName(newFqn);
                }
            }
            // The XML is rebuilt from the model and reprocessed before detectChanges, so the event
            // reflects the final screen.
            if (processed) {
                xmlProcessor.updateXml(screen);
                screen.setProcessedXml(xmlProcessor.process(screen));
                scrEvent.detectChanges();
                eventBus.post(scrEvent);
            }
        }
    }

    /**
     * Finds screens with a datasource whose entity is, or references, the attribute's entity and
     * renames the attribute's components there.
     */
    private void renameAttributeInScreens(AttributeChangeEvent event) {
        ChangeSet params = event.getChanges();
        Attribute attribute = (Attribute) event.getSubject();
        // renamed is a copy carrying the old name, and the old mapping type if that changed too,
        // because the screen XML still holds components bound to the old attribute.
        Attribute renamed = new Attribute().copyFrom(attribute);
        renamed.setName((String) params.getOldValue("name"));
        if (params.isChanged("mappingType")) {
            renamed.setMappingType((AttributeKind) params.getOldValue("mappingType"));
        }
        Entity entity = event.getEntity();
        for (Screen screen : project.getScreens()) {
            for (PropertiesHolder ds : screen.getDatasources()) {
                Entity dsEntity = ds.getEntity();
                if (dsEntity == null && ds.getEntityClassName() != null) {
                    dsEntity = project.findEntity(ds.getEntityClassName());
                }
                // A datasource holding only a class name is resolved through project.findEntity
                // before the check.
                if (dsEntity != null && referencesEntity(dsEntity, entity)) {
                    renameAttributeInScreen(entity, attribute, renamed, screen);
                    // The first matching datasource is enough: the whole screen is rewritten once
                    // and its remaining datasources are not checked.
                    break;
                }
            }
        }
    }

    /**
     * True when dsEntity has a class attribute typed with entity, or when both have the same FQN.
     */
    private boolean referencesEntity(Entity dsEntity, Entity entity) {
        for (Attribute attribute : dsEntity.getAllAttributes()) {
            if (attribute.isClass() && attribute.getType().equals(entity)) {
                return true;
            }
        }

        return dsEntity.getFqn().equals(entity.getFqn());
    }

    /**
     * Locates components bound to the old attribute, rewrites their property or id in a parsed
     * copy of the screen XML, then stores the XML, reprocesses it and posts a change event; no
     * components means no change and no event.
     */
    private void renameAttributeInScreen(Entity entity, Attribute attribute, Attribute renamed, Screen screen) {
        List<ComponentDescriptor> components = componentResolver.findComponents(entity, renamed, screen);
        if (components.isEmpty())
            return;

        Document doc = XmlUtils.parse(screen.getXml());
        for (ComponentDescriptor component : components) {
            for (Element element : componentResolver.findElements(renamed, component, doc)) {
                // Grid elements carry the path in their property attribute; any other element with
                // an id gets its id rewritten instead.
                if ("grid".equals(component.getType()) && element.getAttributeNode("property") != null) {
                    element.setAttribute("property",
                            replacePathPrefix(element.getAttribute("property"), attribute.getName(), component.getScope()));
                } else if (element.getAttributeNode("id") != null) {
                    element.setAttribute("id",
                            replacePathPrefix(element.getAttribute("id"), attribute.getName(), component.getScope()));
                }
            }
        }

        // Built before setXml so that detectChanges compares against the XML as it was.
        ScreenChangeEvent scrEvent = new ScreenChangeEvent(screen, this);
        screen.setXml(XmlUtils.toXml(doc, project));
        screen.setProcessedXml(xmlProcessor.process(screen));
        scrEvent.detectChanges();
        eventBus.post(scrEvent);
    }

    /**
     * Swaps the first path segment of origPath for newName, keeping the scope's leading segment
     * and the path tail.
     */
    private String replacePathPrefix(String origPath, String newName, @Nullable String scope) {
        String result = newName;
        boolean startsWithScope = false;
        // A scope with a dot at index 1 or later gives a leading segment: scope ds.items makes the
        // result start with ds.
        if (scope != null) {
            int ind = scope.indexOf('.');
            if (ind > 0) {
                startsWithScope = true;
                String prefix = scope.substring(0, ind + 1);
                result = prefix + result;
            }
        }

        // Example with scope ds.items: ds.oldName.city becomes ds.newName.city. Without scope:
        // oldName.city becomes newName.city and oldName becomes newName.
        int ind = origPath.indexOf('.');
        if (ind > 0) {
            // With a scope the first two segments of origPath are replaced; if there is no second
            // dot the tail is empty, so ds.oldName becomes ds.newName.
            if (startsWithScope) {
                int ind1 = origPath.indexOf('.', ind + 1);
                if (ind1 != -1) {
                    result += origPath.substring(ind1);
                }
            } else {
                result += origPath.substring(ind);
            }
        }
        return result;
    }

    /**
     * Same pattern as renameEntityClassReferences, but matching datasource view names against the
     * old view name.
     */
    private void renameViewReferences(String oldViewFqn, String newViewFqn) {
        for (Screen screen : project.getScreens()) {
            boolean processed = false;
            ScreenChangeEvent scrEvent = null;
            for (PropertiesHolder ds : screen.getAllDatasources()) {
                if (oldViewFqn.equals(ds.getViewName())) {
                    processed = true;
                    if (scrEvent == null) {
                        scrEvent = new ScreenChangeEvent(screen, this);
                    }
                    ds.setViewName(newViewFqn);
                }
            }
            if (processed) {
                xmlProcessor.updateXml(screen);
                screen.setProcessedXml(xmlProcessor.process(screen));
                scrEvent.detectChanges();
                eventBus.post(scrEvent);
            }
        }
    }

    /**
     * Updates other views whose properties, at any depth, point at the renamed view through the
     * view's entity and the old name.
     */
    private void updatePropertyReferences(View view, String oldViewName) {
        for (View otherView : project.getAllViews(true)) {
            if (otherView.equals(view))
                continue;
            // The view itself is skipped; only views with at least one match are cloned and
            // edited.
            boolean viewChanged = otherView.getProperties().stream()
                    .anyMatch(p -> hasViewReference(p, view.getEntity(), oldViewName));
            if (viewChanged) {
                ViewChangeEvent event = new ViewChangeEvent(otherView, this);
                // The rename is applied to a clone, copied back into otherView and written from
                // the clone, so the event created earlier sees the difference on detectChanges.
                View clonedView = new View().copyFrom(otherView);
                for (ViewProperty p : clonedView.getProperties()) {
                    renameViewReference(p, view.getEntity(), oldViewName, view.getName());
                }
                otherView.copyFrom(clonedView);
                event.detectChanges();
                // Nothing is written when detectChanges finds no difference.
                if (event.hasChanges()) {
                    try {
                        viewStore.writeView(clonedView);
                    } catch (ConfigSyntaxException e) {
                        eventBus.post(new ShowErrorEvent("Cannot write view",
                                "Cannot write view into config with syntax errors. Invalid config: " + e.getConfig()));
                    }
                }
            }
        }
    }

    /**
     * Matches a property with a non-null entity equal to entity and a non-empty view name equal to
     * oldViewName, searching sub-properties depth first.
     */
    private boolean hasViewReference(ViewProperty property, Entity entity, String oldViewName) {
        if (property.getEntity() != null && !Strings.isNullOrEmpty(property.getViewName()) &&
                property.getEntity().equals(entity) && property.getViewName().equals(oldViewName)) {
            return true;
        }
        for (ViewProperty p : property.getSubProperties()) {
            if (hasViewReference(p, entity, oldViewName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same match as hasViewReference, but renames every match in the whole tree
     * instead of stopping at the first.
     */
    private void renameViewReference(ViewProperty property, Entity entity, String oldViewName, String newViewName) {
        if (property.getEntity() != null && !Strings.isNullOrEmpty(property.getViewName()) &&
                property.getEntity().equals(entity) && property.getViewName().equals(oldViewName)) {
            property.setViewName(newViewName);
        }
        for (ViewProperty p : property.getSubProperties()) {
            renameViewReference(p, entity, oldViewName, newViewName);
        }
    }

    @Subscribe
    public void onEmptyEvent(EmptyEvent event) {
        // nop
    }

    /**
     * Removes every view of the entity from the ViewWriter's store; the entity's in-memory list of
     * views is not changed.
     */
    private void refreshViews(Entity entity) {
        for (View view : entity.getViews()) {
            viewStore.removeView(view);
        }
    }

    /**
     * Renames one property of a view and, for class properties, the matching properties in its
     * sub-tree; each rename writes the whole view right away.
     */
    final void renameProperty(View view, ViewProperty viewProperty, ViewProperty parentProperty, Entity entity, String oldAttrName, String newAttrName) {
        // A root property matches when the view belongs to the entity and the property has the old
        // attribute name.
        boolean renameRootViewProperty = parentProperty == null && entity.equals(view.getEntity()) &&
                oldAttrName.equals(viewProperty.getName());

        // A nested property matches when its parent's entity has the entity's name, so a reference
        // path in another entity's view is renamed too.
        boolean renameNestedViewProperty = parentProperty != null && parentProperty.getEntity() != null &&
                entity.getName().equals(parentProperty.getEntity().getName()) && viewProperty.getName().equals(oldAttrName);

        if (renameRootViewProperty || renameNestedViewProperty) {
            viewProperty.setName(newAttrName);
            try {
                viewStore.writeView(view);
            } catch (ConfigSyntaxException e) {
                eventBus.post(new ShowErrorEvent("Cannot write view",
                        "Cannot write view into config with syntax errors. Invalid config: " + e.getConfig()));
            }

        }
        // Only class properties are descended into; plain properties have no sub-properties to
        // check.
        if (viewProperty.isClass()) {
            for (ViewProperty childViewProperty : viewProperty.getSubProperties()) {
                renameProperty(view, childViewProperty, viewProperty, entity, oldAttrName, newAttrName);
            }
        }
    }

    /**
     * Collects the names of the attributes that getAddedAttributes returns.
     */
    private List<String> getNewAttributeNames(List<Attribute> oldAttributes, List<Attribute> newAttributes) {
        List<String> newAttributeNames = new LinkedList<>();
        for (Attribute attribute : getAddedAttributes(oldAttributes, newAttributes)) {
            newAttributeNames.add(attribute.getName());
        }
        return newAttributeNames;
    }

    /**
     * Returns the attributes of the first list whose names are not among the second list's names.
     */
    private List<Attribute> getAddedAttributes(List<Attribute> oldAttributes, List<Attribute> newAttributes) {
        List<String> oldAttributeNames = getAttributeNames(newAttributes);

        List<Attribute> addedAttributes = new ArrayList<>();

        for (Attribute attribute : oldAttributes) {
            if (!oldAttributeNames.contains(attribute.getName())) {
                addedAttributes.add(attribute);
            }
        }

        return addedAttributes;
    }

    /**
     * Returns the names from the second list that are not among the first list's names, keeping
     * the second list's order.
     */
    private List<String> getRemovedAttributeNames(List<Attribute> oldAttributes, List<Attribute> newAttributes) {
        List<String> oldAttributeNames = getAttributeNames(oldAttributes);
        List<String> newAttributeNames = getAttributeNames(newAttributes);

        List<String> removedAttributeNames = new LinkedList<>();

        for (String attribute : newAttributeNames) {
            if (!oldAttributeNames.contains(attribute)) {
                removedAttributeNames.add(attribute);
            }
        }

        return removedAttributeNames;
    }

    private List<String> getAttributeNames(List<Attribute> attributes) {
        List<String> oldAttributeNames = new LinkedList<>();
        for (Attribute attribute : attributes) {
            oldAttributeNames.add(attribute.getName());
        }
        return oldAttributeNames;
    }

    /**
     * Removes the message keyed ClassName.attributeName from the entity's package in its module.
     */
    private void removeAttributeMessages(Entity entity, Attribute attribute) {
        Module module = entity.getModule();
        String packageName = entity.getPackageName();
        String key = entity.getClassName() + "." + attribute.getName();
        messageStore.removeMessage(module, packageName, key);
    }

    /**
     * Removes the caption under the bare class name and every key starting with ClassName., which
     * covers all attribute captions.
     */
    private void removeEntityMessages(Entity entity) {
        Module module = entity.getModule();
        String packageName = entity.getPackageName();
        String className = entity.getClassName();
        messageStore.removeMessage(module, packageName, className);
        messageStore.removeMessagesWithPrefix(module, packageName, className + ".");
    }

    /**
     * Handles enum edits: messages for values no longer present, messages after a class rename,
     * and mappings after an id type change of an existing enum.
     */
    @Subscribe
    public void onEnumChanged(EnumChangeEvent event) {
        ChangeSet params = event.getChanges();
        EnumDescriptor enumDescriptor = (EnumDescriptor) event.getSubject();

        if (params.isChanged("values")) {
            addMissingEnumValues(enumDescriptor, (List<EnumValue>) params.getOldValue("values"));
        }
        if (params.isChanged("className")) {
            updateEnumMessages(enumDescriptor, (String) params.getOldValue("className"));
        }
        if (!event.isNew() && params.isChanged("type")) {
            updateEnumTypeReferences((EnumIdType)params.getOldValue("type"), enumDescriptor);
        }
    }

    /**
     * Regenerates the mapping of every enum attribute typed with this enum, one change event per
     * affected entity.
     */
    private void updateEnumTypeReferences(EnumIdType oldType, EnumDescriptor enumDescriptor) {
        for (Entity entity : project.getEntities()) {
            List<Attribute> processedAttributes = new ArrayList<>();
            for (Attribute attribute : entity.getAttributes()) {
                if (attribute.isEnum() && enumDescriptor.getFqn().equals(attribute.getType().getFqn())) {
                    processedAttributes.add(attribute);
                }
            }

            if (!processedAttributes.isEmpty()) {
                mappingUpdater.updateAttributes(entity, processedAttributes);
                EntityChangeEvent ev = new EntityChangeEvent(entity, this);
                eventBus.post(ev);
            }
        }
    }

    /**
     * Walks the old values list and, for each value the descriptor no longer holds, calls
     * addEnumValueMessage.
     */
    private void addMissingEnumValues(EnumDescriptor enumDescriptor, List<EnumValue> addedValues) {
        List<EnumValue> ev = enumDescriptor.getValues();
        for (EnumValue val : addedValues) {
            if (enumDescriptor.findValue(val.getName()) == null) {
                addEnumValueMessage(enumDescriptor, val);
            }
        }
    }

    /**
     * Removes the message ClassName.valueName from the enum's package in the global module.
     */
    private void addEnumValueMessage(EnumDescriptor enumDescriptor, EnumValue val) {
        Module module = project.getModule(GlobalModule.class);
        String packageName = enumDescriptor.getPackageName();
        String key = enumDescriptor.getClassName() + "." + val.getName();
        messageStore.removeMessage(module, packageName, key);
    }

    /**
     * Moves the entity's caption and its ClassName.* messages from the old package to the new one;
     * a null old package does nothing.
     */
    private void updateMessagesPackage(Entity entity, String packagePrefix) {
        if (packagePrefix == null) {
            return;
        }
        Module module = entity.getModule();
        String newPackageName = entity.getPackageName();
        String className = entity.getClassName();
        // Other classes' messages in the same package are not moved.
        TreeMap<String, MessageBundle> bundles = messageStore.getMessages(module, packagePrefix);

        // Firstly copy properties
        TreeMap<String, MessageBundle> refPropertyBundles = new TreeMap<>();
        // Matching keys are gathered into a separate map first and moved afterwards, so the loop
        // does not depend on the map messageStore returned.
        for (String key : bundles.keySet()) {
            // Only for class properties
            if (key.equals(className) || key.startsWith(className + ".")) {
                refPropertyBundles.put(key, bundles.get(key));
            }
        }

        // Each bundle is put under the new package with its key unchanged.
        for (String key : refPropertyBundles.keySet()) {
            messageStore.removeMessage(module, packagePrefix, key);
            messageStore.putMessage(module, newPackageName, refPropertyBundles.get(key));
        }
    }

    /**
     * After a class rename, moves the class caption and attribute captions to the new class name
     * within the package.
     */
    private void updatePackageMessages(Entity entity, String oldClassFqn, ChangeSet params) {
        String packageName;
        // If the package changed in the same edit, the old package is used, because
        // onEntityChanged handles the class rename before the package move.
        if (params.isChanged("packageName")) {
            packageName = (String) params.getOldValue("packageName");
        } else {
            packageName = entity.getPackageName();
        }
        if (packageName == null) {
            return;
        }
        Module module = entity.getModule();
        // Example: Customer renamed to Client moves the Customer key to Client and, per attribute,
        // Customer.name to Client.name.
        copyDefaultMessage(module, packageName, oldClassFqn, entity.getClassName());
        TypeRef newRef = new RelocatedTypeRef(this, packageName, entity);
        for (Attribute attr : entity.getAttributes()) {
            updateAttributeMessages(newRef, oldClassFqn, attr.getName(), module, false);
        }
    }

    /**
     * Renames the caption of each enum value from the old class name to the new one in the global
     * module; identOnly lowercases any generated default.
     */
    private void updateEnumMessages(EnumDescriptor enumDescriptor, String oldFqn) {
        Module module = project.getModule(GlobalModule.class);
        String packageName = enumDescriptor.getPackageName();
        String className = enumDescriptor.getClassName();
        for (EnumValue val : enumDescriptor.getValues()) {
            updateAttributeMessages(enumDescriptor, oldFqn, val.getName(), module, true);
        }
    }

    /**
     * Moves the attribute caption from oldClassName.attr to the new class name within one package.
     * If old and new both exist, the old one is just removed; if only the old exists, it is
     * renamed. If neither exists, a default is generated.
     */
    private void updateAttributeMessages(TypeRef typeRef, String oldClassName, String attributeName, Module module, boolean identOnly) {
        String packageName = typeRef.getPackageName();
        String oldKey = oldClassName + "." + attributeName;
        String newKey = (typeRef.getClassName() + "." + attributeName);
        MessageBundle oldBundle = messageStore.getMessage(module, packageName, oldKey);
        MessageBundle newBundle = messageStore.getMessage(module, packageName, newKey);

        // An existing value under the new key is never overwritten: the old key is always dropped
        // and the new one kept.
        if (oldBundle.getValues().get("default") != null) {
            if (newBundle.getValues().get("default") == null) {
                // rename
                messageStore.renameMessage(module, packageName, oldKey, newKey, null);
            }
            messageStore.removeMessage(module, packageName, oldKey);
        } else if (newBundle.getValues().get("default") == null) {
            // generate default message
            String key = typeRef.getClassName() + "." + attributeName;
            // With identOnly the name is lowercased first, so enum value ACTIVE is turned into a
            // caption from active.
            putDefaultMessage(module, typeRef.getPackageName(), key, identOnly ? attributeName.toLowerCase() : attributeName, true);
        }
    }

    /**
     * Moves the class caption from oldKey to newKey, using MessageUtils.defaultCaption for newKey
     * as the fallback. If newKey already has a default value, both keys are left as they are.
     */
    private void copyDefaultMessage(Module module, String packageName, String oldKey, String newKey) {
        MessageBundle oldBundle = messageStore.getMessage(module, packageName, newKey);
        // Despite its name, oldBundle is looked up by newKey.
        if (oldBundle.getValues().get("default") == null) {
            if (newKey != null) {
                messageStore.renameMessage(module, packageName, oldKey, newKey, MessageUtils.defaultCaption(newKey));
            }
            messageStore.removeMessage(module, packageName, oldKey);
        }
    }

    /**
     * A new enum value gets a default caption from its lowercased name; a renamed value has its
     * caption moved to the new key.
     */
    @Subscribe
    public void onEnumValueChanged(EnumValueChangeEvent event) {
        ChangeSet params = event.getChanges();

        // Example: adding ACTIVE to Status creates Status.ACTIVE in the global module, only if no
        // default exists yet.
        if (event.isNew()) {
            // New value
            EnumDescriptor ed = event.getEnumDescriptor();
            String attrName = ((EnumValue) event.getSubject()).getName();
            String key = ed.getClassName() + "." + attrName;
            putDefaultMessage(project.getModule(GlobalModule.class), ed.getPackageName(), key,
                    attrName.toLowerCase(), true);
        } else if (params.isChanged("name")) {
            String oldName = (String) params.getOldValue("name");
            String newName = (String) params.getNewValue("name");
            renameAttributeMessages(event.getEnumDescriptor(), oldName, newName, project.getModule(GlobalModule.class));
        }
    }

    /**
     * The branches form one chain: a type change is handled only when the name did not change, and
     * a join table change only when neither the name nor the type did.
     */
    @Subscribe
    public void onAttributeChanged(AttributeChangeEvent event) {
        ChangeSet params = event.getChanges();
        // A new attribute gets a default caption; if its name was also set in the event, inverse
        // mappedBy and related meta properties are updated.
        if (event.isNew()) {
            updateEntityMessages(event.getEntity(), (NamedEntity) event.getSubject());
            if (params.isChanged("name")) {
                updateAttributeDescription(event);
            }
        } else if (params.isChanged("name")) {
            String oldName = (String) params.getOldValue("name");
            String newName = (String) params.getNewValue("name");
            renameEntityAttributeMessages(event.getEntity(), (NamedEntity) event.getSubject(),
                    oldName, newName);

            // A rename schedules an AttributeRenameTask for every non-system view of every entity,
            // not just the attribute's own entity; each task runs through app.accessSynchronously.
            for (Entity entity : project.getEntities()) {
                for (View view : entity.getViews()) {
                    if (view.isSystem()) {
                        continue;
                    }
                    app.accessSynchronously(new AttributeRenameTask(this, view, event, oldName, newName));
                }
            }
            updateAttributeDescription(event);
            renameAttributeInScreens(event);
        } else if (params.isChanged("type")) {
            // The old type from the ChangeSet is passed as the second argument.
            Entity relatedEntity = event.getEntity();
            updateAttributeType((Attribute) event.getSubject(), (TypeRef) params.getOldValue("type"), relatedEntity);

        } else if (params.isChanged("joinTable")) {
            updateJoinTable(event);
        }
    }

    /**
     * Resets the view properties that use the attribute after a type change; the attribute's
     * current type is held in the local oldType.
     */
    private void updateAttributeType(Attribute attr, TypeRef newType, Entity relatedEntity) {
        TypeRef oldType = attr.getType();

        // Search related view properties
        boolean newTypeSimple = (newType instanceof DataType || newType instanceof EnumDescriptor);
        // Nothing is done when both the passed type and the attribute's current type are DataType
        // or EnumDescriptor, because both are plain values and no view property changes.
        boolean currTypeAssociation = (oldType instanceof DataType || oldType instanceof EnumDescriptor);
        if (newTypeSimple && currTypeAssociation)
            return;

        // Without any view property bound to the attribute, there is nothing to reset or save.
        List<CommittedViewProperty> committedViewProperties = ViewPropertyFinder.findViewProperties(attr, relatedEntity, project);

        if (committedViewProperties.isEmpty()) {
            // Nothing to change
            return;
        }

        // Each view is saved once, however many of its properties changed.
        List<View> changedViews = new ArrayList<>();
        for (CommittedViewProperty committedViewProperty : committedViewProperties) {
            ViewProperty viewProperty = committedViewProperty.getProperty();

            // Reset the view property to a plain attribute
            viewProperty.getSubProperties().clear();
            viewProperty.setViewName(null);
            viewProperty.setView(null);
            viewProperty.setEntity(null);
            viewProperty.setClass(false);

            // When the attribute's current type is an entity, the property is pointed at that
            // entity's _minimal view as a class property; without a _minimal view the property is
            // refreshed under the project's app lock.
            if (oldType instanceof Entity) {
                View minimalView = ((Entity) oldType).findView("_minimal");
                if (minimalView == null) {
                    committedViewProperty.refresh(project.getAppLock());
                } else {
                    viewProperty.setEntity((Entity) oldType);
                    viewProperty.setView(minimalView);
                    viewProperty.setClass(true);
                }
            }
            if (!changedViews.contains(committedViewProperty.getView())) {
                changedViews.add(committedViewProperty.getView());
            }
        }

        // Save views
        for (View changedView : changedViews) {
            // Each write is guarded by writeView, so one config with syntax errors shows an error
            // without stopping the other views.
            writeView(changedView);
        }
    }

    /**
     * For an owning many-to-many attribute with a join table, mirrors the new join table onto the
     * owning inverse attribute on the other entity.
     */
    private void updateJoinTable(AttributeChangeEvent event) {
        Attribute attr = (Attribute) event.getSubject();
        // The precondition rules out attributes that are not many-to-many, not typed with an
        // entity, use JoinTable.NONE or do not own the association.
        if (attr.getCardinality() == Cardinality.MANY_TO_MANY &&
                (attr.getType() instanceof Entity) &&
                attr.getJoinTable() != JoinTable.NONE && attr.isOwner()) {
            Entity entity = event.getEntity();
            // The inverse is searched using a copy with the old join table, because the inverse
            // still matches the association as it was before the edit.
            Attribute target = new Attribute(attr);
            ChangeSet p = event.getChanges();
            target.setJoinTable((JoinTable) p.getOldValue("joinTable"));

            Attribute inverse = EntityHelper.findInverseAttribute(entity, target, Cardinality.MANY_TO_MANY);
            if (inverse != null && inverse.isOwner()) {
                // Columns are swapped for the other side: a join table (T, A_ID, B_ID) on this
                // attribute becomes (T, B_ID, A_ID) on the inverse.
                inverse.setJoinTable(new JoinTable(attr.getJoinTable().getName(),
                        attr.getJoinTable().getInverseJoinColumn(), attr.getJoinTable().getJoinColumn()));
                Entity inverseEntity = (Entity) attr.getType();
                mappingUpdater.updateAttributes(inverseEntity, Collections.singletonList(inverse));
                saveEntity(inverseEntity);
            }
        }
    }

    /**
     * For a pure rename, with type and cardinality unchanged, updates mappedBy on the inverse
     * attribute; related meta properties are updated in every case.
     */
    private void updateAttributeDescription(AttributeChangeEvent event) {
        ChangeSet params = event.getChanges();
        Entity entity = event.getEntity();
        if (params.isChanged("name") && !params.isChanged("type") && !params.isChanged("cardinality")) {
            MetaPropertyHelper metaPropertyHelper = app.getBean(MetaPropertyHelper.class);
            // find the attribute on the other side of the association
            Attribute attribute = (Attribute) event.getSubject();
            Attribute renamed = new Attribute().copyFrom(attribute);
            renamed.setName((String) params.getOldValue("name"));
            // The inverse is looked up using a copy with the old name, as the other side's
            // mappedBy still holds it; a null pair or blank mappedBy means no change.
            Pair<Entity, Attribute> pair = metaPropertyHelper.findInverse(entity, renamed);
            if (pair != null && StringUtils.isNotBlank(pair.second.getMappedBy())) {
                pair.second.setMappedBy((String) params.getNewValue("name"));
                mappingUpdater.updateAttributes(pair.first, Collections.singletonList(pair.second));
                EntityChangeEvent ev = new EntityChangeEvent(pair.first, this);
                eventBus.post(ev);
            }
        }

        // Called for all events; the method itself returns unless the name changed.
        updateMetaPropertyRelatedProperties(params, entity);
    }

    /**
     * Replaces the old attribute name in every attribute's meta property related properties, then
     * regenerates those attributes' mappings.
     */
    private void updateMetaPropertyRelatedProperties(ChangeSet params, Entity entity) {
        // meta properties linked with meta property
        if (!params.isChanged("name")) {
            return;
        }

        String name = (String) params.getOldValue("name");
        if (StringUtils.isBlank(name))
            return;

        // A blank old name returns above, so a new attribute with no previous name changes nothing
        // here.
        List<Attribute> processedAttributes = new ArrayList<>();

        String newName = (String) params.getNewValue("name");
        for (Attribute attr : entity.getAttributes()) {
            // Example: renaming firstName to givenName turns {firstName, lastName} into
            // {givenName, lastName}; a LinkedHashSet keeps the original order.
            if (attr.getMetaPropertyRelatedProperties().contains(name)) {
                Set<String> updatedRelatedProperties = new LinkedHashSet<>();
                for (String relatedProperty : attr.getMetaPropertyRelatedProperties()) {
                    if (name.equals(relatedProperty)) {
                        updatedRelatedProperties.add(newName);
                    } else {
                        updatedRelatedProperties.add(relatedProperty);
                    }
                }
                attr.setMetaPropertyRelatedProperties(updatedRelatedProperties);
                processedAttributes.add(attr);
            }
        }

        // One mapping update and one change event for the entity, only when at least one attribute
        // changed.
        if (!processedAttributes.isEmpty()) {
            mappingUpdater.updateAttributes(entity, processedAttributes);
            EntityChangeEvent ev = new EntityChangeEvent(entity, this);
            eventBus.post(ev);
        }
    }

    /**
     * Same rules as updateAttributeMessages, but the class stays the same and only the attribute
     * name changes.
     */
    private void renameAttributeMessages(TypeRef typeRef, String oldAttrName,
                                         String newAttrName, Module module) {
        String packageName = typeRef.getPackageName();
        String oldKey = typeRef.getClassName() + "." + oldAttrName;
        String newKey = (typeRef.getClassName() + "." + newAttrName);
        MessageBundle oldBundle = messageStore.getMessage(module, packageName, oldKey);
        MessageBundle newBundle = messageStore.getMessage(module, packageName, newKey);

        // Example: rename name to title moves Customer.name to Customer.title unless
        // Customer.title already has a value, then removes Customer.name.
        if (oldBundle.getValues().get("default") != null) {
            if (newBundle.getValues().get("default") == null) {
                // rename
                messageStore.renameMessage(module, packageName, oldKey, newKey, null);
            }
            messageStore.removeMessage(module, packageName, oldKey);
        } else if (newBundle.getValues().get("default") == null) {
            // generate default message
            addDefaultMessage(typeRef, newAttrName, module);
        }
    }

    /**
     * Uses the entity's module; the attr argument is not used.
     */
    private void renameEntityAttributeMessages(Entity entity, NamedEntity attr,
                                               String oldAttrName, String newAttrName) {
        renameAttributeMessages(entity, oldAttrName, newAttrName, entity.getModule());
    }

    /**
     * Key is ClassName.attrName in the type's package; the caption comes from the attribute name
     * as is.
     */
    private void addDefaultMessage(TypeRef typeRef, String attrName, Module module) {
        String key = typeRef.getClassName() + "." + attrName;
        putDefaultMessage(module, typeRef.getPackageName(), key, attrName, true);
    }

    /**
     * Writes a caption only when the key has no default value, so a message that exists is never
     * overwritten; ident is passed on to MessageUtils.toCaption.
     */
    private void putDefaultMessage(Module module, String packageName, String key, String value, boolean ident) {
        MessageBundle bundle = messageStore.getMessage(module, packageName, key);
        if (bundle.getValues().get("default") == null) {
            // generate default message
            bundle = new MessageBundle(key);
            bundle.getValues().put("default", MessageUtils.toCaption(value, ident));
            messageStore.putMessage(module, packageName, bundle);
        }
    }

    /**
     * Adds a default caption for a new attribute under the entity's class name.
     */
    private void updateEntityMessages(Entity entity, NamedEntity attr) {
        addDefaultMessage(entity, attr.getName(), entity.getModule());
    }

    /**
     * Removes the message under the new attribute's key, then refreshes the views that already
     * reference it.
     */
    @Subscribe
    public void onAttributeAdded(AttributeAddEvent event) {
        Attribute attribute = (Attribute) event.getSubject();
        Entity entity = event.getEntity();
        removeAttributeMessages(entity, attribute);
        refreshViewsForAttribute(attribute, entity);
    }

    /**
     * Refreshes the view properties bound to the attribute under the project's app lock and writes
     * only the views where refresh returned true.
     */
    protected void refreshViewsForAttribute(Attribute attr, Entity relatedEntity) {
        List<CommittedViewProperty> committedViewProperties = ViewPropertyFinder.findViewProperties(attr, relatedEntity, project);
        List<View> changedViews = new ArrayList<>();
        for (CommittedViewProperty committedViewProperty : committedViewProperties) {
            // A view is added to the list once, however many of its properties were refreshed.
            if (committedViewProperty.refresh(project.getAppLock()) && !changedViews.contains(committedViewProperty.getView())) {
                changedViews.add(committedViewProperty.getView());
            }
        }
        // Save views
        for (View changedView : changedViews) {
            writeView(changedView);
        }
    }
}
