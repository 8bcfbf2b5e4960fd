/*
 * Adds one entity attribute to an XML screen descriptor inside a single write command, then
 * reformats the whole file. The constructor picks the factory that creates every tag, data
 * container and options element, based on whether the screen is legacy. run() first stores the
 * screen namespace in ns, which every XPath lookup after it depends on. It then sets
 * lookupForEntity, finds the target container or builds one, and hands it to addAttribute.
 * addAttribute dispatches on the container type to helpers for plain and embedded attributes, and
 * those helpers read lookupForEntity while building fields.
 */
package com.telsaria.studio.backend.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.xpath.XPathWrapper;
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
import org.intellij.plugins.xpathView.util.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenAttributeAppender {

    /**
     * Width given to every field that createRowElement builds for grid rows, including the rows
     * made for embedded properties.
     */
    private static final String DEFAULT_FIELD_WIDTH = "250px";
    private final AttributesContainerInfo containerInfo;
    private final EntityAttribute attribute;
    private final Entity entity;
    /**
     * Can be null if a caller passes a null array explicitly, which is why run() checks it. The
     * shown code only looks for LOOKUP_FOR_ENTITY, and only for association attributes.
     */
    private final AttributeAppendOption[] options;
    /**
     * Chosen once, in the constructor. Every tag created here goes through it, so the markup
     * matches the legacy or non-legacy screen format.
     */
    private final DataObjectXmlFactory dataObjectXmlFactory;
    private final Project project;
    private Logger log = Logger.getInstance(ScreenAttributeAppender.class);
    /**
     * Set at the start of run(). XPathWrapper lookups in the helpers use it, so they must not run
     * before run() has assigned it.
     */
    private Namespace ns;
    /**
     * Set to true in run() and never reset here, so a second execute() on the same instance keeps
     * it true. Field creation, options creation and binding all read it.
     */
    private boolean lookupForEntity = false;

    public ScreenAttributeAppender(@NotNull Project project, AttributesContainerInfo containerInfo, Entity entity, EntityAttribute attribute, AttributeAppendOption... options) {
        this.project = project;
        this.containerInfo = containerInfo;
        this.entity = entity;
        this.attribute = attribute;
        this.options = options;
        // isLegacyScreen() true selects DataSourceXmlFactory; otherwise DataContainerXmlFactory is
        // used.
        dataObjectXmlFactory = containerInfo.isLegacyScreen() ? new DataSourceXmlFactory(project) : new DataContainerXmlFactory(project);
    }

    public void execute() {
        // PSI edits must run inside a write command. Wrapping run() here makes all insertions and
        // the reformat a single undoable "Add attribute" step.
        WriteCommandAction.runWriteCommandAction(project, "Add attribute", null, this::run);
    }

    private void run() {
        // Fails at once with NullPointerException if the screen file has no root tag. Nothing is
        // modified in that case.
        XmlTag rootTag = Objects.requireNonNull(containerInfo.getScreen().getRootTag());
        // Must come before the first XPathWrapper below, because the wrapper and the later helpers
        // all resolve prefixes through ns.
        ns = XmlHelper.getScreenNamespace(rootTag);
        //Search main container
        XmlTag container = findContainer(rootTag, new XPathWrapper(containerInfo.getXpathExpr(), ns));
        // An explicit LOOKUP_FOR_ENTITY option only matters for ASSOCIATION mapping. The loop
        // stops at the first match.
        if (options != null && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            for (AttributeAppendOption option : options) {
                if (option == AttributeAppendOption.LOOKUP_FOR_ENTITY) {
                    lookupForEntity = true;
                    break;
                }
            }
        }
        //Determine if is required to add lookupComponent for entity
        if (!lookupForEntity && attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN && attribute.getCardinality() != null && !attribute.getCardinality().isMany())
            lookupForEntity = true;
        // Records whether the container came from getContainerForCompositionAttribute.
        // addAttribute then puts a to-many table inside the container instead of after it.
        boolean fromComposition = false;
        // Runs only when the screen extends an ancestor and no container matched in this
        // descriptor. In that case the descriptor gets its own container tag instead.
        if (containerInfo.getScreen().getAncestorScreen() != null && container == null) {
            // Only single-valued attributes, or those with unknown cardinality, get a rebuilt
            // container. To-many attributes skip straight to the composition fallback below.
            if (attribute.getCardinality() == null || !attribute.getCardinality().isMany()) {
                container = addContainer(rootTag, containerInfo);
            }
            // This fallback applies only to screen ids ending in ".edit", for example
            // "order.edit", and only when no container exists yet.
            if (container == null && containerInfo.getScreen().getId().endsWith(".edit")) {
                container = getContainerForCompositionAttribute(rootTag, containerInfo);
                fromComposition = true;
            }
        }
        // A to-many attribute is rejected here only if the container does not allow many.
        // Otherwise addAttribute decides between a table and a field by cardinality.
        if (container != null) {
            // A to-many attribute is not added to a container that does not allow it; this is
            // only logged.
            if (attribute.getCardinality() != null && attribute.getCardinality().isMany() && !containerInfo.isAllowedForMany())
                log.warn(String.format("Cardinality of attribute %s is %s. The attribute cannot be added to screen %s", attribute.getName(),
                        attribute.getCardinality(), containerInfo.getScreen().getId()));
            else
                addAttribute(container, fromComposition);
        } else {
            // With no container, nothing is inserted, but the reformat below still runs over the
            // file.
            log.error(String.format("Container for new attributes not found. ScreenId: %s, containerId: %s",
                    containerInfo.getScreen().getId(), containerInfo.getContainerId()));
        }
        // Cloning keeps the project's own settings untouched. Setting XML_KEEP_BLANK_LINES to 0
        // for this reformat only stops blank lines from being kept. The range 0 to the file length
        // reformats the whole file, not just the new tags.
        CodeStyleSettings temporarySettings = CodeStyle.getSettings(project).clone();
        temporarySettings.getCustomSettings(XmlCodeStyleSettings.class).XML_KEEP_BLANK_LINES = 0;
        CodeStyle.doWithTemporarySettings(project, temporarySettings,
                () -> CodeStyleManager.getInstance(project).reformatText(rootTag.getContainingFile(), 0, rootTag.getContainingFile().getTextLength()));
    }

    /**
     * A containerOrder of -1 means "first match". Any other value indexes all matches. For
     * example, order 2 with three matches returns the third, while with two matches it returns
     * null, which run() treats as "not found".
     */
    private XmlTag findContainer(XmlTag rootTag, XPathWrapper wrapper) {
        int containerOrder = containerInfo.getContainerOrder();
        if (containerOrder != -1) {
            List<XmlTag> found = wrapper.find(rootTag);
            if (found.size() > containerOrder) {
                return found.get(containerOrder);
            } else {
                return null;
            }
        }
        return wrapper.findFirst(rootTag);
    }

    /**
     * Builds a container of the info's type that carries only its id and minimal children, then
     * attaches it under this descriptor's layout. Returns null when the id is null or empty, or
     * when the type is not one of the listed cases.
     */
    private XmlTag addContainer(XmlTag rootTag, AttributesContainerInfo info) {
        String containerId = info.getContainerId();
        XmlTag container = null;
        if (!Strings.isNullOrEmpty(containerId)) {
            // The layout comes from this screen's own root. Existing structure, such as columns,
            // is read from the processed root tag instead, which is a separate tree.
            XmlTag layoutTag = new XPathWrapper("//cuba:layout", ns).findFirst(rootTag);

            XmlTag processedRootTag = info.getScreen().getProcessedRootTag();

            switch (info.getContainerType()) {
                case "fieldGroup": {
                    // Only the id of the first column of the same fieldGroup in the processed tree
                    // is copied. The new fieldGroup therefore gets at most one column, and
                    // addAttribute later puts fields into it.
                    XmlTag firstColumn = new XPathWrapper("//cuba:fieldGroup[@id='" + containerId + "']//cuba:column[1]", ns)
                            .findFirst(processedRootTag);
                    container = dataObjectXmlFactory.createTag("fieldGroup");
                    container.setAttribute("id", containerId);
                    if (firstColumn != null) {
                        XmlTag column = dataObjectXmlFactory.createTag("column");
                        column.setAttribute("id", firstColumn.getAttributeValue("id"));
                        //Indentation is set in any case
                        container.addSubTag(column, false);
                    }
                    break;
                }
                case "table":
                case "groupTable":
                case "treeTable":
                case "dataGrid":
                case "treeDataGrid": {
                    // The tag name is the container type itself. Each of these gets an empty
                    // columns child, which addAttribute reuses instead of creating another.
                    container = dataObjectXmlFactory.createTag(info.getContainerType());
                    container.setAttribute("id", containerId);
                    //Indentation is set in any case
                    container.addSubTag(dataObjectXmlFactory.createTag("columns"), false);
                    break;
                }
                case "grid": {
                    container = dataObjectXmlFactory.createTag("grid");
                    container.setAttribute("id", containerId);
                    //Indentation is set in any case
                    container.addSubTag(dataObjectXmlFactory.createTag("rows"), false);
                    break;
                }
                case "form": {
                    container = dataObjectXmlFactory.createTag("form");
                    container.setAttribute("id", containerId);
                    // A column child is added only when the same form in the processed tree
                    // already has one. This lets addAttribute place fields in that column rather
                    // than directly in the form.
                    if (info.getScreen().getAncestorScreen() != null) {
                        XmlTag form = new XPathWrapper("//cuba:form[@id=$id]", ns)
                                .bindVariable("id", containerId)
                                .findFirst(info.getScreen().getProcessedRootTag());
                        if (form != null && form.findFirstSubTag("column") != null) {
                            //Indentation is set in any case
                            container.addSubTag(dataObjectXmlFactory.createTag("column"), true);
                        }
                    }
                    break;
                }
            }
            // An unlisted container type leaves container null, so nothing is attached to the
            // layout.
            if (container == null) {
                return null;
            }
            // addSubTag returns the tag actually inserted into the file. Reassigning container to
            // that result makes the later additions go to the live tag, not the detached one built
            // above.
            if (info.getHierarchyElement() != null) {
                container = addingToCorrectLayout(info.getHierarchyElement(), layoutTag, container);
            } else {
                container = layoutTag.addSubTag(container, false);
            }
        }
        return container;
    }

    /**
     * The hierarchy element is read as a chain of first children, and its deepest tag is the
     * candidate container. If that tag has no id, the whole chain is appended to the layout.
     * Without a hierarchy element, the layout itself is returned as the container.
     */
    private XmlTag getContainerForCompositionAttribute(XmlTag rootTag, AttributesContainerInfo info) {
        XmlTag layoutTag = new XPathWrapper("//cuba:layout", ns).findFirst(rootTag);
        XmlTag container;
        XmlTag hierarchyElement = info.getHierarchyElement();
        if (hierarchyElement != null) {
            container = lastChild(hierarchyElement);
            if (Strings.isNullOrEmpty(container.getAttributeValue("id"))) {
                layoutTag.addSubTag(hierarchyElement, false);
            } else {
                String containerName = container.getName();
                // Looks for a tag with the same name and id anywhere under the root. If one is
                // found it is reused; otherwise the chain is appended to the layout.
                XmlTag preExistingContainer = new XPathWrapper("//cuba:" + containerName + "[@id=$id]", ns)
                        .bindVariable("id", container.getAttributeValue("id"))
                        .findFirst(rootTag);
                if (preExistingContainer != null) {
                    container = preExistingContainer;
                } else {
                    layoutTag.addSubTag(hierarchyElement, false);
                }
            }
        } else {
            container = layoutTag;
        }
        return container;
    }

    /**
     * Descends from the layout, matching each level of the hierarchy by tag name and id, and
     * follows the first child at each level. Example: hierarchy hbox#h > vbox#v, where the layout
     * has hbox#h but no vbox#v. The walk enters hbox#h, then fails at vbox#v. A copy of vbox#v
     * receives newTag at its deepest level and is added to hbox#h.
     */
    private XmlTag addingToCorrectLayout(XmlTag hierarchyElement, XmlTag layout, XmlTag newTag) {
        boolean found = true;
        XmlTag element = hierarchyElement;
        XmlTag current = layout;
        while (found && element != null) {
            found = false;
            XmlTag[] tags = current.getSubTags();
            for (XmlTag tag : tags) {
                if (StringUtils.equals(tag.getName(), element.getName()) && StringUtils.equals(tag.getAttributeValue("id"), element.getAttributeValue("id"))) {
                    found = true;
                    current = tag;
                    // The cast requires the first child of each hierarchy level to be a tag or
                    // null.
                    element = (XmlTag) element.getFirstChild();
                    break;
                }
            }

        }
        // A non-null element means part of the path is missing from the layout. That remaining
        // part is copied and attached at the deepest matched tag.
        if (element != null) {
            // Copying leaves the hierarchy element held by the container info unchanged.
            element = (XmlTag) element.copy();
            XmlTag last = lastChild(element);
            XmlTag lastAdded = last.addSubTag(newTag, false);
            current.addSubTag(element, true);
            return lastAdded;
        } else {
            // The whole path already exists, so the new tag goes directly into the deepest matched
            // tag.
            return current.addSubTag(newTag, true);
        }
    }

    /**
     * Follows first children down to the deepest descendant, and returns the element itself when
     * it has no child. The same tag-or-null cast requirement applies here.
     */
    private XmlTag lastChild(@NotNull XmlTag element) {
        XmlTag result = element;
        XmlTag next;
        while ((next = (XmlTag) result.getFirstChild()) != null) {
            result = next;
        }
        return result;
    }

    /**
     * indentTag is the container. A to-many attribute always becomes a table plus a nested data
     * object, whatever the container type. All other attributes are dispatched on the container
     * type.
     */
    protected void addAttribute(XmlTag indentTag, boolean addingToCompositionAttribute) {
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            XmlTag tableTag = dataObjectXmlFactory.createTableForAssociationAttribute(entity, attribute);
            if (!addingToCompositionAttribute) {
                // Normally the table is inserted as a sibling directly after the container. On the
                // composition path it goes inside the container, which there may be the layout
                // itself.
                indentTag.getParentTag().addBefore(tableTag, indentTag.getNextSibling());
            } else {
                indentTag.addSubTag(tableTag, false);
            }
            //Indentation is set in any case
            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), true);
        } else {
            // Built from StudioUtils.pluralForm of the attribute name plus "Ds" for legacy screens
            // or "Dc" otherwise. For example, if pluralForm gives "customers", the result is
            // "customersDc". It is used as the options container id.
            String dsName = StudioUtils.pluralForm(attribute.getName(), project) + (containerInfo.isLegacyScreen() ? "Ds" : "Dc");
            XmlTag fieldTag;
            switch (containerInfo.getContainerType()) {
                case "table":
                case "groupTable":
                case "treeTable":
                case "dataGrid":
                case "treeDataGrid": {
                    // Reuses an existing columns tag, such as one created by addContainer, so a
                    // second columns tag is never added here.
                    XmlTag columnsTag = indentTag.findFirstSubTag("columns");
                    if (columnsTag == null) {
                        //Indentation is set in any case
                        columnsTag = indentTag.addSubTag(dataObjectXmlFactory.createTag("columns"), false);
                    }
                    // An embedded attribute gets one column per property of its _local view
                    // instead of one column for the attribute itself.
                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToColumn(columnsTag, attribute);
                        break;
                    }
                    XmlTag columnTag = dataObjectXmlFactory.createTag("column");
                    columnTag.setAttribute("id", attribute.getName());
                    //Indentation is set in any case
                    columnsTag.addSubTag(columnTag, false);
                    break;
                }
                case "fieldGroup": {
                    if (!attribute.isEmbedded()) {
                        addAttributeToFieldGroup(indentTag, dsName);
                        break;
                    }
                    addEmbeddedAttributeToFieldGroup(indentTag);
                    break;
                }
                case "grid": {
                    // Same reuse rule as for columns: the rows tag made by addContainer is used if
                    // it is present.
                    XmlTag rowsTag = indentTag.findFirstSubTag("rows");
                    if (rowsTag == null) {
                        //Indentation is set in any case
                        rowsTag = indentTag.addSubTag(dataObjectXmlFactory.createTag("rows"), false);
                    }
                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToGrid(attribute, containerInfo, dsName, rowsTag);
                        break;
                    }
                    // The row is bound to the screen's data object, and the options container is
                    // created only after the row is in place.
                    fieldTag = createRowElement(attribute, entity, containerInfo.getDatasourceId(), dsName);
                    //Indentation is set in any case
                    rowsTag.addSubTag(fieldTag, false);
                    if (lookupForEntity) {
                        dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, dsName);
                    }
                    // A one-to-one composition additionally needs a nested data object for the
                    // attribute, as in addAttributeToFieldGroup.
                    if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                        dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
                    }
                    break;
                }
                case "form": {
                    // Fields go into the form's first column when one exists, and otherwise
                    // directly into the form.
                    XmlTag indentTag2 = indentTag, columnTag;
                    columnTag = indentTag.findFirstSubTag("column");
                    if (columnTag != null) {
                        indentTag2 = columnTag;
                    }
                    if (!attribute.isEmbedded()) {
                        addAttributeToForm(indentTag2, dsName);
                        break;
                    }
                    addEmbeddedAttributeToForm(indentTag2);
                    break;
                }
            }
        }
    }

    /**
     * For example, attribute "status" gives id "statusField" and property "status". The options
     * element and the options binding are added only for association attributes while
     * lookupForEntity is set.
     */
    private void addAttributeToForm(XmlTag root, String dataContainerId) {
        XmlTag fieldTag;
        fieldTag = createFieldTagForAttribute(entity, attribute);
        fieldTag.setAttribute("id", attribute.getName() + "Field");
        fieldTag.setAttribute("property", attribute.getName());
        //Indentation is set in any case
        fieldTag = root.addSubTag(fieldTag, false);
        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, dataContainerId);
            dataObjectXmlFactory.bindFieldToDataObject(fieldTag, dataContainerId, true);
        }
    }

    /**
     * Each property of the embedded entity's _local view becomes a row bound to a nested data
     * object. The method returns silently if the type is not an Entity, it has no attributes, it
     * has no _local view, or the nested element has no id.
     */
    private void addEmbeddedAttributeToGrid(EntityAttribute attribute, AttributesContainerInfo containerInfo, String dataContainerForView, XmlTag root) {
        if (!(attribute.getType() instanceof Entity)) return;
        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) return;
        View localView = embeddedEntity.getView("_local");
        if (localView == null) return;
        XmlTag nestedElement = dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
        String dataContainerForReferencedEntity = nestedElement != null ? nestedElement.getAttributeValue("id") : null;
        if (dataContainerForReferencedEntity == null) return;
        for (View.Property property : localView.getProperties()) {
            EntityAttribute embeddedAttribute = embeddedEntity.getAttribute(property.getName());
            if (embeddedAttribute == null) continue;
            // The label key uses the embedded entity's name. The field is bound to the nested data
            // object, and dataContainerForView is passed in for the options binding.
            XmlTag row = createRowElement(embeddedAttribute, embeddedEntity, dataContainerForReferencedEntity, dataContainerForView);
            //Indentation is set in any case
            root.addSubTag(row, false);
        }
    }

    private XmlTag createRowElement(EntityAttribute attribute, Entity entity, String dataObjectId, String dataContainerId) {
        XmlTag row = dataObjectXmlFactory.createTag("row");
        XmlTag labelTag = dataObjectXmlFactory.createTag("label");
        labelTag.setAttribute("value", "msg://" + entity.getPackageName() + "/" + entity.getClassName() + "." + attribute.getName());
        row.addSubTag(labelTag, false);
        XmlTag fieldTag;
        fieldTag = createFieldTagForAttribute(entity, attribute);
        // The field is first bound to dataObjectId with false. When lookupForEntity is set, it is
        // bound a second time, to dataContainerId with true.
        dataObjectXmlFactory.bindFieldToDataObject(fieldTag, dataObjectId, false);
        fieldTag.setAttribute("property", attribute.getName());
        fieldTag.setAttribute("width", DEFAULT_FIELD_WIDTH);
        if (lookupForEntity) {
            dataObjectXmlFactory.bindFieldToDataObject(fieldTag, dataContainerId, true);
        }
        row.addSubTag(fieldTag, false);
        return row;
    }

    @NotNull
    private XmlTag createFieldTagForAttribute(Entity entity, EntityAttribute attribute) {
        // The tag name and attribute map come from the helper, which also receives
        // lookupForEntity. That flag must therefore be final before any field is created.
        FormFieldGenerationHelper formFieldGenerationHelper = FormFieldGenerationHelper.getInstance(project);
        FormFieldGenerationInfo formFieldGenerationInfo = formFieldGenerationHelper.getFieldInfo(entity, attribute, lookupForEntity);
        XmlTag tag = dataObjectXmlFactory.createTag(formFieldGenerationInfo.tagName);
        formFieldGenerationInfo.attrs.forEach(tag::setAttribute);
        return tag;
    }

    /**
     * Uses the same guards as the grid variant. If any _local property already appears as a field
     * property in the group, the fields go into a separate embedded-fields component. Otherwise
     * they go into the group directly, each with a datasource attribute.
     */
    private void addEmbeddedAttributeToFieldGroup(XmlTag indentTag) {
        if (!(attribute.getType() instanceof Entity)) return;
        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) return;
        View view = embeddedEntity.getView("_local");
        if (view == null) return;
        XmlTag nestedElement = dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
        String dataObjectByReferenceId = getId(nestedElement);
        if (dataObjectByReferenceId == null) return;
        List<View.Property> properties = view.getProperties();
        XmlTag currentTag = indentTag;
        Set<String> fieldIds = getFieldIds(indentTag);
        for (View.Property property : properties) {
            // For example, if the group already has a field with property "city" and the view also
            // lists "city", the component is created.
            if (fieldIds.contains(property.getName())) {
                currentTag = dataObjectXmlFactory.createEmbeddedFieldsComponent(indentTag, dataObjectByReferenceId, attribute.getName());
                break;
            }
        }
        // Looked up in currentTag, so fields go into that tag's first column when it has one.
        XmlTag column = currentTag.findFirstSubTag("column");
        for (View.Property property : properties) {
            String name = property.getName();
            XmlTag fieldTag = dataObjectXmlFactory.createTag("field");
            fieldTag.setAttribute("property", name);
            //No need to set datasource if embedded element is within form
            if (currentTag == indentTag) {
                fieldTag.setAttribute("datasource", dataObjectByReferenceId);
            }
            EntityAttribute embeddedAttribute = embeddedEntity.getAttribute(name);
            // A String attribute with a blank length gets rows="5", the same rule that
            // addAttributeToFieldGroup applies.
            if (embeddedAttribute != null && embeddedAttribute.getType() == Datatypes.BasicDatatype.String) {
                if (StringUtils.isBlank(embeddedAttribute.getLength())) {
                    fieldTag.setAttribute("rows", "5");
                }
            }
            //Indentation is set in any case
            if (column != null) {
                column.addSubTag(fieldTag, false);
            } else {
                currentTag.addSubTag(fieldTag, false);
            }
        }
    }

    /**
     * For example, attribute "address" with embedded "city" gives id "addressCityField" and
     * property "address.city". Properties without a matching attribute are skipped, and no nested
     * data object is created.
     */
    private void addEmbeddedAttributeToForm(XmlTag indentTag) {
        if (!(attribute.getType() instanceof Entity)) return;
        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) return;
        View view = embeddedEntity.getView("_local");
        if (view == null) return;
        List<View.Property> properties = view.getProperties();
        for (View.Property property : properties) {
            String name = property.getName();
            EntityAttribute embeddedAttribute = embeddedEntity.getAttribute(name);
            if (embeddedAttribute == null) continue;
            XmlTag fieldTag = createFieldTagForAttribute(embeddedEntity, embeddedAttribute);
            fieldTag.setAttribute("id", attribute.getName() + StringUtils.capitalize(embeddedAttribute.getName()) + "Field");
            fieldTag.setAttribute("property", attribute.getName() + "." + name);
            //Indentation is set in any case
            indentTag.addSubTag(fieldTag, false);
        }
    }

    /**
     * Collects the property values of field tags placed directly in indentTag and in its column
     * children. LinkedHashSet drops duplicates and keeps document order.
     */
    private Set<String> getFieldIds(XmlTag indentTag) {
        Set<String> result = new LinkedHashSet<>();
        List<XmlTag> fieldTags = new ArrayList<>(Arrays.asList(indentTag.findSubTags("field")));
        XmlTag columns[] = indentTag.findSubTags("column");
        for (XmlTag column : columns) {
            fieldTags.addAll(Arrays.asList(column.findSubTags("field")));
        }
        for (XmlTag fieldTag : fieldTags) {
            result.add(fieldTag.getAttributeValue("property"));
        }
        return result;
    }

    /**
     * A String attribute with a blank length gets rows="5". The field goes into the first column
     * when there is one. The options element and the options binding are added only for
     * association attributes while lookupForEntity is set.
     */
    private void addAttributeToFieldGroup(XmlTag indentTag, String dataContainerId) {
        XmlTag fieldTag;
        fieldTag = dataObjectXmlFactory.createTag("field");
        fieldTag.setAttribute("property", attribute.getName());
        if (attribute.getType() == Datatypes.BasicDatatype.String) {
            if (StringUtils.isBlank(attribute.getLength())) {
                fieldTag.setAttribute("rows", "5");
            }
        }
        XmlTag columnTag = indentTag.findFirstSubTag("column");
        XmlTag tagWithIndent = null;
        //Indentation is set in any case
        if (columnTag != null) {
            tagWithIndent = columnTag.addSubTag(fieldTag, false);
        } else {
            tagWithIndent = indentTag.addSubTag(fieldTag, false);
        }
        // The binding targets tagWithIndent, the tag actually inserted, not the detached fieldTag.
        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            dataObjectXmlFactory.addOrGetOptionsForAttribute(containerInfo.getScreen(), attribute, dataContainerId);
            dataObjectXmlFactory.bindFieldToDataObject(tagWithIndent, dataContainerId, true);
        }
        // A one-to-one composition also gets a nested data object for the attribute.
        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            dataObjectXmlFactory.createNested(containerInfo.getScreen(), containerInfo.getDatasourceId(), attribute.getName(), false);
        }
    }

    /**
     * Each column id is a dotted path, for example "address.city". Unlike the grid and form
     * variants, properties are not checked against the embedded entity's attributes.
     */
    private void addEmbeddedAttributeToColumn(XmlTag indentTag, EntityAttribute attribute) {
        if (!(attribute.getType() instanceof Entity)) return;
        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) return;
        View view = embeddedEntity.getView("_local");
        if (view == null) return;
        List<View.Property> properties = view.getProperties();
        for (View.Property property : properties) {
            XmlTag columnTag = dataObjectXmlFactory.createTag("column");
            columnTag.setAttribute("id", attribute.getName() + "." + property.getName());
            //Indentation is set in any case
            indentTag.addSubTag(columnTag, false);
        }
    }

    /**
     * Returns null when element is null or has no id attribute. The caller then stops without
     * adding fields.
     */
    @Nullable
    private String getId(@Nullable XmlTag element) {
        return element != null ? element.getAttributeValue("id") : null;
    }

}
