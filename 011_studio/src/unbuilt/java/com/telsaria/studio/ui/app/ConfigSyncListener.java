/*
 * Keeps project files in step with edits to the in-memory model. Its @Subscribe methods receive
 * change and remove events from the shared eventBus for entities, bean descriptors, screens,
 * views, windows, fragments, enums, enum values and attributes. They respond by editing message
 * bundles through messageBundles, rewriting entity sources through attributeWriter, saving or
 * deleting views through viewStore, and rebuilding screen XML through screenProcessor. Many
 * handlers then post EntityChangeEvent, ScreenChangeEvent or ErrorMessageEvent objects on the bus
 * this listener is registered with, so one edit can set off further handlers, including handlers
 * in this class. Some work runs through app.accessSynchronously, which receives either a lambda or
 * a task object that is handed this instance.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.code.java.SourceWriter;
import com.telsaria.studio.backend.entity.AttributeWriter;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.backend.entity.EmbeddedHandler;
import com.telsaria.studio.backend.entity.view.ViewBuilder;
import com.telsaria.studio.backend.entity.view.ViewPathFinder;
import com.telsaria.studio.backend.entity.view.ViewPropertyPath;
import com.telsaria.studio.backend.entity.view.ViewStore;
import com.telsaria.studio.backend.lookup.EntityBeanLookup;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.ScreenLookup;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.backend.windows.FragmentWriter;
import com.telsaria.studio.backend.windows.WindowWriter;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.ConfigSource;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.BeanDescriptorChangeEvent;
import com.telsaria.studio.common.events.BeanDescriptorRemoveEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityRemoveEvent;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumRemoveEvent;
import com.telsaria.studio.common.events.EnumValueChangeEvent;
import com.telsaria.studio.common.events.ErrorMessageEvent;
import com.telsaria.studio.common.events.FragmentChangeEvent;
import com.telsaria.studio.common.events.ModelSnapshot;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RefreshEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewRemoveEvent;
import com.telsaria.studio.common.events.WindowChangeEvent;
import com.telsaria.studio.common.events.WindowRemoveEvent;
import com.telsaria.studio.common.exceptions.InvalidConfigException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.BaseAttribute;
import com.telsaria.studio.common.model.BeanDescriptor;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumClass;
import com.telsaria.studio.common.model.EnumIdType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.FragmentModel;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.ModelType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SimpleType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.WindowModel;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.ui.datamodel.attribute.mapping.MappingResolver;
import com.telsaria.studio.ui.datamodel.attribute.usage.ComponentUsage;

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

public class ConfigSyncListener {
    private App app;
    private Project project;
    /**
     * Package-private, unlike most fields here, so code in the same package can post on the bus
     * directly.
     */
    EventEngine eventBus;
    private EnumService messageBundles;
    /**
     * Package-private like eventBus, and the target of every view save and delete in this class.
     */
    ViewStore viewStore;
    /**
     * Despite its name, this is the ViewBuilder whose createMinimalView builds the replacement
     * _minimal view when an entity's attributes, name pattern or replaceParent flag change.
     */
    private ViewBuilder entityStore;
    private ScreenProcessor screenProcessor;
    private AttributeWriter attributeWriter;
    /**
     * A MappingResolver, used only to find component usages of an attribute in a screen and the
     * matching XML elements in a parsed screen document.
     */
    private final MappingResolver viewFactory;
    /**
     * A SourceWriter, used to rewrite an entity's Java source when a referenced entity is renamed
     * or moved.
     */
    private SourceWriter xmlFormatter;
    private final EmbeddedHandler embeddedHandler;
    private WindowWriter windowWriter;
    private FragmentWriter fragmentWriter;

    public ConfigSyncListener(App app, Project project, EventEngine eventBus, EnumService messageBundles,
                              ViewStore viewStore, ViewBuilder entityStore,
                              ScreenProcessor screenProcessor, ScreenFactory screenFactory, AttributeWriter attributeWriter, MappingResolver viewFactory, SourceWriter xmlFormatter, EmbeddedHandler embeddedHandler, WindowWriter windowWriter, FragmentWriter fragmentWriter) {
        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.messageBundles = messageBundles;
        this.viewStore = viewStore;
        this.entityStore = entityStore;
        this.screenProcessor = screenProcessor;
        this.attributeWriter = attributeWriter;
        this.viewFactory = viewFactory;
        this.xmlFormatter = xmlFormatter;
        this.embeddedHandler = embeddedHandler;
        this.windowWriter = windowWriter;
        this.fragmentWriter = fragmentWriter;

        // Registration comes last so that an event delivered right away finds every field already
        // assigned.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {

    }

    @PreDestroy
    public void destroy() {
        // Without this, the bus keeps a reference to the listener and goes on delivering events to
        // it after the container has shut it down.
        eventBus.unregister(this);
    }

    @Subscribe
    public void onEntityEvent(EntityChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        Entity entity = (Entity) e.getObject();
        // A new entity gets a caption message keyed by its bare class name in its own module and
        // package. If it has a composite key type, that key type's source is regenerated.
        if (e.isNew()) {
            addMessageIfMissing(entity.getModule(), entity.getPackageName(), entity.getClassName(),
                    entity.getClassName(), false);
            updateCompositeKeySource(entity);
        }
        // An old "className" value in the snapshot means the class name changed, so the entity's
        // message key and its attribute keys move from the old class name to the new one.
        if (snapshot.has("className")) {
            renameEntityMessages(entity, (String) snapshot.getOldValue("className"));
        }
        // The old name goes to three places. It is passed to the view store for non-system views,
        // it is matched against datasource entity class names (which are switched to the new fqn),
        // and it is passed along while the sources of referencing entities are rewritten.
        if (e.isRenamed()) {
            renameEntityViewsReferences(entity, e.getOldName());
            renameDatasourceEntityClass(e.getOldName(), entity.getFqn());
            updateMovedEntities(entity, e.getOldName(), snapshot);
        }
        // When the attribute list changes, embedded data is refreshed first, so the override maps
        // and holder entities built next see the current attributes.
        if (snapshot.has("attributes")) {
            embeddedHandler.refreshEmbedded(entity);
            updateEmbeddableHolders(entity, snapshot);
        }
        if (snapshot.has("attributes") || snapshot.has("namePattern") || snapshot.has("replaceParent")) {
            //if entity is changed then its view references should be updated
            updateMinimalViewReferences(entity, snapshot);
        }
        // When the parent changes, each non-system attribute of the previous parent is stripped
        // from the view paths found for the child. Nothing happens when there was no previous
        // parent.
        if (snapshot.has("parent")) {
            Entity parent = (Entity) snapshot.getOldValue("parent");
            if (parent != null) {
                Entity child = (Entity) e.getObject();
                for (Attribute attribute : parent.getAllAttributes()) {
                    if (!attribute.isSystem()) {
                        removeAttributeFromViews(attribute, child);
                    }
                }
            }
        }
    }

    /**
     * Only non-system composite key types are rewritten. The change event is built before the
     * metadata refresh and source rewrite, and it is published only after the new source has been
     * stored.
     */
    private void updateCompositeKeySource(Entity entity) {
        Entity compKeyType = entity.getCompKeyType();
        if(compKeyType != null && !compKeyType.isSystem()){
            EntityChangeEvent compEvent = new EntityChangeEvent(compKeyType, this);
            DbMetadataService.refreshMetadata(compKeyType);
            StringBuilder sb = new StringBuilder(compKeyType.getSource());
            attributeWriter.appendSource(sb, compKeyType, true);
            compKeyType.setSource(sb.toString());
            compEvent.publish(eventBus);
        }
    }

    /**
     * Both beanName and newBeanName end up holding the previous values whenever the bean was
     * renamed or its bean name changed. For example, if the fqn changed from a.B to a.C,
     * newBeanName is "a.B" while bean.getFqn() is "a.C", so the check below finds a difference.
     */
    @Subscribe
    public void onEntityUseChange(BeanDescriptorChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        BeanDescriptor bean = (BeanDescriptor) e.getObject();
        Set<Entity> changedEntities = new HashSet<>();
        boolean insert = e.isNew();
        String newBeanName = bean.getFqn();
        if (e.isRenamed()) {
            newBeanName = e.getOldName();
        }
        String beanName = bean.getBeanName();
        if (snapshot.has("beanName")) {
            beanName = (String) snapshot.getOldValue("beanName");
        }
        // The old and new sets of using entities are diffed. Entities that are only in the new set
        // get the bean's identifier. Entities that are only in the old set get the previous names
        // passed to setBeanNames, but not when the descriptor itself is new.
        if (snapshot.has("useForEntities")) {
            LinkedHashSet<Entity> oldValue = (LinkedHashSet<Entity>) snapshot.getOldValue("useForEntities");
            //update attributes for newly added entities
            LinkedHashSet<Entity> value = (LinkedHashSet<Entity>) snapshot.getNewValue("useForEntities");
            for (Entity f : value) {
                if (!oldValue.contains(f)) {
                    attributeWriter.setIdentifier(f, bean.getIdentifier());
                    changedEntities.add(f);
                    updateEntityScreens(f);
                }
            }
            //update attributes for removed entities
            if (!insert) {
                for (Entity f : oldValue) {
                    if (!value.contains(f)) {
                        attributeWriter.setBeanNames(f, beanName, newBeanName);
                        updateEntityScreens(f);
                    }
                }
            }
        }
        // This runs only when a name actually changed on an existing descriptor. changedEntities
        // holds just the newly added entities, so the loop below skips them and does not set their
        // identifier a second time.
        if (!insert && (!Objects.equals(beanName, bean.getBeanName()) || !Objects.equals(newBeanName, bean.getFqn()))) {
            //updating entities that use bean
            Set<Entity> entities = new LinkedHashSet<>(bean.getUseForEntities());
            entities.removeAll(changedEntities);
            for (Entity f : entities) {
                attributeWriter.setBeanNames(f, beanName, newBeanName);
                attributeWriter.setIdentifier(f, bean.getIdentifier());
                updateEntityScreens(f);
            }
        }
    }

    /**
     * Posts a plain change event for the entity so that subscribers refresh whatever depends on
     * it. The method does not touch any screen itself.
     */
    private void updateEntityScreens(Entity f) {
        EntityChangeEvent event = new EntityChangeEvent(f, this);
        eventBus.post(event);
    }

    /**
     * A config with syntax errors is reported as an ErrorMessageEvent carrying the exception
     * details instead of being thrown, so callers that loop over several views go on saving the
     * rest.
     */
    private void writeView(View view) {
        try {
            viewStore.save(view);
        } catch (InvalidConfigException e1) {
            eventBus.post(new ErrorMessageEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e1.getDetails()));
        }
    }

    /**
     * Only embeddable entities matter here. Override maps are first recomputed for every holder
     * attribute in the project, and then each holding entity is saved and announced.
     */
    private void updateEmbeddableHolders(Entity entity, ModelSnapshot snapshot) {
        if (entity.isEmbeddable()) {
            updateEmbeddedAttributes(entity);
            ArrayList<Attribute> oldValue = (ArrayList<Attribute>) snapshot.getOldValue("attributes");
            ArrayList<Attribute> newValue = (ArrayList<Attribute>) snapshot.getNewValue("attributes");
            for (Entity f : project.getEntities()) {
                updateEmbeddedAttribute(entity, f);
            }
        }
    }

    /**
     * Matches embedded, non-id attributes whose type fqn equals the embeddable's fqn, so embedded
     * composite keys are left alone. The entity is saved and announced only when at least one
     * attribute matches.
     */
    private void updateEmbeddedAttribute(Entity embeddedEntity, Entity f) {
        List<Attribute> updatedAttributes = new ArrayList<>();
        for (Attribute attribute : f.getAttributes()) {
            if (attribute.isEmbedded() && !attribute.isId()
                    && embeddedEntity.getFqn().equals(attribute.getType().getFqn())) {
                updatedAttributes.add(attribute);
            }
        }
        if (!updatedAttributes.isEmpty()) {
            attributeWriter.saveAttributes(f, updatedAttributes);
            EntityChangeEvent event = new EntityChangeEvent(f, this);
            eventBus.post(event);
        }
    }

    /**
     * Collects the matching holder attributes of every entity in the project first, then rebuilds
     * the override map of each one from scratch.
     */
    private void updateEmbeddedAttributes(Entity embeddedEntity) {
        List<Attribute> updatedAttributes = new ArrayList<>();
        for (Entity f : project.getEntities()) {
            for (Attribute attribute : f.getAttributes()) {
                if (attribute.isEmbedded() && !attribute.isId()
                        && embeddedEntity.getFqn().equals(attribute.getType().getFqn())) {
                    updatedAttributes.add(attribute);
                }
            }
        }
        // The new map follows the embeddable's attribute order and drops overrides for child
        // attributes that no longer exist. An existing column name for a child is kept. Otherwise
        // one is generated: a holder "homeAddress" with a new child "street" gets "HOME_ADDRESS_"
        // followed by street's clear valid column name.
        for (Attribute attribute : updatedAttributes) {
            LinkedHashMap<String, String> newOverrides = new LinkedHashMap<>();
            LinkedHashMap<String, String> oldOverrides = attribute.getAttributeOverrides();
            for (Attribute childAttribute : embeddedEntity.getAttributes()) {
                // An override names a column, so a nested embedded attribute gets none of its own.
                if (!childAttribute.isPersistent() || childAttribute.isEmbedded()) {
                    continue;
                }
                String name = childAttribute.getName();
                if (oldOverrides.containsKey(name)) {
                    newOverrides.put(name, oldOverrides.get(name));
                } else {
                    String columnName = buildColumnName(attribute.getName(), childAttribute);
                    newOverrides.put(name, columnName);
                }
            }
            attribute.setAttributeOverrides(newOverrides);
        }
    }

    /**
     * Passes an empty parent column, so the generated name starts with the holder attribute name
     * in upper underscore form.
     */
    private String buildColumnName(String holder, Attribute child) {
        return buildColumnNameWithPrefix(holder, child, "");
    }

    /**
     * Returns "" when the prefix is null or empty. With prefix "homeAddress" and parent column
     * "PERSON", a plain child gives "PERSON_HOME_ADDRESS_" plus its clear valid column name, and
     * an embedded child named "geoPoint" gives "PERSON_HOME_ADDRESS_GEO_POINT". With an empty
     * parent column the "PERSON_" part is left out.
     */
    private String buildColumnNameWithPrefix(String prefix, Attribute attribute, String parentColumn) {
        String result = "";
        if (Strings.isNullOrEmpty(prefix)) {
            return result;
        }
        String tableName = Strings.nullToEmpty(parentColumn);
        if (!tableName.isEmpty()) {
            tableName += "_";
        }
        tableName = tableName + toUpperUnderscore(prefix);
        if (!attribute.isEmbedded()) {
            result = tableName + "_" + attribute.getClearValidColumnName();
        } else {
            result = tableName + "_" + toUpperUnderscore(attribute.getName());
        }
        return result;
    }

    /**
     * Uses Guava CaseFormat and expects lower camel input, so "homeAddress" becomes
     * "HOME_ADDRESS". It is protected, so a subclass may change the naming.
     */
    protected String toUpperUnderscore(String name) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, name);
    }

    private void updateEntitySource(Entity entity, String oldPackageName, ModelSnapshot snapshot) {
        // The source writer is given the file name ClassName.java and the old package name, and
        // the rewritten text replaces the entity's stored source.
        StringBuilder sb = new StringBuilder(entity.getSource());
        xmlFormatter.writeSource(sb, entity.getClassName() + ".java", oldPackageName);
        entity.setSource(sb.toString());
    }

    /**
     * Runs two passes. Entities that hold attributes pointing at the moved entity have those
     * attributes saved before their source is rewritten. Entities found by findReferencingEntities
     * have their attribute writer cache cleared before the rewrite. Each rewritten entity gets its
     * own change event.
     */
    private void updateMovedEntities(Entity entity, String oldPackageName, ModelSnapshot snapshot) {
        Map<Entity, List<Attribute>> relatedEntitiesChanges = DbMetadataService.findReferencingAttributes(project, entity);
        for (Map.Entry<Entity, List<Attribute>> entry : relatedEntitiesChanges.entrySet()) {
            Entity e = entry.getKey();
            attributeWriter.saveAttributes(e, entry.getValue());
            updateEntitySource(e, oldPackageName, snapshot);
            EntityChangeEvent ev = new EntityChangeEvent(e, this);
            eventBus.post(ev);
        }
        List<Entity> entities = DbMetadataService.findReferencingEntities(project, entity);
        for (Entity referencingEntity : entities) {
            attributeWriter.clearCache(referencingEntity);
            updateEntitySource(referencingEntity, oldPackageName, snapshot);
            EntityChangeEvent ev2 = new EntityChangeEvent(referencingEntity, this);
            eventBus.post(ev2);
        }
    }

    /**
     * System views are skipped. Every other view of the entity is saved through
     * saveForRenamedEntity with the string passed in, which from onEntityEvent is the entity's old
     * name.
     */
    private void renameEntityViewsReferences(Entity entity, String newPackageName) {
        for (View view : entity.getViews()) {
            if (view.isSystem()) {
                continue;
            }
            viewStore.saveForRenamedEntity(view, newPackageName);
        }
    }

    /**
     * An entity without a _minimal view makes this throw IllegalStateException, which stops the
     * rest of the calling handler. The new minimal view is built from the entity's current state,
     * and the replacement is handed to ViewReplaceTask inside app.accessSynchronously.
     */
    private void updateMinimalViewReferences(Entity entity, ModelSnapshot snapshot) {
        View oldMinimal = entity.getView("_minimal");
        if (oldMinimal == null) {
            throw new IllegalStateException("Entity must have a _minimal view");
        }
        View newMinimal = entityStore.createMinimalView(entity);
        app.accessSynchronously(new ViewReplaceTask(this, oldMinimal, newMinimal));
    }

    /**
     * Visits every view of the entity. A parent name equal to the old minimal view's name is
     * switched to the new one, and each top-level property is passed on for its view link to be
     * checked.
     */
    private void replaceMinimalViewReferences(Entity entity, View oldMinimal, View newMinimal) {
        for (View view : entity.getViews()) {
            //change parent view name
            if (oldMinimal.getName().equals(view.getParentName())) {
                view.setParentName(newMinimal.getName());
            }
            for (View.Property propertyRef : view.getProperties()) {
                //change view reference at "view" field of property
                replaceViewInProperties(propertyRef, newMinimal);
            }
        }
    }

    //change view link in property and recursively in its child properties
    private void replaceViewInProperties(View.Property propertyRef, View newMinimal) {
        if (propertyRef.getView() != null && newMinimal.getName().equals(propertyRef.getView().getName())) {
            propertyRef.setView(newMinimal);
        }
        for (View.Property subPropertyRef : propertyRef.getSubProperties()) {
            replaceViewInProperties(subPropertyRef, newMinimal);
        }
    }

    @Subscribe
    public void onScreenEvent(ScreenChangeEvent e) {
        // Order matters: the caption message and menu keys are brought up to date before messages
        // are copied from an ancestor screen.
        ModelSnapshot snapshot = e.getSnapshot();
        Screen screen = (Screen) e.getObject();
        updateScreenCaption(snapshot, e, screen);
        updateScreenMenuConfig(snapshot, e, screen);
        Screen ancestorScreen = screen.getAncestorScreen();
        // Messages are copied only when the screen is new or its ancestor changed, and only when
        // the screen has its own messages pack that differs from the ancestor's. They are copied
        // once per configured language, and the "default" language is passed as null.
        if ((e.isNew() || snapshot.has("ancestorRef"))
                && ancestorScreen != null
                && StringUtils.isNotBlank(screen.getMessagesPack())
                && !Objects.equals(screen.getMessagesPack(), ancestorScreen.getMessagesPack())) {
            Set<String> languages = messageBundles.getLanguages().keySet();
            for (String lang : languages) {
                messageBundles.copyMessages(screen, ancestorScreen.getMessagesPack(), lang.equals("default") ? null : lang);
            }
        }
    }

    /**
     * Runs only when the id of an existing screen changed, and only for modules named web, gui or
     * desktop. Renaming id "order-edit" to "order-editor" moves "menu-config.order-edit" to
     * "menu-config.order-editor" and then removes the old key, but only if the old key has a
     * default value.
     */
    private void updateScreenMenuConfig(ModelSnapshot snapshot, ScreenChangeEvent e, Screen screen) {
        if (snapshot.has("id") && !e.isNew()) {
            for (ProjectModule m : project.getModules()) {
                if (Arrays.asList("web", "gui", "desktop").contains(m.getName())) {
                    String msgPack = messageBundles.getMessagesPack(m);
                    if (StringUtils.isBlank(msgPack)) {
                        return;
                    }
                    String newKey = "menu-config." + snapshot.getNewValue("id");
                    String oldKey = "menu-config." + snapshot.getOldValue("id");
                    if (messageBundles.getMessage(m, msgPack, oldKey).getValues().get("default") != null) {
                        messageBundles.renameMessage(m, msgPack, oldKey, newKey, null);
                        messageBundles.removeMessage(m, msgPack, oldKey);
                    }
                }
            }
        }
    }

    /**
     * Skipped when the caption is inherited, when the messages pack is blank, or when neither the
     * pack nor the caption changed on an existing screen.
     */
    private void updateScreenCaption(ModelSnapshot snapshot, ScreenChangeEvent e, Screen screen) {
        InheritanceState state = (InheritanceState) screen.getInheritanceMap().get("caption");
        String messagesPack = screen.getMessagesPack();
        boolean isParentField = state == InheritanceState.INHERITED;
        if (!isParentField && (snapshot.has("messagesPack") || snapshot.has("caption") || e.isNew())
                && !StringUtils.isBlank(messagesPack)) {
            String caption = screen.getCaption();
            if (!StringUtils.startsWith(caption, "msg://")) {
                return;
            }
            String key = caption.substring(6);
            ProjectModule module = screen.getModule();
            // A default caption built from the screen id is added only when the key has no default
            // value yet, so existing translations are never overwritten.
            if (messageBundles.getMessage(module, messagesPack, key).getValues().get("default") == null) {
                LocalizedMessage message = new LocalizedMessage(key);
                String defaultCaption = CaptionFormatter.captionOfScreen(screen.getId(), project);
                message.getValues().put("default", defaultCaption);
                messageBundles.addMessage(module, messagesPack, message);
            }
        }
    }

    @Subscribe
    public void onEntityRemoved(EntityRemoveEvent e) {
        // Order of cleanup: message keys first, then every view of the entity is deleted from the
        // store, then attributes of other entities that use the entity as their type, and last the
        // screens found for the entity.
        Entity entity = (Entity) e.getObject();
        removeEntityMessages(entity);
        updateEntityViews(entity);
        removeReferencingAttributes(entity);
        removeEntityScreens(entity);
    }

    /**
     * For each screen, the project change event is built before the screen is taken out of the
     * project and published after the ScreenRemoveEvent. Each screen therefore produces its own
     * pair of events.
     */
    private void removeEntityScreens(Entity entity) {
        List<Screen> screens = ScreenLookup.findScreens(project, entity);
        for (Screen screen : screens) {
            ProjectChangeEvent moduleEvent = new ProjectChangeEvent(project, this);
            project.getScreens().remove(screen);
            eventBus.post(new ScreenRemoveEvent(screen, this));
            moduleEvent.publish(eventBus);
        }
    }

    /**
     * Handles enum removal despite its name. In the core module it removes every key in the enum's
     * package that starts with the class name and a dot, so removing enum Status removes keys such
     * as "Status.ACTIVE".
     */
    @Subscribe
    public void onPackageChange(EnumRemoveEvent e) {
        ProjectModule m = project.getModule(CoreModule.class);
        String messagesPack = ((EnumClass) e.getObject()).getPackageName();
        String key = ((EnumClass) e.getObject()).getClassName();
        messageBundles.removeMessagesWithPrefix(m, messagesPack, key + ".");
    }

    /**
     * Handles bean descriptor removal despite its name. Every entity still found using the removed
     * bean has the bean's name and fqn passed to setBeanNames and is then announced with a change
     * event.
     */
    @Subscribe
    public void onEntityRename(BeanDescriptorRemoveEvent e) {
        BeanDescriptor bd = (BeanDescriptor) e.getObject();
        LinkedHashSet<Entity> entities = EntityBeanLookup.findEntitiesUsingBean(project, bd);
        for (Entity f : entities) {
            attributeWriter.setBeanNames(f, bd.getBeanName(), bd.getFqn());
            updateEntityScreens(f);
        }
    }

    /**
     * attributesList is cleared for each entity and reused. For every entity that has attributes
     * typed with the removed entity, those attributes are dropped from its list, its source is
     * rewritten from the remaining attributes, it is announced, and each dropped attribute is then
     * removed from that entity's views.
     */
    private void removeReferencingAttributes(Entity entity) {
        List<Attribute> attributesList = new ArrayList<>();
        for (Entity f : project.getEntities()) {
            attributesList.clear();
            for (Attribute source : f.getAttributes()) {
                if (entity.equals(source.getType())) {
                    attributesList.add(source);
                }
            }
            if (!attributesList.isEmpty()) {
                f.getAttributes().removeAll(attributesList);
                StringBuilder sb = new StringBuilder(f.getSource());
                attributeWriter.rewriteSource(sb, f);
                f.setSource(sb.toString());
                updateEntityScreens(f);
                for (Attribute orphan : attributesList) {
                    removeAttributeFromViews(orphan, f);
                }
            }
        }
    }

    /**
     * A removal announced by a ConfigSource is not deleted from the store again. Any other removal
     * is passed to viewStore.delete.
     */
    @Subscribe
    public void onViewRemoved(ViewRemoveEvent e) {
        if (e.getSender() instanceof ConfigSource) {
            return;
        }
        View view = e.getView();
        viewStore.delete(view);
    }

    @Subscribe
    public void onViewChange(ViewChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        View view = (View) e.getObject();
        // A rename of an existing view updates three things: parent names inside the entity's
        // views (unless the ViewStore sent the event), datasource view names in every screen, and
        // property view names in all other views.
        if (snapshot.has("name") && !e.isNew()) {
            String newName = (String) snapshot.getNewValue("name");
            String oldName = (String) snapshot.getOldValue("name");
            if (!(e.getSource() instanceof ViewStore)) {
                Entity entity = view.getEntity();
                app.accessSynchronously(new ParentNameTask(this, entity, oldName, newName));
            }
            renameViewReferences(oldName, newName);
            renamePropertyEntities(view, oldName);
        }
        // Changes whose source is the ViewStore are not written back to it. Every other change is
        // saved through ViewWriteTask inside app.accessSynchronously.
        if (!(e.getSource() instanceof ViewStore)) {
            app.accessSynchronously(new ViewWriteTask(this, e, view, snapshot));
        }
    }

    @Subscribe
    public void onWindowChange(WindowChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        WindowModel screen = (WindowModel) e.getObject();
        // Changes sent by the WindowWriter itself are ignored, so its own writes do not come back
        // through this handler. A new window is written in full, and an existing one is updated
        // from the snapshot.
        if (!(e.getSource() instanceof WindowWriter)) {
            app.accessSynchronously(() -> {
                if (e.isNew()) {
                    windowWriter.write(screen);
                } else {
                    windowWriter.update(screen, snapshot);
                }
            });
        }
    }

    @Subscribe
    public void onWindowRemoved(WindowRemoveEvent e) {
        // Removals sent by the WindowWriter are ignored for the same reason, and any other removal
        // is passed to windowWriter.remove.
        if (e.getSender() instanceof WindowWriter) {
            return;
        }
        WindowModel screen = e.getWindow();
        windowWriter.remove(screen);
    }

    @Subscribe
    public void onWindowOptionChange(FragmentChangeEvent e) {
        FragmentModel restService = (FragmentModel) e.getObject();
        ModelSnapshot snapshot = e.getSnapshot();
        if (!(e.getSource() instanceof FragmentWriter)) {
            app.accessSynchronously(() -> fragmentWriter.update(restService, snapshot));
        }
    }

    /**
     * Switches every datasource whose entity class name equals the old fqn to the new name. The
     * screen event is created once, at the first match and before any datasource changes. Only
     * screens with a match are reprocessed, have their processed XML rebuilt, and are refreshed
     * and posted.
     */
    private void renameDatasourceEntityClass(String fqn, String newName) {
        for (Screen screen : project.getScreens()) {
            ScreenChangeEvent screenEvent = null;
            boolean wasChange = false;
            for (Datasource datasource : screen.getAllDatasources()) {
                if (fqn.equals(datasource.getEntityClassName())) {
                    wasChange = true;
                    if (screenEvent == null) {
                        screenEvent = new ScreenChangeEvent(screen, this);
                    }
                    datasource.setEntityClassName(newName);
                }
            }
            if (wasChange) {
                screenProcessor.process(screen);
                screen.setProcessedXml(screenProcessor.buildXml(screen));
                screenEvent.refresh();
                eventBus.post(screenEvent);
            }
        }
    }

    private void updateScreenComponents(AttributeChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        Attribute attribute = (Attribute) e.getObject();
        // The copy carries the old name, and the old mapping type when that changed too, so usages
        // are looked up as they existed before the edit.
        Attribute oldAttribute = new Attribute().copyFrom(attribute);
        oldAttribute.setName((String) snapshot.getOldValue("name"));
        if (snapshot.has("mappingType")) {
            oldAttribute.setMappingType((MappingType) snapshot.getOldValue("mappingType"));
        }
        Entity owner = e.getEntity();
        // A screen is handled when one of its datasources has an entity, resolved by class name if
        // it is not set directly, that references the owner. The break means each screen is
        // rewritten once, however many of its datasources match.
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity dsEntity = datasource.getEntity();
                if (dsEntity == null && datasource.getEntityClassName() != null) {
                    dsEntity = project.findEntity(datasource.getEntityClassName());
                }
                if (dsEntity != null && referencesEntity(dsEntity, owner)) {
                    renameScreenComponents(owner, attribute, oldAttribute, screen);
                    break;
                }
            }
        }
    }

    // true if the entity is the target itself or has a reference attribute of the target type
    private boolean referencesEntity(Entity entity, Entity target) {
        for (Attribute attribute : entity.getAllAttributes()) {
            if (attribute.isClass() && ((Object) attribute.getType()).equals(target)) {
                return true;
            }
        }
        // Besides reference attributes, an entity matches the target when the two fqns are equal.
        return entity.getFqn().equals(target.getFqn());
    }

    private void renameScreenComponents(Entity owner, Attribute attribute, Attribute oldAttribute, Screen screen) {
        // Returns before any XML is parsed when the old attribute has no usages in this screen.
        List<ComponentUsage> usages = viewFactory.findUsages(owner, oldAttribute, screen);
        if (usages.isEmpty()) {
            return;
        }
        Document document = XmlUtils.parse(screen.getXml());
        for (ComponentUsage usage : usages) {
            for (Element element : viewFactory.findElements(oldAttribute, usage, document)) {
                // Grid elements that have a property attribute get that attribute rewritten, and
                // continue keeps their id as it is. Other elements get their id rewritten when
                // they have one.
                if ("grid".equals(usage.getComponentType()) && element.getAttributeNode("property") != null) {
                    element.setAttribute("property", replacePropertyName(element.getAttribute("property"), attribute.getName(), usage.getPropertyPath()));
                    continue;
                }
                if (element.getAttributeNode("id") != null) {
                    element.setAttribute("id", replacePropertyName(element.getAttribute("id"), attribute.getName(), usage.getPropertyPath()));
                }
            }
        }
        // The screen XML is serialized back from the edited document, and the processed XML is
        // rebuilt from it before the event is refreshed and posted.
        ScreenChangeEvent screenEvent = new ScreenChangeEvent(screen, this);
        screen.setXml(XmlUtils.toXmlString(document, project));
        screen.setProcessedXml(screenProcessor.buildXml(screen));
        screenEvent.refresh();
        eventBus.post(screenEvent);
    }

    // builds the new value from the new attribute name, keeping the path prefix and the suffix after the dotted parts
    private String replacePropertyName(String value, String newName, @Nullable String propertyPath) {
        // Example with propertyPath null, value "customer.name" and newName "client": the first
        // dot is at index 8, so the result is "client.name". With propertyPath "order.customer"
        // and value "order.customer.name", the prefix becomes "order." and the second dot is at
        // index 14, so the result is "order.client.name". When the value has no second dot the
        // result is "order.client". A dot at index 0 is ignored.
        String result = newName;
        boolean hasPrefix = false;
        if (propertyPath != null) {
            int dotIndex = propertyPath.indexOf('.');
            if (dotIndex > 0) {
                result = propertyPath.substring(0, dotIndex + 1) + result;
                hasPrefix = true;
            }
        }
        int dotIndex = value.indexOf('.');
        if (dotIndex > 0) {
            if (hasPrefix) {
                int nextDotIndex = value.indexOf('.', dotIndex + 1);
                if (nextDotIndex != -1) {
                    result = result + value.substring(nextDotIndex);
                }
            } else {
                result = result + value.substring(dotIndex);
            }
        }
        return result;
    }

    /**
     * Every datasource in every screen whose view name equals the old name gets the new name. The
     * screen event is created at the first match, and only changed screens are reprocessed and
     * posted.
     */
    private void renameViewReferences(String oldName, String newName) {
        for (Screen screen : project.getScreens()) {
            ScreenChangeEvent screenEvent = null;
            boolean wasChange = false;
            for (Datasource datasource : screen.getAllDatasources()) {
                if (oldName.equals(datasource.getViewName())) {
                    wasChange = true;
                    if (screenEvent == null) {
                        screenEvent = new ScreenChangeEvent(screen, this);
                    }
                    datasource.setViewName(newName);
                }
            }
            if (wasChange) {
                screenProcessor.process(screen);
                screen.setProcessedXml(screenProcessor.buildXml(screen));
                screenEvent.refresh();
                eventBus.post(screenEvent);
            }
        }
    }

    /**
     * Each other view is edited through a copy, which is then copied back into the view. The view
     * is saved only when refreshing the event built beforehand reports changes, so unaffected
     * views are not rewritten.
     */
    private void renamePropertyEntities(View originView, String oldName) {
        for (View view : project.getViews()) {
            if (view.equals(originView)) {
                continue;
            }
            ViewChangeEvent viewEvent = new ViewChangeEvent(view, this);
            View updatedView = new View().copyFrom(view);
            for (View.Property property : updatedView.getProperties()) {
                renamePropertyViewNames(property, originView.getEntity(), oldName, originView.getName());
            }
            view.copyFrom(updatedView);
            viewEvent.refresh();
            if (viewEvent.hasChanges()) {
                try {
                    viewStore.save(updatedView);
                } catch (InvalidConfigException e1) {
                    eventBus.post(new ErrorMessageEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e1.getDetails()));
                }
            }
        }
    }

    /**
     * A property is renamed only when it has an entity equal to the renamed view's entity and a
     * non-empty view name equal to the old name. Sub-properties are searched in every case.
     */
    private void renamePropertyViewNames(View.Property property, Entity entity, String oldName, String newName) {
        if (property.getEntity() != null) {
            if (!Strings.isNullOrEmpty(property.getViewName())) {
                if (property.getEntity().equals(entity)) {
                    if (property.getViewName().equals(oldName)) {
                        property.setViewName(newName);
                    }
                }
            }
        }
        for (View.Property subProperty : property.getSubProperties()) {
            renamePropertyViewNames(subProperty, entity, oldName, newName);
        }
    }

    @Subscribe
    public void onNoOp(RefreshEvent e) {
        return;
    }

    /**
     * Deletes every view of the removed entity from the store, including any system views it has.
     */
    private void updateEntityViews(Entity entity) {
        for (View view : entity.getViews()) {
            viewStore.delete(view);
        }
    }

    /**
     * A top-level property matches when the view belongs to the entity and the property has the
     * old name. A nested property matches when its parent property's entity has the same entity
     * name, compared by name rather than by equals. Every match saves the whole view at once, and
     * only class properties are descended into, with the current property passed as the parent.
     */
    final void renameViewProperty(View view, View.Property propertyRef, View.Property parentPropertyRef, Entity entity, String oldName, String newName) {
        boolean topEquals = parentPropertyRef == null && entity.equals(view.getEntity()) && oldName.equals(propertyRef.getName());
        boolean innerEquals = parentPropertyRef != null && parentPropertyRef.getEntity() != null && entity.getName().equals(parentPropertyRef.getEntity().getName()) && propertyRef.getName().equals(oldName);
        if (topEquals || innerEquals) {
            propertyRef.setName(newName);
            try {
                viewStore.save(view);
            } catch (InvalidConfigException e1) {
                eventBus.post(new ErrorMessageEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e1.getDetails()));
            }
        }
        if (propertyRef.isClass()) {
            for (View.Property subPropertyRef : propertyRef.getSubProperties()) {
                renameViewProperty(view, subPropertyRef, propertyRef, entity, oldName, newName);
            }
        }
    }

    private List<String> getAddedAttributeNames(List<Attribute> oldList, List<Attribute> newList) {
        List<String> result = new LinkedList<>();
        for (Attribute i : getAddedAttributes(oldList, newList)) {
            result.add(i.getName());
        }
        return result;
    }

    private List<Attribute> getAddedAttributes(List<Attribute> newList, List<Attribute> oldList) {
        List<String> oldNames = getAttributeNames(oldList);
        List<Attribute> result = new ArrayList<>();
        for (Attribute i : newList) {
            if (!oldNames.contains(i.getName())) {
                result.add(i);
            }
        }
        return result;
    }

    private List<String> getRemovedAttributeNames(List<Attribute> oldList, List<Attribute> newList) {
        List<String> oldNames = getAttributeNames(oldList);
        List<String> newNames = getAttributeNames(newList);
        List<String> result = new LinkedList<>();
        for (String s : newNames) {
            if (!oldNames.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    private List<String> getAttributeNames(List<Attribute> list) {
        List<String> result = new LinkedList<>();
        for (Attribute i : list) {
            result.add(i.getName());
        }
        return result;
    }

    /**
     * The key is the class name, a dot and the attribute name, such as "Order.total", in the
     * entity's own module and package.
     */
    private void removeAttributeMessages(Entity entity, Attribute attribute) {
        ProjectModule module = entity.getModule();
        String packageName = entity.getPackageName();
        String key = entity.getClassName() + '.' + attribute.getName();
        messageBundles.removeMessage(module, packageName, key);
    }

    /**
     * Removes the bare class-name key, such as "Order", and every key that starts with "Order.".
     */
    private void removeEntityMessages(Entity entity) {
        ProjectModule module = entity.getModule();
        String packageName = entity.getPackageName();
        String entityName = entity.getClassName();
        messageBundles.removeMessage(module, packageName, entityName);
        messageBundles.removeMessagesWithPrefix(module, packageName, entityName + ".");
    }

    @Subscribe
    public void onEnumChange(EnumChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        EnumClass source = (EnumClass) e.getObject();
        // Deleted values lose their message keys. Keys for new values are added through
        // onEnumValueChange instead.
        if (snapshot.has("values")) {
            List<EnumValue> oldValuesList = (List<EnumValue>) snapshot.getOldValue("values");
            syncEnumValues(source, oldValuesList);
        }
        // A class rename moves each value's key from the old class name to the new one in the core
        // module.
        if (snapshot.has("className")) {
            String oldClassName = (String) snapshot.getOldValue("className");
            renameEnumValueMessages(source, oldClassName);
        }
        // When the id type of an existing enum changes, every entity attribute of this enum type
        // is rewritten.
        if (!e.isNew() && snapshot.has("type")) {
            EnumIdType oldType = (EnumIdType) snapshot.getOldValue("type");
            updateEnumAttributes(oldType, source);
        }
    }

    /**
     * Each entity gets a fresh list. Entities with at least one attribute of this enum's fqn have
     * those attributes saved and are announced, and all other entities are left untouched.
     */
    private void updateEnumAttributes(EnumIdType oldType, EnumClass source) {
        List<Attribute> updatedAttributes;
        for (Entity f : project.getEntities()) {
            updatedAttributes = new ArrayList<>();
            for (Attribute attribute : f.getAttributes()) {
                if (attribute.isEnum() && source.getFqn().equals(attribute.getType().getFqn())) {
                    updatedAttributes.add(attribute);
                }
            }
            if (!updatedAttributes.isEmpty()) {
                attributeWriter.saveAttributes(f, updatedAttributes);
                EntityChangeEvent event = new EntityChangeEvent(f, this);
                eventBus.post(event);
            }
        }
    }

    private void syncEnumValues(EnumClass source, List<EnumValue> oldValues) {
        List<EnumValue> values = source.getValues();
        // An old value whose name can no longer be found on the enum has its message removed.
        // Values that were only renamed are found under their new names elsewhere, not here.
        for (EnumValue enumValue : oldValues) {
            EnumValue value = source.getValue(enumValue.getName());
            if (value == null) {
                removeEnumValueMessage(source, enumValue);
            }
        }
    }

    /**
     * Enum value keys always live in the core module, in the enum's package, as "ClassName.VALUE".
     */
    private void removeEnumValueMessage(EnumClass source, EnumValue enumValue) {
        ProjectModule coreModule = project.getModule(CoreModule.class);
        String packageName = source.getPackageName();
        String key = source.getClassName() + "." + enumValue.getName();
        messageBundles.removeMessage(coreModule, packageName, key);
    }

    /**
     * The entity's class-name key is moved first, and then each attribute key is moved from the
     * old class name without capitalization. Everything happens in the entity's own module.
     */
    private void renameEntityMessages(Entity entity, String oldClassName) {
        ProjectModule module = entity.getModule();
        moveMessage(module, entity.getPackageName(), oldClassName, entity.getClassName());
        for (Attribute attribute : entity.getAttributes()) {
            syncEnumMessage(entity, oldClassName, attribute.getName(), module, false);
        }
    }

    /**
     * Enum values use the core module, and fallback captions are built from the lowercased value
     * name with capitalization.
     */
    private void renameEnumValueMessages(EnumClass source, String oldClassName) {
        ProjectModule coreModule = project.getModule(CoreModule.class);
        String packageName = source.getPackageName();
        String newClassName = source.getClassName();
        List<EnumValue> values = source.getValues();
        for (EnumValue value : values) {
            syncEnumMessage(source, oldClassName, value.getName(), coreModule, true);
        }
    }

    /**
     * If the old key has a default value, it is renamed to the new key unless that key already has
     * a default, and then the old key is removed. If neither key has a default, a new message is
     * added. For example, after Status is renamed to State, "Status.ACTIVE" moves to
     * "State.ACTIVE".
     */
    private void syncEnumMessage(ModelType source, String oldClassName, String valueName, ProjectModule coreModule, boolean capitalize) {
        String packageName = source.getPackageName();
        String oldAttributeKey = oldClassName + "." + valueName;
        String newAttributeKey = source.getClassName() + "." + valueName;
        LocalizedMessage oldMessage = messageBundles.getMessage(coreModule, packageName, oldAttributeKey);
        LocalizedMessage newMessage = messageBundles.getMessage(coreModule, packageName, newAttributeKey);
        if (oldMessage.getValues().get("default") != null) {
            if (newMessage.getValues().get("default") == null) {
                messageBundles.renameMessage(coreModule, packageName, oldAttributeKey, newAttributeKey, null);
            }
            messageBundles.removeMessage(coreModule, packageName, oldAttributeKey);
        } else if (newMessage.getValues().get("default") == null) {
            String key = source.getClassName() + "." + valueName;
            addMessageIfMissing(coreModule, source.getPackageName(), key, capitalize ? valueName.toLowerCase() : valueName, true);
        }
    }

    /**
     * Nothing changes when the new key already has a default value, and then the old key is left
     * in place. Otherwise the old key is renamed with a default caption derived from the new key
     * and then removed.
     */
    private void moveMessage(ProjectModule module, String packageName, String oldKey, String newKey) {
        LocalizedMessage message = messageBundles.getMessage(module, packageName, newKey);
        if (message.getValues().get("default") == null) {
            if (newKey != null) {
                messageBundles.renameMessage(module, packageName, oldKey, newKey, CaptionFormatter.captionOf(newKey));
            }
            messageBundles.removeMessage(module, packageName, oldKey);
        }
    }

    @Subscribe
    public void onEnumValueChange(EnumValueChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        // A new value gets a "ClassName.VALUE" key whose caption comes from the lowercased value
        // name. A renamed value has its key moved in the core module.
        if (e.isNew()) {
            EnumClass source = e.getEnumClass();
            String valueName = ((EnumValue) e.getObject()).getName();
            String key = source.getClassName() + "." + valueName;
            addMessageIfMissing(project.getModule(CoreModule.class), source.getPackageName(), key, valueName.toLowerCase(), true);
        } else {
            if (snapshot.has("name")) {
                String oldName = (String) snapshot.getOldValue("name");
                String newName = (String) snapshot.getNewValue("name");
                renameAttributeMessages(e.getEnumClass(), oldName, newName, project.getModule(CoreModule.class));
            }
        }
    }

    @Subscribe
    public void onAttributeChange(AttributeChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        // Only the first matching branch runs. An existing attribute whose name and type both
        // changed is therefore handled as a rename only.
        if (e.isNew()) {
            addEntityAttributeMessage(e.getEntity(), (BaseAttribute) e.getObject());
            if (snapshot.has("name")) {
                updateAttributeName(e);
            }
        } else if (snapshot.has("name")) {
            String oldName = (String) snapshot.getOldValue("name");
            String newName = (String) snapshot.getNewValue("name");
            renameEntityAttributeMessages(e.getEntity(), (BaseAttribute) e.getObject(), oldName, newName);
            // Every view except _minimal and _local in every entity is handed to
            // ViewPropertiesTask, so that property names are updated inside
            // app.accessSynchronously.
            for (Entity f : project.getEntities()) {
                for (View view : f.getViews()) {
                    if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                        app.accessSynchronously(new ViewPropertiesTask(this, view, e, oldName, newName));
                    }
                }
            }
            updateAttributeName(e);
            updateScreenComponents(e);
        } else if (snapshot.has("type")) {
            Entity f = e.getEntity();
            ModelType oldType = (ModelType) snapshot.getOldValue("type");
            updateAttributeType((Attribute) e.getObject(), oldType, f);
        } else if (snapshot.has("joinTable")) {
            updateJoinTable(e);
        }
    }

    /**
     * Views need no change when the old and new types are both value types, meaning a SimpleType
     * or an EnumClass.
     */
    private void updateAttributeType(Attribute attribute, ModelType oldType, Entity f) {
        ModelType newType = attribute.getType();
        boolean oldTypeIsValue = oldType instanceof SimpleType || oldType instanceof EnumClass;
        boolean newTypeIsValue = newType instanceof SimpleType || newType instanceof EnumClass;
        if (oldTypeIsValue && newTypeIsValue) {
            return;
        }
        List<ViewPropertyPath> paths = ViewPathFinder.findPaths(attribute, f, project);
        if (paths.isEmpty()) return;
        List<View> views = new ArrayList<>();
        // Each property found is reset to a plain property. If the new type is an entity that has
        // a _minimal view, the property becomes a class property using that view. If the entity
        // has no _minimal view, the path is applied under the app lock instead.
        for (ViewPropertyPath path : paths) {
            View.Property property = path.getProperty();
            property.getSubProperties().clear();
            property.setViewName(null);
            property.setView(null);
            property.setEntity(null);
            property.setClass(false);
            if (newType instanceof Entity) {
                Entity entity = (Entity) newType;
                View minimal = entity.getView("_minimal");
                if (minimal == null) {
                    path.apply(project.getAppLock());
                } else {
                    property.setEntity(entity);
                    property.setView(minimal);
                    property.setClass(true);
                }
            }
            if (!views.contains(path.getView())) {
                views.add(path.getView());
            }
        }
        // A view reached by several paths appears once in the list, so it is saved only once.
        for (View view : views) {
            writeView(view);
        }
    }

    /**
     * Only the owning side of an entity-typed many-to-many attribute with a join table is handled.
     * The lookup copy carries the old join table so that the inverse attribute is found as it was
     * before the edit.
     */
    private void updateJoinTable(AttributeChangeEvent e) {
        Attribute owner = (Attribute) e.getObject();
        if (owner.getCardinality() == Cardinality.MANY_TO_MANY && owner.getType() instanceof Entity) {
            if (owner.getJoinTable() != JoinTable.NONE && owner.isOwner()) {
                Entity entity = e.getEntity();
                Attribute inverseAttribute = new Attribute(owner);
                inverseAttribute.setJoinTable((JoinTable) e.getSnapshot().getOldValue("joinTable"));
                Attribute inverseOwner = DbMetadataService.findInverseAttribute(entity, inverseAttribute, Cardinality.MANY_TO_MANY);
                // The inverse side is updated only when it is marked as an owner too. It gets the
                // same table name with the two join columns swapped, so a table "ORDER_PRODUCT"
                // stays "ORDER_PRODUCT" while the owner's join column and inverse join column
                // trade places. The inverse entity is then saved and announced.
                if (inverseOwner != null && inverseOwner.isOwner()) {
                    inverseOwner.setJoinTable(new JoinTable(owner.getJoinTable().getName(),
                            owner.getJoinTable().getInverseJoinColumn(), owner.getJoinTable().getJoinColumn()));
                    Entity inverseEntity = (Entity) owner.getType();
                    attributeWriter.saveAttributes(inverseEntity, Collections.singletonList(inverseOwner));
                    updateEntityScreens(inverseEntity);
                }
            }
        }
    }

    private void updateAttributeName(AttributeChangeEvent e) {
        ModelSnapshot snapshot = e.getSnapshot();
        Entity f = e.getEntity();
        // mappedBy is followed only for pure renames, with no change of type or cardinality. The
        // related attribute is found using a copy that carries the old name.
        if (snapshot.has("name") && (!snapshot.has("type") && !snapshot.has("cardinality"))) {
            RelatedAttributeRemover remover = app.getBean(RelatedAttributeRemover.class);
            Attribute attribute = (Attribute) e.getObject();
            Attribute clearedAttr = new Attribute().copyFrom(attribute);
            String oldName = (String) snapshot.getOldValue("name");
            clearedAttr.setName(oldName);
            Pair related = remover.findRelatedAttribute(f, clearedAttr);
            if (related != null) {
                // Only a related attribute that has a non-blank mappedBy is pointed at the new
                // name, saved on its own entity and announced.
                if (StringUtils.isNotBlank(((Attribute) related.second).getMappedBy())) {
                    ((Attribute) related.second).setMappedBy((String) snapshot.getNewValue("name"));
                    attributeWriter.saveAttributes((Entity) related.first, Collections.singletonList(related.second));
                    EntityChangeEvent entityEvent = new EntityChangeEvent((Entity) related.first, this);
                    eventBus.post(entityEvent);
                }
            }
        }
        // Related meta-properties are updated in every case, including for new attributes and for
        // renames that also changed type.
        renameRelatedAttributes(snapshot, f);
    }

    /**
     * A blank old name, which a new attribute can have, leaves everything unchanged.
     */
    private void renameRelatedAttributes(ModelSnapshot snapshot, Entity f) {
        if (!snapshot.has("name")) {
            return;
        }
        String oldName = (String) snapshot.getOldValue("name");
        if (StringUtils.isBlank(oldName)) {
            return;
        }
        List<Attribute> changedAttrs = new ArrayList<>();
        String newName = (String) snapshot.getNewValue("name");
        for (Attribute attribute : f.getAttributes()) {
            if (!attribute.getMetaPropertyRelatedProperties().contains(oldName)) {
                continue;
            }
            // The old name is replaced where it stood, and the LinkedHashSet keeps the order.
            // ["firstName", "lastName"] renamed to givenName becomes ["givenName", "lastName"],
            // while ["firstName", "givenName"] collapses to ["givenName"].
            Set<String> propertiesSet = new LinkedHashSet<>();
            for (String name : attribute.getMetaPropertyRelatedProperties()) {
                if (oldName.equals(name)) {
                    propertiesSet.add(newName);
                } else {
                    propertiesSet.add(name);
                }
            }
            attribute.setMetaPropertyRelatedProperties(propertiesSet);
            changedAttrs.add(attribute);
        }
        if (!changedAttrs.isEmpty()) {
            attributeWriter.saveAttributes(f, changedAttrs);
            EntityChangeEvent event = new EntityChangeEvent(f, this);
            eventBus.post(event);
        }
    }

    /**
     * Follows the same cases as syncEnumMessage, but when neither key has a default value the
     * fallback caption is built from the new name unchanged, with capitalization.
     */
    private void renameAttributeMessages(ModelType source, String oldName, String newName, ProjectModule coreModule) {
        String packageName = source.getPackageName();
        String oldAttributeKey = source.getClassName() + "." + oldName;
        String newAttributeKey = source.getClassName() + "." + newName;
        LocalizedMessage oldMessage = messageBundles.getMessage(coreModule, packageName, oldAttributeKey);
        LocalizedMessage newMessage = messageBundles.getMessage(coreModule, packageName, newAttributeKey);
        if (oldMessage.getValues().get("default") != null) {
            if (newMessage.getValues().get("default") == null) {
                messageBundles.renameMessage(coreModule, packageName, oldAttributeKey, newAttributeKey, null);
            }
            messageBundles.removeMessage(coreModule, packageName, oldAttributeKey);
        } else if (newMessage.getValues().get("default") == null) {
            addAttributeMessage(source, newName, coreModule);
        }
    }

    private void renameEntityAttributeMessages(Entity entity, BaseAttribute attribute, String oldName, String newName) {
        // Entity attributes use the entity's own module, whereas enum values use the core module.
        renameAttributeMessages(entity, oldName, newName, entity.getModule());
    }

    private void addAttributeMessage(ModelType source, String newName, ProjectModule coreModule) {
        String key = source.getClassName() + "." + newName;
        addMessageIfMissing(coreModule, source.getPackageName(), key, newName, true);
    }

    /**
     * A key that already has a default value is never overwritten. A new message gets only a
     * default value, built by captionOfName from messageValue.
     */
    private void addMessageIfMissing(ProjectModule coreModule, String packageName, String key, String messageValue, boolean capitalize) {
        LocalizedMessage message = messageBundles.getMessage(coreModule, packageName, key);
        if (message.getValues().get("default") == null) {
            message = new LocalizedMessage(key);
            message.getValues().put("default", CaptionFormatter.captionOfName(messageValue, capitalize));
            messageBundles.addMessage(coreModule, packageName, message);
        }
    }

    private void addEntityAttributeMessage(Entity entity, BaseAttribute attribute) {
        addAttributeMessage(entity, attribute.getName(), entity.getModule());
    }

    @Subscribe
    public void onAttributeRemoved(AttributeRemoveEvent e) {
        // Both the message key and every view path that uses the attribute are removed.
        Attribute attribute = (Attribute) e.getObject();
        Entity f = e.getEntity();
        removeAttributeMessages(f, attribute);
        removeAttributeFromViews(attribute, f);
    }

    /**
     * Protected so a subclass can change how views are cleaned. Each path is applied under the app
     * lock, a view is collected only when applying returns true, and each collected view is saved
     * once, with failures reported as ErrorMessageEvent.
     */
    protected void removeAttributeFromViews(Attribute attribute, Entity f) {
        List<View> changedViews = new ArrayList<>();
        List<ViewPropertyPath> viewPaths = ViewPathFinder.findPaths(attribute, f, project);
        for (ViewPropertyPath viewPath : viewPaths) {
            if (viewPath.apply(project.getAppLock())) {
                if (!changedViews.contains(viewPath.getView())) {
                    changedViews.add(viewPath.getView());
                }
            }
        }
        for (View view : changedViews) {
            writeView(view);
        }
    }
}
