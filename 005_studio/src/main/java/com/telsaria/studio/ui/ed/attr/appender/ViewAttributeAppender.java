/*
 * Adds entity attributes as properties of one named view of an entity and saves the result.
 * appendAttributes finds the view by name and sorts each attribute through
 * getAttributeAppendNecessity into added, not added, or silently skipped. It then builds a view
 * property for each added attribute. A ViewChangeEvent created before these edits collects the
 * differences afterwards. Only when there are changes is the view written through the ViewLoader
 * and the event posted. A write failure from an invalid config is reported as a notification, and
 * the change event is still posted.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.view.ViewLoader;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.exceptions.InvalidConfigAccessException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.View;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ViewAttributeAppender {

    private EventEngine eventEngine;
    private ViewLoader viewLoader;

    /**
     * Outcome per attribute: YES puts it in the added set, NO in the not-added set, and IGNORE in
     * neither, so ignored attributes vanish from the result.
     */
    private enum AppendNecessity {
        YES,
        NO,
        IGNORE
    }

    public ViewAttributeAppender(EventEngine eventEngine, ViewLoader viewLoader) {
        this.eventEngine = eventEngine;
        this.viewLoader = viewLoader;
    }

    /**
     * Returns an empty result when no view of the entity has the given name; viewName must not be
     * null, since equals is called on it.
     */
    public ViewAttributeAppendResult appendAttributes(Entity entity, String viewName, Collection<EntityAttribute> attributes) {
        ViewAttributeAppendResult result = new ViewAttributeAppendResult();

        View view = null;
        for (View _view : entity.getViews()) {
            if (viewName.equals(_view.getName())) {
                view = _view;
                break;
            }
        }
        if (view == null) {
            return result;
        }

        for (EntityAttribute attribute : attributes) {
            AppendNecessity appendNecessity = getAttributeAppendNecessity(view, entity, attribute);
            // IGNORE has no case here, so such attributes are left out of both result sets.
            switch (appendNecessity) {
                case YES:
                    result.getAddedAttributes().add(attribute);
                    break;
                case NO:
                    result.getNotAddedAttributes().add(attribute);
                    break;
            }
        }

        // Built before any property is added, while collectChanges is called only after the edits,
        // so the event brackets the whole modification.
        ViewChangeEvent viewChangeEvent = new ViewChangeEvent(view, this);
        if (!result.getAddedAttributes().isEmpty()) {
            for (EntityAttribute attribute : result.getAddedAttributes()) {
                View.Property property = new View.Property();
                property.setName(attribute.getName());

                // attrType stays null for plain attributes; only reference or embedded attributes
                // are cast to an entity type and marked as class properties.
                Entity attrType = null;
                if (attribute.isClass() || attribute.isEmbedded()) {
                    property.setClass(true);
                    attrType = (Entity) attribute.getType();
                    property.setEntity(attrType);
                }

                // A to-many reference gets the target entity's _local view, while a single
                // reference gets its _minimal view.
                if (attribute.isClass()) {
                    if (attribute.getCardinality().isMany()) {
                        property.setViewName("_local");
                        property.setView(attrType == null ? null :
                                attrType.getView("_local"));
                    } else {
                        property.setViewName("_minimal");
                        property.setView(attrType == null ? null :
                                attrType.getView("_minimal"));
                    }
                }

                // Embedded attributes always take the target's _local view.
                if (attribute.isEmbedded()) {
                    property.setViewName("_local");
                    property.setView(attrType == null ? null :
                            attrType.getView("_local"));
                }

                // An existing property with the same name is kept and the new one dropped, yet the
                // attribute still appears among the added attributes of the result.
                View.Property sameProperty = view.getProperty(property.getName());
                if (sameProperty == null) {
                    view.getProperties().add(property);
                }
            }
        }

        viewChangeEvent.collectChanges();
        if (viewChangeEvent.hasChanges()) {
            try {
                viewLoader.writeView(viewChangeEvent.getObject(), viewChangeEvent.getChanges());
            } catch (InvalidConfigAccessException e) {
                eventEngine.post(new NotificationEvent("Cannot write view",
                        "Cannot write view into config with syntax errors. Invalid config: " + e.getConfigPath()));
            }
            // Posted even when writing failed, so listeners still receive the in-memory change.
            eventEngine.post(viewChangeEvent);
        }

        return result;
    }

    /**
     * Plain attributes are never appended to _local or to views whose parent is _local. For
     * _minimal and _base, name-pattern attributes are skipped and others refused. Views with a
     * _minimal or _base parent skip name-pattern attributes. Reference and embedded attributes are
     * refused only for system views. For example, a plain non-pattern attribute gives NO for _base
     * but YES for a custom view whose parent is _base.
     */
    private AppendNecessity getAttributeAppendNecessity(View view, Entity entity, EntityAttribute attribute) {
        // Recomputed on every call, so once per attribute passed to appendAttributes.
        Collection<EntityAttribute> namePatternAttributes = EntityDesignHelper.getNamePatternAttributes(entity, true);

        if (!attribute.isClass() && !attribute.isEmbedded()) {
            if ("_local".equals(view.getName()))
                return AppendNecessity.IGNORE;
            if ("_minimal".equals(view.getName()) || "_base".equals(view.getName())) {
                if (namePatternAttributes.contains(attribute)) {
                    return AppendNecessity.IGNORE;
                } else {
                    return AppendNecessity.NO;
                }
            }
            if ("_local".equals(view.getParentName()))
                return AppendNecessity.IGNORE;
            if (("_minimal".equals(view.getParentName()) || "_base".equals(view.getParentName()))
                    && namePatternAttributes.contains(attribute))
                return AppendNecessity.IGNORE;
            return AppendNecessity.YES;
        } else {
            if (view.isSystem())
                return AppendNecessity.NO;
            return AppendNecessity.YES;
        }
    }

    /**
     * Filled by appendAttributes; as HashSets they hold each equal attribute once and keep no
     * order.
     */
    public static class ViewAttributeAppendResult {
        private Set<EntityAttribute> addedAttributes = new HashSet<>();
        private Set<EntityAttribute> notAddedAttributes = new HashSet<>();

        public Set<EntityAttribute> getAddedAttributes() {
            return addedAttributes;
        }

        public Set<EntityAttribute> getNotAddedAttributes() {
            return notAddedAttributes;
        }
    }
}
