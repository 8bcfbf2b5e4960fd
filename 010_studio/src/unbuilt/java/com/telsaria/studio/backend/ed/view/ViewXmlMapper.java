/*
 * Converts between a view's XML and its model fields in both directions. resolveEntity finds the
 * entity the XML refers to, readXml fills the view's name, flags and property tree, and updateXml
 * merges the view's current state back into its XML string. Property trees are handled
 * recursively: readProperty descends into class and embedded attributes, and writeProperty keeps,
 * updates or removes existing elements before appending new ones. resolveEntity and readXml parse
 * the view's stored XML string, so it must be set before they run.
 */
package com.telsaria.studio.backend.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ViewXmlMapper {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Project model;

    public ViewXmlMapper(Project model) {
        this.model = model;
    }

    /**
     * A null entity is rejected. Existing XML is the base, so attributes not set here survive; a
     * view without XML starts from a new view element. The class attribute is set only when no
     * entity attribute exists, so a view keyed by entity name keeps that form.
     */
    public void updateXml(View view, Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity must contain the view given");
        }

        Element parent;
        if (!Strings.isNullOrEmpty(view.getXml())) {
            parent = XmlUtils.parseXml(view.getXml()).getDocumentElement();
        } else {
            parent = DomUtil.newDocument("view");
        }
        if (Strings.isNullOrEmpty(parent.getAttribute("entity"))) {
            parent.setAttribute("class", entity.getFqn());
        }
        parent.setAttribute("name", view.getName());
        // Flags are written only as true; false, or a missing parent name, passes null to
        // setOptionalAttribute.
        XmlUtils.setOptionalAttribute(parent, "extends", view.getParentName());
        XmlUtils.setOptionalAttribute(parent, "systemProperties", view.isSystemProperties() ? "true" : null);
        XmlUtils.setOptionalAttribute(parent, "overwrite", view.isOverwrite() ? "true" : null);

        Set<ViewProperty> writedProp = new HashSet<>();
        // write properties
        List<Element> children = DomUtil.getChildren(parent);
        // Each existing child element is matched to a view property by its name attribute, and
        // writeProperty removes elements with no match. Example: XML holding properties name and
        // total, for a view that now has only name, loses the total element.
        for (Element elm : children) {
            ViewProperty property = view.findProperty(elm.getAttribute("name"));
            writeProperty(property, elm);

            writedProp.add(property);
        }

        // add new properties
        for (ViewProperty property : view.getProperties()) {
            if (writedProp.contains(property)) {
                continue;
            }
            addPropertyElement(property, parent);
        }

        view.setXml(XmlUtils.elementToXml(parent, model));
    }

    /**
     * Reserved names throw LocatedException. Missing attributes read as empty strings, so extends
     * becomes null and both flags false. Only property children are read and appended to the
     * view's existing list; ones readProperty cannot match are skipped.
     */
    public void readXml(View view) {
        Document doc = XmlUtils.parseXml(view.getXml());
        Element root = doc.getDocumentElement();

        String viewName = root.getAttribute("name");
        if ("_local".equals(viewName) || "_minimal".equals(viewName) || "_base".equals(viewName)) {
            throw new LocatedException("*views.xml",
                    "View names _local and _minimal and _base are reserved and can't be defined manually");
        }
        view.setName(viewName);
        view.setParentName(Strings.emptyToNull(root.getAttribute("extends")));
        view.setOverwrite(Boolean.valueOf(root.getAttribute("overwrite")));
        view.setSystemProperties(Boolean.valueOf(root.getAttribute("systemProperties")));

        List<ViewProperty> properties = view.getProperties();
        List<Element> children = DomUtil.getChildren(root, "property");
        for (Element propertyElm : children) {
            ViewProperty property = readProperty(propertyElm, view.getEntity(), null);
            if (property != null) {
                properties.add(property);
            }
        }
    }

    /**
     * The class attribute wins over entity when both exist. Null is returned when no entity
     * matches; the warning is logged only for a core model.
     */
    public Entity resolveEntity(View view) {
        Document doc = XmlUtils.parseXml(view.getXml());
        Element root = doc.getDocumentElement();

        Entity entity;
        if (root.hasAttribute("class")) {
            String viewFqn = root.getAttribute("class");
            entity = model.findEntityByFqn(viewFqn);

            if (model.isCore() && entity == null) {
                logger.warn("Can't find class {} for view '{}'", viewFqn, root.getAttribute("name"));
            }
        } else {
            String viewEntityName = root.getAttribute("entity");
            entity = model.findEntityByName(viewEntityName);

            if (model.isCore() && entity == null) {
                logger.warn("Can't find entity {} for view '{}'", viewEntityName, root.getAttribute("name"));
            }
        }
        return entity;
    }

    private void addPropertyElement(ViewProperty property, Element parent) {
        Element propElm = DomUtil.appendChild(parent, "property");
        writeProperty(property, propElm);
    }

    /**
     * A null property removes its element from the parent. Otherwise name, view, lazy and fetch
     * are refreshed; a class property merges its sub-properties with the same keep, remove, append
     * pass used for the view, and any other property loses all its children.
     */
    private void writeProperty(ViewProperty property, Element propertyElm) {
        if (property == null) {
            // no such property in the view: drop its element
            propertyElm.getParentNode().removeChild(propertyElm);
            return;
        }
        propertyElm.setAttribute("name", property.getName());

        XmlUtils.setOptionalAttribute(propertyElm, "view", property.getViewName());
        XmlUtils.setOptionalAttribute(propertyElm, "lazy", property.isLazy() ? "true" : null);
        XmlUtils.setOptionalAttribute(propertyElm, "fetch", property.getFetchType() == null ? null : property.getFetchType().getId());

        if (property.isClass()) {
            Set<ViewProperty> writedProp = new HashSet<>();
            // write properties
            List<Element> children = DomUtil.getChildren(propertyElm);
            for (Element elm : children) {
                ViewProperty subProperty = property.findSubProperty(elm.getAttribute("name"));
                writeProperty(subProperty, elm);

                writedProp.add(subProperty);
            }

            // add new properties
            for (ViewProperty subProperty : property.getSubProperties()) {
                if (writedProp.contains(subProperty)) {
                    continue;
                }
                addPropertyElement(subProperty, propertyElm);
            }
        } else {
            XmlUtils.clearChildren(propertyElm);
        }
    }

    /**
     * The attribute is sought among the entity's declared attributes, then among ancestor
     * attributes by name; a name found in neither is logged and returns null, which callers drop.
     * Nested properties take the parent property's fqn as their path.
     */
    private ViewProperty readProperty(Element propertyElm, Entity entity, ViewProperty parent) {
        ViewProperty property = new ViewProperty();
        String propName = propertyElm.getAttribute("name");
        property.setName(propName);
        if (parent != null) {
            property.setPath(parent.getFqn());
        }

        property.setViewName(Strings.emptyToNull(propertyElm.getAttribute("view")));
        property.setLazy(Boolean.valueOf(propertyElm.getAttribute("lazy")));
        property.setFetchType(View.FetchType.findById(propertyElm.getAttribute("fetch")));
        Collection<EntityAttribute> parentMetas = EntitySchemaHelper.getAncestorAttributes(entity);

        EntityAttribute propertyModel = entity.findDeclaredAttribute(propName);

        // check for inherited property
        if (propertyModel == null) {
            for (EntityAttribute parentMeta : parentMetas) {
                if (propName.equals(parentMeta.getName())) {
                    propertyModel = parentMeta;
                    break;
                }
            }

            if (propertyModel == null) {
                logger.warn("View has the property '{}' that doesn't exist in entity {}", propName, entity.getName());
                return null;
            }
        }

        // The target entity comes from the element's entity attribute if present, else from the
        // attribute type's fqn. Nested property elements are read only when that entity resolves;
        // otherwise the property is kept without sub-properties. Example: a customer attribute of
        // type Customer with a nested name property yields customer with one sub-property, name.
        if (propertyModel.isClass() || propertyModel.isEmbedded()) {
            property.setClass(true);

            Entity propertyEntity;
            if (propertyElm.hasAttribute("entity")) {
                String propEntityName = propertyElm.getAttribute("entity");
                propertyEntity = model.findEntityByName(propEntityName);

                if (propertyEntity == null) {
                    logger.warn("Can't find entity {} for view's property '{}'", propEntityName, property.getName());
                }
                property.setEntity(propertyEntity);
            } else {
                String propFqn = propertyModel.getType().getFqn();
                propertyEntity = model.findEntityByFqn(propFqn);

                if (propertyEntity == null) {
                    logger.warn("Can't find class {} for view's property '{}'", propFqn, property.getName());
                }
                property.setEntity(propertyEntity);
            }
            property.setLazy(Boolean.valueOf(propertyElm.getAttribute("lazy")));
            property.setFetchType(View.FetchType.findById(propertyElm.getAttribute("fetch")));

            if (propertyEntity != null) {
                List<ViewProperty> subProperties = property.getSubProperties();
                for (Element subPropertyElm : DomUtil.getChildren(propertyElm, "property")) {
                    ViewProperty subProperty = readProperty(subPropertyElm, propertyEntity, property);
                    if (subProperty != null) {
                        subProperties.add(subProperty);
                    }
                }
            }
        }
        return property;
    }
}
