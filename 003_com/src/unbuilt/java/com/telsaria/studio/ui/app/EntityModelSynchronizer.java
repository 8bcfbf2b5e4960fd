/*
 * Keeps a project's derived artifacts in step with model edits: entity and listener sources, view
 * configs, screen XML, REST and GUI descriptors, and localized message bundles. Each @Subscribe
 * handler receives a change event from the event bus and checks its PropertyChanges for the
 * property names it handles. It then rewrites the affected artifacts and often posts further
 * EntityChangedEvent, ScreenChangedEvent or removal events with this instance as sender, so one
 * edit can spread through the bus. View and GUI work is often queued through
 * app.accessSynchronously. Message keys follow "ClassName" and "ClassName.member", and a non-null
 * "default" value marks a message as present.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.source.JavaSourceWriter;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.EntitySourceWriter;
import com.telsaria.studio.backend.ed.view.MinimalViewBuilder;
import com.telsaria.studio.backend.ed.view.ViewConfigWriter;
import com.telsaria.studio.backend.ed.view.ViewNaming;
import com.telsaria.studio.backend.ed.view.ViewPropertyRef;
import com.telsaria.studio.backend.listener.ListenerUsage;
import com.telsaria.studio.backend.rest.GuiEntityHandler;
import com.telsaria.studio.backend.rest.GuiMetaHandler;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.ScreenFinder;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.common.InternalEventSource;
import com.telsaria.studio.common.MessageUtils;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.AttributeChangedEvent;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.EntityListenerChangedEvent;
import com.telsaria.studio.common.events.EntityListenerRemovedEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.EnumChangedEvent;
import com.telsaria.studio.common.events.EnumRemovedEvent;
import com.telsaria.studio.common.events.EnumValueChangedEvent;
import com.telsaria.studio.common.events.GuiMetaChangedEvent;
import com.telsaria.studio.common.events.IgnoredEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.PropertyChanges;
import com.telsaria.studio.common.events.RestQueryChangedEvent;
import com.telsaria.studio.common.events.RestQueryRemovedEvent;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.events.ScreenRemovedEvent;
import com.telsaria.studio.common.events.ViewChangedEvent;
import com.telsaria.studio.common.events.ViewWrittenEvent;
import com.telsaria.studio.common.exceptions.InvalidConfigException;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiMeta;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.ModelType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.explorer.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.appender.ScreenComponent;
import com.telsaria.studio.ui.ed.attr.registry.AppenderRegistry;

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
 * Holds no model state of its own; every handler reads and changes the shared Project and its
 * entities, screens, views and queries directly.
 */
public class EntityModelSynchronizer {

   /**
    * Used to queue work through accessSynchronously and to look up the RelatedAttributeRemover
    * component.
    */
   private App app;
   private Project project;
   /**
    * Handlers are registered on this bus and follow-up events are posted to it; package-private
    * rather than private.
    */
   EventEngine eventBus;
   /**
    * Reads, copies, moves and deletes message bundle entries by module, package and key.
    */
   private DataService messageBundleService;
   /**
    * Writes and removes views in the view config; events whose sender is a ViewConfigWriter are
    * skipped by several handlers below.
    */
   ViewConfigWriter viewConfigWriter;
   private MinimalViewBuilder minimalViewBuilder;
   private ScreenProcessor screenProcessor;
   private EntitySourceWriter sourceWriter;
   /**
    * Finds screen components and XML elements bound to an attribute when screen ids must follow an
    * attribute rename.
    */
   private final AppenderRegistry appenderRegistry;
   private JavaSourceWriter javaSourceWriter;
   /**
    * Keeps the entity loader's cache in step: attribute updates, full entity updates and removals.
    */
   private final EntityLoader entityCacheUpdater;
   private GuiEntityHandler guiEntityHandler;
   private GuiMetaHandler guiMetaHandler;

   /**
    * Receives every collaborator at construction; the ScreenFactory argument is accepted but not
    * kept in a field.
    */
   public EntityModelSynchronizer(App app, Project project, EventEngine eventBus,
                                  DataService messageBundleService,
                                  ViewConfigWriter viewConfigWriter,
                                  MinimalViewBuilder minimalViewBuilder,
                                  ScreenProcessor screenProcessor,
                                  ScreenFactory screenFactory,
                                  EntitySourceWriter sourceWriter, AppenderRegistry appenderRegistry,
                                  JavaSourceWriter javaSourceWriter, EntityLoader entityCacheUpdater,
                                  GuiEntityHandler guiEntityHandler, GuiMetaHandler guiMetaHandler) {
      this.app = app;
      this.project = project;
      this.eventBus = eventBus;
      this.messageBundleService = messageBundleService;
      this.viewConfigWriter = viewConfigWriter;
      this.minimalViewBuilder = minimalViewBuilder;
      this.screenProcessor = screenProcessor;
      this.sourceWriter = sourceWriter;
      this.appenderRegistry = appenderRegistry;
      this.javaSourceWriter = javaSourceWriter;
      this.entityCacheUpdater = entityCacheUpdater;
      this.guiEntityHandler = guiEntityHandler;
      this.guiMetaHandler = guiMetaHandler;
      // Registration comes last, after every field is assigned, because a handler may run as soon
      // as the bus delivers an event to this instance.
      eventBus.register(this);
   }

   /**
    * Empty lifecycle hook; bus registration already happens in the constructor.
    */
   @PostConstruct
   public void initialize() {
   }

   @PreDestroy
   public void shutdown() {
      // After unregistering, no further events reach this instance.
      eventBus.unregister(this);
   }

   /**
    * Reacts to entity edits in a fixed order: messages for new entities, class and package
    * renames, references after an FQN rename, attribute and minimal-view refresh, parent change
    * and discriminator column. Several steps post their own EntityChangedEvent, which comes back
    * into this method.
    */
   @Subscribe
   public void onEntityChanged(EntityChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      com.telsaria.studio.common.model.Entity entity = (com.telsaria.studio.common.model.Entity) event.getItem();
      // A new entity gets a default caption message keyed by its class name, built from the class
      // name, and its composite key type, if any, is regenerated.
      if (event.isNew()) {
         putMessageDefault(entity.getModule(), entity.getPackageName(),
               entity.getClassName(), entity.getClassName(), false);
         updateCompKeyType(entity);
      }
      // Runs before the package move at the next step, so onEntityClassNameChanged still finds the
      // messages in the old package when both changed.
      if (changes.isChanged("className")) {
         onEntityClassNameChanged(entity, (String) changes.getOldValue("className"), changes);
      }
      if (changes.isChanged("packageName")) {
         renameEntityMessages(entity, (String) changes.getOldValue("packageName"));
      }
      // Uses the old FQN to find views, screen datasources and referencing entities that still
      // name the entity by its previous identity.
      if (event.isRenamed()) {
         updateViewsSource(entity, event.getOldFqn());
         renameDatasourceEntity(event.getOldFqn(), entity.getFqn());
         updateEntityReferences(entity, event.getOldFqn(), changes);
      }
      // Refreshes cached attributes, then propagates changes to entities that embed this one; the
      // embedding step only acts when the entity is embeddable.
      if (changes.isChanged("attributes")) {
         entityCacheUpdater.updateAttributes(entity);
         updateEmbeddableAttributes(entity, changes);
      }
      // The _minimal view is rebuilt from the current attributes and name pattern;
      // refreshMinimalView throws IllegalStateException if the entity has no _minimal view.
      if (changes.isChanged("attributes") || changes.isChanged("namePattern") || changes.isChanged("replaceParent")) {
         refreshMinimalView(entity);
         entityCacheUpdater.update(entity);
      }
      // When the parent changes, non-system attributes of the previous parent are pruned from the
      // child's views, because the child no longer inherits them; a null previous parent skips
      // this.
      if (changes.isChanged("parent")) {
         com.telsaria.studio.common.model.Entity parentEntity = (com.telsaria.studio.common.model.Entity) changes.getOldValue("parent");
         if (parentEntity != null) {
            com.telsaria.studio.common.model.Entity childEntity = (com.telsaria.studio.common.model.Entity) event.getItem();
            for (com.telsaria.studio.common.model.EntityAttribute attribute : parentEntity.getAllAttributes()) {
               if (!attribute.isSystem()) {
                  updateAttributeViews(attribute, childEntity);
               }
            }
         }
      }
      // A blank column name on either side counts as "DTYPE". For example, clearing "KIND" renames
      // index column KIND to DTYPE; changing from blank to "KIND" renames DTYPE to KIND.
      if (changes.isChanged("discriminatorColumnName")) {
         String oldColumnName = (String) changes.getOldValue("discriminatorColumnName");
         if (StringUtils.isBlank(oldColumnName)) {
            oldColumnName = "DTYPE";
         }
         String newColumnName = (String) changes.getNewValue("discriminatorColumnName");
         if (StringUtils.isBlank(newColumnName)) {
            newColumnName = "DTYPE";
         }
         updateIndexes(oldColumnName, newColumnName, entity);
      }
   }

   /**
    * Regenerates the source of the entity's composite key type; nothing happens when there is none
    * or it is read-only.
    */
   private void updateCompKeyType(com.telsaria.studio.common.model.Entity entity) {
      com.telsaria.studio.common.model.Entity compKeyType = entity.getCompKeyType();
      if (compKeyType == null || compKeyType.isReadOnly()) {
         return;
      }
      // Same order as updateIndexes: the event is built before the key type is prepared and its
      // source rewritten, and posted only afterwards.
      EntityChangedEvent event =
            new EntityChangedEvent(compKeyType, this);

      EntityDesignHelper.prepareCompositeKey(compKeyType);

      // The writer edits a StringBuilder seeded with the current source; the result must be stored
      // back with setSource or the edit is lost.
      StringBuilder builder = new StringBuilder(compKeyType.getSource());
      sourceWriter.writeSource(builder, compKeyType, true);
      compKeyType.setSource(builder.toString());

      event.postTo(eventBus);
   }

   /**
    * Keeps listener registrations in entity sources in step with a listener's bean name, FQN and
    * useForEntities set. Removals look up the old bean name and FQN, because the sources still
    * carry the old identity.
    */
   @Subscribe
   public void onEntityBeanChanged(EntityListenerChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      EntityListener listener = (EntityListener) event.getItem();
      Set<com.telsaria.studio.common.model.Entity> processedEntities = new HashSet<>();
      boolean created = event.isNew();
      String fqn = listener.getFqn();
      // After a rename the existing registrations still name the old FQN, so removal below uses
      // it.
      if (event.isRenamed()) {
         fqn = event.getOldFqn();
      }
      String beanName = listener.getBeanName();
      // Likewise the previous bean name is used to find existing registrations.
      if (changes.isChanged("beanName")) {
         beanName = (String) changes.getOldValue("beanName");
      }
      // Diffs old and new useForEntities: entities only in the new set get the listener added and
      // are recorded in processedEntities. Entities only in the old set lose it, unless the
      // listener is new and so has no prior registrations.
      if (changes.isChanged("useForEntities")) {
         LinkedHashSet<com.telsaria.studio.common.model.Entity> oldEntities =
               (LinkedHashSet<com.telsaria.studio.common.model.Entity>) changes.getOldValue("useForEntities");
         LinkedHashSet<com.telsaria.studio.common.model.Entity> newEntities =
               (LinkedHashSet<com.telsaria.studio.common.model.Entity>) changes.getNewValue("useForEntities");
         for (com.telsaria.studio.common.model.Entity entity : newEntities) {
            if (!oldEntities.contains(entity)) {
               sourceWriter.addListener(entity, listener.getIdentifier());
               processedEntities.add(entity);
               notifyEntityChanged(entity);
            }
         }
         if (!created) {
            for (com.telsaria.studio.common.model.Entity entity : oldEntities) {
               if (!newEntities.contains(entity)) {
                  sourceWriter.removeListener(entity, beanName, fqn);
                  notifyEntityChanged(entity);
               }
            }
         }
      }

      // When an existing listener's bean name or FQN changed, each entity still using it is
      // re-registered: the old-identity entry is removed and one with the new identifier is added.
      // Entities already handled above are skipped. Example: listener renamed while E3 is newly
      // added and E1, E2 remain; only E1 and E2 are redone here.
      if (!created && !(Objects.equals(beanName, listener.getBeanName()) && Objects.equals(fqn, listener.getFqn()))) {
         Set<com.telsaria.studio.common.model.Entity> useForEntities = new LinkedHashSet<>(listener.getUseForEntities());
         useForEntities.removeAll(processedEntities);
         for (com.telsaria.studio.common.model.Entity entity : useForEntities) {
            sourceWriter.removeListener(entity, beanName, fqn);
            sourceWriter.addListener(entity, listener.getIdentifier());
            notifyEntityChanged(entity);
         }
      }
   }

   /**
    * Posts a fresh EntityChangedEvent with this instance as sender; unlike other call sites,
    * detectChanges is not called first.
    */
   private void notifyEntityChanged(com.telsaria.studio.common.model.Entity entity) {
      EntityChangedEvent event = new EntityChangedEvent(entity, this);
      eventBus.post(event);
   }

   /**
    * An InvalidConfigException becomes a user notification naming the broken config instead of
    * propagating, so a single bad config does not abort the surrounding update.
    */
   private void writeView(com.telsaria.studio.common.model.View view) {
      try {
         viewConfigWriter.writeView(view);
      } catch (InvalidConfigException e) {
         eventBus.post(new NotificationEvent("Cannot write view",
               "Cannot write view into config with syntax errors. Invalid config: " + e.getConfigName()));
      }
   }

   /**
    * Only embeddable entities are handled: attribute overrides are recomputed on every attribute
    * that embeds this type, then each entity holding such attributes gets its source updated.
    */
   private void updateEmbeddableAttributes(com.telsaria.studio.common.model.Entity entity,
                                           PropertyChanges changes) {
      if (entity.isEmbeddable()) {
         overrideEmbeddedAttributes(entity);

         ArrayList<com.telsaria.studio.common.model.EntityAttribute> oldAttributes =
               (ArrayList<com.telsaria.studio.common.model.EntityAttribute>) changes.getOldValue("attributes");
         ArrayList<com.telsaria.studio.common.model.EntityAttribute> newAttributes =
               (ArrayList<com.telsaria.studio.common.model.EntityAttribute>) changes.getNewValue("attributes");
         for (Entity e : project.getEntities()) {
            propagateEmbeddedAttribute(entity, e);
         }
      }
   }

   /**
    * Collects the entity's non-id embedded attributes whose type FQN equals the embeddable's. Only
    * when at least one is found is the source updated and an EntityChangedEvent posted, so
    * unrelated entities are left untouched.
    */
   private void propagateEmbeddedAttribute(com.telsaria.studio.common.model.Entity embeddable, com.telsaria.studio.common.model.Entity entity) {
      List<com.telsaria.studio.common.model.EntityAttribute> atts = new ArrayList<>();
      for (com.telsaria.studio.common.model.EntityAttribute a : entity.getAttributes()) {
         if (a.isEmbedded()){
            if (!a.isId()) {
               if (embeddable.getFqn().equals(a.getType().getFqn())) {
                  atts.add(a);
               }
            }
         }
      }

      if (!atts.isEmpty()) {
         sourceWriter.updateAttributes(entity, atts);
         EntityChangedEvent event = new EntityChangedEvent(entity, this);
         eventBus.post(event);
      }
   }

   /**
    * Rebuilds the override map of every non-id embedded attribute of this type across the project.
    * Existing column names are kept, new persistent attributes get a generated column, and
    * attributes gone from the embeddable drop out because the map starts empty. Example:
    * "homeAddress" with city→HOME_CITY and a new attribute zip gives {city: HOME_CITY, zip:
    * "HOME_ADDRESS_" plus zip's clear column name}.
    */
   private void overrideEmbeddedAttributes(com.telsaria.studio.common.model.Entity entity) {
      List<EntityAttribute> embeddedAtt = new ArrayList<>();
      for (Entity e : project.getEntities()) {
         for (com.telsaria.studio.common.model.EntityAttribute ea : e.getAttributes()) {
            if (ea.isEmbedded()) {
               if (!ea.isId()) {
                  if (entity.getFqn().equals(ea.getType().getFqn())) {
                     embeddedAtt.add(ea);
                  }
               }
            }
         }
      }

      for (com.telsaria.studio.common.model.EntityAttribute e : embeddedAtt) {
         // A LinkedHashMap keeps overrides in the embeddable's attribute order.
         LinkedHashMap<String, String> attributeOverrideMap = new LinkedHashMap<>();
         LinkedHashMap<String, String> existingAttributeOverrideMap = e.getAttributeOverrides();
         for (com.telsaria.studio.common.model.EntityAttribute a : entity.getAttributes()) {
            // An override names a column, so a nested embedded attribute gets none of its own.
            if (a.isPersistent() && !a.isEmbedded()) {
               String propName = a.getName();
               if (existingAttributeOverrideMap.containsKey(propName)) {
                  attributeOverrideMap.put(propName, existingAttributeOverrideMap.get(propName));
               } else {
                  attributeOverrideMap.put(propName, buildColumnName(e.getName(), a));
               }
            }
         }
         e.setAttributeOverrides(attributeOverrideMap);
      }
   }

   /**
    * Column name with neither attribute nor column prefix.
    */
   private String buildColumnName(String alias, com.telsaria.studio.common.model.EntityAttribute attr) {
      return buildColumnNameWithPrefix(alias, attr, "", "");
   }

   /**
    * Builds "[prefix_]ALIAS_COLUMN". An empty or null alias returns "". Example: alias
    * "homeAddress", prefix "p", embedded attribute "geo" gives "p_HOME_ADDRESS_GEO"; the prefix is
    * not upper-cased. A non-embedded attribute contributes its clear valid column name instead.
    */
   private String buildColumnNameWithPrefix(String alias, com.telsaria.studio.common.model.EntityAttribute attr,
                                            String attrPrefix, String prefix) {
      String columnName = "";
      if (Strings.isNullOrEmpty(alias)) {
         return columnName;
      }
      prefix = Strings.nullToEmpty(prefix);
      if (!prefix.isEmpty()) {
         prefix = prefix + "_";
      }
      String aliasColumnName = prefix + toUpperSnakeCase(alias);
      attrPrefix = Strings.nullToEmpty(attrPrefix);
      if (!attrPrefix.isEmpty()) {
         attrPrefix = attrPrefix + ".";
      }
      // attrPrefix is built into a dotted path here but does not appear in the returned column
      // name.
      attrPrefix = attrPrefix + attr.getName();
      if (!attr.isEmbedded()) {
         columnName = aliasColumnName + "_" + attr.getClearValidColumnName();
      } else {
         columnName = aliasColumnName + "_" + toUpperSnakeCase(attr.getName());
      }
      return columnName;
   }

   /**
    * Uses Guava CaseFormat, e.g. "homeAddress" becomes "HOME_ADDRESS".
    */
   protected String toUpperSnakeCase(String camelCaseStr) {
      return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, camelCaseStr);
   }

   /**
    * Renames references to previousName inside the entity's source; the file name passed is the
    * class name plus ".java". The changes argument is not read.
    */
   private void writeEntitySource(com.telsaria.studio.common.model.Entity entity,
                                  String previousName, PropertyChanges changes) {
      StringBuilder builder = new StringBuilder(entity.getSource());
      javaSourceWriter.renameType(builder, entity.getClassName() + ".java", previousName);
      entity.setSource(builder.toString());
   }

   /**
    * Two passes after an FQN rename. Entities with attributes typed by the renamed entity get
    * those attributes rewritten and the type name replaced. Entities that depend on it get their
    * source refreshed and the name replaced. Each touched entity posts an EntityChangedEvent, and
    * an entity found by both searches is processed twice.
    */
   private void updateEntityReferences(com.telsaria.studio.common.model.Entity entity, String previousName,
                                       PropertyChanges changes) {
      Map<com.telsaria.studio.common.model.Entity, List<com.telsaria.studio.common.model.EntityAttribute>> referenceForType =
            EntityDesignHelper.findReferencingAttributes(project, entity);
      for (Map.Entry<com.telsaria.studio.common.model.Entity, List<com.telsaria.studio.common.model.EntityAttribute>> entry : referenceForType.entrySet()) {
         com.telsaria.studio.common.model.Entity en = entry.getKey();
         sourceWriter.updateAttributes(en, entry.getValue());
         writeEntitySource(en, previousName, changes);
         EntityChangedEvent event = new EntityChangedEvent(en, this);
         eventBus.post(event);
      }
      for (com.telsaria.studio.common.model.Entity en : EntityDesignHelper.findDependentEntities(project, entity)) {
         sourceWriter.refreshSource(en);
         writeEntitySource(en, previousName, changes);
         EntityChangedEvent event = new EntityChangedEvent(en, this);
         eventBus.post(event);
      }
   }

   /**
    * Only non-system views are rewritten; the writer receives the previous entity name to locate
    * the view's config entry.
    */
   private void updateViewsSource(com.telsaria.studio.common.model.Entity entity, String previousName) {
      for (com.telsaria.studio.common.model.View view : entity.getViews()) {
         if (!view.isSystem()) {
            viewConfigWriter.updateEntityName(view, previousName);
         }
      }
   }

   /**
    * Precondition: the entity already has a "_minimal" view. The replacement built from the
    * current attributes is applied later through ViewSync on the app's synchronous access.
    */
   private void refreshMinimalView(com.telsaria.studio.common.model.Entity entity) {
      com.telsaria.studio.common.model.View oldView = entity.findView("_minimal");
      if (oldView == null) {
         throw new IllegalStateException("Entity must have a _minimal view");
      }
      com.telsaria.studio.common.model.View newView = minimalViewBuilder.build(entity);
      app.accessSynchronously(new ViewSync(this, oldView, newView));
   }

   /**
    * Re-points views whose parent name equals the old view's name to the new view's name, then
    * swaps matching view objects in every property tree of the entity's views.
    */
   private void replaceParentView(com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.View oldView, com.telsaria.studio.common.model.View newView) {
      for (com.telsaria.studio.common.model.View view : entity.getViews()) {
         if (oldView.getName().equals(view.getParentName())) {
            view.setParentName(newView.getName());
         }
         for (View.Property p : view.getProperties()) {
            replaceViewReference(p, newView);
         }
      }
   }

   /**
    * Matches by name only: a property holding a view object with newView's name gets newView
    * itself. The walk recurses into sub-properties at every depth.
    */
   private void replaceViewReference(View.Property property, com.telsaria.studio.common.model.View newView) {
      if (property.getView() != null && newView.getName().equals(property.getView().getName())) {
         property.setView(newView);
      }
      for (View.Property p : property.getSubProperties()) {
         replaceViewReference(p, newView);
      }
   }

   /**
    * Handles the caption message first, then menu captions, then copies messages from an ancestor
    * screen.
    */
   @Subscribe
   public void onScreenChanged(ScreenChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      Screen screen = (Screen) event.getItem();
      updateScreenCaption(changes, event, screen);
      updateMenuConfig(changes, event, screen);

      Screen ancestor = screen.getAncestorScreen();
      // Copies only for a new screen or a changed ancestorRef, and only when there is an ancestor,
      // the screen has a non-blank messages pack and that pack differs from the ancestor's. A
      // shared pack needs no copy.
      if ((event.isNew() || changes.isChanged("ancestorRef"))
            && ancestor != null && StringUtils.isNotBlank(screen.getMessagesPack())
            && !Objects.equals(screen.getMessagesPack(), ancestor.getMessagesPack())) {
         Set<String> locales = messageBundleService.getLocales().keySet();
         // One copy per known locale; the locale key "default" is passed as a null locale.
         for (String locale : locales) {
            messageBundleService.copyAncestorMessages(screen, ancestor.getMessagesPack(), locale.equals("default") ?
                  null : locale);
         }
      }
   }

   private void updateMenuConfig(PropertyChanges changes, ScreenChangedEvent event, Screen screen) {
      // Renames menu captions such as "menu-config.app_Order.browse" for the web, gui and desktop
      // modules. A module with a blank main messages pack is skipped.
      if (changes.isChanged("id") && !event.isNew()) {
         Set<AppModule> modules = project.getModules();
         for (AppModule module : modules) {
            // Module names are compared literally; any other module keeps its menu captions.
            if (Arrays.asList("web", "gui", "desktop").contains(module.getName())) {
               String messagesPack = messageBundleService.getMainMessagesPack(module);
               if (StringUtils.isBlank(messagesPack)) {
                  continue;
               }
               String newScreenId = "menu-config." + changes.getNewValue("id");
               String oldScreenId = "menu-config." + changes.getOldValue("id");
               Message message = messageBundleService.getMessage(module, messagesPack, oldScreenId);
               // The caption is moved only when the old key has a default value. The copy runs
               // first and the remove second, so the text is never lost between them.
               if (message.getValues().get("default") != null) {
                  messageBundleService.copyMessage(module, messagesPack, oldScreenId, newScreenId, null);
                  messageBundleService.removeMessage(module, messagesPack, oldScreenId);
               }
            }
         }
      }
   }

   private void updateScreenCaption(PropertyChanges changes, ScreenChangedEvent event, Screen screen) {
      Object inheritsCaption = screen.getInheritanceMap().get("caption");
      String messagesPack = screen.getMessagesPack();
      if (inheritsCaption != InheritanceState.PARENT
            && (changes.isChanged("messagesPack") || changes.isChanged("caption") || event.isNew())
            && !StringUtils.isBlank(messagesPack)) {
         String caption = screen.getCaption();
         if (!StringUtils.startsWith(caption, "msg://")) {
            //Ignore captions in different format
            return;
         }
         String captionKey = caption.substring(6);
         AppModule module = screen.getModule();
         Message message = messageBundleService.getMessage(module, messagesPack, captionKey);
         // An existing default text is never overwritten; only a missing one is filled from the
         // screen id.
         if (message.getValues().get("default") == null) {
            Message newMessage = new Message(captionKey);
            String id = screen.getId();
            newMessage.getValues().put("default", MessageUtils.screenCaption(id, project));
            messageBundleService.putMessage(module, messagesPack, newMessage);
         }
      }
   }

   /**
    * Cleanup order: messages, views, attributes of other entities typed by this one, its screens
    * (remove-only) and REST queries bound to it.
    */
   @Subscribe
   public void onEntityRemoved(EntityRemovedEvent event) {
      final com.telsaria.studio.common.model.Entity entity = (com.telsaria.studio.common.model.Entity) event.getItem();
      removeEntityMessages(entity);
      removeViews(entity);
      removeAttributesReferencing(entity, false);
      removeScreensOf(entity, true);
      removeRestQueries(entity);
   }

   /**
    * Matches are collected into a set first, so the query collection is not changed while the
    * stream reads it. ObjectUtils.equals treats two nulls as equal. One removal event is posted
    * per query.
    */
   private void removeRestQueries(Entity entity) {
      Set<RestQuery> removedQueries =
            project.getRestQueries().stream().filter(q -> ObjectUtils.equals(q.getEntity(), entity)).collect(Collectors.toSet());
      project.getRestQueries().removeAll(removedQueries);
      removedQueries.forEach(q -> eventBus.post(new RestQueryRemovedEvent(q, this)));
   }

   /**
    * For each screen found, a project change event is created before the screen leaves the project
    * and posted after the ScreenRemovedEvent. removeOnly is passed through unchanged: true from
    * entity removal, false from core filtering.
    */
   private void removeScreensOf(Entity entity, boolean removeOnly) {
      for (Screen screen : ScreenFinder.findScreens(project, entity)) {
         ProjectChangeEvent e = new ProjectChangeEvent(project, this);
         project.getScreens().remove(screen);
         ScreenRemovedEvent removeEvent = new ScreenRemovedEvent(screen, this);
         removeEvent.setRemoveOnly(removeOnly);
         eventBus.post(removeEvent);
         e.postTo(eventBus);
      }
   }

   /**
    * Enum messages live in the global module. Only keys with the "ClassName." prefix are removed,
    * e.g. "Status.ACTIVE"; the bare "Status" key is not matched by the prefix.
    */
   @Subscribe
   public void onEnumRemoved(EnumRemovedEvent event) {
      AppModule module = project.getModule(GlobalModule.class);
      String pack = ((com.telsaria.studio.common.model.Enum) event.getItem()).getPackageName();
      String sourceClassName = ((com.telsaria.studio.common.model.Enum) event.getItem()).getClassName();
      messageBundleService.removeMessagesByPrefix(module, pack, sourceClassName + ".");
   }

   /**
    * Removes the listener by its current bean name and FQN from every entity that uses it, posting
    * one EntityChangedEvent per entity.
    */
   @Subscribe
   public void onEntityListenerRemoved(EntityListenerRemovedEvent event) {
      EntityListener listener = (EntityListener) event.getItem();
      LinkedHashSet<com.telsaria.studio.common.model.Entity> entities = ListenerUsage.findEntities(project, listener);
      for (com.telsaria.studio.common.model.Entity entity : entities) {
         sourceWriter.removeListener(entity, listener.getBeanName(), listener.getFqn());
         notifyEntityChanged(entity);
      }
   }

   /**
    * Removes every attribute whose type equals the referenced entity, rewrites each affected
    * source, posts an event and prunes views that used the removed attributes. With
    * checkMappedSuperclass true, only non-persistent entities are scanned.
    */
   private void removeAttributesReferencing(com.telsaria.studio.common.model.Entity referenced,
                                            boolean checkMappedSuperclass) {
      List<com.telsaria.studio.common.model.EntityAttribute> attributesToRemove = new ArrayList<>();
      for (com.telsaria.studio.common.model.Entity entity : project.getEntities()) {
         if (checkMappedSuperclass && !entity.isNonPersistent()) {
            continue;
         }
         // The same list is reused for each entity, so it must be cleared before each scan.
         attributesToRemove.clear();
         for (com.telsaria.studio.common.model.EntityAttribute attr : entity.getAttributes()) {
            if (referenced.equals(attr.getType())) {
               attributesToRemove.add(attr);
            }
         }
         if (!attributesToRemove.isEmpty()) {
            entity.getAttributes().removeAll(attributesToRemove);
            StringBuilder builder = new StringBuilder(entity.getSource());
            sourceWriter.writeSource(builder, entity);
            entity.setSource(builder.toString());
            notifyEntityChanged(entity);
            // View pruning runs after the attributes have left the entity and after its change
            // event was posted.
            for (com.telsaria.studio.common.model.EntityAttribute removedAttribute : attributesToRemove) {
               updateAttributeViews(removedAttribute, entity);
            }
         }
      }
   }

   /**
    * Any ViewWrittenEvent from a sender other than an InternalEventSource leads to that view being
    * removed from the view config.
    */
   @Subscribe
   public void onViewWritten(ViewWrittenEvent event) {
      // Ignore events coming from an internal source
      if (event.getSender() instanceof InternalEventSource) {
         return;
      }
      com.telsaria.studio.common.model.View view = event.getView();
      viewConfigWriter.removeView(view);
   }

   /**
    * For a renamed existing view: property binding is queued unless the writer itself sent the
    * event. Datasource view names and referencing views are updated for every sender. Finally the
    * view is queued for writing, again unless the sender is a ViewConfigWriter, so the writer's
    * own events do not trigger another write.
    */
   @Subscribe
   public void onViewPropertyChanged(ViewChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      com.telsaria.studio.common.model.View view = (com.telsaria.studio.common.model.View) event.getItem();
      if (changes.isChanged("name") && !event.isNew()) {
         String newName = (String) changes.getNewValue("name");
         String oldName = (String) changes.getOldValue("name");
         // Changes made by the view config writer itself are skipped
         if (!(event.getSender() instanceof ViewConfigWriter)) {
            com.telsaria.studio.common.model.Entity entity = view.getEntity();
            app.accessSynchronously(new PropertyBinder(this, entity, oldName, newName));
         }
         renameDatasourceView(oldName, newName);
         updateViewsReferencing(view, oldName);
      }
      if (!(event.getSender() instanceof ViewConfigWriter)) {
         app.accessSynchronously(new ViewWriter(this, event, view, changes));
      }
   }

   /**
    * Ignores events sent by the GUI entity handler itself. Otherwise a new query is created and an
    * existing one updated with its changes, both on synchronous app access.
    */
   @Subscribe
   public void onGuiEntityChanged(RestQueryChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      RestQuery descriptor = (RestQuery) event.getItem();
      if (!(event.getSender() instanceof GuiEntityHandler)) {
         app.accessSynchronously(() -> {
            if (event.isNew()) {
               guiEntityHandler.create(descriptor);
            } else {
               guiEntityHandler.update(descriptor, changes);
            }
         });
      }
   }

   /**
    * Unlike the change handler, removal runs directly on the calling thread rather than through
    * accessSynchronously.
    */
   @Subscribe
   public void onGuiEntityRemoved(RestQueryRemovedEvent event) {
      if (event.getSender() instanceof GuiEntityHandler) {
         return;
      }
      RestQuery descriptor = event.getQuery();
      guiEntityHandler.remove(descriptor);
   }

   /**
    * Forwards GUI meta changes to the handler on synchronous app access, except those the handler
    * itself sent.
    */
   @Subscribe
   public void onGuiMetaChanged(GuiMetaChangedEvent event) {
      GuiMeta descriptor = (GuiMeta) event.getItem();
      PropertyChanges changes = event.getChanges();
      if (!(event.getSender() instanceof GuiMetaHandler)) {
         app.accessSynchronously(() -> guiMetaHandler.update(descriptor, changes));
      }
   }

   /**
    * Replaces the entity class name in every datasource of every screen, nested ones included via
    * getAllDatasources. The event is created at the first match, before any datasource is changed.
    * detectChanges runs only after the datasources are written back and the processed XML is
    * rebuilt. Screens without a match post nothing.
    */
   private void renameDatasourceEntity(String sourceEntityName, String targetEntityName) {
      for (Screen screen : project.getScreens()) {
         ScreenChangedEvent screenEvent = null;
         boolean updated = false;
         for (Datasource datasource : screen.getAllDatasources()) {
            if (sourceEntityName.equals(datasource.getEntityClassName())) {
               updated = true;
               if (screenEvent == null) {
                  screenEvent = new ScreenChangedEvent(screen, this);
               }
               datasource.setEntityClassName(targetEntityName);
            }
         }
         if (updated) {
            screenProcessor.writeDatasources(screen);
            screen.setProcessedXml(screenProcessor.processXml(screen));
            screenEvent.detectChanges();
            eventBus.post(screenEvent);
         }
      }
   }

   /**
    * Rebuilds screen element ids after an attribute rename. A copy of the attribute carrying the
    * old name, and the old mapping type if that changed too, describes how screens still refer to
    * it. Each screen is updated at most once, at its first top-level datasource whose entity
    * references the attribute's entity.
    */
   private void createAttributeCopy(AttributeChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      com.telsaria.studio.common.model.EntityAttribute attribute = (com.telsaria.studio.common.model.EntityAttribute) event.getItem();
      com.telsaria.studio.common.model.EntityAttribute newAttribute = new com.telsaria.studio.common.model.EntityAttribute().copyFrom(attribute);
      newAttribute.setName((String) changes.getOldValue("name"));
      if (changes.isChanged("mappingType")) {
         newAttribute.setMappingType((EntityAttribute.MappingType) changes.getOldValue("mappingType"));
      }
      com.telsaria.studio.common.model.Entity referencedEntity = event.getEntity();
      for (Screen screen : project.getScreens()) {
         for (Datasource datasource : screen.getDatasources()) {
            com.telsaria.studio.common.model.Entity datasourceEntity = datasource.getEntity();
            // A datasource without a bound entity is resolved by class name; a null class name
            // leaves it skipped.
            if (datasourceEntity == null) {
               if (datasource.getEntityClassName() != null) {
                  datasourceEntity = project.findEntity(datasource.getEntityClassName());
               }
            }
            if (datasourceEntity != null) {
               if (isReferencedBy(datasourceEntity, referencedEntity)) {
                  updateScreenElements(referencedEntity, attribute, newAttribute, screen);
                  break;
               }
            }
         }
      }
   }

   /**
    * No-op when the entity has no indexes; otherwise the column is renamed inside the index
    * definitions and the source regenerated.
    */
   private void updateIndexes(String oldColumnName, String newColumnName, com.telsaria.studio.common.model.Entity entity) {
      if (entity.getIndexes() == null) return;
      EntityChangedEvent event = new EntityChangedEvent(entity, this);
      EntityDesignHelper.renameIndexColumn(oldColumnName, newColumnName, entity);
      sourceWriter.updateSource(entity, false);
      event.postTo(eventBus);
   }

   /**
    * True when any attribute, inherited ones included, is a class attribute typed by the
    * referenced entity, or when both have the same FQN.
    */
   private boolean isReferencedBy(com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.Entity referenced) {
      for (com.telsaria.studio.common.model.EntityAttribute attribute : entity.getAllAttributes()) {
         if (attribute.isClass() && attribute.getType().equals(referenced)) {
            return true;
         }
      }
      return entity.getFqn().equals(referenced.getFqn());
   }

   /**
    * Finds components bound to the attribute; if there are none, the screen XML is not parsed or
    * changed. Grid elements with a "property" attribute get that rewritten; other elements with an
    * "id" get the id rewritten; elements with neither are left alone. The XML is then serialized,
    * reprocessed and announced.
    */
   private void updateScreenElements(com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.EntityAttribute oldAttribute,
                                     com.telsaria.studio.common.model.EntityAttribute newAttribute, Screen screen) {
      List<ScreenComponent> components = appenderRegistry.findComponents(entity, newAttribute, screen);
      if (components.isEmpty()) {
         return;
      }
      Document document = StudioXml.parse(screen.getXml());
      for (ScreenComponent component : components) {
         for (Element element : appenderRegistry.findElements(newAttribute, component, document)) {
            if ("grid".equals(component.getType()) && element.getAttributeNode("property") != null) {
               //swap preffix in property attribute
               String property = replacePackagePrefix(element.getAttribute("property"),
                     oldAttribute.getName(), component.getPath());
               element.setAttribute("property", property);
            } else if (element.getAttributeNode("id") != null) {
               String elementId = replacePackagePrefix(element.getAttribute("id"),
                     oldAttribute.getName(), component.getPath());
               element.setAttribute("id", elementId);
            }
         }
      }
      ScreenChangedEvent screenEvent = new ScreenChangedEvent(screen, this);
      String xml = StudioXml.toXml(document, project);
      screen.setXml(xml);
      screen.setProcessedXml(screenProcessor.processXml(screen));
      screenEvent.detectChanges();
      eventBus.post(screenEvent);
   }

   /**
    * Swaps the leading segment of a dotted id. Example without a path: "oldName.street" with
    * newPrefix "newName" gives "newName.street". With path "customer.address":
    * "customer.address.city" with newPrefix "home" gives "customer.home.city". An id without a dot
    * returns only the new prefix. When a path prefix was added and the id has one dot, the tail is
    * dropped.
    */
   private String replacePackagePrefix(String currentId, String newPrefix, @Nullable String firstPrefix) {
      String preffix = newPrefix;
      boolean added = false;
      if (firstPrefix != null) {
         int prefixEnd = firstPrefix.indexOf('.');
         // A path with no dot, or one starting with a dot, adds no leading segment.
         if (prefixEnd > 0) {
            preffix = firstPrefix.substring(0, prefixEnd + 1) + preffix;
            added = true;
         }
      }
      int i = currentId.indexOf('.');
      if (i > 0) {
         if (added) {
            int nextDotIndex = currentId.indexOf('.', i + 1);
            if (nextDotIndex != -1) {
               preffix = preffix + currentId.substring(nextDotIndex);
            }
         } else {
            preffix = preffix + currentId.substring(i);
         }
      }
      return preffix;
   }

   /**
    * Same flow as renameDatasourceEntity, but matches datasource view names only, whatever entity
    * the datasource is bound to.
    */
   private void renameDatasourceView(String oldViewName, String newViewName) {
      for (Screen screen : project.getScreens()) {
         ScreenChangedEvent screenEvent = null;
         boolean updated = false;
         for (Datasource datasource : screen.getAllDatasources()) {
            if (oldViewName.equals(datasource.getViewName())) {
               updated = true;
               if (screenEvent == null) {
                  screenEvent = new ScreenChangedEvent(screen, this);
               }
               datasource.setViewName(newViewName);
            }
         }
         if (updated) {
            screenProcessor.writeDatasources(screen);
            screen.setProcessedXml(screenProcessor.processXml(screen));
            screenEvent.detectChanges();
            eventBus.post(screenEvent);
         }
      }
   }

   /**
    * Updates every other view, including those from getAllViews(true), that has a property at any
    * depth naming the renamed view for its entity. The edit is made on a copy and copied back into
    * the view. The config is written only when detectChanges finds a difference, and invalid
    * configs become notifications.
    */
   private void updateViewsReferencing(com.telsaria.studio.common.model.View view, String oldName) {
      for (com.telsaria.studio.common.model.View v : project.getAllViews(true)) {
         if (v.equals(view)) continue;
         if (v.getProperties().stream().noneMatch(p ->  hasPropertyReference(p, view.getEntity(), oldName))) continue;
         // Other views have properties referencing the renamed view, change them too
         ViewChangedEvent event = new ViewChangedEvent(v, this);
         com.telsaria.studio.common.model.View copy = new com.telsaria.studio.common.model.View().copyFrom(v);
         for (View.Property p : copy.getProperties()) {
            renamePropertyView(p, view.getEntity(), oldName, view.getName());
         }
         v.copyFrom(copy);
         event.detectChanges();
         if (event.hasChanges()) {
            try {
               viewConfigWriter.writeView(copy);
            } catch (InvalidConfigException e) {
               eventBus.post(new NotificationEvent("Cannot write view",
                     "Cannot write view into config with syntax errors. Invalid config: " + e.getConfigName()));
            }
         }
      }
   }

   /**
    * Depth-first search; a property matches only when its entity is set, its view name is
    * non-empty and both equal the given entity and name.
    */
   private boolean hasPropertyReference(View.Property p, com.telsaria.studio.common.model.Entity entity, String viewName) {
      if (p.getEntity() != null && !Strings.isNullOrEmpty(p.getViewName()) &&
            p.getEntity().equals(entity) && p.getViewName().equals(viewName)) {
         return true;
      }
      for (View.Property subP : p.getSubProperties()) {
         if (hasPropertyReference(subP, entity, viewName)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Renames every matching property in the tree, not just the first one.
    */
   private void renamePropertyView(View.Property p, com.telsaria.studio.common.model.Entity entity,
                                   String oldName, String newName) {
      if (p.getEntity() != null && !Strings.isNullOrEmpty(p.getViewName()) &&
            p.getEntity().equals(entity) && p.getViewName().equals(oldName)) {
         p.setViewName(newName);
      }
      for (View.Property subP : p.getSubProperties()) {
         renamePropertyView(subP, entity, oldName, newName);
      }
   }

   /**
    * Receives IgnoredEvent and does nothing.
    */
   @Subscribe
   public void onEventIgnored(IgnoredEvent event) {
   }

   /**
    * Removes every view of the entity from the config, system views included.
    */
   private void removeViews(com.telsaria.studio.common.model.Entity entity) {
      for (com.telsaria.studio.common.model.View view : entity.getViews()) {
         viewConfigWriter.removeView(view);
      }
   }

   /**
    * Renames a view property after an attribute rename. A top-level property matches when the
    * view's entity is the renamed attribute's entity. A nested one matches when its parent's
    * entity has the same name as that entity. Each match rewrites the whole view at once, so a
    * view with several matches is written several times. Recursion only enters class properties,
    * passing the current property as parent.
    */
   final void renameViewProperty(com.telsaria.studio.common.model.View view, View.Property property, View.Property parent,
                                 com.telsaria.studio.common.model.Entity entity, String oldName, String newName) {

      boolean changed = parent == null && entity.equals(view.getEntity()) && oldName.equals(property.getName());
      boolean nestedEntityChanged = parent != null && parent.getEntity() != null &&
            entity.getName().equals(parent.getEntity().getName()) && property.getName().equals(oldName);
      if (changed || nestedEntityChanged) {
         property.setName(newName);
         try {
            viewConfigWriter.writeView(view);
         } catch (InvalidConfigException e) {
            eventBus.post(new NotificationEvent("Cannot write view",
                  "Cannot write view into config with syntax errors. Invalid config: " + e.getConfigName()));
         }
      }
      if (property.isClass()) {
         for (View.Property p : property.getSubProperties()) {
            renameViewProperty(view, p, property, entity, oldName, newName);
         }
      }
   }

   /**
    * Names of attributes in list1 that have no same-named attribute in list2, e.g. [a, b, c]
    * against [b] gives [a, c].
    */
   private List<String> getAttributeNamesDiff(List<com.telsaria.studio.common.model.EntityAttribute> list1, List<com.telsaria.studio.common.model.EntityAttribute> list2) {
      List<String> names = new LinkedList<>();
      for (com.telsaria.studio.common.model.EntityAttribute attr : getAttributesMissingIn(list1, list2)) {
         names.add(attr.getName());
      }
      return names;
   }

   /**
    * Compares by name only, so two different attribute objects with equal names count as present;
    * duplicates in list1 each appear in the result.
    */
   private List<com.telsaria.studio.common.model.EntityAttribute> getAttributesMissingIn(List<com.telsaria.studio.common.model.EntityAttribute> list1, List<com.telsaria.studio.common.model.EntityAttribute> list2) {
      List<String> stringList2 = getAttributeNames(list2);
      List<com.telsaria.studio.common.model.EntityAttribute> result = new ArrayList<>();
      for (com.telsaria.studio.common.model.EntityAttribute attr : list1) {
         if (!stringList2.contains(attr.getName())) {
            result.add(attr);
         }
      }
      return result;
   }

   /**
    * The reverse direction: names in list2 absent from list1, e.g. list1 [a] and list2 [a, b] give
    * [b].
    */
   private List<String> getNamesMissingIn(List<com.telsaria.studio.common.model.EntityAttribute> list1, List<com.telsaria.studio.common.model.EntityAttribute> list2) {
      List<String> names1 = getAttributeNames(list1);
      List<String> names2 = getAttributeNames(list2);
      List<String> result = new LinkedList<>();
      for (String name : names2) {
         if (!names1.contains(name)) {
            result.add(name);
         }
      }
      return result;
   }

   private List<String> getAttributeNames(List<com.telsaria.studio.common.model.EntityAttribute> attributes) {
      List<String> names = new LinkedList<>();
      for (com.telsaria.studio.common.model.EntityAttribute attr : attributes) {
         names.add(attr.getName());
      }
      return names;
   }

   /**
    * Key form "ClassName.attribute", e.g. "Order.amount", in the entity's own module and package.
    */
   private void removeAttributeMessages(com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.EntityAttribute attribute) {
      AppModule module = entity.getModule();
      String pack = entity.getPackageName();
      String key = entity.getClassName() + "." + attribute.getName();
      messageBundleService.removeMessage(module, pack, key);
   }

   /**
    * Removes the entity caption key and every "ClassName." key. The dot keeps "OrderLine.qty" when
    * "Order" is removed.
    */
   private void removeEntityMessages(com.telsaria.studio.common.model.Entity entity) {
      AppModule module = entity.getModule();
      String pack = entity.getPackageName();
      String sourceClassName = entity.getClassName();
      messageBundleService.removeMessage(module, pack, sourceClassName);
      messageBundleService.removeMessagesByPrefix(module, pack, sourceClassName + ".");
   }

   /**
    * Values, class name and type are each checked on their own, so one event may trigger several
    * of these updates. A type change is ignored for a new enum.
    */
   @Subscribe
   public void onEnumChanged(EnumChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      com.telsaria.studio.common.model.Enum enumeration = (com.telsaria.studio.common.model.Enum) event.getItem();
      if (changes.isChanged("values")) {
         addEnumValues(enumeration, (List<EnumValue>) changes.getOldValue("values"));
      }
      if (changes.isChanged("className")) {
         renameEnumValues(enumeration, (String) changes.getOldValue("className"));
      }
      if (!event.isNew() && changes.isChanged("type")) {
         com.telsaria.studio.common.model.Enum.Type type = (com.telsaria.studio.common.model.Enum.Type) changes.getOldValue("type");
         updateEnumAttributes(type, enumeration);
      }
   }

   /**
    * Rewrites, in every entity, the enum attributes whose type FQN equals this enum's. Only
    * entities with at least one such attribute are written and announced.
    */
   private void updateEnumAttributes(com.telsaria.studio.common.model.Enum.Type type, com.telsaria.studio.common.model.Enum enumeration) {
      for (com.telsaria.studio.common.model.Entity entity : project.getEntities()) {
         List<com.telsaria.studio.common.model.EntityAttribute> attributes = new ArrayList<>();
         for (com.telsaria.studio.common.model.EntityAttribute attr : entity.getAttributes()) {
            if (attr.isEnum() && enumeration.getFqn().equals(attr.getType().getFqn())) {
               attributes.add(attr);
            }
         }
         if (!attributes.isEmpty()) {
            sourceWriter.updateAttributes(entity, attributes);
            EntityChangedEvent event = new EntityChangedEvent(entity, this);
            eventBus.post(event);
         }
      }
   }

   /**
    * Receives the enum's previous value list from onEnumChanged. Every listed value that the enum
    * no longer has is passed to addEnumValue. Example: previous [A, B], current [A]: only B is
    * passed on.
    */
   private void addEnumValues(com.telsaria.studio.common.model.Enum enumeration, List<EnumValue> newValues) {
      List<EnumValue> oldValues = enumeration.getValues();
      for (EnumValue value : newValues) {
         if (enumeration.findValue(value.getName()) == null) {
            addEnumValue(enumeration, value);
         }
      }
   }

   /**
    * Deletes the "EnumClass.VALUE" message from the global module.
    */
   private void addEnumValue(com.telsaria.studio.common.model.Enum enumeration, EnumValue value) {
      AppModule module = project.getModule(GlobalModule.class);
      String pack = enumeration.getPackageName();
      String key = enumeration.getClassName() + "." + value.getName();
      messageBundleService.removeMessage(module, pack, key);
   }

   /**
    * Moves the class caption and all "ClassName." keys from the old package bundle to the current
    * package. Keys are collected into a separate map first, so nothing is removed while the
    * bundle's key set is being iterated. A null old package means nothing to move.
    */
   private void renameEntityMessages(com.telsaria.studio.common.model.Entity entity, String oldPackage) {
      if (oldPackage == null) {
         return;
      }
      AppModule module = entity.getModule();
      String pack = entity.getPackageName();
      String sourceClassName = entity.getClassName();

      TreeMap<String, Message> bundle =
            messageBundleService.getMessages(module, oldPackage);
      TreeMap<String, Message> destBundle =
            new TreeMap<>();
      for (String key : bundle.keySet()) {
         if (key.equals(sourceClassName) || key.startsWith(sourceClassName + ".")) {
            destBundle.put(key, bundle.get(key));
         }
      }
      for (String sourceKey : destBundle.keySet()) {
         messageBundleService.removeMessage(module, oldPackage, sourceKey);
         messageBundleService.putMessage(module, pack, destBundle.get(sourceKey));
      }
   }

   /**
    * Runs before renameEntityMessages moves messages to the new package. So when the package
    * changed as well, the messages are still found in the old one. The class caption key is moved
    * first, then each attribute key "Old.attr" is synced to the new class name.
    */
   private void onEntityClassNameChanged(com.telsaria.studio.common.model.Entity entity, String oldClassName,
                                         PropertyChanges changes) {
      String targetPackage = entity.getPackageName();
      if (changes.isChanged("packageName")) {
         targetPackage = (String) changes.getOldValue("packageName");
      }
      if (targetPackage == null) {
         return;
      }
      AppModule module = entity.getModule();
      copyMessageDefault(module, targetPackage, oldClassName, entity.getClassName());
      // classInfo is passed where a ModelType is expected, built from the target package and the
      // entity, so the syncMessageKey lookups below are resolved against it.
      EntityClassInfo classInfo = new EntityClassInfo(this, targetPackage, entity);
      for (com.telsaria.studio.common.model.EntityAttribute attribute : entity.getAttributes()) {
         syncMessageKey(classInfo, oldClassName, attribute.getName(), module, false);
      }
   }

   /**
    * Moves "OldEnum.VALUE" keys to the current class name in the global module; missing captions
    * are created from the value name in lower case.
    */
   private void renameEnumValues(com.telsaria.studio.common.model.Enum enumeration, String oldName) {
      AppModule module = project.getModule(GlobalModule.class);
      String targetPackage = enumeration.getPackageName();
      String targetClassName = enumeration.getClassName();
      for (EnumValue value : enumeration.getValues()) {
         syncMessageKey(enumeration, oldName, value.getName(), module, true);
      }
   }

   /**
    * When the old key has a default value, it is copied only if the new key lacks one, and the old
    * key is then removed in both cases, so an existing destination text wins. When it has none, a
    * default is created at the new key if that is also empty. Example: enum Status renamed to
    * State, ACTIVE with no messages gives "State.ACTIVE" built from "active".
    */
   private void syncMessageKey(ModelType type,
                               String oldTypeName, String key, AppModule module, boolean lowercaseValue) {
      String pack = type.getPackageName();
      String oldKey = oldTypeName + "." + key;
      String targetKey = type.getClassName() + "." + key;
      Message oldValue = messageBundleService.getMessage(module, pack, oldKey);
      Message destValue =
            messageBundleService.getMessage(module, pack, targetKey);
      if (oldValue.getValues().get("default") != null) {
         if (destValue.getValues().get("default") == null) {
            messageBundleService.copyMessage(module, pack, oldKey, targetKey, null);
         }
         messageBundleService.removeMessage(module, pack, oldKey);
      } else {
         if (destValue.getValues().get("default") == null) {
            String classKey = type.getClassName() + "." + key;
            String messageValue = lowercaseValue ? key.toLowerCase() : key;
            boolean keepCase = true;
            putMessageDefault(module, type.getPackageName(), classKey, messageValue, keepCase);
         }
      }
   }

   /**
    * Acts only when the new key has no default: the old message is copied under the new key with a
    * caption derived from it, then the old key removed. If the new key already has text, the old
    * key is left in place.
    */
   private void copyMessageDefault(AppModule module, String pack, String oldKey, String newKey) {
      Message value = messageBundleService.getMessage(module, pack, newKey);
      if (value.getValues().get("default") == null) {
         if (newKey != null) {
            messageBundleService.copyMessage(module, pack, oldKey, newKey,
                  MessageUtils.caption(newKey));
         }
         messageBundleService.removeMessage(module, pack, oldKey);
      }
   }

   /**
    * A new value gets a default caption from its lower-cased name and returns early, so a name
    * change on the same event is not processed. A renamed value has its message moved to the new
    * key.
    */
   @Subscribe
   public void onEnumValueChanged(EnumValueChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      if (event.isNew()) {
         com.telsaria.studio.common.model.Enum enumValue = event.getEnumeration();
         String value = ((EnumValue) event.getItem()).getName();
         String classKey = enumValue.getClassName() + "." + value;
         putMessageDefault(project.getModule(GlobalModule.class), enumValue.getPackageName(), classKey, value.toLowerCase(), true);
         return;
      }
      if (changes.isChanged("name")) {
         String oldName = (String) changes.getOldValue("name");
         String newName = (String) changes.getNewValue("name");
         renameTypeMessages(event.getEnumeration(), oldName, newName, project.getModule(GlobalModule.class));
      }
   }

   /**
    * For a new attribute: message, then mappedBy when named. For a renamed existing one: messages,
    * every non-system view of every entity (queued), mappedBy and screen ids. Because of the
    * else-if chain, type and join table changes are handled only when the name did not change, and
    * type wins over joinTable. A column change is handled on its own.
    */
   @Subscribe
   public void onAttributeChanged(AttributeChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      if (event.isNew()) {
         addAttributeMessage(event.getEntity(), (Attribute) event.getItem());
         if (changes.isChanged("name")) {
            renameAttributeMappedBy(event);
         }
      } else if (changes.isChanged("name")) {
         String oldName = (String) changes.getOldValue("name");
         String newName = (String) changes.getNewValue("name");
         renameAttributeMessages(event.getEntity(), (Attribute) event.getItem(), oldName, newName);

         for (Entity entity : project.getEntities()) {
            for (View view : entity.getViews()) {
               if (view.isSystem()) continue;
               app.accessSynchronously(new ViewAttributeRenamer(this, view, event, oldName, newName));
            }
         }
         renameAttributeMappedBy(event);
         createAttributeCopy(event);
      } else if (changes.isChanged("type")) {
         com.telsaria.studio.common.model.Entity entity = event.getEntity();
         updateTypeReferences((com.telsaria.studio.common.model.EntityAttribute) event.getItem(), (ModelType) changes.getOldValue("type"), entity);
      } else if (changes.isChanged("joinTable")) {
         updateManyToManyJoinTable(event);
      }
      if (changes.isChanged("column")) {
         updateIndexes((String) changes.getOldValue("column"), (String) changes.getNewValue("column"), event.getEntity());
      }
   }

   /**
    * type holds the previous type passed from onAttributeChanged; oldType is read from the
    * attribute, i.e. its current type. Nothing happens when both are basic datatypes or enums,
    * since views need no nested reference then.
    */
   private void updateTypeReferences(com.telsaria.studio.common.model.EntityAttribute attribute, ModelType type, com.telsaria.studio.common.model.Entity entity) {
      ModelType oldType = attribute.getType();
      boolean referenceNotChanged = (type instanceof Datatypes.BasicDatatype || type instanceof com.telsaria.studio.common.model.Enum) &&
            (oldType instanceof Datatypes.BasicDatatype || oldType instanceof com.telsaria.studio.common.model.Enum);
      if (referenceNotChanged) {
         return;
      }
      List<ViewPropertyRef> viewProperties = ViewNaming.findViewProperties(attribute,
            entity, project);
      if (viewProperties.isEmpty()) {
         return;
      }
      List<com.telsaria.studio.common.model.View> views = new ArrayList<>();
      for (ViewPropertyRef viewProperty : viewProperties) {
         View.Property property = viewProperty.getProperty();
         // Each referencing property is reset to a plain one first, then rebuilt only if the
         // current type is an entity.
         property.getSubProperties().clear();
         property.setViewName(null);
         property.setView(null);
         property.setEntity(null);
         property.setClass(false);
         if (oldType instanceof com.telsaria.studio.common.model.Entity) {
            com.telsaria.studio.common.model.View minimalView = ((com.telsaria.studio.common.model.Entity) oldType).findView("_minimal");
            // An entity without a "_minimal" view cannot be referenced, so the property is removed
            // under the project's app lock instead.
            if (minimalView == null) {
               viewProperty.remove(project.getAppLock());
            } else {
               property.setEntity((com.telsaria.studio.common.model.Entity) oldType);
               property.setView(minimalView);
               property.setClass(true);
            }
         }
         // Each view is written once, even when several of its properties changed.
         if (!views.contains(viewProperty.getView())) {
            views.add(viewProperty.getView());
         }
      }
      for (com.telsaria.studio.common.model.View view : views) {
         writeView(view);
      }
   }

   /**
    * Acts only for an owning many-to-many attribute typed by an entity whose join table is not
    * NONE. The inverse side is searched with a copy holding the previous join table, and it must
    * also be marked owner. It gets the same table name with join and inverse columns swapped.
    * Example: ORDER_PRODUCT(ORDER_ID, PRODUCT_ID) becomes ORDER_PRODUCT(PRODUCT_ID, ORDER_ID) on
    * the other side.
    */
   private void updateManyToManyJoinTable(AttributeChangedEvent event) {
      com.telsaria.studio.common.model.EntityAttribute attribute = (com.telsaria.studio.common.model.EntityAttribute) event.getItem();
      if (attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY ||
            !(attribute.getType() instanceof com.telsaria.studio.common.model.Entity) ||
            attribute.getJoinTable() == JoinTable.NONE) {
         return;
      }
      if (attribute.isOwner()) {
         com.telsaria.studio.common.model.Entity referencedEntity = event.getEntity();
         com.telsaria.studio.common.model.EntityAttribute copy = new com.telsaria.studio.common.model.EntityAttribute(attribute);
         copy.setJoinTable((JoinTable) event.getChanges().getOldValue("joinTable"));
         com.telsaria.studio.common.model.EntityAttribute inverseAttr = EntityDesignHelper.findInverseAttribute(referencedEntity, copy, EntityAttribute.Cardinality.MANY_TO_MANY);
         if (inverseAttr == null || !inverseAttr.isOwner()) return;
         inverseAttr.setJoinTable(new JoinTable(attribute.getJoinTable().getName(),
               attribute.getJoinTable().getInverseJoinColumn(), attribute.getJoinTable().getJoinColumn()));
         com.telsaria.studio.common.model.Entity entity = (com.telsaria.studio.common.model.Entity) attribute.getType();
         sourceWriter.updateAttributes(entity, Collections.singletonList(inverseAttr));
         notifyEntityChanged(entity);
      }
   }

   private void renameAttributeMappedBy(AttributeChangedEvent event) {
      PropertyChanges changes = event.getChanges();
      com.telsaria.studio.common.model.Entity entity = event.getEntity();
      // Only a plain rename qualifies; with type or cardinality also changed, the related
      // attribute is not looked up.
      if (changes.isChanged("name") && !changes.isChanged("type") && !changes.isChanged("cardinality")) {
         RelatedAttributeRemover relatedAttributeRemover = app.getComponent(RelatedAttributeRemover.class);
         com.telsaria.studio.common.model.EntityAttribute attr = (com.telsaria.studio.common.model.EntityAttribute) event.getItem();
         // The copy carries the old name, because the related attribute's mappedBy still points to
         // that name.
         com.telsaria.studio.common.model.EntityAttribute attrCopy = new com.telsaria.studio.common.model.EntityAttribute().copyFrom(attr);
         attrCopy.setName((String) changes.getOldValue("name"));
         Pair<com.telsaria.studio.common.model.Entity, com.telsaria.studio.common.model.EntityAttribute> relatedAttribute =
               relatedAttributeRemover.findRelatedAttribute(entity, attrCopy);
         if (relatedAttribute != null && StringUtils.isNotBlank(relatedAttribute.second.getMappedBy())) {
            relatedAttribute.second.setMappedBy((String) changes.getNewValue("name"));
            sourceWriter.updateAttributes(relatedAttribute.first, Collections.singletonList(relatedAttribute.second));
            EntityChangedEvent e = new EntityChangedEvent(relatedAttribute.first, this);
            eventBus.post(e);
         }
      }
      // Runs whatever the branch above did; updateRelatedProperties repeats its own name check.
      updateRelatedProperties(changes, entity);
   }

   /**
    * Replaces the old name inside every attribute's meta-property related properties. A
    * LinkedHashSet keeps their order. Example: {firstName, lastName} with lastName renamed to
    * surname gives {firstName, surname}. If the new name was already listed, the two entries
    * merge. A blank old name, as on a freshly named attribute, is ignored.
    */
   private void updateRelatedProperties(PropertyChanges changes, com.telsaria.studio.common.model.Entity entity) {
      if (!changes.isChanged("name")) return;
      String oldName = (String) changes.getOldValue("name");
      if (StringUtils.isBlank(oldName)) return;
      List<com.telsaria.studio.common.model.EntityAttribute> changedAttributes = new ArrayList<>();
      final String newName = (String) changes.getNewValue("name");
      for (com.telsaria.studio.common.model.EntityAttribute attr : entity.getAttributes()) {
         if (attr.getMetaPropertyRelatedProperties().contains(oldName)) {
            Set<String> props = new LinkedHashSet<>();
            for(String property : attr.getMetaPropertyRelatedProperties()) {
               if (oldName.equals(property)) {
                  props.add(newName);
               } else {
                  props.add(property);
               }
            }
            attr.setMetaPropertyRelatedProperties(props);
            changedAttributes.add(attr);
         }
      }
      if (!changedAttributes.isEmpty()) {
         sourceWriter.updateAttributes(entity, changedAttributes);
         EntityChangedEvent e = new EntityChangedEvent(entity, this);
         eventBus.post(e);
      }
   }

   /**
    * Same rule as syncMessageKey, but both keys use the type's current class name with the old and
    * new member names. When neither has a default, one is built from the new name with case kept.
    */
   private void renameTypeMessages(ModelType type,
                                   String oldName, String newName, AppModule module) {
      String pack = type.getPackageName();
      String oldKey = type.getClassName() + "." + oldName;
      String targetKey = type.getClassName() + "." + newName;
      Message oldValue = messageBundleService.getMessage(module, pack, oldKey);
      Message destValue =
            messageBundleService.getMessage(module, pack, targetKey);
      if (oldValue.getValues().get("default") != null) {
         if (destValue.getValues().get("default") == null) {
            messageBundleService.copyMessage(module, pack, oldKey, targetKey, null);
         }
         messageBundleService.removeMessage(module, pack, oldKey);
      } else {
         if (destValue.getValues().get("default") == null) {
            syncTypeMessageKey(type, newName, module);
         }
      }
   }

   private void renameAttributeMessages(com.telsaria.studio.common.model.Entity entity, Attribute attribute,
                                        String oldName, String newName) {
      // Attribute messages live in the owning entity's module and package.
      renameTypeMessages(entity, oldName, newName, entity.getModule());
   }

   private void syncTypeMessageKey(ModelType type, String newName, AppModule module) {
      String classKey = type.getClassName() + "." + newName;
      // Case is kept, so the caption follows the member name as written.
      putMessageDefault(module, type.getPackageName(), classKey, newName, true);
   }

   /**
    * Never overwrites: a message is written only when the key has no default value. It is then
    * replaced by a new Message carrying just that default.
    */
   private void putMessageDefault(AppModule module, String pack, String classKey,
                                  String value, boolean keepCase) {
      Message message = messageBundleService.getMessage(module, pack, classKey);
      if (message.getValues().get("default") == null) {
         message = new Message(classKey);
         message.getValues().put("default", MessageUtils.caption(value, keepCase));
         messageBundleService.putMessage(module, pack, message);
      }
   }

   private void addAttributeMessage(com.telsaria.studio.common.model.Entity entity, Attribute attribute) {
      syncTypeMessageKey(entity, attribute.getName(), entity.getModule());
   }

   /**
    * Removes the attribute's message, then prunes view properties that referenced it.
    */
   @Subscribe
   public void onAttributeRemoved(AttributeRemoveEvent event) {
      EntityAttribute attribute = (EntityAttribute) event.getItem();
      com.telsaria.studio.common.model.Entity entity = event.getEntity();
      removeAttributeMessages(entity, attribute);
      updateAttributeViews(attribute, entity);
   }

   /**
    * Removes, under the project's app lock, every view property referencing the attribute. A view
    * is written only when at least one removal reported true, and only once.
    */
   protected void updateAttributeViews(EntityAttribute attribute, com.telsaria.studio.common.model.Entity entity) {
      List<View> views = new ArrayList<>();
      for (ViewPropertyRef vp : ViewNaming.findViewProperties(attribute,
            entity, project)) {
         if (vp.remove(project.getAppLock()) && !views.contains(vp.getView())) {
            views.add(vp.getView());
         }
      }
      for (View view : views) {
         writeView(view);
      }
   }

   /**
    * When the core flag changes and the project is no longer core, every persistent entity is
    * cleaned up. This covers messages, views, attributes in non-persistent entities typed by it,
    * screens and cache entries. Then the GUI entity handler refreshes.
    */
   @Subscribe
   public void onEntitiesFiltered(ProjectChangeEvent event) {
      if (event.getChanges().isChanged("core") && !project.isCore()) {
         List<Entity> removedEntities = project.getEntities().stream().filter(e -> !e.isNonPersistent()).collect(Collectors.toList());
         removedEntities.forEach(entity -> {
            removeEntityMessages(entity);
            removeViews(entity);
            removeAttributesReferencing(entity, true);
            removeScreensOf(entity, false);
            entityCacheUpdater.remove(entity);
         });
         guiEntityHandler.refresh();
         // Entities leave the model only after the loop, so every cleanup step above still finds
         // them in project.getEntities().
         project.getEntities().removeAll(removedEntities);
      }
   }
}
