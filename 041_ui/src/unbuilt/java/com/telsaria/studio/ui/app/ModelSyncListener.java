/*
 * Keeps the project model, its message bundles, view configs and screen XML consistent after model
 * edits, by subscribing on the event bus to change and removal events for entities, beans,
 * attributes, enums, views and screens. Each handler reads the event's Changes (old and new values
 * keyed by property name, plus new and FQN flags) and passes them to private helpers. Those
 * helpers rewrite sources through AttributeUpdater, write views through ViewWriter, rewrite
 * datasources and XML through ScreenProcessor, and edit messages through MessagesStore. A helper
 * that modifies another entity, screen or view posts a fresh change event with this listener as
 * sender, so cascades travel the same bus. View edits that touch the UI are wrapped in task
 * objects and run through App.accessSynchronously.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.MessagesStore;
import com.telsaria.studio.backend.beans.BeanUsages;
import com.telsaria.studio.backend.entity.AttributeRelations;
import com.telsaria.studio.backend.entity.AttributeUpdater;
import com.telsaria.studio.backend.entity.EntityMetadata;
import com.telsaria.studio.backend.entity.view.ViewBuilder;
import com.telsaria.studio.backend.entity.view.ViewPropertyReference;
import com.telsaria.studio.backend.entity.view.ViewReferences;
import com.telsaria.studio.backend.entity.view.ViewWriter;
import com.telsaria.studio.backend.sd.EntityScreens;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.backend.sd.ScreenRepository;
import com.telsaria.studio.backend.source.java.JavaSourceWriter;
import com.telsaria.studio.common.CaptionUtils;
import com.telsaria.studio.common.InternalEventSource;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.event.AttributeChangedEvent;
import com.telsaria.studio.common.event.AttributeRemovedEvent;
import com.telsaria.studio.common.event.BeanChangedEvent;
import com.telsaria.studio.common.event.BeanRemovedEvent;
import com.telsaria.studio.common.event.Changes;
import com.telsaria.studio.common.event.EntityChangedEvent;
import com.telsaria.studio.common.event.EntityRemovedEvent;
import com.telsaria.studio.common.event.EnumChangedEvent;
import com.telsaria.studio.common.event.EnumRemovedEvent;
import com.telsaria.studio.common.event.EnumValueChangedEvent;
import com.telsaria.studio.common.event.ErrorNotificationEvent;
import com.telsaria.studio.common.event.IgnoredEvent;
import com.telsaria.studio.common.event.ScreenChangedEvent;
import com.telsaria.studio.common.event.ScreenRemovedEvent;
import com.telsaria.studio.common.event.ScreensChangedEvent;
import com.telsaria.studio.common.event.ViewChangedEvent;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeBase;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityBean;
import com.telsaria.studio.common.model.EnumIdType;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.ModelClass;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.datamodel.RelationHelper;
import com.telsaria.studio.ui.datamodel.screens.editor.ScreenXmlEditor;
import com.telsaria.studio.ui.datamodel.screens.model.ComponentBinding;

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

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModelSyncListener {
    /**
     * Runs the UI-bound view tasks via accessSynchronously and supplies the RelationHelper bean
     * used by updateMappedBy.
     */
    private App app;
    /**
     * Source of every entity, screen and view scanned by the cascades, and of the app lock passed
     * to removeFromView.
     */
    private Project project;

    /**
     * Bus this listener subscribes to, and also the bus it posts its follow-up change, removal and
     * error events to.
     */
    EventBus eventBus;
    /**
     * Message bundles edited by key; throughout this class a key counts as present only when its
     * "default" value is non-null.
     */
    private MessagesStore messages;
    /**
     * Persists views; writeView can throw ConfigSyntaxException when the target config does not
     * parse, and callers here turn that into an ErrorNotificationEvent.
     */
    ViewWriter viewWriter;
    private ViewBuilder viewBuilder;
    private ScreenProcessor screenProcessor;
    private AttributeUpdater attributeUpdater;
    private final ScreenXmlEditor xmlEditor;
    private JavaSourceWriter sourceWriter;
    private final EntityMetadata entityMetadata;

    public ModelSyncListener(App app, Project project,
                             EventBus eventBus, MessagesStore messages,
                             ViewWriter viewWriter, ViewBuilder viewBuilder,
                             ScreenProcessor screenProcessor, ScreenRepository screenRepository,
                             AttributeUpdater attributeUpdater, ScreenXmlEditor xmlEditor,
                             JavaSourceWriter sourceWriter, EntityMetadata entityMetadata) {
        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.messages = messages;
        this.viewWriter = viewWriter;
        this.viewBuilder = viewBuilder;
        this.screenProcessor = screenProcessor;
        this.attributeUpdater = attributeUpdater;
        this.xmlEditor = xmlEditor;
        this.sourceWriter = sourceWriter;
        this.entityMetadata = entityMetadata;
        // Registration is the last step, so every field is assigned before any handler can be
        // invoked.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Handles entity edits in a fixed order: defaults for a new entity, message moves for a class
     * rename, view, datasource and source rewrites for an FQN change, then metadata refresh and
     * embedded syncing for attribute changes, the minimal view rebuild, and finally cleanup of
     * views that reached attributes inherited from a replaced parent. Each branch tests one
     * property of the Changes, so a single event can trigger several branches.
     */
    @Subscribe
    public void onEntityUpdate(EntityChangedEvent event) {
        Changes params = event.getChanges();
        Entity entity = (Entity) event.getItem();
        if (event.isNew()) {
            // A new entity gets a caption message keyed by its bare class name unless that key
            // already has a default value; the class name also seeds the caption, with the
            // lower-case flag off.
            addMessageIfMissing(entity.getModule(), entity.getPackageName(), entity.getClassName(), entity.getClassName(), false);
            // Only new entities resync their composite key type.
            syncCompositeKey(entity);
        }
        // Attribute messages are keyed "ClassName.attr", so a class rename moves each such key
        // from the old class name to the new one.
        if (params.isChanged("className")) {
            updateAttributeMessages(entity, (String) params.getOldValue("className"));
        }
        // All three helpers need the old FQN: views name the entity class, datasources store the
        // class name, and referencing entities' sources mention it.
        if (event.isFqnChanged()) {
            writeViewsForPackage(entity, event.getOldFqn());
            renameDatasourceEntity(event.getOldFqn(), entity.getFqn());
            updateSourceForEntities(entity, event.getOldFqn(), params);
        }
        if (params.isChanged("attributes")) {
            // Metadata is refreshed before the embedded sync so the later lookups see the new
            // attribute list.
            entityMetadata.refresh(entity);
            syncEmbeddedViews(entity, params);
        }
        // The _minimal view depends on the attributes, the name pattern and replaceParent, so it
        // is rebuilt when any of them changes.
        if (params.isChanged("attributes") || params.isChanged("namePattern") || params.isChanged("replaceParent")) {
            updateMinimalViews(entity, params);
        }
        if (params.isChanged("parent")) {
            // The old parent's attributes were inherited by this entity; view properties that
            // reached them through this entity are removed, except those for system attributes.
            Entity parent = (Entity) params.getOldValue("parent");
            if (parent != null) {
                Entity target = (Entity) event.getItem();
                for (Attribute attribute : parent.getAllAttributes()) {
                    if (!attribute.isSystem())
                        removeAttributeViews(attribute, target);
                }
            }
        }
    }

    /**
     * Regenerates and announces the source of the entity's composite key type; absent or read-only
     * key types are left alone. The event is built before the key is prepared and the source
     * rewritten, and fired afterwards, the same order this listener uses for its other change
     * events.
     */
    private void syncCompositeKey(Entity entity) {
        Entity compKeyType = entity.getCompKeyType();
        if (compKeyType != null && !compKeyType.isReadOnly()) {
            EntityChangedEvent changeEvent = new EntityChangedEvent(compKeyType, this);
            AttributeRelations.prepareCompositeKey(compKeyType);
            // AttributeUpdater edits the source inside a builder, which is then written back as a
            // whole.
            StringBuilder builder = new StringBuilder(compKeyType.getSource());
            attributeUpdater.updateSource(builder, compKeyType, true);
            compKeyType.setSource(builder.toString());
            changeEvent.fire(eventBus);
        }
    }

    /**
     * Reconciles entity sources with a bean's registration. Entities newly added to useForEntities
     * get addBean; for a bean that is not new, entities dropped from the set get removeBean, and
     * when the name or FQN changed, each remaining entity gets removeBean under the old values and
     * then addBean under the new identifier. Each touched entity gets its own EntityChangedEvent.
     */
    @Subscribe
    public void onBeanNameChanged(BeanChangedEvent event) {
        Changes params = event.getChanges();
        EntityBean bean = (EntityBean) event.getItem();
        Set created = new HashSet();
        // A new bean has no earlier registration to remove, so for it only additions are
        // processed.
        boolean noCascade = event.isNew();
        String fqn = bean.getFqn();
        // Removal must look up what the sources currently hold, so the old FQN and bean name
        // replace the current ones whenever they changed.
        if (event.isFqnChanged())
            fqn = event.getOldFqn();
        String beanName = bean.getBeanName();
        if (params.isChanged("beanName"))
            beanName = (String) params.getOldValue("beanName");
        if (params.isChanged("useForEntities")) {
            // The Changes values for useForEntities must be LinkedHashSet instances for these
            // casts to succeed.
            LinkedHashSet<Entity> before = (LinkedHashSet<Entity>) params.getOldValue("useForEntities");
            LinkedHashSet<Entity> after = (LinkedHashSet<Entity>) params.getNewValue("useForEntities");
            for (Entity entity : after) {
                if (!before.contains(entity)) {
                    attributeUpdater.addBean(entity, bean.getIdentifier());
                    // Remembered so the rename pass below does not remove and re-add a
                    // registration that was just written.
                    created.add(entity);
                    postEntityUpdate(entity);
                }
            }
            // Example: before {A, B} and after {B, C} adds C and removes A, leaving B to the
            // rename pass if the name or FQN changed.
            if (!noCascade)
                for (Entity entity : before) {
                    if (!after.contains(entity)) {
                        attributeUpdater.removeBean(entity, beanName, fqn);
                        postEntityUpdate(entity);
                    }
                }
        }
        // Compares the values captured above with the bean's current ones; when both pairs are
        // equal nothing was renamed and the pass is skipped.
        if (!noCascade && (!Objects.equals(beanName, bean.getBeanName()) || !Objects.equals(fqn, bean.getFqn()))) {
            Set<Entity> useForEntities = new LinkedHashSet<>(bean.getUseForEntities());
            useForEntities.removeAll(created);
            for (Entity entity : useForEntities) {
                attributeUpdater.removeBean(entity, beanName, fqn);
                attributeUpdater.addBean(entity, bean.getIdentifier());
                postEntityUpdate(entity);
            }
        }
    }

    /**
     * Posts a change event for an entity whose model or source was just edited, naming this
     * listener as sender.
     */
    private void postEntityUpdate(Entity entity) {
        EntityChangedEvent changeEvent = new EntityChangedEvent(entity, this);
        eventBus.post(changeEvent);
    }

    /**
     * Writes one view, turning a ConfigSyntaxException into an error notification so an unparsable
     * config does not abort the caller's loop.
     */
    private void writeView(View view) {
        try {
            viewWriter.writeView(view);
        } catch (ConfigSyntaxException exception) {
            eventBus.post(new ErrorNotificationEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + exception.getInvalidConfig()));
        }
    }

    /**
     * Only embeddable entities are handled: overrides are recomputed on each attribute that embeds
     * this entity, then every entity in the project is checked and has its embedding attributes
     * rewritten in its source.
     */
    private void syncEmbeddedViews(Entity entity, Changes params) {
        if (entity.isEmbeddable()) {
            updateAttributeOverrides(entity);
            ArrayList oldAttributes = (ArrayList) params.getOldValue("attributes");
            ArrayList newAttributes = (ArrayList) params.getNewValue("attributes");
            for (Entity other : project.getEntities()) {
                addEmbeddedAttributes(entity, other);
            }
        }
    }

    /**
     * Collects other's non-id embedded attributes whose type FQN equals this entity's, rewrites
     * them in one updateAttributes call and posts one change event; when none match, nothing is
     * written or posted.
     */
    private void addEmbeddedAttributes(Entity entity, Entity other) {
        List<Attribute> embeddedAttributes = new ArrayList();
        for (Attribute attribute : other.getAttributes()) {
            if (attribute.isEmbedded() && !attribute.isId() && (entity.getFqn().equals(attribute.getType().getFqn()))) {
                embeddedAttributes.add(attribute);
            }
        }
        if (!embeddedAttributes.isEmpty()) {
            attributeUpdater.updateAttributes(other, embeddedAttributes);
            EntityChangedEvent changeEvent = new EntityChangedEvent(other, this);
            eventBus.post(changeEvent);
        }
    }

    /**
     * Rebuilds the attribute-override map of every non-id attribute in the project that embeds
     * this entity. Overrides for attributes still present are kept verbatim, new persistent
     * attributes get a generated column name, and overrides for names no longer among the
     * persistent non-embedded attributes disappear because the map is built fresh.
     */
    private void updateAttributeOverrides(Entity entity) {
        List<Attribute> embeddedAttributes = new ArrayList();
        for (Entity e : project.getEntities()) {
            for (Attribute attribute : e.getAttributes()) {
                if (attribute.isEmbedded() && !attribute.isId() && (entity.getFqn().equals(attribute.getType().getFqn()))) {
                    embeddedAttributes.add(attribute);
                }
            }
        }
        for (Attribute embedded : embeddedAttributes) {
            // Insertion order follows entity.getAttributes(), so the map lists overrides in
            // attribute order.
            LinkedHashMap overrides = new LinkedHashMap();
            Map existingOverrides = embedded.getAttributeOverrides();
            for (Attribute attribute : entity.getAttributes()) {
                // An override names a column, so a nested embedded attribute gets none of its own.
                if (attribute.isPersistent() && !attribute.isEmbedded()) {
                    String name = attribute.getName();
                    if (existingOverrides.containsKey(name)) {
                        overrides.put(name, existingOverrides.get(name));
                    } else {
                        // Example: embedded attribute "homeAddress" and an attribute whose column
                        // is "CITY" give "HOME_ADDRESS_CITY".
                        overrides.put(name, embeddedColumnName(embedded.getName(), attribute));
                    }
                }
            }
            embedded.setAttributeOverrides(overrides);
        }
    }

    private String embeddedColumnName(String embeddedName, Attribute attribute) {
        return buildColumnName(embeddedName, attribute, "");
    }

    /**
     * Returns "" when the embedded name is null or empty. Otherwise joins an optional prefix, the
     * embedded name in UPPER_UNDERSCORE, and either the attribute's column or, for an embedded
     * attribute, its name in UPPER_UNDERSCORE. Example: prefix "T", embedded name "homeAddress"
     * and embedded attribute "geoPoint" give "T_HOME_ADDRESS_GEO_POINT".
     */
    private String buildColumnName(String embeddedName, Attribute attribute, String columnPrefix) {
        String empty = "";
        if (Strings.isNullOrEmpty(embeddedName))
            return empty;
        String prefix = Strings.nullToEmpty(columnPrefix);
        // The separator is added only when a prefix exists, so a result never starts with "_".
        if (!prefix.isEmpty())
            prefix = prefix + "_";
        String columnName = prefix + toUpperUnderscore(embeddedName);
        String result;
        if (!attribute.isEmbedded()) {
            result = columnName + "_" + attribute.getColumn();
        } else {
            result = columnName + "_" + toUpperUnderscore(attribute.getName());
        }
        return result;
    }

    /**
     * Guava conversion from lowerCamel to UPPER_UNDERSCORE, e.g. "homeAddress" becomes
     * "HOME_ADDRESS".
     */
    protected String toUpperUnderscore(String name) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, name);
    }

    /**
     * Rewrites references in the entity's own source via JavaSourceWriter, passing the entity's
     * file name and the given path, then stores the rewritten text back on the entity.
     */
    private void updateSource(Entity entity, String packagePath, Changes params) {
        StringBuilder builder = new StringBuilder(entity.getSource());
        sourceWriter.renameReferences(builder, entity.getClassName() + ".java", packagePath);
        entity.setSource(builder.toString());
    }

    /**
     * Cascades an FQN change to other entities: those with attributes referencing this entity get
     * those attributes rewritten, those found as dependents get their references refreshed, and
     * both kinds get their source passed through updateSource and a change event. An entity
     * returned by both lookups goes through both loops.
     */
    private void updateSourceForEntities(Entity entity, String packagePath, Changes params) {
        for (Map.Entry<Entity, List<Attribute>> entry : AttributeRelations.findReferencingAttributes(project, entity).entrySet()) {
            Entity e = entry.getKey();
            attributeUpdater.updateAttributes(e, entry.getValue());
            updateSource(e, packagePath, params);
            EntityChangedEvent changeEvent = new EntityChangedEvent(e, this);
            eventBus.post(changeEvent);
        }
        for (Entity e : AttributeRelations.findDependentEntities(project, entity)) {
            attributeUpdater.refreshReferences(e);
            updateSource(e, packagePath, params);
            EntityChangedEvent changeEvent = new EntityChangedEvent(e, this);
            eventBus.post(changeEvent);
        }
    }

    /**
     * Updates the entity class named in each non-system view, passing the name it is given; the
     * caller passes the old FQN.
     */
    private void writeViewsForPackage(Entity entity, String packageName) {
        for (View view : entity.getViews()) {
            if (!view.isSystem()) {
                viewWriter.updateEntityClass(view, packageName);
            }
        }
    }

    /**
     * Requires a _minimal view and throws IllegalStateException otherwise; the freshly built view
     * and the current one are handed to a MinimalViewUpdate task run through accessSynchronously.
     */
    private void updateMinimalViews(Entity entity, Changes params) {
        View minimal = entity.getView("_minimal");
        if (minimal == null) {
            throw new IllegalStateException("Entity must have a _minimal view");
        }
        View newMinimal = viewBuilder.buildMinimalView(entity);
        app.accessSynchronously(new MinimalViewUpdate(this, minimal, newMinimal));
    }

    /**
     * Points every view of the entity whose parent is the old view at the new view's name, and
     * repoints properties whose view has the new view's name at the new object.
     */
    private void replaceParentViewReferences(Entity entity, View oldView, View newView) {
        for (View view : entity.getViews()) {
            if (oldView.getName().equals(view.getParentName()))
                view.setParentName(newView.getName());
            for (ViewProperty property : view.getProperties()) {
                replaceViewReferences(property, newView);
            }
        }
    }

    /**
     * Recursive over sub-properties, so nested properties at any depth are repointed; matching is
     * by view name, not by identity.
     */
    private void replaceViewReferences(ViewProperty property, View view) {
        if (property.getView() != null && view.getName().equals(property.getView().getName()))
            property.setView(view);
        for (ViewProperty subProperty : property.getSubProperties()) {
            replaceViewReferences(subProperty, view);
        }
    }

    /**
     * For new screens and id changes ensures a caption message exists; for id changes of existing
     * screens moves menu messages; and when a screen is new or changes its ancestor, and has a
     * non-blank messages pack that differs from the ancestor's, copies the ancestor's messages
     * into it for each locale.
     */
    @Subscribe
    public void onScreenUpdate(ScreenChangedEvent event) {
        Changes params = event.getChanges();
        Screen screen = (Screen) event.getItem();
        updateScreenCaption(params, event, screen);
        updateMenuConfig(params, event, screen);
        Screen ancestorScreen = screen.getAncestorScreen();
        if ((event.isNew() || params.isChanged("ancestorRef")) && ancestorScreen != null && StringUtils.isNotBlank(screen.getMessagesPack())
                && !Objects.equals(screen.getMessagesPack(), ancestorScreen.getMessagesPack())) {
            for (String key : messages.getLocales().keySet()){
                // The locale key "default" is passed as a null locale; every other key is passed
                // through as is.
                messages.copyMessages(screen, ancestorScreen.getMessagesPack(), key.equals("default")? null : key);
            }
        }
    }

    /**
     * Runs only when an existing screen's id changed. For modules named web, gui or desktop with a
     * non-blank messages pack, a "menu-config.<oldId>" entry with a default value is copied to
     * "menu-config.<newId>" and the old key removed; a missing old entry leaves the pack
     * untouched.
     */
    private void updateMenuConfig(Changes params, ScreenChangedEvent event, Screen screen) {
        if (params.isChanged("id") && !event.isNew()) {
            for (ProjectModule module : project.getModules()) {
                if (Arrays.asList("web", "gui", "desktop").contains(module.getName())) {
                    String messagesPack = messages.getMessagesPack(module);
                    if (StringUtils.isBlank(messagesPack))
                        continue;
                    String newKey = "menu-config." + params.getNewValue("id");
                    String oldKey = "menu-config." + params.getOldValue("id");
                    if (messages.getMessage(module, messagesPack, oldKey).getValues().get("default") != null) {
                        messages.copyMessage(module, messagesPack, oldKey, newKey, null);
                        messages.removeMessage(module, messagesPack, oldKey);
                    }
                }
            }
        }
    }

    /**
     * Skipped when the caption is inherited. For a new screen or a changed id, the caption key
     * gets a message whose default comes from the screen id, but only if that key has no default
     * value yet in the screen's pack.
     */
    private void updateScreenCaption(Changes params, ScreenChangedEvent event, Screen screen) {
        if (screen.getInheritanceMap().get("caption") != InheritanceState.INHERITED) {
            if (params.isChanged("id") || event.isNew()) {
                String id = screen.getId();
                ProjectModule module = screen.getModule();
                String messagesPack = screen.getMessagesPack();
                String caption = screen.getCaption();
                // A screen without a caption gets no message.
                if (caption == null)
                    return;
                if (caption.startsWith("msg://"))
                    caption = caption.substring(6);
                if (messages.getMessage(module, messagesPack, caption).getValues().get("default") == null) {
                    Message message = new Message(caption);
                    message.getValues().put("default", CaptionUtils.screenCaption(id, project));
                    messages.addMessage(module, messagesPack, message);
                }
            }
        }
    }

    /**
     * Events sent by ViewWriter skip both UI tasks, while datasource and cross-view renames still
     * run for them. ViewRenameTask is handed to accessSynchronously before the renames below, and
     * ViewUpdateTask is handed over for every event not sent by ViewWriter, new views included.
     */
    @Subscribe
    public void onViewUpdate(ViewChangedEvent event) {
        Changes params = event.getChanges();
        View view = (View) event.getItem();
        if (params.isChanged("name") && !event.isNew()) {
            String newName = (String) params.getNewValue("name");
            String oldName = (String) params.getOldValue("name");
            if (!(event.getSender() instanceof ViewWriter)) {
                Entity entity = view.getEntity();
                app.accessSynchronously(new ViewRenameTask(this, entity, oldName, newName));
            }
            renameDatasourceView(oldName, newName);
            renameViewEntityRefs(view, oldName);
        }
        if (!(event.getSender() instanceof ViewWriter)) {
            app.accessSynchronously(new ViewUpdateTask(this, event, view, params));
        }
    }

    /**
     * Replaces oldName with newName in every matching datasource of every screen, matching by
     * exact string equality on the entity class name, then rewrites that screen's datasource XML,
     * reprocesses it and posts one event per changed screen.
     */
    private void renameDatasourceEntity(String oldName, String newName) {
        for (Screen screen : project.getScreens()) {
            ScreenChangedEvent screenEvent = null;
            boolean changed = false;
            for (Datasource datasource : screen.getAllDatasources()) {
                if (oldName.equals(datasource.getEntityClassName())) {
                    changed = true;
                    // The event is created at the first match, before that datasource changes, so
                    // it is non-null whenever changed is true and unchanged screens produce no
                    // event.
                    if (screenEvent == null)
                        screenEvent = new ScreenChangedEvent(screen, this);
                    datasource.setEntityClassName(newName);
                }
            }
            if (changed) {
                screenProcessor.writeDatasources(screen);
                screen.setProcessedXml(screenProcessor.processXml(screen));
                screenEvent.collectChanges();
                eventBus.post(screenEvent);
            }
        }
    }

    /**
     * Removal events whose source is an InternalEventSource are ignored; any other removal deletes
     * the view from config.
     */
    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        if (event.getSource() instanceof InternalEventSource)
            return;
        View view = event.getView();
        viewWriter.removeView(view);
    }

    /**
     * Handles attribute edits by priority. A new attribute gets its default message and, when its
     * name is set, the inverse mappedBy sync. For an existing attribute only the first of a name,
     * type or joinTable change is handled, so an event that renames and retypes at once runs only
     * the rename path.
     */
    @Subscribe
    public void onAttributeUpdated(AttributeChangedEvent event) {
        Changes params = event.getChanges();
        if (event.isNew()) {
            renameMessages(event.getEntity(), (AttributeBase) event.getItem());
            if (params.isChanged("name")) {
                updateMappedBy(event);
            }
        } else if (params.isChanged("name")) {
            String oldName = (String) params.getOldValue("name");
            String newName = (String) params.getNewValue("name");
            renameEntityMessage(event.getEntity(), (AttributeBase) event.getItem(), oldName, newName);
            for (Entity entity : project.getEntities()) {
                for (View view : entity.getViews()) {
                    // _minimal and _local views are skipped; every other view of every entity gets
                    // a ViewPropertyRenameTask, since any view may reach the attribute through a
                    // nested property.
                    if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                        app.accessSynchronously(new ViewPropertyRenameTask(this, view, event, oldName, newName));
                    }
                }
            }
            // mappedBy on the inverse side is fixed before the screen XML is rewritten by
            // renameAttribute.
            updateMappedBy(event);
            renameAttribute(event);
        } else if (params.isChanged("type")) {
            Entity entity = event.getEntity();
            // The second argument is the old type from the event; the attribute itself already
            // holds the current one.
            updateAttributeType((Attribute) event.getItem(), (ModelClass) params.getOldValue("type"), entity);
        } else if (params.isChanged("joinTable")) {
            updateJoinTable(event);
        }
    }

    /**
     * Resets each view property that references this attribute when the type moves between a
     * scalar kind (Datatype or EnumModel) and anything else; scalar-to-scalar changes return
     * early. The parameter named newType receives the previous type and type is the attribute's
     * current one. For an entity type the property is repointed at that entity's _minimal view, or
     * removed from its view when the entity has none, and each affected view is written once.
     */
    private void updateAttributeType(Attribute attribute, ModelClass newType, Entity entity) {
        ModelClass type = attribute.getType();
        boolean newRef = newType instanceof Datatype || newType instanceof EnumModel;
        boolean oldRef = type instanceof Datatype || type instanceof EnumModel;
        if (newRef && oldRef)
            return;
        List<ViewPropertyReference> references = ViewReferences.find(attribute, entity, project);
        if (references.isEmpty())
            return;
        List<View> changed = new ArrayList<>();
        for (ViewPropertyReference reference : references) {
            ViewProperty property = reference.getProperty();
            property.getSubProperties().clear();
            property.setViewName(null);
            property.setView(null);
            property.setEntity(null);
            property.setClass(false);
            // When the current type is not an entity, the property stays as a cleared plain
            // property.
            if (type instanceof Entity) {
                View minimal = ((Entity) type).getView("_minimal");
                if (minimal == null) {
                    // Removal runs under the project's app lock.
                    reference.removeFromView(project.getAppLock());
                } else {
                    property.setEntity((Entity) type);
                    property.setView(minimal);
                    property.setClass(true);
                }
            }
            // List membership keeps each view once; three references in one view lead to a single
            // write.
            if (!changed.contains(reference.getView())) {
                changed.add(reference.getView());
            }
        }
        for (View view : changed) {
            writeView(view);
        }
    }

    /**
     * A new enum value gets a global-module message "EnumClass.VALUE" unless one exists, its
     * caption built from the lower-cased value name with the lower-case flag set; a value rename
     * moves that key. Example: value ACTIVE in Status gives key "Status.ACTIVE" seeded from
     * "active".
     */
    @Subscribe
    public void onEnumValueChanged(EnumValueChangedEvent event) {
        Changes params = event.getChanges();
        if (event.isAdded()) {
            EnumModel enumClass = event.getEnumModel();
            String name = ((EnumValue) event.getItem()).getName();
            String key = enumClass.getClassName() + "." + name;
            addMessageIfMissing(project.getModule(GlobalModule.class), enumClass.getPackageName(),
                    key, name.toLowerCase(), true);
        } else if (params.isChanged("name")) {
            String oldName = (String) params.getOldValue("name");
            String newName = (String) params.getNewValue("name");
            syncEnumMessages(event.getEnumModel(), oldName, newName, project.getModule(GlobalModule.class));
        }
    }

    /**
     * Handles AttributeRemovedEvent: deletes the "Class.attr" message, then removes every view
     * property that referenced the attribute and rewrites those views.
     */
    @Subscribe
    public void onAttributeAdded(AttributeRemovedEvent event) {
        Attribute attribute = (Attribute) event.getItem();
        Entity entity = event.getEntity();
        removeAttributeMessage(entity, attribute);
        removeAttributeViews(attribute, entity);
    }

    /**
     * Only views from which a property was actually removed are written, each once, even when
     * several references share a view.
     */
    protected void removeAttributeViews(Attribute attribute, Entity entity) {
        List<View> views = new ArrayList<>();
        for (ViewPropertyReference pathParam : ViewReferences.find(attribute, entity, project)) {
            if (pathParam.removeFromView(project.getAppLock()) && !views.contains(pathParam.getView()))
                views.add(pathParam.getView());
        }
        for (View view : views) {
            writeView(view);
        }
    }

    /**
     * Handles EnumRemovedEvent by deleting every global-module message in the enum's package whose
     * key starts with the class name and a dot, which covers all value captions.
     */
    @Subscribe
    public void onClassRenamed(EnumRemovedEvent event) {
        ProjectModule module = project.getModule(GlobalModule.class);
        String packageName = ((EnumModel) event.getItem()).getPackageName();
        String className = ((EnumModel) event.getItem()).getClassName();
        // The trailing dot keeps a class such as "StatusType" from matching the prefix of
        // "Status".
        messages.removeMessagesWithPrefix(module, packageName, className + ".");
    }

    /**
     * Handles BeanRemovedEvent: every entity found using the bean has its registration removed
     * under the bean's current name and FQN, and is announced.
     */
    @Subscribe
    public void onBeanChanged(BeanRemovedEvent event) {
        EntityBean bean = (EntityBean) event.getItem();
        for (Entity entity : BeanUsages.findEntities(project, bean)) {
            attributeUpdater.removeBean(entity, bean.getBeanName(), bean.getFqn());
            postEntityUpdate(entity);
        }

    }

    /**
     * Deletes, from every entity in the project, the attributes typed as the given entity,
     * rewrites that entity's source, posts its change, then clears view references to each deleted
     * attribute.
     */
    private void removeAttributesOfType(Entity entity) {
        List<Attribute> attributes = new ArrayList<>();
        for (Entity anotherEntity : project.getEntities()) {
            // One list is reused across entities; clearing it here keeps one entity's attributes
            // out of the next entity's removal.
            attributes.clear();
            for (Attribute attribute : anotherEntity.getAttributes()) {
                if (entity.equals(attribute.getType())) {
                    attributes.add(attribute);
                }
            }
            if (!attributes.isEmpty()) {
                anotherEntity.getAttributes().removeAll(attributes);
                StringBuilder builder = new StringBuilder(anotherEntity.getSource());
                attributeUpdater.rewriteAttributes(builder, anotherEntity);
                anotherEntity.setSource(builder.toString());
                postEntityUpdate(anotherEntity);
                for (Attribute attribute : attributes) {
                    removeAttributeViews(attribute, anotherEntity);
                }
            }
        }
    }

    /**
     * Cleans up after an entity is removed, in order: its messages, its views in config,
     * attributes of its type in other entities, and the screens found for it.
     */
    @Subscribe
    public void onEntityDeleted(EntityRemovedEvent event) {
        Entity entity = (Entity) event.getItem();
        removeEntityMessages(entity);
        refreshViews(entity);
        removeAttributesOfType(entity);
        removeEntityScreens(entity);
    }

    /**
     * Each screen found is removed from the project and announced with ScreenRemovedEvent; a
     * ScreensChangedEvent created before the removal is fired afterwards, one per screen.
     */
    private void removeEntityScreens(Entity entity) {
        for (Screen screen : EntityScreens.find(project, entity)) {
            ScreensChangedEvent screenRemoval = new ScreensChangedEvent(project, this);
            project.getScreens().remove(screen);
            eventBus.post(new ScreenRemovedEvent(screen, this));
            screenRemoval.fire(eventBus);
        }
    }

    /**
     * Receives IgnoredEvent and does nothing with it.
     */
    @Subscribe
    public void onNoOpEvent(IgnoredEvent event) {}


    /**
     * Removes every view of the entity from config, system views included.
     */
    private void refreshViews(Entity entity) {
        for (View view : entity.getViews()) {
            viewWriter.removeView(view);
        }
    }

    /**
     * Renames one property, then recurses into the children of class properties. A top-level
     * property matches when the view belongs to the entity and its name is oldName; a nested one
     * matches when its name is oldName and its parent property's entity has the entity's name.
     * Each match writes the view at once, so several matches write it several times.
     */
    final void renamePropertyInView(View view, ViewProperty property, ViewProperty parentProperty, Entity entity,
                                           String oldName, String newName) {
        boolean direct = parentProperty == null
                && entity.equals(view.getEntity())
                && oldName.equals(property.getName());

        boolean nested = parentProperty != null
                && parentProperty.getEntity() != null
                && entity.getName().equals(parentProperty.getEntity().getName())
                && property.getName().equals(oldName);

        if (direct || nested) {
            property.setName(newName);
            try {
                viewWriter.writeView(view);
            } catch (ConfigSyntaxException exception) {
                eventBus.post(new ErrorNotificationEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + exception.getInvalidConfig()));
            }
        }
        // Only class properties are descended into, and the current property becomes the parent
        // for the nested check.
        if (property.isClass()) {
            for (ViewProperty child : property.getSubProperties()) {
                renamePropertyInView(view, child, property, entity, oldName, newName);
            }
        }
    }

    /**
     * Returns the names of attributes in oldAttributes that have no same-named entry in
     * newAttributes, in old order; e.g. old [a, b, c] and new [b] give [a, c].
     */
    private List<String> getRemovedAttributeNames(List<Attribute> oldAttributes, List<Attribute> newAttributes) {
        List names = new LinkedList();
        for (Attribute attribute: getAddedAttributes(oldAttributes, newAttributes)) {
            names.add(attribute.getName());
        }
        return names;
    }

    /**
     * Keeps the attributes whose names are absent from existing, in input order.
     */
    private List<Attribute> getAddedAttributes(List<Attribute> attributes, List<Attribute> existing) {
        List excludedNames = getAttributeNames(existing);
        List result = new ArrayList<>();
        for (Attribute attribute : attributes) {
            if (!excludedNames.contains(attribute.getName()))
                result.add(attribute);
        }
        return result;
    }

    /**
     * Names in newAttributes that are absent from oldAttributes, in new order; e.g. old [a, b] and
     * new [b, c] give [c].
     */
    private List<String> getNewAttributeNames(List<Attribute> oldAttributes, List<Attribute> newAttributes) {
        List oldNames = getAttributeNames(oldAttributes);
        List<String> newNames = getAttributeNames(newAttributes);
        List result = new LinkedList();
        for (String name : newNames) {
            if (!oldNames.contains(name))
                result.add(name);
        }
        return result;
    }

    private List<String> getAttributeNames(List<Attribute> attributes) {
        List names = new LinkedList();
        for (Attribute attribute : attributes) {
            names.add(attribute.getName());
        }
        return names;
    }

    /**
     * The key format "Class.attr" matches the one addDefaultMessage creates for new attributes.
     */
    private void removeAttributeMessage(Entity entity, Attribute attribute) {
        ProjectModule module = entity.getModule();
        String packageName = entity.getPackageName();
        String key = entity.getClassName() + "." + attribute.getName();
        messages.removeMessage(module, packageName, key);
    }

    /**
     * Removes the entity caption and every key prefixed with the class name and a dot, which
     * covers the attribute captions.
     */
    private void removeEntityMessages(Entity entity) {
        ProjectModule module = entity.getModule();
        String packageName = entity.getPackageName();
        String className = entity.getClassName();
        messages.removeMessage(module, packageName, className);
        messages.removeMessagesWithPrefix(module, packageName, className + ".");
    }

    /**
     * Handles enum edits: when the values list changed, messages for old values no longer present
     * are removed; a class rename moves the value messages; a type change on an existing enum
     * rewrites every entity attribute that uses it.
     */
    @Subscribe
    public void onEnumChanged(EnumChangedEvent event) {
        Changes params = event.getChanges();
        EnumModel enumClass = (EnumModel) event.getItem();
        if (params.isChanged("values")) {
            addEnumValues(enumClass, (List<EnumValue>)params.getOldValue("values"));
        }
        if (params.isChanged("className")) {
            updateEnumValueMessages(enumClass, (String)params.getOldValue("className"));
        }
        if (!event.isNew() && params.isChanged("type")) {
            updateEnumTypes((EnumIdType)params.getOldValue("type"), enumClass);
        }
    }

    /**
     * Scans the declared attributes of each entity for enum attributes whose type FQN equals the
     * enum's, rewrites them and posts one change event per affected entity.
     */
    private void updateEnumTypes(EnumIdType enumType, EnumModel enumClass) {
        for (Entity entity : project.getEntities()) {
            List<Attribute> affected = new ArrayList<>();
            for (Attribute attribute : entity.getAttributes()) {
                if (attribute.isEnum() && enumClass.getFqn().equals(attribute.getType().getFqn())) {
                    affected.add(attribute);
                }
            }
            if (!affected.isEmpty()) {
                attributeUpdater.updateAttributes(entity, affected);
                EntityChangedEvent changeEvent = new EntityChangedEvent(entity, this);
                eventBus.post(changeEvent);
            }
        }
    }

    /**
     * Called with the old values list: each old value the enum no longer has goes to
     * addEnumValueMessage, which removes its "Class.VALUE" message.
     */
    private void addEnumValues(EnumModel enumClass, List values) {
        enumClass.getValues();
        for (EnumValue value : (List<EnumValue>) values) {
            if (enumClass.getValue(value.getName()) == null) {
                addEnumValueMessage(enumClass, value);
            }
        }
    }

    private void addEnumValueMessage(EnumModel enumClass, EnumValue value) {
        ProjectModule module = project.getModule(GlobalModule.class);
        String packageName = enumClass.getPackageName();
        String name = enumClass.getClassName() + "." + value.getName();
        messages.removeMessage(module, packageName, name);
    }

    /**
     * Moves each value message from "<given name>.VALUE" to "<current class name>.VALUE" via
     * syncMessageKey; a value with neither key gets a caption from its lower-cased name.
     */
    private void updateEnumValueMessages(EnumModel enumClass, String newName) {
        ProjectModule module = project.getModule(GlobalModule.class);
        String packageName = enumClass.getPackageName();
        String oldName = enumClass.getClassName();
        for (EnumValue value : enumClass.getValues()) {
            syncMessageKey(enumClass, newName, value.getName(), module, true);
        }
    }

    /**
     * Moves one member message from oldName.member to Class.member. If the old key has a default
     * value it is copied only when the new key lacks one and is then deleted either way; if
     * neither has one, a default is added, from the lower-cased member name when
     * useSimpleNameAsDefault is true. Example: renaming Order to Purchase moves "Order.total" to
     * "Purchase.total".
     */
    private void syncMessageKey(ModelClass modelClass, String oldName, String memberName, ProjectModule module, boolean useSimpleNameAsDefault) {
        String packageName = modelClass.getPackageName();
        String oldKey = oldName + "." + memberName;
        String newKey = modelClass.getClassName() + "." + memberName;
        Message oldMessage = messages.getMessage(module, packageName, oldKey);
        Message newMessage = messages.getMessage(module, packageName, newKey);
        if (oldMessage.getValues().get("default") != null) {
            if (newMessage.getValues().get("default") == null) {
                messages.copyMessage(module, packageName, oldKey, newKey, null);
            }
            messages.removeMessage(module, packageName, oldKey);
        } else if (newMessage.getValues().get("default") == null) {
            String key = modelClass.getClassName() + "." + memberName;
            addMessageIfMissing(module, modelClass.getPackageName(), key, useSimpleNameAsDefault? memberName.toLowerCase() : memberName, true);
        }
    }

    /**
     * Follows the same rules as syncMessageKey, but the class stays and the member changes:
     * "Class.oldName" moves to "Class.memberName", and when neither key has a default, one is
     * added from memberName as given.
     */
    private void syncEnumMessages(ModelClass modelClass, String oldName, String memberName, ProjectModule module) {
        String packageName = modelClass.getPackageName();
        String oldKey = modelClass.getClassName() + "." + oldName;
        String newKey = modelClass.getClassName() + "." + memberName;
        Message oldMessage = messages.getMessage(module, packageName, oldKey);
        Message newMessage = messages.getMessage(module, packageName, newKey);
        if (oldMessage.getValues().get("default") != null) {
            if (newMessage.getValues().get("default") == null) {
                messages.copyMessage(module, packageName, oldKey, newKey, null);
            }
            messages.removeMessage(module, packageName, oldKey);
        } else if (newMessage.getValues().get("default") == null) {
            addDefaultMessage(modelClass, memberName, module);
        }
    }

    /**
     * Adds "Class.member" with a caption from the member name unless a default value already
     * exists.
     */
    private void addDefaultMessage(ModelClass modelClass, String memberName, ProjectModule module) {
        String key = modelClass.getClassName() + "." + memberName;
        addMessageIfMissing(module, modelClass.getPackageName(), key, memberName, true);
    }

    /**
     * Used for new attributes: only adds the default caption; nothing is renamed.
     */
    private void renameMessages(Entity entity, AttributeBase classModel) {
        addDefaultMessage(entity, classModel.getName(), entity.getModule());
    }

    /**
     * Moves the attribute caption from "Class.oldName" to "Class.newName" in the entity's module.
     */
    private void renameEntityMessage(Entity entity, AttributeBase classModel, String oldName, String newName) {
        syncEnumMessages(entity, oldName, newName, entity.getModule());
    }

    /**
     * Replaces the old attribute name with the new one in each attribute's related-properties set,
     * keeping order; since the result is a set, a new name already present collapses into one
     * entry. Changed attributes are rewritten together with one change event; an unchanged or
     * blank old name returns early.
     */
    private void updateRelatedProperties(Changes params, Entity entity) {
        if (!params.isChanged("name"))
            return;
        String name = (String) params.getOldValue("name");
        if (StringUtils.isBlank(name))
            return;
        List changed = new ArrayList();
        String newName = (String) params.getNewValue("name");
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.getMetaPropertyRelatedProperties().contains(name)) {
                Set updated = new LinkedHashSet();
                for (String related : attribute.getMetaPropertyRelatedProperties()) {
                    if (name.equals(related))
                        updated.add(newName);
                    else
                        updated.add(related);
                }
                attribute.setMetaPropertyRelatedProperties(updated);
                changed.add(attribute);
            }
        }
        if (!changed.isEmpty()) {
            attributeUpdater.updateAttributes(entity, changed);
            EntityChangedEvent changeEvent = new EntityChangedEvent(entity, this);
            eventBus.post(changeEvent);
        }
    }

    /**
     * Moves the entity caption from the old class-name key to the current class name, then moves
     * each attribute key via syncMessageKey without lower-casing.
     */
    private void updateAttributeMessages(Entity entity, String messageKey) {
        ProjectModule module = entity.getModule();
        copyMessage(module, entity.getPackageName(), messageKey, entity.getClassName());
        for (Attribute attribute : entity.getAttributes()) {
            syncMessageKey(entity, messageKey, attribute.getName(), module, false);
        }
    }

    /**
     * True when any class attribute, inherited ones included, has exactly this entity type, or
     * when both entities share an FQN.
     */
    private boolean isAttributeOfType(Entity entity, Entity type) {
        for (Attribute attribute : entity.getAllAttributes()) {
            if (attribute.isClass() && attribute.getType().equals(type)) {
                return true;
            }
        }
        return entity.getFqn().equals(type.getFqn());
    }

    /**
     * Keeps the join table of an owning many-to-many pair consistent, acting only when the
     * attribute has an entity type, a join table other than NONE and is owner. The inverse is
     * searched with a copy carrying the old join table, since the attribute already holds the new
     * one; if that inverse is also an owner, it gets the same table name with the join and inverse
     * columns swapped.
     */
    private void updateJoinTable(AttributeChangedEvent event) {
        Attribute attribute = (Attribute) event.getItem();
        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY
                && attribute.getType() instanceof Entity
                && attribute.getJoinTable() != JoinTable.NONE
                && attribute.isOwner()) {
            Entity entity = event.getEntity();
            Attribute copy = new Attribute(attribute);
            copy.setJoinTable((JoinTable) event.getChanges().getOldValue("joinTable"));
            Attribute inverse = AttributeRelations.findInverseAttribute(entity, copy, Cardinality.MANY_TO_MANY);
            if (inverse != null && inverse.isOwner()) {
                // Example: table ORDER_ITEM with join ORDER_ID and inverse ITEM_ID becomes, on the
                // inverse side, ORDER_ITEM with join ITEM_ID and inverse ORDER_ID.
                inverse.setJoinTable(new JoinTable(attribute.getJoinTable().getName(),
                        attribute.getJoinTable().getInverseJoinColumn(),
                        attribute.getJoinTable().getJoinColumn()));
                Entity type = (Entity) attribute.getType();
                attributeUpdater.updateAttributes(type, Collections.singletonList(inverse));
                postEntityUpdate(type);
            }
        }
    }

    /**
     * For a pure rename (name changed, type and cardinality not), finds the inverse relation using
     * a copy bearing the old name and, if that inverse declares mappedBy, sets it to the new name
     * and rewrites the inverse entity. Related-property updates run in every case.
     */
    private void updateMappedBy(AttributeChangedEvent event) {
        Changes params = event.getChanges();
        Entity entity = event.getEntity();
        if (params.isChanged("name") && !params.isChanged("type") && !params.isChanged("cardinality")) {
            RelationHelper helper = app.getBean(RelationHelper.class);
            Attribute attribute = (Attribute) event.getItem();
            Attribute copy = new Attribute().copyFrom(attribute);
            copy.setName((String)params.getOldValue("name"));
            Pair result = helper.findInverse(entity, copy);
            if (result != null && StringUtils.isNotBlank(((Attribute) result.second).getMappedBy())) {
                ((Attribute) result.second).setMappedBy((String)params.getNewValue("name"));
                attributeUpdater.updateAttributes((Entity) result.first, Collections.singletonList(result.second));
                EntityChangedEvent changeEvent = new EntityChangedEvent((Entity) result.first, this);
                eventBus.post(changeEvent);
            }
        }
        updateRelatedProperties(params, entity);
    }

    /**
     * Rewrites screen XML for a renamed attribute, finding bindings with a copy that carries the
     * old name, and the old mapping type if that changed too. A screen qualifies when one of its
     * direct datasources resolves, by object or by class name, to an entity that is this entity or
     * holds an attribute of its type; the break stops at the first such datasource, so each screen
     * is rewritten at most once.
     */
    private void renameAttribute(AttributeChangedEvent event) {
        Changes params = event.getChanges();
        Attribute attribute = (Attribute) event.getItem();
        Attribute copy = new Attribute().copyFrom(attribute);
        copy.setName((String)params.getOldValue("name"));
        if (params.isChanged("mappingType")) {
            copy.setMappingType((MappingType)params.getOldValue("mappingType"));
        }
        Entity entity = event.getEntity();
        for (Screen screen : project.getScreens()) {
            for (Datasource datasource : screen.getDatasources()) {
                Entity datasourceEntity = datasource.getEntity();
                if (datasourceEntity == null && datasource.getEntityClassName() != null) {
                    datasourceEntity = project.findEntity(datasource.getEntityClassName());
                }
                if (datasourceEntity != null && isAttributeOfType(datasourceEntity, entity)) {
                    updateScreenXmlProperties(entity, attribute, copy, screen);
                    break;
                }
            }
        }
    }

    /**
     * Finds components bound to the old attribute and parses nothing when there are none. Grid
     * elements get their property attribute rewritten and other elements their id; the XML is then
     * re-serialized and reprocessed, and one screen event is posted.
     */
    private void updateScreenXmlProperties(Entity entity, Attribute attribute, Attribute copy, Screen screen) {
        List<ComponentBinding> properties = xmlEditor.findBindings(entity, copy, screen);
        if (properties.isEmpty())
            return;
        Document document = XmlUtils.parse(screen.getXml());
        for (ComponentBinding xmlProperty : properties) {
            for (Element element : xmlEditor.findElements(copy, xmlProperty, document)) {
                if ("grid".equals(xmlProperty.getComponentType()) && element.getAttributeNode("property") != null) {
                    element.setAttribute("property", replaceEntityPath(element.getAttribute("property"), attribute.getName(), xmlProperty.getPropertyPath()));
                } else if (element.getAttributeNode("id") != null) {
                    element.setAttribute("id", replaceEntityPath(element.getAttribute("id"), attribute.getName(), xmlProperty.getPropertyPath()));
                }
            }
        }
        ScreenChangedEvent screenEvent = new ScreenChangedEvent(screen, this);
        screen.setXml(XmlUtils.format(document, project));
        screen.setProcessedXml(screenProcessor.processXml(screen));
        screenEvent.collectChanges();
        eventBus.post(screenEvent);
    }

    // Rebuilds the path with its attribute segment replaced, keeping the first segment of the prefix if there is one.
    private String replaceEntityPath(String path, String replacement, @Nullable String prefix) {
        String result = replacement;
        boolean prefixed = false;
        // Example: prefix "items.order" with replacement "client" gives "items.client"; a prefix
        // without a dot, or one starting with a dot, adds nothing.
        if (prefix != null) {
            int dot = prefix.indexOf('.');
            if (dot > 0) {
                result = prefix.substring(0, dot + 1) + result;
                prefixed = true;
            }
        }
        // The tail after the replaced segment is kept: unprefixed, "customer.name" with "client"
        // gives "client.name", and a path without a dot gives just the replacement.
        int dot = path.indexOf('.');
        if (dot > 0) {
            // With a prefix the first two segments are replaced: "items.customer.name" becomes
            // "items.client.name", and "items.customer" becomes "items.client".
            if (prefixed) {
                int nextDot = path.indexOf('.', dot + 1);
                if (nextDot != -1)
                    result = result + path.substring(nextDot);
            } else
                result = result + path.substring(dot);
        }
        return result;
    }

    /**
     * Same pass as renameDatasourceEntity, but it matches and replaces each datasource's view
     * name.
     */
    private void renameDatasourceView(String oldName, String newName) {
        for (Screen screen : project.getScreens()) {
            ScreenChangedEvent screenEvent = null;
            boolean changed = false;
            for (Datasource datasource : screen.getAllDatasources()) {
                if (oldName.equals(datasource.getViewName())) {
                    changed = true;
                    if (screenEvent == null)
                        screenEvent = new ScreenChangedEvent(screen, this);
                    datasource.setViewName(newName);
                }
            }
            if (changed) {
                screenProcessor.writeDatasources(screen);
                screen.setProcessedXml(screenProcessor.processXml(screen));
                screenEvent.collectChanges();
                eventBus.post(screenEvent);
            }
        }
    }

    /**
     * Renames references to the view in every other view. Each view is edited as a copy, copied
     * back, compared against a change event built beforehand, and written only when that
     * comparison finds changes.
     */
    private void renameViewEntityRefs(View view, String oldName) {
        for (View v : project.getViews()) {
            if (v.equals(view))
                continue;
            ViewChangedEvent viewEvent = new ViewChangedEvent(v, this);
            View copy = new View().copyFrom(v);
            for (ViewProperty property : copy.getProperties()) {
                renameViewProperty(property, view.getEntity(), oldName, view.getName());
            }
            v.copyFrom(copy);
            viewEvent.collectChanges();
            if (viewEvent.hasChanges()) {
                try {
                    viewWriter.writeView(copy);
                } catch (ConfigSyntaxException exception) {
                    eventBus.post(new ErrorNotificationEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + exception.getInvalidConfig()));
                }
            }
        }
    }

    /**
     * Recursive; a property matches when its entity equals the view's entity and its non-empty
     * view name is the old name.
     */
    private void renameViewProperty(ViewProperty property, Entity entity, String oldName, String newName) {
        if (property.getEntity() != null && !Strings.isNullOrEmpty(property.getViewName()) && property.getEntity().equals(entity) && property.getViewName().equals(oldName)) {
            property.setViewName(newName);
        }
        for (ViewProperty subProperty : property.getSubProperties()) {
            renameViewProperty(subProperty, entity, oldName, newName);
        }
    }

    /**
     * Moves the entity caption from messageKey to baseName, passing
     * CaptionUtils.humanize(baseName) with the copy, only when baseName has no default yet; when
     * it already has one, the old key is left in place.
     */
    private void copyMessage(ProjectModule module, String packageName, String messageKey, String baseName) {
        if (messages.getMessage(module, packageName, baseName).getValues().get("default") == null) {
            if (baseName != null) {
                messages.copyMessage(module, packageName, messageKey, baseName, CaptionUtils.humanize(baseName));
            }
            messages.removeMessage(module, packageName, messageKey);
        }
    }

    /**
     * Adds a message with a caption built from baseName when the key has no default value; an
     * existing default is never overwritten.
     */
    private void addMessageIfMissing(ProjectModule module, String packageName, String key, String baseName, boolean convertToLowerCaseIfNoMessage) {
        if (messages.getMessage(module, packageName, key).getValues().get("default") == null) {
            Message message = new Message(key);
            message.getValues().put("default", CaptionUtils.toCaption(baseName, convertToLowerCaseIfNoMessage));
            messages.addMessage(module, packageName, message);
        }
    }
}
