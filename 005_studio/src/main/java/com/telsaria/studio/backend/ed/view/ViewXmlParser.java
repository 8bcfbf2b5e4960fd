/*
 * Keeps a View's fields and its stored XML text in step, in both directions. attributesToXml
 * patches the existing XML, or starts a new "view" root, and syncs child elements recursively
 * through updateProperty and createProperty before printing the result back into the view.
 * xmlToAttributes reads the root attributes and builds properties through loadProperty, which
 * resolves each name against the owner entity and its inherited attributes and recurses into class
 * or embedded attributes. findEntity resolves the view's entity from the XML alone. The Project
 * supplies entity lookups and is passed to printing.
 */
package com.telsaria.studio.backend.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ViewXmlParser {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used for entity lookup by FQN or name and when printing XML.
     */
    private Project project;

    public ViewXmlParser(Project project) {
        this.project = project;
    }

    /**
     * The entity must be non-null. Existing XML is edited in place rather than rebuilt, so
     * attributes the model does not set are left as they were.
     */
    public void attributesToXml(View view, Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity must contain the view given");
        }

        Element rootEl;
        if (!Strings.isNullOrEmpty(view.getXml())) {
            Document document = StudioXml.parse(view.getXml());
            rootEl = document.getDocumentElement();
        } else {
            rootEl = DomUtil.newDocument("view");
        }

        // "class" is written only when no "entity" attribute exists, so a view keyed by entity
        // name keeps that form; an existing "class" is overwritten with the entity FQN.
        String entityAttr = rootEl.getAttribute("entity");
        if (Strings.isNullOrEmpty(entityAttr)) {
            rootEl.setAttribute("class", entity.getFqn());
        }

        rootEl.setAttribute("name", view.getName());

        StudioXml.setAttribute(rootEl, "extends", view.getParentName());
        // False is passed as null rather than "false".
        StudioXml.setAttribute(rootEl, "systemProperties", view.isSystemProperties() ? "true" : null);
        StudioXml.setAttribute(rootEl, "overwrite", view.isOverwrite() ? "true" : null);

        // Check for properties that need to be added or removed
        Set<View.Property> checked = new HashSet<>();
        // Every child element, whatever its tag, is matched by its name attribute; a child with no
        // matching property gets null and updateProperty removes it. For example, XML children a
        // and b with view properties b and c: a is removed, b is updated, and c is appended by the
        // next loop.
        for (Element childEl : DomUtil.getChildren(rootEl)) {
            String name = childEl.getAttribute("name");
            View.Property property = view.getProperty(name);
            updateProperty(property, childEl);
            checked.add(property);
        }
        // Properties with no existing element are appended after the existing ones.
        for (View.Property property : view.getProperties()) {
            if (checked.contains(property)) {
                continue;
            }

            createProperty(property, rootEl);
        }

        view.setXml(StudioXml.print(rootEl, project));
    }

    /**
     * Parsed properties are added to the view's current list, which is not cleared first.
     */
    public void xmlToAttributes(View view) {
        Element viewElement = StudioXml.parse(view.getXml()).getDocumentElement();
        String name = viewElement.getAttribute("name");
        view.setName(name);
        // The reserved-name check runs after the name read from XML has been stored in the view.
        if (view.isSystem()) {
            throw new ParseException("*views.xml", "View names _local and _minimal and _base are reserved and can't be defined manually");
        }

        view.setParentName(Strings.emptyToNull(viewElement.getAttribute("extends")));
        // A missing attribute reads as "" and Boolean.valueOf gives false; only "true", in any
        // case, gives true.
        view.setOverwrite(Boolean.valueOf(viewElement.getAttribute("overwrite")));
        view.setSystemProperties(Boolean.valueOf(viewElement.getAttribute("systemProperties")));

        List<View.Property> properties = view.getProperties();
        for (Element propertyElem : DomUtil.getChildren(viewElement, "property")) {
            // view.getEntity() must be non-null, since loadProperty reads attributes from it.
            // Top-level properties have no parent, so no path is set.
            View.Property p = loadProperty(propertyElem, view.getEntity(), null);
            if (p != null) {
                properties.add(p);
            }
        }
    }

    /**
     * "class" takes precedence over "entity". When lookup fails, a warning is logged and null is
     * returned.
     */
    public Entity findEntity(View view) {
        Element viewElement = StudioXml.parse(view.getXml()).getDocumentElement();
        Entity entity;
        if (viewElement.hasAttribute("class")) {
            String classFqn = viewElement.getAttribute("class");
            entity = project.getEntity(classFqn);
            if (entity == null) {
                log.warn("Can't find class {} for view '{}'", classFqn, viewElement.getAttribute("name"));
            }
        } else {
            String entityName = viewElement.getAttribute("entity");
            entity = project.getEntityByName(entityName);
            if (entity == null) {
                log.warn("Can't find entity {} for view '{}'", entityName, viewElement.getAttribute("name"));
            }
        }
        return entity;
    }

    private void createProperty(View.Property property, Element parent) {
        // The new element is appended to the end of the parent, then filled like an existing one.
        Element propertyEl = DomUtil.appendChild(parent, "property");
        updateProperty(property, propertyEl);
    }

    /**
     * A null property means the element has no counterpart in the model.
     */
    private void updateProperty(View.Property property, Element propertyEl) {
        if (property == null) {
            // remove
            propertyEl.getParentNode().removeChild(propertyEl);
            return;
        }

        propertyEl.setAttribute("name", property.getName());
        StudioXml.setAttribute(propertyEl, "view", property.getViewName());
        StudioXml.setAttribute(propertyEl, "lazy", property.isLazy() ? "true" : null);
        // The fetch type is stored by its id and read back through FetchType.findById.
        StudioXml.setAttribute(propertyEl, "fetch", property.getFetchType() == null ? null : property.getFetchType().getId());

        // Sub-elements of class properties are synced with the same match-update-append steps as
        // the root. Non-class properties have all children dropped.
        if (property.isClass()) {
            // Check for sub-properties that need to be added or removed
            Set<View.Property> checked = new HashSet<>();
            for (Element subPropEl : DomUtil.getChildren(propertyEl)) {
                String name = subPropEl.getAttribute("name");
                View.Property subProp = property.getSubProperty(name);
                updateProperty(subProp, subPropEl);
                checked.add(subProp);
            }
            for (View.Property subProp : property.getSubProperties()) {
                if (!checked.contains(subProp)) {
                    createProperty(subProp, propertyEl);
                }
            }
        } else {
            StudioXml.removeChildren(propertyEl);
        }
    }

    /**
     * Returns null when the name matches neither an own nor an inherited attribute, and callers
     * skip it. Nested properties take the parent's FQN as their path.
     */
    private View.Property loadProperty(Element propertyElem, Entity ownerEntity, View.Property parent) {
        View.Property property = new View.Property();

        String name = propertyElem.getAttribute("name");
        property.setName(name);
        if (parent != null) {
            property.setPath(parent.getFqn());
        }
        property.setViewName(Strings.emptyToNull(propertyElem.getAttribute("view")));
        property.setLazy(Boolean.valueOf(propertyElem.getAttribute("lazy")));
        property.setFetchType(View.FetchType.findById(propertyElem.getAttribute("fetch")));

        Collection<EntityAttribute> inherited = EntityDesignHelper.getInheritedAttributes(ownerEntity);
        // Own attributes are searched before inherited ones, so an own attribute with the same
        // name wins.
        EntityAttribute attribute = ownerEntity.getAttribute(name);
        if (attribute == null) {
            // Search in inherited attributes
            for (EntityAttribute attr : inherited) {
                if (name.equals(attr.getName())) {
                    attribute = attr;
                    break;
                }
            }
            if (attribute == null) {
                log.warn("View has the property '{}' that doesn't exist in entity {}", name, ownerEntity.getName());
                return null;
            }
        }

        // For class or embedded attributes, an explicit "entity" attribute on the element chooses
        // the target; otherwise the attribute type's FQN does.
        if (attribute.isClass() || attribute.isEmbedded()) {
            property.setClass(true);

            final Entity entity;
            if (propertyElem.hasAttribute("entity")) {
                // either specified by entity attribute
                String entityName = propertyElem.getAttribute("entity");
                entity = project.getEntityByName(entityName);
                if (entity == null) {
                    log.warn("Can't find entity {} for view's property '{}'", entityName, property.getName());
                }
                property.setEntity(entity);
            } else {
                // or defined in the owner entity
                String fqn = attribute.getType().getFqn();
                entity = project.getEntity(fqn);
                if (entity == null) {
                    log.warn("Can't find class {} for view's property '{}'", fqn, property.getName());
                }
                property.setEntity(entity);
            }
            property.setLazy(Boolean.valueOf(propertyElem.getAttribute("lazy")));
            property.setFetchType(View.FetchType.findById(propertyElem.getAttribute("fetch")));

            // If the target entity was not found, the property is kept with a null entity and no
            // sub-properties.
            if (entity != null) {
                // Load nested properties
                List<View.Property> subProps = property.getSubProperties();
                for (Element subPropElem : DomUtil.getChildren(propertyElem, "property")) {
                    // The resolved entity becomes the owner, so nested names are looked up against
                    // it, and this property becomes the parent for their path.
                    View.Property p = loadProperty(subPropElem, entity, property);
                    if (p != null) {
                        subProps.add(p);
                    }
                }
            }
        }
        return property;
    }
}
