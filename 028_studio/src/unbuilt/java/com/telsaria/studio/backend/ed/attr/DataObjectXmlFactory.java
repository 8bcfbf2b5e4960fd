/*
 * Builds and edits the XML of screen descriptors for data objects, nested data objects, option
 * collections, embedded field forms and tables for association attributes. Subclasses supply the
 * format-specific parts: tag names, the data root name, the XPath that finds a data object, id
 * naming, how a form is bound and how a query is added. Lookups go through getOrCreateDataObject,
 * which can copy a data object's tag name from an ancestor screen. New tags are created from text
 * by createTag and attached to the existing descriptor tags.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.View.Property;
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

    public DataObjectXmlFactory(Project project) {
        this.project = project;
        xmlElementFactory = XmlElementFactory.getInstance(project);
        viewController = ViewController.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
    }

    /**
     * The association's type must be an Entity, or the cast throws; columns follow the local
     * view's property order, and duplicate names are kept once by the LinkedHashSet.
     */
    public XmlTag createTableForAssociationAttribute(Entity owner, EntityAttribute association) {
        Entity entity = (Entity) association.getType();
        View view = viewController.getLocal(entity);
        Set<String> columns = new LinkedHashSet<>();
        for (Property property : view.getProperties()) {
            columns.add(property.getName());
        }
        // The subclass template is filled with this binding, and the resulting text becomes a new
        // tag that is not yet attached to the screen.
        Map<String, Object> binding = getCollectionAttributeBinding(association, owner, columns);

        String tableText = templateEngine.processFile(getTableForAssociationAttributeTemplate(), binding);
        return xmlElementFactory.createTagFromText(tableText);
    }

    protected abstract String getTableForAssociationAttributeTemplate();

    /**
     * The entity parameter is the association's owner, so both attribute_owner_entity_className
     * and entity_className receive the owner's class name; the group box, the 200px height and the
     * disabled type dialog are fixed.
     */
    protected Map<String, Object> getCollectionAttributeBinding(EntityAttribute association, Entity entity, Set<String> columns) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("viewProperty_name", association.getName());
        binding.put("owner", association.isOwner());
        binding.put("cardinality_ONE_TO_MANY", association.getCardinality() == Cardinality.ONE_TO_MANY);
        binding.put("cardinality_MANY_TO_MANY", association.getCardinality() == Cardinality.MANY_TO_MANY);
        binding.put("attribute_owner_entity_className", entity.getClassName());
        binding.put("entity_className", entity.getClassName());
        binding.put("entity_packageName", entity.getPackageName());
        binding.put("createGroupBox", true);
        binding.put("tableHeight", "200px");
        binding.put("openTypeDialog", false);
        binding.put("columns", columns);
        return binding;
    }

    /**
     * Returns null when the parent data object cannot be found or created. For the property
     * "lines" with collection true, the data-container flavour reuses an existing collection whose
     * property is "lines", setting id "linesDc" only if its id is empty; otherwise it appends a
     * new collection.
     */
    public XmlTag createNested(Screen screen, String entityDatasourceId, String propertyName, boolean collection) {
        XmlTag dataObject = getOrCreateDataObject(screen, entityDatasourceId);
        if (dataObject == null) {
            log.warn(String.format("Datasource for entity %s not found in screen %s", propertyName, screen.getId()));
            return null;
        }
        String tagName = collection ? getCollectionTagName() : getSingleTagName();
        String id = createDataObjectId(propertyName);
        for (XmlTag tag : dataObject.findSubTags(tagName)) {
            if (propertyName.equals(tag.getAttributeValue("property"))) {
                // An existing non-empty id is kept even if it differs from the generated one, so
                // callers must use the returned tag's id.
                if (StringUtils.isEmpty(tag.getAttributeValue("id"))) {
                    tag.setAttribute("id", id);
                }
                return tag;
            }
        }

        XmlTag dc = createTag(tagName);
        dc.setAttribute("id", id);
        dc.setAttribute("property", propertyName);

        return dataObject.addSubTag(dc, false);
    }

    @Nullable
    public XmlTag getOrCreateDataObject(Screen screen, String id) {
        XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());
        Namespace namespace = XmlHelper.getScreenNamespace(rootTag);
        XPathWrapper xPath = getDataObjectXPath(id, namespace);
        XmlTag dataObject = (XmlTag) xPath.findFirst(rootTag);
        if (dataObject == null && screen.getAncestorScreen() != null) {
            XmlTag rootDataTag = rootTag.findFirstSubTag(getDataRootTagName());
            // The data root is created first when absent, so the new data object always has a
            // parent.
            if (rootDataTag == null) {
                rootDataTag = rootTag.addSubTag(createTag(getDataRootTagName()), true);
            }

            // The tag name comes from the ancestor's data object, found in the processed root tag,
            // so the local entry matches its kind, for example collection versus instance.
            XmlTag ancestorDoTag = (XmlTag) xPath.findFirstNN(screen.getProcessedRootTag());
            XmlTag subDo = createTag(ancestorDoTag.getLocalName());
            subDo.setAttribute("id", id);
            dataObject = rootDataTag.addSubTag(subDo, false);
        }
        return dataObject;
    }

    @Nullable
    public XmlTag addOrGetOptionsForAttribute(Screen screen, EntityAttribute attribute, String optionsId) {
        XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());
        if (!(attribute.getType() instanceof Entity)) {
            return null;
        }
        Entity entity = (Entity) attribute.getType();
        XmlTag dataTag = rootTag.findFirstSubTag(getDataRootTagName());
        if (dataTag == null) {
            log.warn(String.format("%s element not found in screen %s", getDataRootTagName(), screen.getId()));
            return null;
        }
        for (XmlTag subTag : dataTag.getSubTags()) {
            if (optionsId.equals(subTag.getAttributeValue("id"))) {
                return subTag;
            }
        }

        XmlTag collection = createTag(getCollectionTagName());
        collection.setAttribute("id", optionsId);
        collection.setAttribute("class", entity.getFqn());
        collection.setAttribute("view", "_minimal");
        addQueryForEntity(collection, entity.getName());
        return dataTag.addSubTag(collection, false);
    }

    /**
     * Places a new fields element right after the embedded tag, or appends it to the parent when
     * the embedded tag is last. With idPrefix "address" and element name "form", the id becomes
     * "addressForm". The element is bound as data, not options, and gets a 250px column.
     */
    public XmlTag createEmbeddedFieldsComponent(XmlTag embedded, String dataObjectId, String idPrefix) {
        XmlTag form = createTag(getFieldsElementName());
        XmlTag subTag;
        if (embedded.getNextSibling() == null) {
            subTag = embedded.getParentTag().addSubTag(form, false);
        } else {
            subTag = (XmlTag) embedded.getParentTag().addBefore(form, embedded.getNextSibling());
        }

        subTag.setAttribute("id", idPrefix + StringUtils.capitalize(getFieldsElementName()));
        bindFieldToDataObject(subTag, dataObjectId, false);

        XmlTag col = subTag.addSubTag(createTag("column"), false);
        col.setAttribute("width", "250px");
        return subTag;
    }

    protected abstract String getFieldsElementName();

    public abstract void bindFieldToDataObject(XmlTag form, String dataObjectId, boolean optionsContainerId);

    protected abstract String getCollectionTagName();

    protected abstract String getSingleTagName();

    protected abstract void addQueryForEntity(XmlTag collection, String entityName);

    /**
     * Builds a detached self-closing tag from text, for example "<loader />" for the name
     * "loader".
     */
    public XmlTag createTag(String name) {
        return xmlElementFactory.createTagFromText(String.format("<%s />", name));
    }

    @NotNull
    protected abstract String getDataRootTagName();

    protected abstract XPathWrapper getDataObjectXPath(String id, Namespace namespace);

    protected abstract String createDataObjectId(String propertyName);
}
