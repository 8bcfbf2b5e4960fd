/*
 * Base class for editing screen descriptor XML through the IntelliJ PSI. It finds or creates data
 * objects, nested and options data objects, association tables and embedded field components.
 * Subclasses supply the tag names, the id suffix, the XPath that locates a data object, the table
 * template, the query layout and how a field is bound. The shared methods keep the
 * look-up-then-create logic. The constructor fetches the project's XML element factory, view
 * controller and template engine once for all later calls.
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

    public DataObjectXmlFactory(Project project) {
        this.project = project;
        xmlElementFactory = XmlElementFactory.getInstance(project);
        viewController = ViewController.getInstance(project);
        templateEngine = TemplateEngine.getInstance(project);
    }

    /**
     * The attribute's type must be an Entity or the cast fails. Columns are the property names
     * from the view getLocal returns for that entity, in view order with duplicates dropped. The
     * subclass template renders them, and the text is parsed into a tag that is returned without
     * being inserted anywhere.
     */
    public XmlTag createTableForAssociationAttribute(Entity entity, EntityAttribute attr) {
        Entity ref = (Entity) attr.getType();
        View view = viewController.getLocal(ref);
        Set<String> columns = new LinkedHashSet<>();
        for (View.Property p : view.getProperties()) {
            columns.add(p.getName());
        }

        Map<String, Object> params = getCollectionAttributeBinding(attr, entity, columns);

        String table = templateEngine.processFile(getTableForAssociationAttributeTemplate(), params);
        return xmlElementFactory.createTagFromText(table);
    }

    protected abstract String getTableForAssociationAttributeTemplate();

    /**
     * Both class-name keys carry the owning entity's class name. The group box, the 200px height
     * and the disabled type dialog are fixed values.
     */
    protected Map<String, Object> getCollectionAttributeBinding(EntityAttribute attribute,
                                                                Entity entity,
                                                                Set<String> columns) {
        Map<String, Object> binding = new HashMap<>();

        binding.put("viewProperty_name", attribute.getName());
        binding.put("owner", attribute.isOwner());
        binding.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY);
        binding.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY);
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
     * Reuses an existing child of the parent data object whose property attribute matches, or
     * appends a new one; in the container factory, property items gets id itemsDc. Logs and
     * returns null when the parent cannot be found or created.
     */
    public XmlTag createNested(Screen screen,
                                  String parentId,
                                  String propertyName,
                                  boolean collection) {
        XmlTag parentTag = getOrCreateDataObject(screen, parentId);
        if (parentTag == null) {
            log.error(String.format("Datasource for entity %s not found in screen %s", propertyName, screen.getId()));
            return null;
        }

        String tagName = collection ? getCollectionTagName() : getSingleTagName();
        String id = createDataObjectId(propertyName);

        XmlTag[] subTags = parentTag.findSubTags(tagName);
        for (XmlTag subTag : subTags) {
            if (propertyName.equals(subTag.getAttributeValue("property"))) {
                // An existing id is kept even if it differs from the generated one, so callers
                // should read the id from the returned tag.
                if (StringUtils.isEmpty(subTag.getAttributeValue("id"))) {
                    subTag.setAttribute("id", id);
                }
                return subTag;
            }
        }

        XmlTag subTag = createTag(tagName);
        subTag.setAttribute("id", id);
        subTag.setAttribute("property", propertyName);
        return parentTag.addSubTag(subTag, false);
    }

    /**
     * When the id is missing and the screen has an ancestor, the element kind found in the
     * processed root tag is copied into an empty element with that id under the data root, and the
     * data root is created first if absent. Without an ancestor, a missing object returns null.
     */
    @Nullable
    public XmlTag getOrCreateDataObject(Screen screen, String id) {
        XmlTag root = Objects.requireNonNull(screen.getRootTag());
        Namespace namespace = XmlHelper.getScreenNamespace(root);
        XPathWrapper parentTagXPath = getDataObjectXPath(id, namespace);
        XmlTag parentTag = (XmlTag) parentTagXPath.findFirst(root);
        if (parentTag == null) {
            if (screen.getAncestorScreen() != null) {
                XmlTag dsContext = root.findFirstSubTag(getDataRootTagName());
                if (dsContext == null) {
                    dsContext = root.addSubTag(createTag(getDataRootTagName()), true);
                }

                XmlTag rootTag = (XmlTag) parentTagXPath.findFirstNN(screen.getProcessedRootTag());

                XmlTag dataObjectTag = createTag(rootTag.getLocalName());
                dataObjectTag.setAttribute("id", id);
                parentTag = dsContext.addSubTag(dataObjectTag, false);
            }
        }
        return parentTag;
    }

    /**
     * Searches only the direct children of the data root by id. When none match, it appends a
     * collection element with the entity's fully qualified class, the _minimal view and the
     * subclass's query. A type that is not an Entity, or a missing data root, returns null.
     */
    @Nullable
    public XmlTag addOrGetOptionsForAttribute(Screen screen, EntityAttribute attribute, String id) {
        XmlTag root = Objects.requireNonNull(screen.getRootTag());
        if (!(attribute.getType() instanceof Entity)) {
            return null;
        }
        Entity ref = (Entity) attribute.getType();
        XmlTag dsContext = root.findFirstSubTag(getDataRootTagName());
        if (dsContext == null) {
            log.error(String.format("%s element not found in screen %s", getDataRootTagName(), screen.getId()));
            return null;
        }

        for (XmlTag subTag : dsContext.getSubTags()) {
            if (id.equals(subTag.getAttributeValue("id"))) {
                return subTag;
            }
        }

        XmlTag optionsTag = createTag(getCollectionTagName());
        optionsTag.setAttribute("id", id);
        optionsTag.setAttribute("class", ref.getFqn());
        optionsTag.setAttribute("view", "_minimal");
        addQueryForEntity(optionsTag, ref.getName());

        return dsContext.addSubTag(optionsTag, false);
    }

    /**
     * Inserts the component right after source. Its id is fieldId plus the capitalised element
     * name, so name gives nameForm or nameFieldGroup. It is bound to dataRefId as a plain data
     * object and gets one 250px column.
     */
    public XmlTag createEmbeddedFieldsComponent(XmlTag source, String dataRefId, String fieldId) {
        XmlTag fieldsTag = createTag(getFieldsElementName());

        XmlTag fields;
        if (source.getNextSibling() == null) {
            // if this embedded component will be last child need append it by addSubTag method
            fields = source.getParentTag().addSubTag(fieldsTag, false);
        } else {
            fields = (XmlTag) source.getParentTag().addBefore(fieldsTag, source.getNextSibling());
        }

        fields.setAttribute("id", fieldId + StringUtils.capitalize(getFieldsElementName()));

        bindFieldToDataObject(fields, dataRefId, false);

        XmlTag col = fields.addSubTag(createTag("column"), false);
        col.setAttribute("width", "250px");

        return fields;
    }

    protected abstract String getFieldsElementName();

    public abstract void bindFieldToDataObject(XmlTag field, String dataObjectId, boolean optionsDc);

    protected abstract void addQueryForEntity(XmlTag dataTag, String entityName);

    /**
     * Parses text such as <form />, so tagName must be a valid XML element name.
     */
    public XmlTag createTag(String tagName) {
        return xmlElementFactory.createTagFromText(String.format("<%s />", tagName));
    }

    @NotNull
    protected abstract String getDataRootTagName();

    protected abstract XPathWrapper getDataObjectXPath(String id, Namespace namespace);

    protected abstract String getCollectionTagName();

    protected abstract String createDataObjectId(String entityName);

    protected abstract String getSingleTagName();
}
