package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.XmlTagPattern;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper for working with various forms of representation of one-to-MANY and MANY-TO-MANY attributes
 */
public abstract class DataObjectXmlFactory {

    protected Project project;
    protected XmlElementFactory xmlElementFactory;
    protected Logger log = Logger.getInstance(DataObjectXmlFactory.class);

    private ViewController viewController;
    private TemplateEngine templateEngine;

    public DataObjectXmlFactory(Project project) {
        this.project = project;
        this.xmlElementFactory = XmlElementFactory.getInstance(project);
        this.viewController = ViewController.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance(project);
    }

    public XmlTag createTableForAssociationAttribute(Entity entity, EntityAttribute attribute) {
        // The attribute type must be an Entity; the cast fails otherwise.
        Entity relatedEntity = (Entity) attribute.getType();
        View view = viewController.getLocal(relatedEntity);

        // LinkedHashSet keeps the local view's property order for the columns and drops repeated
        // names.
        Set<String> properties = new LinkedHashSet<>();
        for (View.Property nestedProperty : view.getProperties()) {
            properties.add(nestedProperty.getName());
        }

        Map<String, Object> binding = getCollectionAttributeBinding(attribute, entity, properties);
        String xml = templateEngine.processFile(getTableForAssociationAttributeTemplate(), binding);
        return xmlElementFactory.createTagFromText(xml);
    }

    protected abstract String getTableForAssociationAttributeTemplate();

    protected Map<String, Object> getCollectionAttributeBinding(
            EntityAttribute attribute, Entity entity, Set<String> properties) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("viewProperty_name", attribute.getName());
        binding.put("owner", attribute.isOwner());
        // Any other cardinality leaves both flags false.
        binding.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY);
        binding.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY);
        binding.put("attribute_owner_entity_className", entity.getClassName());
        binding.put("entity_className", entity.getClassName());
        binding.put("entity_packageName", entity.getPackageName());
        binding.put("createGroupBox", true);
        binding.put("tableHeight", "200px");
        binding.put("openTypeDialog", false);
        binding.put("columns", properties);
        return binding;
    }

    /**
     * Returns the nested data object bound to the given property inside the parent data object,
     * creating it if it does not exist yet.
     *
     * @param screen       CUBA screen or Jmix screen
     * @param datasourceId id of parent data object
     * @param property     name of property of entity class that defined in datasource
     * @param collection   if true, will create collection tag, single object tag otherwise
     * @return XML tag, or null if the parent data object is not found
     */
    public XmlTag createNested(Screen screen, String datasourceId, String property, boolean collection) {
        // For a screen with an ancestor this may add the parent element to the own descriptor
        // first.
        XmlTag parent = getOrCreateDataObject(screen, datasourceId);
        if (parent == null) {
            log.warn(String.format("Datasource for entity %s not found in screen %s", property, screen.getId()));
            return null;
        }

        String tagName = collection ? getCollectionTagName() : getSingleTagName();
        String dataObjectId = createDataObjectId(property);
        // An existing nested tag for the same property is reused. A missing id is filled with the
        // generated one so it can be referenced; an existing id is kept, so the returned id can
        // differ from createDataObjectId(property).
        for (XmlTag child : parent.findSubTags(tagName)) {
            if (property.equals(child.getAttributeValue("property"))) {
                if (StringUtils.isEmpty(child.getAttributeValue("id"))) {
                    child.setAttribute("id", dataObjectId);
                }
                return child;
            }
        }
        XmlTag tag = createTag(tagName);
        tag.setAttribute("id", dataObjectId);
        tag.setAttribute("property", property);
        return parent.addSubTag(tag, false);
    }

    /**
     * Gets and returns existing data object with passed id from screen. If it is not found and the screen
     * has an ancestor screen, the new one will be generated with this id and placed to &lt;data&gt; element.
     *
     * @param screen CUBA or Jmix screen
     * @param dataObjectId id of &lt;collectionDatasource/&gt;, &lt;collection/&gt; or &lt;container/&gt;
     * @return XML tag
     */
    @Nullable
    public XmlTag getOrCreateDataObject(Screen screen, String dataObjectId) {
        // The screen must have a root tag.
        XmlTag tag = Objects.requireNonNull( screen.getRootTag());

        XmlTagPattern.Capture dataElementPattern = getDataObjectPattern(dataObjectId);
        XmlTag result = CubaXmlUtil.findFirst(tag, dataElementPattern);

        // A missing id is only handled for screens with an ancestor; otherwise null is returned.
        // The own descriptor gets a stub with the same tag name as the element in the merged
        // descriptor and only the id set.
        if (result == null && screen.getAncestorScreen() != null) {
            XmlTag dataTag = tag.findFirstSubTag(getDataRootTagName());
            if (dataTag == null) {
                // true inserts the data root as the first child of the root tag.
                dataTag = tag.addSubTag(createTag(getDataRootTagName()), true);
            }

            XmlTag nestedElement = CubaXmlUtil.findFirst(screen.getProcessedRootTag(), dataElementPattern);
            // Precondition: the id must exist in the merged descriptor of an inheriting screen.
            assert nestedElement != null;
            XmlTag dataObject = createTag(nestedElement.getLocalName());
            dataObject.setAttribute("id", dataObjectId);
            result = dataTag.addSubTag(dataObject, false);
        }

        return result;
    }

    /**
     * Returns the options data object of entity attribute with passed id, creating it if it does not exist.
     *
     * @param screen CUBA screen or Jmix screen
     * @param attribute attribute of entity
     * @param optionsId id of &lt;collectionDatasource/&gt; or &lt;collection/&gt;
     * @return XML tag
     */
    @Nullable
    public XmlTag addOrGetOptionsForAttribute(Screen screen, EntityAttribute attribute, String optionsId) {
        XmlTag root = Objects.requireNonNull(screen.getRootTag());

        // Only entity-typed attributes get an options data object.
        if (!(attribute.getType() instanceof Entity)) {
            return null;
        }
        Entity entity = (Entity) attribute.getType();

        XmlTag dataTag = root.findFirstSubTag(getDataRootTagName());
        if (dataTag == null) {
            log.warn(String.format("%s element not found in screen %s", getDataRootTagName(), screen.getId()));
            return null;
        }

        // return existing data object with the same id
        for (XmlTag tag : dataTag.getSubTags()) {
            if (optionsId.equals(tag.getAttributeValue("id"))) {
                return tag;
            }
        }

        XmlTag optionsDs = createTag(getCollectionTagName());
        optionsDs.setAttribute("id", optionsId);
        optionsDs.setAttribute("class", entity.getFqn());
        optionsDs.setAttribute("view", "_minimal");

        // The query element is written by the subclass, since its form differs per data root
        // format.
        addQueryForEntity(optionsDs, entity.getName());

        return dataTag.addSubTag(optionsDs, false);
    }

    public XmlTag createEmbeddedFieldsComponent(XmlTag siblingTag, String property, String propertyPrefix) {
        XmlTag fieldsTag = createTag(getFieldsElementName());

        XmlTag tag;
        // The new tag goes right after siblingTag. When siblingTag is the last child, it is
        // appended to the parent instead.
        if (siblingTag.getNextSibling() == null) {
            tag = siblingTag.getParentTag().addSubTag(fieldsTag, false);
        } else {
            tag = (XmlTag) siblingTag.getParentTag().addBefore(fieldsTag, siblingTag.getNextSibling());
        }

        // Example: prefix "address" and element name "form" give the id "addressForm".
        tag.setAttribute("id", propertyPrefix + StringUtils.capitalize(getFieldsElementName()));
        bindFieldToDataObject(tag, property, false);
        XmlTag column = tag.addSubTag(createTag("column"), false);
        column.setAttribute("width", "350px");

        return tag;
    }

    protected abstract String getFieldsElementName();

    public abstract void bindFieldToDataObject(XmlTag parentEl, String property, boolean entityAttribute);

    protected abstract void addQueryForEntity(XmlTag optionsDs, String entityName);

    public XmlTag createTag(String tagName) {
        // Builds an empty self-closing tag; the name is inserted as is.
        return xmlElementFactory.createTagFromText(String.format("<%s />", tagName));
    }

    @NotNull
    protected abstract String getDataRootTagName();

    protected abstract XmlTagPattern.Capture getDataObjectPattern(String dataObjectId);

    protected abstract String getCollectionTagName();

    protected abstract String createDataObjectId(String property);

    protected abstract String getSingleTagName();

}
