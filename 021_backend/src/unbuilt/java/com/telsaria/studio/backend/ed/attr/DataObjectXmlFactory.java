/*
 * Builds and finds the XML for data objects and field components in a screen descriptor, while
 * subclasses supply the tag names, id suffix, binding attributes and query placement, so the same
 * steps serve both screen forms. Data objects are located with the subclass pattern. When a screen
 * only inherits a data object from an ancestor, a placeholder with the same tag name and id is
 * added to the screen's own data root. Nested and options objects are looked up by property or id
 * first and created only when absent, so repeated calls reuse existing tags. Tables for
 * association attributes are rendered from a template and parsed back into a tag.
 */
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

public abstract class DataObjectXmlFactory {
    protected Project project;
    protected XmlElementFactory xmlElementFactory;
    /**
     * Logger for the warnings emitted when a required data root or data object is missing.
     */
    protected Logger log  = Logger.getInstance(DataObjectXmlFactory.class);;

    private ViewController viewController;
    private TemplateEngine templateEngine;

    public DataObjectXmlFactory(Project project) {
        this.project = project;
        this.xmlElementFactory = XmlElementFactory.getInstance(project);
        this.viewController = ViewController.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
    }

    /*
     * Example - cuba_7_collectionAttributeTable.xml, collectionAttributeTable.xml
     * */

    public XmlTag createTableForAssociationAttribute(Entity attributeOwner, EntityAttribute property) {
        // The attribute's type is cast to Entity without a check, so only association attributes
        // may be passed; any other type fails with ClassCastException.
        Entity targetEntity = (Entity) property.getType();

        View view = viewController.getLocal(targetEntity);

        // The target entity's local view supplies the column names; the LinkedHashSet keeps the
        // view's property order and drops repeated names.
        Set<String> columns = new LinkedHashSet<>();
        for (View.Property viewProperty : view.getProperties()) {
            columns.add(viewProperty.getName());
        }

        Map<String, Object> binding = getCollectionAttributeBinding(property, attributeOwner, columns);
        // The subclass picks the template file, and the rendered text is parsed back into one
        // XmlTag that is not yet in any file.
        String xml = templateEngine.processFile(getTableForAssociationAttributeTemplate(), binding);
        return xmlElementFactory.createTagFromText(xml);
    }

    protected abstract String getTableForAssociationAttributeTemplate();

    protected Map<String, Object> getCollectionAttributeBinding(EntityAttribute property, Entity attributeOwner, Set<String> columns) {
        // Keys are the variable names the templates read. The two cardinality flags are both false
        // for any other cardinality, and layout values are fixed: a group box, a height of 200px
        // and no open-type dialog.
        Map<String, Object> binding = new HashMap<>();
        binding.put("viewProperty_name", property.getName());
        binding.put("owner", property.isOwner());
        binding.put("cardinality_ONE_TO_MANY", property.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY);
        binding.put("cardinality_MANY_TO_MANY", property.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY);
        binding.put("attribute_owner_entity_className", attributeOwner.getClassName());
        binding.put("entity_className", attributeOwner.getClassName());
        binding.put("entity_packageName", attributeOwner.getPackageName());
        binding.put("createGroupBox", true);
        binding.put("tableHeight", "200px");
        binding.put("openTypeDialog", false);
        binding.put("columns", columns);
        return binding;
    }

    public XmlTag createNested(Screen screen, String dataContextId, String property, boolean isCollection) {
        // The parent object may be created here as a placeholder for an inherited screen; null
        // means the screen has no such object and no ancestor.
        XmlTag rootTag = getOrCreateDataObject(screen, dataContextId);
        if (rootTag == null) {
            log.warn(String.format("Datasource for entity %s not found in screen %s", property, screen.getId()));
            return null;
        }

        // A collection property uses the subclass's collection tag, otherwise its single-object
        // tag.
        String nestedTagName = isCollection ?
                getCollectionTagName() :
                getSingleTagName();

        String dataObjectId = createDataObjectId(property);

        // An existing nested tag for the same property is reused. If its id is null or empty it
        // receives the generated one, for example "linesDc" for property "lines", so the returned
        // tag always carries an id.
        for (XmlTag nestedTag : rootTag.findSubTags(nestedTagName)) {
            if (property.equals(nestedTag.getAttributeValue("property"))) {
                if (StringUtils.isEmpty(nestedTag.getAttributeValue("id")))
                    nestedTag.setAttribute("id", dataObjectId);
                return nestedTag;
            }
        }

        XmlTag nestedTag = createTag(nestedTagName);
        nestedTag.setAttribute("id", dataObjectId);
        nestedTag.setAttribute("property", property);

        // Appended after the existing children; the returned tag is the one inserted into the
        // tree.
        return rootTag.addSubTag(nestedTag, false);
    }

    @Nullable
    public XmlTag getOrCreateDataObject(Screen screen, String id) {
        XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());

        XmlTagPattern.Capture objectPattern = getDataObjectPattern(id);

        // The search runs on this screen's own root tag, so an object declared only in an ancestor
        // is not found here.
        XmlTag dataObjectTag = CubaXmlUtil.findFirst(rootTag, objectPattern);
        if (dataObjectTag == null) {
            // Without an ancestor there is nothing to inherit from, and the caller gets null.
            Screen ancestorScreen = screen.getAncestorScreen();
            if (ancestorScreen == null) return null;

            // The data root, such as "data" or "dsContext", is created first when the screen lacks
            // one.
            XmlTag dataSourceContext = rootTag.findFirstSubTag(getDataRootTagName());
            if (dataSourceContext == null) {
                dataSourceContext = rootTag.addSubTag(createTag(getDataRootTagName()), true);
            }

            // The processed root tag includes inherited content, so the ancestor's object is found
            // there and its tag name copied. The assert expects that lookup to succeed. The new
            // tag carries only that name and the id.
            XmlTag original = CubaXmlUtil.findFirst(screen.getProcessedRootTag(), objectPattern);
            assert original != null;

            XmlTag dataObject = createTag(original.getLocalName());
            dataObject.setAttribute("id", id);

            dataObjectTag = dataSourceContext.addSubTag(dataObject, false);
        }

        return dataObjectTag;
    }

    @Nullable
    public XmlTag addOrGetOptionsForAttribute(Screen screen, EntityAttribute attribute, String attributeName) {
        XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());

        // Only entity-typed attributes get an options object; any other type yields null.
        if (!(attribute.getType() instanceof Entity))
            return null;

        Entity optionsEntity = (Entity) attribute.getType();
        XmlTag contextTag = rootTag.findFirstSubTag(getDataRootTagName());
        if (contextTag == null) {
            log.warn(String.format("%s element not found in screen %s", getDataRootTagName(), screen.getId()));
            return null;
        }

        // Any direct child of the data root with a matching id is returned as is, whatever its tag
        // name.
        for (XmlTag objectTag : contextTag.getSubTags()) {
            if (attributeName.equals(objectTag.getAttributeValue("id")))
                return objectTag;
        }

        // The new collection loads the entity with the "_minimal" view, and its id is the
        // attribute name passed in.
        XmlTag lookupTag = createTag(getCollectionTagName());
        lookupTag.setAttribute("id", attributeName);

        lookupTag.setAttribute("class", optionsEntity.getFqn());
        lookupTag.setAttribute("view", "_minimal");
        // The subclass decides where the select query is placed.
        addQueryForEntity(lookupTag, optionsEntity.getName());

        return contextTag.addSubTag(lookupTag, false);
    }

    public XmlTag createEmbeddedFieldsComponent(XmlTag openTag, String dataId, String embeddedComponentPrefix) {
        XmlTag fieldsTag = createTag(getFieldsElementName());

        XmlTag parent;
        // Inserts the fields component right after openTag. It is appended when openTag is its
        // parent's last child, otherwise placed before openTag's next sibling.
        if (openTag.getNextSibling() == null) {
            parent = openTag.getParentTag().addSubTag(fieldsTag, false);
        } else {
            parent = (XmlTag) openTag.getParentTag().addBefore(fieldsTag, openTag.getNextSibling());
        }

        // With prefix "address", the id becomes "addressForm" or "addressFieldGroup" depending on
        // the subclass.
        parent.setAttribute("id", embeddedComponentPrefix + StringUtils.capitalize(getFieldsElementName()));
        bindFieldToDataObject(parent, dataId, false);
        // A single column child 250px wide is added under the new component.
        parent.addSubTag(createTag("column"), false)
                .setAttribute("width", "250px");

        return parent;
    }

    protected abstract String getFieldsElementName();

    public abstract void bindFieldToDataObject(XmlTag field, String dataObjectId, boolean options);

    protected abstract void addQueryForEntity(XmlTag lookupTag, String name);

    public XmlTag createTag(String name) {
        // Creates an empty element such as "<query />" that is not yet in any file; callers insert
        // it with addSubTag or addBefore.
        return xmlElementFactory.createTagFromText(String.format("<%s />", name));
    }

    @NotNull
    protected abstract String getDataRootTagName();

    protected abstract XmlTagPattern.Capture getDataObjectPattern(String dataContextId);

    protected abstract String getCollectionTagName();

    @NotNull
    protected abstract String createDataObjectId(String propertyName);

    protected abstract String getSingleTagName();
}
