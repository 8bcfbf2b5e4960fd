/*
 * Builds and edits data-object XML in screen descriptors: association tables rendered from a
 * template, nested and options data objects, and embedded field groups. Subclasses supply the tag
 * names, XPath, id scheme, template, query and field binding, while this class holds the
 * search-then-create logic. Most methods first look for an existing tag by id or "property" and
 * create one only when it is absent, so repeated calls reuse elements. New tags are parsed from
 * text via XmlElementFactory and then added into the screen's XML tree.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.intellij.plugins.xpathView.util.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DataObjectXmlFactory {

    protected Project project;
    protected XmlElementFactory xmlElementFactory;
    protected Logger log = Logger.getInstance(DataObjectXmlFactory.class);
    private ViewController viewController;
    private TemplateEngine templateEngine;

    /**
     * Factory, view controller and template engine are resolved once per project when the instance
     * is built.
     */
    public DataObjectXmlFactory(Project project) {
        this.project = project;
        this.xmlElementFactory = XmlElementFactory.getInstance(project);
        viewController = ViewController.getInstance(project);
        templateEngine = TemplateEngine.getInstance(project);
    }

    public XmlTag createTableForAssociationAttribute(Entity owner, EntityAttribute attribute) {
        // The attribute's type must be an Entity; any other type makes this cast throw.
        Entity entity = (Entity) attribute.getType();
        View view = viewController.getLocal(entity);

        // LinkedHashSet keeps the view's property order and drops repeated names, so each column
        // appears once in view order.
        Set<String> viewProperties = new LinkedHashSet<>();
        for (View.Property property : view.getProperties()) {
            viewProperties.add(property.getName());
        }

        Map<String, Object> binding = getCollectionAttributeBinding(attribute, owner, viewProperties);

        // The rendered text is parsed into a detached tag; callers must insert it into a screen
        // themselves.
        String raw = templateEngine.processFile(getTableForAssociationAttributeTemplate(), binding);
        return xmlElementFactory.createTagFromText(raw);
    }

    protected abstract String getTableForAssociationAttributeTemplate();

    /**
     * Overridable; fills template variables from the attribute's name, ownership and cardinality
     * and the owner's class and package, plus fixed layout values such as a group box and a 200px
     * height.
     */
    protected Map<String, Object> getCollectionAttributeBinding(EntityAttribute attribute, Entity owner,
                                                                Set<String> viewProperties) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("viewProperty_name", attribute.getName());
        binding.put("owner", attribute.isOwner());
        binding.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY);
        binding.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY);
        binding.put("attribute_owner_entity_className", owner.getClassName());
        binding.put("entity_className", owner.getClassName());
        binding.put("entity_packageName", owner.getPackageName());
        binding.put("createGroupBox", true);
        binding.put("tableHeight", "200px");
        binding.put("openTypeDialog", false);
        binding.put("columns", viewProperties);
        return binding;
    }

    public XmlTag createNested(Screen screen, String nestedName, String entityAttributeName, boolean collection) {
        // The parent data object is looked up by nestedName, and may be created from the ancestor
        // screen when this screen extends one.
        XmlTag collectionContainer = getOrCreateDataObject(screen, nestedName);
        if (collectionContainer == null) {
            log.warn(String.format("Datasource for entity %s not found in screen %s", entityAttributeName, screen.getId()));
            return null;
        }
        String collectionTag = collection ? getCollectionTagName() : getSingleTagName();

        String dataObjectId = createDataObjectId(entityAttributeName);

        // An existing child is matched by its "property" attribute; if it lacks an id, the
        // generated one is set, so the returned tag always carries an id.
        for (XmlTag tag : collectionContainer.findSubTags(collectionTag)) {
            if (entityAttributeName.equals(tag.getAttributeValue("property"))) {
                if (StringUtils.isEmpty(tag.getAttributeValue("id"))) {
                    tag.setAttribute("id", dataObjectId);
                }
                return tag;
            }
        }

        XmlTag collectionDsTag = createTag(collectionTag);
        collectionDsTag.setAttribute("id", dataObjectId);
        collectionDsTag.setAttribute("property", entityAttributeName);

        // The tag returned by addSubTag is the one placed in the screen.
        return collectionContainer.addSubTag(collectionDsTag, false);
    }

    @Nullable
    public XmlTag getOrCreateDataObject(Screen screen, String dataObjectId) {
        // The screen must have a root tag; otherwise this throws.
        XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());

        XPathWrapper dsPath = getDataObjectXPath(dataObjectId,
                XmlHelper.getScreenNamespace(rootTag));

        XmlTag ds = (XmlTag) dsPath.findFirst(rootTag);

        // Creation happens only for screens with an ancestor; a screen without one just returns
        // null when the object is missing.
        if (ds == null && screen.getAncestorScreen() != null) {
            XmlTag dataObjectsContainer = rootTag.findFirstSubTag(getDataRootTagName());
            if (dataObjectsContainer == null) {
                // A missing data root element is inserted as the first child of the root tag.
                dataObjectsContainer = rootTag.addSubTag(createTag(getDataRootTagName()), true);
            }

            // create data object element with the same element name
            // as the data object in the ancestor screen
            XmlTag sourceDsTag =
                    (XmlTag) dsPath.findFirstNN(screen.getProcessedRootTag());

            // The element name is copied from the ancestor's processed tree so the override uses
            // the same kind of element; only the id is set on it.
            XmlTag tag = createTag(sourceDsTag.getLocalName());
            tag.setAttribute("id", dataObjectId);

            ds = dataObjectsContainer.addSubTag(tag, false);
        }

        return ds;
    }

    @Nullable
    public XmlTag addOrGetOptionsForAttribute(Screen screen, EntityAttribute optionsAttribute, String optionsContainerId) {
        XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());

        // Attributes whose type is not an Entity get no options object.
        if (!(optionsAttribute.getType() instanceof Entity)) {
            return null;
        }

        Entity optionsEntity = (Entity) optionsAttribute.getType();

        // Unlike getOrCreateDataObject, a missing data root is not created here; it is only
        // logged.
        XmlTag dataObjectsContainer = rootTag.findFirstSubTag(getDataRootTagName());
        if (dataObjectsContainer == null) {
            log.warn(String.format("%s element not found in screen %s", getDataRootTagName(), screen.getId()));
            return null;
        }

        // Any child with a matching id is returned, whatever its element name.
        for (XmlTag subTag : dataObjectsContainer.getSubTags()) {
            if (optionsContainerId.equals(subTag.getAttributeValue("id"))) {
                return subTag;
            }
        }

        // Create collection data object
        XmlTag optionsDsTag = createTag(getCollectionTagName());
        optionsDsTag.setAttribute("id", optionsContainerId);
        optionsDsTag.setAttribute("class", optionsEntity.getFqn());
        optionsDsTag.setAttribute("view", "_minimal");

        // The subclass adds the loading query for the entity.
        addQueryForEntity(optionsDsTag, optionsEntity.getName());

        return dataObjectsContainer.addSubTag(optionsDsTag, false);
    }

    public XmlTag createEmbeddedFieldsComponent(XmlTag owner, String property, String idPrefix) {
        XmlTag fieldsTag = createTag(getFieldsElementName());
        XmlTag fields;
        // The new element goes right after owner: if owner is the last child it is appended to the
        // parent, otherwise it is inserted before owner's next sibling.
        if (owner.getNextSibling() == null) {
            fields = owner.getParentTag().addSubTag(fieldsTag, false);
        } else {
            fields = (XmlTag) owner.getParentTag().addBefore(fieldsTag, owner.getNextSibling());
        }
        // E.g. idPrefix "customer" with element name "form" gives the id "customerForm".
        fields.setAttribute("id", idPrefix + StringUtils.capitalize(getFieldsElementName()));

        bindFieldToDataObject(fields, property, false);

        // Adds one column element with a fixed width of 250px.
        XmlTag column = fields.addSubTag(createTag("column"), false);
        column.setAttribute("width", "250px");

        return fields;
    }

    protected abstract String getFieldsElementName();

    public abstract void bindFieldToDataObject(XmlTag tag, String property, boolean isOptions);

    protected abstract void addQueryForEntity(XmlTag dsTag, String entityName);

    public XmlTag createTag(String name) {
        // Builds a self-closing element such as "<column />"; the name is inserted unescaped.
        return xmlElementFactory.createTagFromText(String.format("<%s />", name));
    }

    @NotNull
    protected abstract String getDataRootTagName();

    protected abstract XPathWrapper getDataObjectXPath(String nestedName, Namespace namespace);

    protected abstract String getCollectionTagName();

    protected abstract String createDataObjectId(String entityAttributeName);

    protected abstract String getSingleTagName();

}
