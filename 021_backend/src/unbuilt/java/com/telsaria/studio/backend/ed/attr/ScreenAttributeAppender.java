/*
 * Adds one entity attribute to a screen's XML descriptor as a column, field, grid row, form field
 * or nested table, along with any data objects the new component needs. The constructor picks a
 * legacy datasource factory or a data container factory, and every generated tag and data-object
 * binding goes through it. execute runs run inside a write command. run resolves or creates the
 * container tag, sets the lookupForEntity flag that the helpers read later, then calls
 * addAttribute, which dispatches on cardinality and container type. After the edit, the whole file
 * is reformatted.
 */
package com.telsaria.studio.backend.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlCodeStyleSettings;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.util.CubaXmlUtil.findFirst;
import static com.intellij.patterns.XmlPatterns.xmlTag;
import static java.util.Objects.requireNonNull;

/**
 * Each instance holds the target container, attribute and options for one insertion; run must set
 * lookupForEntity before any helper that reads it is called.
 */
@SuppressWarnings("Duplicates")
public class ScreenAttributeAppender {

    /**
     * Width given to every field created for a grid row in createRowElement.
     */
    private static final String DEFAULT_FIELD_WIDTH = "250px";

    private final AttributesContainerInfo containerInfo;
    private final EntityAttribute attribute;
    private final Entity entity;
    private final AttributeAppendOption[] options;

    private final DataObjectXmlFactory dataObjectXmlFactory;

    private final Project project;

    private Logger log = Logger.getInstance(ScreenAttributeAppender.class);

    /**
     * Set only in run. It decides whether fields get an options binding, and it is passed to
     * FormFieldGenerationHelper to pick the field tag.
     */
    private boolean lookupForEntity = false;

    /**
     * options may be null when the varargs array is passed as null explicitly; run checks for this
     * before looping.
     */
    public ScreenAttributeAppender(@NotNull Project project, AttributesContainerInfo containerInfo, Entity entity,
                                   EntityAttribute attribute, AttributeAppendOption... options) {
        this.project = project;
        this.containerInfo = containerInfo;
        this.entity = entity;
        this.attribute = attribute;
        this.options = options;

        // Chosen once, so every tag and data object this instance creates follows either the
        // legacy datasource model or the data container model.
        dataObjectXmlFactory = containerInfo.isLegacyScreen() ?
                new DataSourceXmlFactory(project)
                : new DataContainerXmlFactory(project);
    }

    public void execute() {
        // PSI changes must run in a write action. The command name labels the whole insertion,
        // including the reformat, as one undoable step.
        WriteCommandAction.runWriteCommandAction(
                project,
                "Add attribute",
                null,
                this::run
        );
    }

    private void run() {
        // Throws NullPointerException when the screen file has no root tag.
        XmlTag rootTag = requireNonNull(containerInfo.getScreen().getRootTag());

        XmlTag containerTag = containerInfo.getTag();

        // Without a container tag on a screen with no ancestor, the user is notified and the file
        // is left untouched, including no reformat.
        if (containerTag == null && containerInfo.getScreen().getAncestorScreen() == null) {
            // Falls back to the container type for the message when no container id is known.
            String containerName = containerInfo.getContainerId() != null ? containerInfo.getContainerId()
                    : containerInfo.getContainerType();

            CubaNotificationsManager.showNotification(
                    String.format("Unable to find %s from %s screen. " +
                            "Try to rerun refactoring.",
                            containerName,
                            containerInfo.getScreen().getId())
            );

            // Returning here skips the reformat, so the file stays byte-for-byte unchanged.
            return;
        }

        // The LOOKUP_FOR_ENTITY option is honoured only for ASSOCIATION attributes; other mapping
        // types ignore it.
        if (options != null && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            for (AttributeAppendOption option : options) {
                if (option == AttributeAppendOption.LOOKUP_FOR_ENTITY) {
                    lookupForEntity = true;
                    break;
                }
            }
        }

        // A dropdown lookup on a single-valued attribute also turns lookup on, whatever its
        // mapping type. A null cardinality leaves the flag off.
        if (!lookupForEntity && attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN
                && attribute.getCardinality() != null && !attribute.getCardinality().isMany()) {
            lookupForEntity = true;
        }

        boolean inComposition = false;

        // A screen that extends an ancestor may lack the container in its own file. For a
        // single-valued or null-cardinality attribute, addContainer builds one; it returns null
        // when there is no container id.
        if (containerInfo.getScreen().getAncestorScreen() != null && containerTag == null) {
            if (attribute.getCardinality() == null || !attribute.getCardinality().isMany()) {
                containerTag = addContainer(rootTag, containerInfo);
            }
            //it's a composition in the Edit screen
            if (containerTag == null && containerInfo.getScreen().getId().endsWith(".edit")) {
                // Applies only to screen ids ending in ".edit". A collection attribute always
                // reaches this branch here, because addContainer is skipped for it.
                containerTag = getContainerForCompositionAttribute(rootTag, containerInfo);
                inComposition = true;
            }
        }

        if (containerTag != null) {
            // A collection attribute is rejected unless the container allows many. Only a warning
            // is logged, and the reformat below still runs.
            if (attribute.getCardinality() != null && attribute.getCardinality().isMany() && !containerInfo.isAllowedForMany()) {
                log.warn(String.format("Cardinality of attribute %s is %s. The attribute cannot be added to screen %s",
                        attribute.getName(), attribute.getCardinality(), this.containerInfo.getScreen().getId()));
            } else {
                addAttribute(containerTag, inComposition);
            }
        } else {
            log.warn(String.format("Container for new attributes not found. ScreenId: %s, containerId: %s",
                    containerInfo.getScreen().getId(),
                    containerInfo.getContainerId()));
        }

        // The project settings are cloned so that blank lines are stripped only during this
        // reformat. doWithTemporarySettings applies the clone just for the lambda, and the range 0
        // to the text length covers the whole file.
        CodeStyleSettings settings = CodeStyle.getSettings(project).clone();
        settings.getCustomSettings(XmlCodeStyleSettings.class).XML_KEEP_BLANK_LINES = 0;

        CodeStyle.doWithTemporarySettings(project, settings, () ->
                CodeStyleManager.getInstance(project).reformatText(
                        rootTag.getContainingFile(),
                        0,
                        rootTag.getContainingFile().getTextLength()));
    }

    /**
     * Builds an empty container tag shaped like the ancestor's container with the same id and
     * inserts it into this file's layout. It returns the inserted tag, or null when the container
     * id is null or empty.
     */
    private XmlTag addContainer(XmlTag rootTag, AttributesContainerInfo info) {
        String containerId = info.getContainerId();
        XmlTag container = null;

        if (!Strings.isNullOrEmpty(containerId)) {
            // The new tag is placed under this file's layout, while existing columns and forms are
            // looked up in the processed root tag instead.
            XmlTag layout = getLayout(rootTag);

            XmlTag processedRootTag = info.getScreen().getProcessedRootTag();
            switch (info.getContainerType()) {
                case "fieldGroup":
                    // Reuses the id of the first column of the processed fieldGroup with this id,
                    // so new fields land in a column with a matching id.
                    XmlTag firstColumn = findFirst(processedRootTag,
                            xmlTag()
                                    .withName("column")
                                    .withParent(xmlTag()
                                            .withName("fieldGroup")
                                            .withAttributeValue("id", containerId)));
                    container = dataObjectXmlFactory.createTag("fieldGroup");
                    container.setAttribute("id", containerId);

                    if (firstColumn != null) {
                        XmlTag newColumn = dataObjectXmlFactory.createTag("column");
                        newColumn.setAttribute("id", firstColumn.getAttributeValue("id"));
                        container.addSubTag(newColumn, false);
                    }
                    break;
                case "table":
                case "groupTable":
                case "treeTable":
                case "dataGrid":
                case "treeDataGrid":
                    // Table-like containers start with an empty columns tag, which addAttribute
                    // fills later.
                    container = dataObjectXmlFactory.createTag(info.getContainerType());
                    container.setAttribute("id", containerId);
                    container.addSubTag(dataObjectXmlFactory.createTag("columns"), false);
                    break;
                case "grid":
                    container = dataObjectXmlFactory.createTag("grid");
                    container.setAttribute("id", containerId);

                    container.addSubTag(dataObjectXmlFactory.createTag("rows"), false);
                    break;
                case "form":
                    container = dataObjectXmlFactory.createTag("form");

                    container.setAttribute("id", containerId);
                    // A column is added only when the processed form with this id already has one.
                    // With true as the second argument, it is inserted as the first sub-tag.
                    if (info.getScreen().getAncestorScreen() != null) {
                        XmlTag existingForm = findFirst(
                                info.getScreen().getProcessedRootTag(),
                                xmlTag()
                                        .withName("form")
                                        .withAttributeValue("id", containerId));
                        if (existingForm != null && existingForm.findFirstSubTag("column") != null) {
                            container.addSubTag(dataObjectXmlFactory.createTag("column"), true);
                        }
                    }
                    break;
            }
            // With a hierarchy element, the container is nested under matching layout ancestors.
            // Otherwise it is appended as the last child of the layout.
            if (info.getHierarchyElement() != null) {
                container = addingToCorrectLayout(info.getHierarchyElement(), layout, container);
            } else {
                container = layout.addSubTag(container, false);
            }
        }
        return container;
    }

    /**
     * Returns the first "layout" tag that findFirst matches under the root, or null.
     */
    private XmlTag getLayout(XmlTag rootTag) {
        return findFirst(rootTag, xmlTag().withName("layout"));
    }

    /**
     * Returns the tag that a composition collection should go into. Without a hierarchy element,
     * that is the layout itself. Otherwise it is the deepest tag of the hierarchy chain, reused
     * from the file when a tag with the same name and id already exists there.
     */
    private XmlTag getContainerForCompositionAttribute(XmlTag rootTag, AttributesContainerInfo info) {
        XmlTag layout = getLayout(rootTag);
        XmlTag result;
        XmlTag hierarchyElement = info.getHierarchyElement();

        if (hierarchyElement != null) {
            result = lastChild(hierarchyElement);
            // When the deepest tag has no id, it cannot be matched against the file, so the whole
            // hierarchy chain is appended to the layout.
            if (Strings.isNullOrEmpty(result.getAttributeValue("id"))) {
                layout.addSubTag(hierarchyElement, false);
            } else {
                String name = result.getName();
                XmlTag existing = findFirst(
                        rootTag,
                        xmlTag().withName(name)
                                .withAnyAttribute("id", result.getAttributeValue("id"))
                );
                if (existing != null) {
                    result = existing;
                } else {
                    layout.addSubTag(hierarchyElement, false);
                }
            }
        } else {
            result = layout;
        }

        return result;
    }

    /**
     * Walks the hierarchy chain down from the layout, matching each level by tag name and id, and
     * inserts newTag under the deepest match. Each level's first child is expected to be the next
     * XmlTag of the chain.
     */
    private XmlTag addingToCorrectLayout(XmlTag element, XmlTag layout, XmlTag newTag) {
        XmlTag current = element;
        XmlTag parent = layout;
        boolean searching = false;
        // searching stays true after a pass with no match, which ends the loop; a null current
        // means the whole chain already exists.
        while (current != null && !searching) {
            searching = true;
            for (XmlTag subTag : parent.getSubTags()) {
                if (StringUtils.equals(subTag.getName(), current.getName())
                        && StringUtils.equals(subTag.getAttributeValue("id"), current.getAttributeValue("id"))) {
                    parent = subTag;
                    // Example: for the chain tabSheet#tabs > tab#main with only tabSheet#tabs in
                    // the layout, the first pass matches tabSheet and moves to tab#main. The
                    // second pass finds no match, so tab#main is built below.
                    current = (XmlTag) current.getFirstChild();
                    searching = false;
                    break;
                }
            }
        }
        if (current != null) {
            // The unmatched rest of the chain is copied with newTag appended to its deepest tag,
            // then inserted as the first child of the last matched parent.
            XmlTag copy = (XmlTag) current.copy();
            XmlTag added = lastChild(copy).addSubTag(newTag, false);
            parent.addSubTag(copy, true);
            return added;
        } else {
            return parent.addSubTag(newTag, true);
        }
    }

    /**
     * Follows first children until a tag has none. Each first child is cast to XmlTag.
     */
    private XmlTag lastChild(@NotNull XmlTag element) {
        XmlTag current = element;

        while (current.getFirstChild() != null) {
            current = (XmlTag) current.getFirstChild();
        }

        return current;
    }

    /**
     * Collection attributes become a table plus a nested data object. Other attributes are added
     * according to the container type, each type using its own child structure.
     */
    protected void addAttribute(XmlTag container, boolean inComposition) {
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            XmlTag tableTag = dataObjectXmlFactory.createTableForAssociationAttribute(entity, attribute);
            if (!inComposition) {
                // Outside a composition, the table is placed directly after the container as its
                // sibling. Inside one, it goes into the container tag.
                container.getParentTag().addBefore(tableTag, container.getNextSibling());
            } else {
                container.addSubTag(tableTag, false);
            }
            // Passes true as the last argument here, while the single-valued composition paths
            // pass false.
            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), true);
        } else {
            // Name of the options data object. For example, if pluralForm returns "customers", the
            // name is "customersDc" on a data container screen and "customersDs" on a legacy one.
            String dsName = StudioUtils.pluralForm(attribute.getName(), project)
                    + (containerInfo.isLegacyScreen() ? "Ds" : "Dc");

            switch (containerInfo.getContainerType()) {
                case "table":
                case "groupTable":
                case "treeTable":
                case "dataGrid":
                case "treeDataGrid":

                    // A columns tag is created when the container has none, so columns never go
                    // straight under the table tag.
                    XmlTag columns = container.findFirstSubTag("columns");
                    if (columns == null) {
                        columns = container.addSubTag(dataObjectXmlFactory.createTag("columns"), false);
                    }

                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToColumn(columns, attribute);
                    } else {
                        XmlTag column = dataObjectXmlFactory.createTag("column");
                        column.setAttribute("id", attribute.getName());
                        columns.addSubTag(column, false);
                    }
                    break;

                case "fieldGroup":
                    if (!attribute.isEmbedded()) {
                        addAttributeToFieldGroup(container, dsName);
                    } else {
                        addEmbeddedAttributeToFieldGroup(container);
                    }

                    break;

                case "grid":
                    XmlTag rows = container.findFirstSubTag("rows");
                    if (rows == null) {
                        rows = container.addSubTag(dataObjectXmlFactory.createTag("rows"), false);
                    }

                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToGrid(attribute, containerInfo, dsName, rows);

                    } else {

                        // The container's datasource id goes in the third position, which is bound
                        // as the field's data object. dsName goes in the fourth, which is bound
                        // only when lookupForEntity is set.
                        rows.addSubTag(
                                createRowElement(attribute, entity, containerInfo.getDatasourceId(), dsName),
                                false);

                        // Unlike the form and fieldGroup paths, a grid adds options whenever
                        // lookup is on, without checking for ASSOCIATION.
                        if (lookupForEntity) {
                            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, dsName);
                        }
                        // A one-to-one composition also gets a nested data object, so its own
                        // properties can be edited.
                        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                                && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
                        }
                    }
                    break;

                case "form":
                    XmlTag target = container;

                    // If the form has a column, fields go into the first one; otherwise they go
                    // directly into the form.
                    XmlTag firstColumn = container.findFirstSubTag("column");
                    if (firstColumn != null) {
                        target = firstColumn;
                    }

                    if (!attribute.isEmbedded()) {
                        addAttributeToForm(target, dsName);
                    } else {
                        addEmbeddedAttributeToForm(target);
                    }
                    break;
            }
        }

    }

    /**
     * The field id is the attribute name plus "Field"; for example, "customer" becomes
     * "customerField".
     */
    private void addAttributeToForm(XmlTag parent, String dsName) {
        XmlTag fieldTag = createFieldTagForAttribute(entity, attribute);

        fieldTag.setAttribute("id", attribute.getName() + "Field");
        fieldTag.setAttribute("property", attribute.getName());
        XmlTag addedField = parent.addSubTag(fieldTag, false);

        // A lookup turned on by a dropdown for a non-association attribute gets no options binding
        // here.
        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, dsName);
            dataObjectXmlFactory.bindFieldToDataObject(addedField, dsName, true);
        }
    }

    /**
     * Adds one grid row for each property of the embedded type's "_local" view that the type
     * declares. Each row is bound to the nested data object created for the embedded attribute.
     * Nothing is added when the type is not an Entity, has no attributes, lacks the view, or the
     * nested tag has no id.
     */
    private void addEmbeddedAttributeToGrid(EntityAttribute attribute, AttributesContainerInfo info, String dsName, XmlTag rowsTag) {
        if (!(attribute.getType() instanceof Entity)) return;

        Entity type = (Entity) attribute.getType();
        if (type.getAttributes().isEmpty()) return;

        View view = type.getView("_local");
        if (view == null) return;

        XmlTag nestedTag = dataObjectXmlFactory.createNested(info.getScreen(), info.getDatasourceId(), attribute.getName(), false);
        String nestedId = nestedTag != null ? nestedTag.getAttributeValue("id") : null;
        if (nestedId == null) return;

        List<View.Property> properties = view.getProperties();

        for (View.Property property : properties) {
            EntityAttribute subAttribute = type.getAttribute(property.getName());
            if (subAttribute == null) continue;
            rowsTag.addSubTag(
                    createRowElement(subAttribute, type, nestedId, dsName), false);
        }
    }

    /**
     * Builds a row from a localized label and a field whose width is DEFAULT_FIELD_WIDTH. The
     * third argument is bound as the edited data object; the fourth is bound, with true as the
     * flag, only when lookupForEntity is set.
     */
    private XmlTag createRowElement(EntityAttribute attribute, Entity entity, String dsName, String nestedId) {
        XmlTag row = dataObjectXmlFactory.createTag("row");
        XmlTag label = dataObjectXmlFactory.createTag("label");
        label.setAttribute("value", "msg://" + entity.getPackageName() + "/" + entity.getClassName() + "." + attribute.getName());
        row.addSubTag(label, false);

        XmlTag fieldTag = createFieldTagForAttribute(entity, attribute);

        dataObjectXmlFactory.bindFieldToDataObject(fieldTag, dsName, false);
        fieldTag.setAttribute("property", attribute.getName());
        fieldTag.setAttribute("width", DEFAULT_FIELD_WIDTH);

        if (lookupForEntity) {
            dataObjectXmlFactory.bindFieldToDataObject(fieldTag, nestedId, true);
        }
        row.addSubTag(fieldTag, false);
        return row;
    }

    @NotNull
    private XmlTag createFieldTagForAttribute(Entity entity, EntityAttribute attribute) {
        // The helper's tag name and attribute map become the new tag; lookupForEntity can change
        // which field type it returns.
        FormFieldGenerationInfo fieldInfo = FormFieldGenerationHelper.getInstance(project)
                .getFieldInfo(entity, attribute, lookupForEntity);

        XmlTag tag = dataObjectXmlFactory.createTag(fieldInfo.tagName);
        fieldInfo.attrs.forEach(tag::setAttribute);
        return tag;
    }

    /**
     * Adds a field for each property of the embedded type's "_local" view, bound to a nested data
     * object. The same guard returns apply as in addEmbeddedAttributeToGrid, plus a null nested
     * id.
     */
    private void addEmbeddedAttributeToFieldGroup(XmlTag container) {
        if (!(attribute.getType() instanceof Entity)) return;

        Entity type = (Entity) attribute.getType();
        if (type.getAttributes().isEmpty()) return;

        View view = type.getView("_local");
        if (view == null) return;

        String id = getId(
                dataObjectXmlFactory.createNested(
                        containerInfo.getScreen(),
                        containerInfo.getDatasourceId(),
                        attribute.getName(),
                        false)
        );
        if (id == null) return;

        List<View.Property> properties = view.getProperties();

        XmlTag target = container;
        // If a view property name is already used by a field in this group, the embedded fields go
        // into a separate component from the factory, which keeps them apart from the existing
        // fields.
        Set<String> fieldIds = getFieldIds(container);
        for (View.Property property : properties) {
            if (fieldIds.contains(property.getName())) {
                target = dataObjectXmlFactory.createEmbeddedFieldsComponent(container, id, attribute.getName());
                break;
            }
        }

        XmlTag column = target.findFirstSubTag("column");

        for (View.Property property : properties) {
            String name = property.getName();
            XmlTag fieldTag = dataObjectXmlFactory.createTag("field");
            fieldTag.setAttribute("property", name);
            // Only fields placed directly in the original group need an explicit datasource;
            // fields inside the component are left without one.
            if (target == container) {
                fieldTag.setAttribute("datasource", id);
            }

            EntityAttribute subAttribute = type.getAttribute(name);
            // A String sub-attribute with no length set gets rows="5".
            if (subAttribute != null
                    && subAttribute.getType() == Datatypes.BasicDatatype.String
                    && StringUtils.isBlank(subAttribute.getLength())) {
                fieldTag.setAttribute("rows", "5");
            }

            if (column != null) {
                column.addSubTag(fieldTag, false);
            } else {
                target.addSubTag(fieldTag, false);
            }
        }

    }

    /**
     * Adds one form field per view property that the embedded type declares. Each property is
     * addressed through the embedded attribute's path.
     */
    private void addEmbeddedAttributeToForm(XmlTag container) {
        if (!(attribute.getType() instanceof Entity)) return;

        Entity type = (Entity) attribute.getType();
        if (type.getAttributes().isEmpty()) return;

        View view = type.getView("_local");
        if (view == null) return;

        List<View.Property> properties = view.getProperties();

        for (View.Property property : properties) {
            String name = property.getName();
            // This local variable shadows the field; this.attribute is the embedded attribute,
            // while attribute is its sub-attribute.
            EntityAttribute attribute = type.getAttribute(name);
            if (attribute == null) continue;

            XmlTag fieldTag = createFieldTagForAttribute(type, attribute);

            // For the embedded attribute "address" and the property "city", the id is
            // "addressCityField" and the property is "address.city".
            fieldTag.setAttribute("id", this.attribute.getName() + StringUtils.capitalize(attribute.getName()) + "Field");
            fieldTag.setAttribute("property", this.attribute.getName() + "." + name);

            container.addSubTag(fieldTag, false);
        }

    }

    /**
     * Collects the property values of fields directly under the container and under each of its
     * columns, using a LinkedHashSet to drop duplicates.
     */
    private Set<String> getFieldIds(XmlTag container) {
        Set<String> ids = new LinkedHashSet<>();

        List<XmlTag> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(container.findSubTags("field")));

        XmlTag[] columns = container.findSubTags("column");
        for (XmlTag column : columns) {
            fields.addAll(Arrays.asList(column.findSubTags("field")));
        }

        for (XmlTag field : fields) {
            ids.add(field.getAttributeValue("property"));
        }

        return ids;
    }

    /**
     * Places the field in the group's first column when one exists, so it lines up with columns
     * created by addContainer.
     */
    private void addAttributeToFieldGroup(XmlTag container, String dsName) {
        XmlTag fieldTag = dataObjectXmlFactory.createTag("field");
        fieldTag.setAttribute("property", attribute.getName());
        // A String attribute with no length set gets rows="5", as in the embedded fieldGroup path.
        if (attribute.getType() == Datatypes.BasicDatatype.String
                && StringUtils.isBlank(attribute.getLength())) {
            fieldTag.setAttribute("rows", "5");
        }
        XmlTag column = container.findFirstSubTag("column");
        XmlTag added;
        if (column != null) {
            added = column.addSubTag(fieldTag, false);
        } else {
            added = container.addSubTag(fieldTag, false);
        }

        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, dsName);
            dataObjectXmlFactory.bindFieldToDataObject(added, dsName, true);
        }
        // Single-valued compositions also get a nested data object, as in the grid path.
        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
        }
    }

    /**
     * Adds one column per property of the embedded type's "_local" view, with ids such as
     * "address.city". Unlike the other embedded paths, it does not check that the type declares
     * each property.
     */
    private void addEmbeddedAttributeToColumn(XmlTag columns, EntityAttribute attribute) {
        if (!(attribute.getType() instanceof Entity)) return;

        Entity type = (Entity) attribute.getType();
        if (type.getAttributes().isEmpty()) return;

        View view = type.getView("_local");
        if (view == null) return;

        List<View.Property> properties = view.getProperties();
        for (View.Property property : properties) {
            XmlTag column = dataObjectXmlFactory.createTag("column");
            column.setAttribute("id", attribute.getName() + "." + property.getName());
            columns.addSubTag(column, false);
        }
    }

    /**
     * Returns null for a null tag, which lets callers pass an absent nested tag straight through.
     */
    @Nullable
    private String getId(@Nullable XmlTag tag) {
        return tag != null ? tag.getAttributeValue("id") : null;
    }

}
