/*
 * Adds one entity attribute to a screen's XML descriptor, inside an IntelliJ write command, and
 * then reformats the whole file. execute wraps run, which finds the target container, decides
 * whether the attribute gets a lookup (options) binding, and for screens that extend an ancestor
 * builds or locates a container in the extending layout. addAttribute then branches on the
 * container type (table-like, fieldGroup, grid, form) or inserts a table for to-many attributes.
 * Every tag and data-object element is made by a factory chosen per screen kind, so legacy screens
 * get datasource markup and the others get data-container markup. The lookupForEntity field is set
 * in run before any insertion and is then read by the helpers, so they only give correct output
 * when called through run.
 */
package com.telsaria.studio.backend.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.CubaXmlUtil;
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
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.XmlPatterns.xmlTag;

/**
 * Holds per-call state in lookupForEntity, which run only ever switches on and never resets, so
 * each instance is meant for one attribute insertion.
 */
public class ScreenAttributeAppender {

    /**
     * Applied only to fields built by createRowElement, that is, grid rows.
     */
    private static final String DEFAULT_FIELD_WIDTH = "350px";

    private final AttributesContainerInfo containerInfo;
    private final EntityAttribute attribute;
    private final Entity entity;

    /**
     * Varargs, so it may be empty; run only looks for LOOKUP_FOR_ENTITY here and honours it only
     * for ASSOCIATION attributes.
     */
    private final AttributeAppendOption[] options;

    private final DataObjectXmlFactory dataObjectXmlFactory;

    private final Project project;
    /**
     * Used to skip embedded properties whose path already appears in the target container, so
     * adding the same embedded attribute twice does not duplicate its fields.
     */
    private final ScreenContainersFinder screenContainerFinder;

    private Logger log = Logger.getInstance(ScreenAttributeAppender.class);

    /**
     * When true, fields are generated as lookup fields and bound to an options data object named
     * after the attribute; createFieldTagForAttribute passes it to the field generation helper.
     */
    private boolean lookupForEntity = false;

    public ScreenAttributeAppender(@NotNull Project project, AttributesContainerInfo containerInfo,
                                   Entity entity, EntityAttribute attribute, AttributeAppendOption... options) {
        this.project = project;
        this.containerInfo = containerInfo;
        this.entity = entity;
        this.attribute = attribute;
        this.options = options;
        this.screenContainerFinder = new ScreenContainersFinder(project);
        // The choice is fixed for the instance: legacy screens get DataSourceXmlFactory, all
        // others DataContainerXmlFactory, and every tag below is created through it.
        this.dataObjectXmlFactory = containerInfo.isLegacyScreen() ? new DataSourceXmlFactory(project) : new DataContainerXmlFactory(project);
    }

    public void execute() {
        // PSI changes must run inside a write command; grouping them under one command named "Add
        // attribute" makes the whole insertion, including the reformat, a single undo step.
        WriteCommandAction.runWriteCommandAction(project, "Add attribute", null,
                this::run);

    }

    private void run() {
        // Fails with a NullPointerException before any change if the screen file has no root tag.
        XmlTag rootTag = Objects.requireNonNull(containerInfo.getScreen().getRootTag());
        XmlTag containerTag = containerInfo.getTag();
        // Nothing is changed and no reformat happens when the container tag cannot be resolved;
        // the user is asked to rerun.
        if (containerTag == null) {
            // Falls back to the container type, for example "form", when the container has no id.
            String containerName = containerInfo.getContainerId() != null ? containerInfo.getContainerId() : containerInfo.getContainerType();
            CubaNotificationsManager.showNotification(String.format("Unable to find %s from %s screen. Try to rerun refactoring.",
                    containerName,
                    containerInfo.getScreen().getId()));
            return;
        }

        // An explicit lookup option is ignored for compositions and other mapping types.
        if (options != null && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            for (AttributeAppendOption option : options) {
                if (option == AttributeAppendOption.LOOKUP_FOR_ENTITY) {
                    lookupForEntity = true;
                    break;
                }
            }
        }


        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        // A DROPDOWN lookup type turns lookup on without the option, but only for a known to-one
        // cardinality; a null cardinality leaves it off.
        if (!lookupForEntity && attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN &&
                cardinality != null && !cardinality.isMany()) {
            lookupForEntity = true;
        }

        boolean nestedLayout = false;

        // On a screen that extends an ancestor, the tag found in the ancestor cannot be edited, so
        // the attribute goes into a container in this file instead.
        if (containerInfo.getScreen().getAncestorScreen() != null) {
            if (cardinality == null || !cardinality.isMany()) {
                // For to-one or unknown cardinality the found tag is replaced by a new skeleton;
                // addContainer may return null (empty id, unhandled type), which clears
                // containerTag.
                containerTag = addContainer(rootTag, containerInfo);
            }
            // Only reached when addContainer returned null, since a to-many attribute keeps the
            // non-null tag checked above; edit screens then place the attribute in the hierarchy
            // container or the layout itself.
            if (containerTag == null && containerInfo.getScreen().getId().endsWith(".edit")) {
                containerTag = getContainerForCompositionAttribute(rootTag, containerInfo);
                nestedLayout = true;
            }

        }

        // A to-many table for a "layout" container is nested inside it rather than placed after it
        // as a sibling.
        if (containerInfo.getContainerType().equals("layout") && cardinality != null && cardinality.isMany()) {
            nestedLayout = true;
        }

        if (containerTag != null) {
            // A to-many attribute is not added to a container that does not allow it; this is only logged.
            if (cardinality != null && cardinality.isMany() && !containerInfo.isAllowedForMany()) {
                log.warn(String.format("Cardinality of attribute %s is %s. The attribute cannot be added to screen %s", attribute.getName(), cardinality, containerInfo.getScreen().getId()));
            } else {
                addAttribute(containerTag, nestedLayout);
            }
        } else {
            log.warn(String.format("Container for new attributes not found. ScreenId: %s, containerId: %s", containerInfo.getScreen().getId(), containerInfo.getContainerId()));
        }

        // The settings are cloned so that setting XML_KEEP_BLANK_LINES to 0 affects only this
        // reformat and not the project's code style.
        CodeStyleSettings settings = CodeStyle.getSettings(project).clone();
        XmlCodeStyleSettings xmlSettings = settings.getCustomSettings(XmlCodeStyleSettings.class);
        xmlSettings.XML_KEEP_BLANK_LINES = 0;

        // The whole file is reformatted, including when only a warning was logged and nothing was
        // inserted.
        CodeStyle.doWithTemporarySettings(project, settings, () ->
                CodeStyleManager.getInstance(project).reformatText(rootTag.getContainingFile(), 0,
                        rootTag.getContainingFile().getTextLength()));
    }

    /**
     * Builds an empty skeleton of the container type and inserts it into the layout. Returns null
     * when the container id is null or empty, or the container type is not handled.
     */
    private XmlTag addContainer(XmlTag rootTag, AttributesContainerInfo info) {
        XmlTag container = null;
        String containerId = info.getContainerId();
        if (!Strings.isNullOrEmpty(containerId)) {
            // The skeleton goes into the layout of the file's own root, while the existing
            // container's structure is read from the screen's processed root tag.
            XmlTag layout = getLayout(rootTag);

            XmlTag processedRootTag = info.getScreen().getProcessedRootTag();
            switch (info.getContainerType()) {
                case "fieldGroup":
                    // Only the first column of the existing fieldGroup is mirrored, so the new
                    // field lands in a column with the same id.
                    XmlTag firstColumn = CubaXmlUtil.findFirst(processedRootTag, xmlTag().withName("column")
                            .withParent(xmlTag().withName("fieldGroup").withAttributeValue("id", containerId)));
                    container = dataObjectXmlFactory.createTag("fieldGroup");
                    container.setAttribute("id", containerId);

                    if (firstColumn != null) {
                        container.addSubTag(createColumnTag(firstColumn.getAttributeValue("id")), false);
                    }
                    break;
                case "table":
                case "groupTable":
                case "treeTable":
                case "dataGrid":
                case "treeDataGrid":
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

                    // Always true when called from run; the form gets a column child only if the
                    // existing form already uses columns, so the added field matches its
                    // structure.
                    if (info.getScreen().getAncestorScreen() != null) {
                        XmlTag existingForm = CubaXmlUtil.findFirst(
                                info.getScreen().getProcessedRootTag(), xmlTag().withName("form").withAttributeValue("id", containerId));
                        if (existingForm != null && existingForm.findFirstSubTag("column") != null) {
                            container.addSubTag(dataObjectXmlFactory.createTag("column"), true);
                        }
                    }
                    break;
            }
            // Container types not listed above, such as "layout", produce no skeleton and nothing
            // is inserted.
            if (container == null) {
                return null;
            }

            // The tag returned by the insertion, which is the one in the file, replaces the
            // template so later edits go into the document.
            if (info.getHierarchyElement() != null) {
                container = addingToCorrectLayout(info.getHierarchyElement(), layout, container);
            } else {
                container = layout.addSubTag(container, false);
            }
        }
        return container;
    }

    private XmlTag getLayout(XmlTag rootTag) {
        return CubaXmlUtil.findFirst(rootTag, xmlTag().withName("layout"));
    }

    /**
     * Finds where a to-many table goes on an extending edit screen: with no hierarchy element it
     * is the layout itself.
     */
    private XmlTag getContainerForCompositionAttribute(XmlTag rootTag, AttributesContainerInfo info) {
        XmlTag layout = getLayout(rootTag);

        XmlTag hierarchy = info.getHierarchyElement();
        if (hierarchy != null) {
            // The hierarchy is expected to be a chain whose first child at each level is a tag;
            // its innermost tag is the real container.
            XmlTag last = lastChild(hierarchy);
            // Without an id the innermost container cannot be matched, so the whole hierarchy is
            // appended to the layout and its innermost copy returned.
            if (Strings.isNullOrEmpty(last.getAttributeValue("id"))) {
                return lastChild(layout.addSubTag(hierarchy, false));
            } else {
                String tagName = last.getName();
                // A tag with the same name and id already in the file is reused instead of adding
                // a second copy of the hierarchy.
                XmlTag byId = CubaXmlUtil.findFirst(rootTag, xmlTag().withName(tagName).withAttributeValue("id", last.getAttributeValue("id")));
                if (byId != null) {
                    return byId;
                }

                return lastChild(layout.addSubTag(hierarchy, false));
            }
        }

        return layout;
    }

    // Descends the layout along the already existing part of the hierarchy, then inserts the rest of it with the container
    private XmlTag addingToCorrectLayout(XmlTag hierarchy, XmlTag layout, XmlTag container) {
        XmlTag insertedElement;
        XmlTag parent = layout;
        XmlTag child = hierarchy;
        boolean all = true;
        // Each pass steps one level down only when a sub-tag matches both name and id;
        // StringUtils.equals treats two missing ids as equal.
        while (child != null && all) {
            all = false;
            for (XmlTag subTag : parent.getSubTags()) {
                if (!StringUtils.equals(subTag.getName(), child.getName()) || !StringUtils.equals(subTag.getAttributeValue("id"), child.getAttributeValue("id"))) {
                    continue;
                }
                all = true;
                parent = subTag;
                child = (XmlTag) child.getFirstChild();
                break;
            }
        }
        // The full hierarchy already exists, so the container becomes the first child of the
        // deepest matched tag.
        if (child == null) {
            insertedElement = parent.addSubTag(container, true);
        } else {
            // Only the unmatched remainder of the hierarchy is copied, so already existing levels
            // are not duplicated.
            XmlTag layoutCopy = (XmlTag) child.copy();
            insertedElement = lastChild(layoutCopy).addSubTag(container, false);
            parent.addSubTag(layoutCopy, true);
        }
        return insertedElement;
    }

    /**
     * Follows the first-child chain down, so "last" means deepest, not last sibling.
     */
    private XmlTag lastChild(@NotNull XmlTag child) {
        while (child.getFirstChild() != null) {
            child = (XmlTag) child.getFirstChild();
        }
        return child;
    }

    /**
     * To-many attributes always become a table, whatever the container type; all other attributes
     * branch on the container type and may also add options or nested data objects.
     */
    protected void addAttribute(XmlTag tag, boolean nestedLayout) {
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            XmlTag tableTag = dataObjectXmlFactory.createTableForAssociationAttribute(entity, attribute);

            if (!nestedLayout) {
                // Placing the table right after the container keeps it outside a container that
                // holds fields.
                tag.getParentTag().addBefore(tableTag, tag.getNextSibling());
            } else {
                boolean inserted = false;
                XmlTag[] subTags = tag.getSubTags();
                // A trailing hbox, typically a button row, stays last: the table goes in front of
                // it.
                if (subTags.length > 0 && subTags[subTags.length - 1].getName().equals("hbox")) {
                    tag.addBefore(tableTag, subTags[subTags.length - 1]);
                    inserted = true;
                }
                if (!inserted) {
                    tag.addSubTag(tableTag, false);
                }
            }

            // The true flag marks the nested data object as the collection for the new table.
            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), true);
        } else {
            // Options object name, for example "customersDc" on a non-legacy screen if pluralForm
            // returns "customers" for "customer".
            String optionsName = StudioUtils.pluralForm(attribute.getName(), project) +
                    (containerInfo.isLegacyScreen() ? "Ds" : "Dc");

            switch (containerInfo.getContainerType()) {
                case "table":
                case "groupTable":
                case "treeTable":
                case "dataGrid":
                case "treeDataGrid":
                    XmlTag columns = tag.findFirstSubTag("columns");
                    // Containers created without columns get a columns element on first use.
                    if (columns == null) {
                        columns = tag.addSubTag(dataObjectXmlFactory.createTag("columns"), false);
                    }

                    if (attribute.isEmbedded()) {
                        // An embedded attribute gets one column per property of its embedded
                        // entity instead of a single column.
                        addEmbeddedAttributeToColumn(columns, attribute, tag);
                    } else {
                        columns.addSubTag(createColumnTag(attribute.getName()), false);
                    }
                    break;
                case "fieldGroup":
                    if (!attribute.isEmbedded()) {
                        addAttributeToFieldGroup(tag, optionsName);
                    } else {
                        addEmbeddedAttributeToFieldGroup(tag);
                    }
                    break;

                case "grid":
                    XmlTag rows = tag.findFirstSubTag("rows");
                    if (rows == null) {
                        // Grids likewise get a rows element when it is missing.
                        rows = tag.addSubTag(dataObjectXmlFactory.createTag("rows"), false);
                    }

                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToGrid(attribute, containerInfo, optionsName, rows, tag);
                    } else {
                        rows.addSubTag(createRowElement(attribute, entity, containerInfo.getDatasourceId(), optionsName), false);

                        // The options object is created only for grids here; the row's field was
                        // already bound to it in createRowElement.
                        if (lookupForEntity) {
                            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, optionsName);
                        }

                        // A one-to-one composition also needs a nested data object so its own
                        // fields can be edited.
                        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE &&
                                attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(),
                                    attribute.getName(), false);
                        }
                    }
                    break;

                case "form":
                    XmlTag target = tag;
                    XmlTag column = tag.findFirstSubTag("column");
                    // Forms that use columns receive the field in their first column; otherwise it
                    // goes directly into the form.
                    if (column != null) {
                        target = column;
                    }

                    if (!attribute.isEmbedded()) {
                        addAttributeToForm(target, optionsName);
                    } else {
                        addEmbeddedAttributeToForm(target);
                    }

                    break;
            }
        }
    }

    private void addAttributeToForm(XmlTag tag, String optionsName) {
        XmlTag fieldTag = createFieldTagForAttribute(entity, attribute);
        // Example: attribute "customer" gives id "customerField" and property "customer".
        fieldTag.setAttribute("id", attribute.getName() + "Field");
        fieldTag.setAttribute("property", attribute.getName());

        XmlTag field = tag.addSubTag(fieldTag, false);

        // Binding to options happens after insertion so it applies to the field that is in the
        // file.
        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, optionsName);
            dataObjectXmlFactory.bindFieldToDataObject(field, optionsName, true);
        }

    }

    /**
     * Each guard below silently returns: the type must be an entity with attributes, a "_local"
     * view and a nested data object with an id.
     */
    private void addEmbeddedAttributeToGrid(EntityAttribute attribute, AttributesContainerInfo info, String optionsName, XmlTag rows, XmlTag container) {
        if (!(attribute.getType() instanceof Entity)) {
            return;
        }

        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }

        XmlTag nested = dataObjectXmlFactory.createNested(info.getScreen(), info.getDatasourceId(), attribute.getName(), false);
        String nestedId = nested != null ? nested.getAttributeValue("id") : null;
        if (nestedId == null) {
            return;
        }

        for (View.Property property : view.getProperties()) {
            // Dotted path such as "address.city", used only to test whether the container already
            // shows the property.
            String path = attribute.getName() + "." + property.getName();

            if (screenContainerFinder.containerContainsChildWithIdOrProperty(container, path)) {
                continue;
            }

            EntityAttribute embeddedAttribute = embeddedEntity.getAttribute(property.getName());
            // View properties without a matching attribute are skipped rather than producing an
            // empty row.
            if (embeddedAttribute == null) {
                continue;
            }

            // Embedded rows are bound to the nested data object, not to the container's own data
            // object.
            rows.addSubTag(createRowElement(embeddedAttribute, embeddedEntity, nestedId, optionsName), false);
        }
    }

    private XmlTag createRowElement(EntityAttribute attribute, Entity entity, String datasourceId, String optionsName) {
        XmlTag row = dataObjectXmlFactory.createTag("row");
        XmlTag label = dataObjectXmlFactory.createTag("label");
        label.setAttribute("value", "msg://" + entity.getPackageName() + "/" + entity.getClassName() + "." + attribute.getName());
        row.addSubTag(label, false);

        XmlTag field = createFieldTagForAttribute(entity, attribute);
        // The false flag binds the field to its value data object; the optional true binding below
        // adds the options source.
        dataObjectXmlFactory.bindFieldToDataObject(field, datasourceId, false);
        field.setAttribute("property", attribute.getName());
        field.setAttribute("width", DEFAULT_FIELD_WIDTH);

        if (lookupForEntity) {
            dataObjectXmlFactory.bindFieldToDataObject(field, optionsName, true);
        }

        row.addSubTag(field, false);
        return row;
    }

    @NotNull
    private XmlTag createFieldTagForAttribute(Entity entity, EntityAttribute attribute) {
        FormFieldGenerationInfo fieldInfo = FormFieldGenerationHelper.getInstance(project)
                .getFieldInfo(entity, attribute, lookupForEntity);

        XmlTag tag = dataObjectXmlFactory.createTag(fieldInfo.tagName);
        fieldInfo.attrs.forEach(tag::setAttribute);
        return tag;
    }


    private void addEmbeddedAttributeToFieldGroup(XmlTag tag) {
        if (!(attribute.getType() instanceof Entity)) {
            return;
        }

        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }

        XmlTag nested = dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(),
                attribute.getName(), false);
        String nestedId = getId(nested);
        if (nestedId == null) {
            return;
        }

        List<View.Property> properties = view.getProperties();
        XmlTag target = tag;

        // The set holds property names of existing fields (direct or inside columns), compared
        // with bare view property names such as "city".
        Set<String> propertiesSet = getFieldIds(tag);
        // If any property name is already used by a field, the embedded fields go into a separate
        // component bound to the nested object, avoiding a clash of property names.
        for (View.Property property : properties) {
            if (propertiesSet.contains(property.getName())) {
                target = dataObjectXmlFactory.createEmbeddedFieldsComponent(tag, nestedId, attribute.getName());
                break;
            }
        }

        XmlTag column = target.findFirstSubTag("column");

        for (View.Property property : properties) {
            String name = property.getName();
            XmlTag field = dataObjectXmlFactory.createTag("field");
            field.setAttribute("property", name);
            // Fields placed directly in the fieldGroup need their own datasource because their
            // property names are relative to the nested object.
            if (target == tag) {
                field.setAttribute("datasource", nestedId);
            }

            EntityAttribute descendantAttr = embeddedEntity.getAttribute(name);
            if (descendantAttr != null) {
                // Strings with no length set are shown with five rows, as in
                // addAttributeToFieldGroup.
                if (descendantAttr.getType() == Datatypes.BasicDatatype.String && StringUtils.isBlank(descendantAttr.getLength())) {
                    field.setAttribute("rows", "5");
                }
            }

            if (column != null) {
                column.addSubTag(field, false);
            } else {
                target.addSubTag(field, false);
            }
        }
    }

    /**
     * Unlike fieldGroup and grid, no nested data object is created: each field uses a dotted
     * property path on the form's own data object.
     */
    private void addEmbeddedAttributeToForm(XmlTag tag) {
        if (!(attribute.getType() instanceof Entity)) {
            return;
        }

        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }

        for (View.Property property : view.getProperties()) {
            String name = property.getName();
            EntityAttribute descendantAttr = embeddedEntity.getAttribute(name);
            String path = attribute.getName() + "." + name;
            if (screenContainerFinder.containerContainsChildWithIdOrProperty(tag, path)) {
                continue;
            }

            if (descendantAttr != null) {
                XmlTag field = createFieldTagForAttribute(embeddedEntity, descendantAttr);
                // Example: attribute "address" and property "city" give id "addressCityField" and
                // property "address.city".
                field.setAttribute("id", attribute.getName() + StringUtils.capitalize(descendantAttr.getName()) + "Field");
                field.setAttribute("property", path);

                tag.addSubTag(field, false);
            }
        }
    }

    /**
     * Collects the property values, not ids, of fields placed directly in the tag or in its direct
     * column children; a field without a property adds null.
     */
    private Set<String> getFieldIds(XmlTag tag) {
        Set<String> propertiesSet = new LinkedHashSet<>();
        List<XmlTag> fields = new ArrayList<>(Arrays.asList(tag.findSubTags("field")));
        for (XmlTag column : tag.findSubTags("column")) {
            fields.addAll(Arrays.asList(column.findSubTags("field")));
        }

        for (XmlTag field : fields) {
            propertiesSet.add(field.getAttributeValue("property"));
        }
        return propertiesSet;
    }


    private void addAttributeToFieldGroup(XmlTag tag, String optionsName) {
        XmlTag field = dataObjectXmlFactory.createTag("field");
        field.setAttribute("property", attribute.getName());

        // A string without a length gets five rows, so it is edited as multi-line text.
        if (attribute.getType() == Datatypes.BasicDatatype.String
                && StringUtils.isBlank(attribute.getLength())) {
            field.setAttribute("rows", "5");
        }

        XmlTag fieldTag;
        XmlTag column = tag.findFirstSubTag("column");
        // The first column is used when present, matching how columns are mirrored in
        // addContainer.
        if (column != null) {
            fieldTag = column.addSubTag(field, false);
        } else {
            fieldTag = tag.addSubTag(field, false);
        }

        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, optionsName);
            dataObjectXmlFactory.bindFieldToDataObject(fieldTag, optionsName, true);
        }

        // Creating the nested object after the field keeps one-to-one compositions editable, as in
        // the grid branch.
        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE &&
                attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
        }
    }

    /**
     * Adds a column per "_local" view property, with the dotted path as id, skipping paths already
     * in the container.
     */
    private void addEmbeddedAttributeToColumn(XmlTag columns, EntityAttribute attribute, XmlTag container) {
        if (!(attribute.getType() instanceof Entity)) {
            return;
        }

        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }

        for (View.Property property : view.getProperties()) {
            String path = attribute.getName() + "." + property.getName();

            if (screenContainerFinder.containerContainsChildWithIdOrProperty(container, path)) {
                continue;
            }

            columns.addSubTag(createColumnTag(path), false);
        }
    }

    @Nullable
    private String getId(@Nullable XmlTag tag) {
        return tag != null ? tag.getAttributeValue("id") : null;
    }

    @NotNull
    private XmlTag createColumnTag(@Nullable String columnId) {
        XmlTag column = dataObjectXmlFactory.createTag("column");
        // Only dataGrid columns carry a property, and it is the same as columnId.
        if (containerInfo.getContainerType().equals("dataGrid")) {
            column.setAttribute("property", columnId);
        }
        column.setAttribute("id", columnId);

        return column;
    }
}
