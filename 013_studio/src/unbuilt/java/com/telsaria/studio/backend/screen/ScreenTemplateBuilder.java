/*
 * Builds the parameter map that screen templates read when generating browse and edit screens for
 * an entity, including XML fragments rendered in advance. buildTemplateParams collects entity and
 * option values, then calls helpers that flatten the browse and edit views into column paths,
 * collection tables and field groups. Each helper first merges view properties across the view's
 * parent chain and sorts them by the entity's attribute order, so all helpers see the same order.
 * Collection tables and field groups are rendered through the TemplateProcessor from resource
 * templates and returned as strings. The project and template processor given at construction are
 * the only state.
 */
package com.telsaria.studio.backend.screen;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.entity.IdEntities;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class ScreenTemplateBuilder {
    private Project project;
    private TemplateProcessor templateEngine;


    public ScreenTemplateBuilder(Project project, TemplateProcessor templateEngine) {
        this.project = project;
        this.templateEngine = templateEngine;
    }

    /**
     * Key names are the ones the screen templates read. The browse info, the edit info and their
     * views must all be non-null, because each is dereferenced directly.
     */
    public Map<String, Object> buildTemplateParams(ScreenOptions screenOptions) {
        ClassMetadata entity = screenOptions.getEntity();
        Map<String, Object> paramsMap = new HashMap<>();
        // The frame element name is 'frame' when VersionUtils.isAfter5999Snapshot holds for the
        // base projects group, and 'iframe' otherwise.
        paramsMap.put("frameName", VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup()) ? "frame" : "iframe");
        paramsMap.put("entity_name", entity.getName());
        paramsMap.put("entity_className", entity.getClassName());
        paramsMap.put("entity_packageName", entity.getPackageName());
        IdType idType = IdEntities.resolveIdType(entity);
        // The value is null when the entity's id type cannot be resolved, so templates must handle
        // a missing value.
        paramsMap.put("entity_genericIdType_value", idType != null ? idType.getSqlName() : null);
        paramsMap.put("xmlNamespace_window", StudioXml.getCubaNamespace(project, "window"));

        String uncapitalizedClassName = WordUtils.uncapitalize(entity.getClassName());
        paramsMap.put("entity_uncapitalizedClassName", uncapitalizedClassName);
        // The descriptor file name is the dashed class name; for example, SalesOrder gives
        // sales-order.
        paramsMap.put("descriptor_file_name", toDashedName(entity));
        paramsMap.put("info_id", screenOptions.getId());
        paramsMap.put("info_caption", screenOptions.getCaption());
        BrowseInfo browseInfo = screenOptions.getBrowseInfo();
        paramsMap.put("browseInfo_caption", browseInfo.getCaption());
        paramsMap.put("browseInfo_id", browseInfo.getId());
        paramsMap.put("browseInfo_view_name", browseInfo.getView().getName());
        paramsMap.put("browseInfo_tableType_ds", browseInfo.getTableType().getDs());
        paramsMap.put("browseInfo_tableType_xmlName", browseInfo.getTableType().getXmlName());
        paramsMap.put("browseInfo_createFilter", browseInfo.isCreateFilter());
        paramsMap.put("browseInfo_multiselect", browseInfo.isMultiselect());
        paramsMap.put("browseInfo_presentation", browseInfo.isPresentation());
        paramsMap.put("browseInfo_actions", browseInfo.getActions());
        // Browse columns are flattened attribute paths such as address.city, not raw view
        // properties.
        paramsMap.put("browseInfo_columns", collectViewAttributes(entity, browseInfo.getView()));

        EditInfo editInfo = screenOptions.getEditInfo();
        paramsMap.put("editInfo_id", editInfo.getId());
        paramsMap.put("editInfo_caption", editInfo.getCaption());
        paramsMap.put("editInfo_view_name", editInfo.getView().getName());
        paramsMap.put("editInfo_openType_value", editInfo.getOpenType().getValue());
        paramsMap.put("editInfo_extendedWindowActions", editInfo.isExtendedWindowActions());
        // Only the edit view's own top-level properties are checked here; properties inherited
        // from a parent view are not.
        paramsMap.put("edit_nestedDatasourceProperties", collectEmbeddableProperties(editInfo.getView()));

        // One set feeds both the nested datasource list and the rendered tables, so each
        // collection attribute gets a matching datasource and table.
        Set<String> collectionProperties = collectCollectionAttributeNames(editInfo.getView());
        paramsMap.put("edit_nestedCollectionDatasourceProperties", collectionProperties);
        paramsMap.put("edit_collectionAttributesTablesXml", buildCollectionTables(collectionProperties, editInfo.getView()));
        paramsMap.put("edit_fieldGroupXml", buildFieldGroupXml(editInfo.getView(), editInfo.getColumnWidth(), uncapitalizedClassName));
        // A scroll box is requested when the view collects more than ten properties: 11 gives
        // true, 10 gives false.
        paramsMap.put("edit_createScrollBox", editInfo.getView().collectProperties(project).size() > 10);

        String itselfAttr = null;
        // The self-reference attribute is looked up only for tree tables; for any other table type
        // itselfAttr stays null.
        if (browseInfo.getTableType() == TableType.TREE_TABLE) {
            itselfAttr = EntityUtils2.findParentReferenceAttribute(entity);
        }
        paramsMap.put("itselfAttr", itselfAttr);

        // If pluralizing gives orders for order, tableDs is ordersDs. If pluralizing leaves the
        // name unchanged, for example series, tableDs becomes seriesCollectionDs.
        String tableId = TextUtils.pluralize(uncapitalizedClassName, project);
        paramsMap.put("tableId", tableId + "Table");
        paramsMap.put("tableDs", uncapitalizedClassName.equals(tableId)
                ? tableId + "CollectionDs" : tableId + "Ds");
        return paramsMap;
    }

    /**
     * Returns browse column paths in entity attribute order. Unknown attributes, system
     * attributes, to-many references and byte arrays are dropped. Embedded, system-level or
     * already listed properties are expanded into dotted sub-paths, and any other property adds
     * its own name.
     */
    protected Set<String> collectViewAttributes(ClassMetadata entity, View view) {
        Set<String> viewAttributes = new LinkedHashSet<>();
        List<ViewProperty> viewProperties = sortedProperties(view);
        for (ViewProperty viewProperty : viewProperties) {
            MetaPropertyInfo metaProperty = entity.findAttribute(viewProperty.getName());
            if (metaProperty == null) {
                continue;
            }
            if (metaProperty.isSystem()
                    || metaProperty.getCardinality() != null && metaProperty.getCardinality().isMany()
                    || metaProperty.getType() == DataType.ByteArray) {
                continue;
            }
            // For example, an embedded address with sub-properties city and zip adds address.city
            // and address.zip instead of address.
            if (metaProperty.isEmbedded() || metaProperty.getCardinality() != null && metaProperty.getCardinality
                    ().isMany() || viewAttributes.contains(viewProperty.getName()) || metaProperty.isSystemLevel()) {
                // Properties from the nested view come before explicit sub-properties, and the set
                // drops repeated ViewProperty objects.
                Set<ViewProperty> embeddablesCandidates = new LinkedHashSet<>();
                if (viewProperty.getView() != null) {
                    embeddablesCandidates.addAll(viewProperty.getView().getProperties());
                }
                embeddablesCandidates.addAll(viewProperty.getSubProperties());
                Set<String> embeddedProperties = collectNestedPropertyPaths(viewProperty, embeddablesCandidates);
                viewAttributes.addAll(embeddedProperties);
            } else {
                viewAttributes.add(viewProperty.getName());
            }
        }
        return viewAttributes;
    }

    /**
     * Looks up each candidate on the parent property's entity, which must therefore be non-null.
     * Embedded, to-many and system-level sub-attributes are skipped, so only one level of nesting
     * is produced, and every path is prefixed with the parent property name.
     */
    protected Set<String> collectNestedPropertyPaths(ViewProperty viewProperty, Collection<ViewProperty>
            embeddables) {
        Set<String> columns = new LinkedHashSet<>();

        for (ViewProperty element : embeddables) {

            MetaPropertyInfo metaProperty = viewProperty.getEntity().findAttribute(element.getName());
            if (metaProperty == null) {
                continue;
            }
            if (metaProperty.isEmbedded()
                    || metaProperty.getCardinality() != null && metaProperty.getCardinality().isMany()
                    || metaProperty.isSystemLevel() || columns.contains(viewProperty.getName()
                    + "." + element.getName())) {
                continue;
            }
            String columnName = viewProperty.getName() + "." + element.getName();
            columns.add(columnName);
        }
        return columns;
    }

    /**
     * Uses only the view's own properties, not the parent view's. A property counts when its
     * entity is embeddable, and the result has no defined order.
     */
    private Set<String> collectEmbeddableProperties(View view) {
        Set<String> embeddableProperties = new HashSet<>();
        for (ViewProperty viewProperty : view.getProperties()) {
            if (viewProperty.getEntity() != null && viewProperty.getEntity().isEmbeddable()) {
                embeddableProperties.add(viewProperty.getName());
            }
        }
        return embeddableProperties;
    }

    /**
     * Picks many-to-many attributes and one-to-many compositions; a plain one-to-many association
     * is left out. Attributes are found with findAttribute on the view's entity, and the HashSet
     * result has no defined order.
     */
    private Set<String> collectCollectionAttributeNames(View view) {
        Set<String> viewAttributes = new HashSet<>();
        List<ViewProperty> viewProperties = sortedProperties(view);
        ClassMetadata masterEntity = view.getEntity();
        for (ViewProperty property : viewProperties) {
            String pName = property.getName();
            if (StringUtils.isBlank(pName)) {
                continue;
            }
            MetaPropertyInfo metaProperty = masterEntity.findAttribute(pName);
            if (metaProperty != null
                    && (metaProperty.getCardinality() == Cardinality.MANY_TO_MANY
                    || (metaProperty.getCardinality() == Cardinality.ONE_TO_MANY
                    && metaProperty.getMappingType() == PropertyKind.COMPOSITION))) {
                viewAttributes.add(metaProperty.getName());
            }
        }
        return viewAttributes;
    }


    /**
     * Renders one collection table per attribute name, keyed by that name. The map keeps the
     * iteration order of the incoming set, not view order.
     */
    protected Map<String, String> buildCollectionTables(Set<String> collectionProperties, View view) {
        Map<String, String> result = new LinkedHashMap<>();
        ClassMetadata actualEntity = view.getEntity();
        for (String pName : collectionProperties) {
            // The property may come from a parent view; when it is not found, or the attribute is
            // not found on the entity chain, the name is skipped.
            ViewProperty property = view.findPropertyInHierarchy(pName);
            MetaPropertyInfo metaProperty = null;
            String ownerEntityName = null;
            ClassMetadata currentEntity = actualEntity;
            // Climbs the entity's parent chain with findOwnAttribute to find the class that
            // declares the attribute. For example, if Order extends Document and Document declares
            // lines, the loop checks Order, then Document, and records Document's class name.
            while (currentEntity != null && metaProperty == null) {
                metaProperty = currentEntity.findOwnAttribute(pName);
                if (metaProperty != null) {
                    ownerEntityName = currentEntity.getClassName();
                }
                currentEntity = currentEntity.getParent();
            }
            if (metaProperty == null || property == null) {
                continue;
            }
            // Table columns are the sorted property names of the nested view, then the explicit
            // sub-property names. The LinkedHashSet keeps the first position of a repeated name.
            Set<String> embeddables = new LinkedHashSet<>();
            if (property.getView() != null) {
                for (ViewProperty viewProperty : sortedProperties(property.getView())) {
                    embeddables.add(viewProperty.getName());
                }
            }
            for (ViewProperty viewProperty : property.getSubProperties()) {
                embeddables.add(viewProperty.getName());
            }
            Map<String, Object> params = buildCollectionTableParams(actualEntity, pName, metaProperty, ownerEntityName,
                    embeddables);
            String collectionTableXml = templateEngine.renderResource("sd/collectionAttributeTable.xml",
                    params);
            result.put(pName, collectionTableXml);
        }
        return result;
    }

    /**
     * The group box, the 200px table height and the non-dialog open type are fixed. Cardinality is
     * passed as two booleans, both false for any value other than the two checked.
     */
    protected Map<String, Object> buildCollectionTableParams(ClassMetadata entity, String pName,
                                                             MetaPropertyInfo metaProperty,
                                                             String ownerEntityName,
                                                             Set<String> nestedProperties) {
        Map<String, Object> params = new HashMap<>();
        params.put("viewProperty_name", pName);
        params.put("owner", metaProperty.isOwner());
        params.put("attribute_owner_entity_className", ownerEntityName);
        params.put("entity_className", entity.getClassName());
        params.put("entity_packageName", entity.getPackageName());
        params.put("createGroupBox", true);
        params.put("tableHeight", "200px");
        params.put("openTypeDialog", false);
        params.put("cardinality_ONE_TO_MANY", metaProperty.getCardinality() == Cardinality.ONE_TO_MANY);
        params.put("cardinality_MANY_TO_MANY", metaProperty.getCardinality() == Cardinality.MANY_TO_MANY);
        params.put("columns", nestedProperties);
        return params;
    }

    /**
     * Returns the main field group XML followed by one group per secondary form, in the order the
     * forms were added.
     */
    protected String buildFieldGroupXml(View view, String columnWidth, String uncapitalizedClassName) {
        Map<String, Object> fgParams = new HashMap<>();
        fgParams.put("id", "fieldGroup");
        fgParams.put("datasource", uncapitalizedClassName + "Ds");
        // A blank or null width falls back to 200px; secondary groups use the same rule.
        fgParams.put("columnWidth", StringUtils.isBlank(columnWidth) ? "200px" : columnWidth);

        List<FieldGroupSpec> secondaryForms = new ArrayList<>();

        // This call fills secondaryForms as a side effect, so it must run before the loop that
        // renders them.
        Map<String, Map<String, String>> fieldGroupFields = buildFieldGroupFields(view, secondaryForms);
        fgParams.put("fields", fieldGroupFields);
        StringBuilder secondaryFormsBuilder = new StringBuilder();
        String primaryFieldGroup = templateEngine.renderResource("sd/fieldGroup.xml",
                fgParams);
        secondaryFormsBuilder.append(primaryFieldGroup);

        for (FieldGroupSpec spec : secondaryForms) {
            Map<String, Object> secondaryFgParams = new HashMap<>();
            secondaryFgParams.put("id", spec.fieldGroupId);
            secondaryFgParams.put("datasource", spec.datasource);
            secondaryFgParams.put("columnWidth", StringUtils.isBlank(columnWidth) ? "200px" : columnWidth);
            secondaryFgParams.put("fields", spec.fields);
            String secondaryFieldGroup = templateEngine.renderResource("sd/fieldGroup.xml",
                    secondaryFgParams);
            secondaryFormsBuilder.append(secondaryFieldGroup);
        }

        return secondaryFormsBuilder.toString();
    }


    /**
     * Inherited attribute names come before the entity's own. This list is the reference order for
     * every NameOrderComparator sort in this class.
     */
    private List<String> collectAttributeNames(ClassMetadata entity) {
        List<String> attributes = entity.getInheritedAttributes().stream().map(Property::getName).collect(Collectors.toList());
        attributes.addAll(entity.getAttributes().stream().map(Property::getName).collect(Collectors.toList()));
        return attributes;
    }

    /**
     * Builds the main field map in sorted view order. An attribute becomes a field unless it is
     * system, system-level, embedded, to-many or a byte array. Embeddable properties also
     * contribute their sub-fields, either to this map or to a secondary form added to
     * secondaryForms.
     */
    protected Map<String, Map<String, String>> buildFieldGroupFields(View view, List<FieldGroupSpec> secondaryForms) {
        Map<String, Map<String, String>> fields = new LinkedHashMap<>();
        List<ViewProperty> viewProperties = sortedProperties(view);
        for (ViewProperty viewProperty : viewProperties) {
            MetaPropertyInfo metaProperty = view.getEntity().findAttribute(viewProperty.getName());
            if (metaProperty == null) {
                continue;
            }
            if (!metaProperty.isSystem() && !metaProperty.isSystemLevel() && !metaProperty.isEmbedded() &&
                    (metaProperty.getCardinality() == null || !metaProperty.getCardinality().isMany()) &&
                    metaProperty.getType() != DataType.ByteArray) {
                Map<String, String> props = new LinkedHashMap<>();
                // A String attribute with no length gets rows set to 5; every other field gets an
                // empty attribute map.
                if (metaProperty.getType() == DataType.String && Strings.isNullOrEmpty(metaProperty.getLength())) {
                    props.put("rows", "5");
                }
                fields.put(metaProperty.getName(), props);
            }
            if (viewProperty.getEntity() != null && viewProperty.getEntity().isEmbeddable()) {
                Set<ViewProperty> embeddablesCandidates = new LinkedHashSet<>();
                if (viewProperty.getView() != null) {
                    embeddablesCandidates.addAll(viewProperty.getView().getProperties());
                }
                embeddablesCandidates.addAll(viewProperty.getSubProperties());
                Map<String, Map<String, String>> embeddedFieldGroup = buildEmbeddedFieldGroup(viewProperty,
                        embeddablesCandidates);
                // Only the first embedded field name is checked against the main map. If it is
                // new, all embedded fields join the main group, each keeping its own datasource
                // entry. For example, address with city, on an entity without a city field, adds
                // city with datasource addressDs.
                if (!embeddedFieldGroup.isEmpty() && !fields.containsKey(embeddedFieldGroup.keySet().iterator().next())) {
                    fields.putAll(embeddedFieldGroup);
                } else if (!embeddedFieldGroup.isEmpty()) {
                    Map.Entry<String, Map<String, String>> firstEntry = embeddedFieldGroup.entrySet().iterator().next();
                    FieldGroupSpec spec = new FieldGroupSpec();
                    spec.datasource = firstEntry.getValue().get("datasource");
                    spec.fieldGroupId = viewProperty.getName() + "FieldGroup";
                    Map<String, Map<String, String>> embeddGroupCopy = new LinkedHashMap<>();
                    for (Map.Entry<String, Map<String, String>> entry : embeddedFieldGroup.entrySet()) {
                        entry.getValue().remove("datasource");
                        embeddGroupCopy.put(entry.getKey(), entry.getValue());
                    }
                    spec.fields = embeddGroupCopy;
                    secondaryForms.add(spec);
                }
            }
        }
        return fields;
    }

    /**
     * Merges properties across the parent chain, then orders them by the entity's
     * inherited-then-own attribute names.
     */
    protected List<ViewProperty> sortedProperties(View view) {
        List<ViewProperty> viewProperties = mergeProperties(view);
        List<String> sortedAttributes = collectAttributeNames(view.getEntity());
        Collections.sort(viewProperties, new NameOrderComparator(sortedAttributes));
        return viewProperties;
    }

    /**
     * Recurses to the root view first, so parent properties come before child ones. A child
     * property with a name already present is merged with the existing one instead of added twice.
     */
    protected List<ViewProperty> mergeProperties(View view) {
        List<ViewProperty> result = new ArrayList<>();
        if (view.getParent() != null) {
            result.addAll(mergeProperties(view.getParent()));
        }

        for (ViewProperty viewProperty : view.getProperties()) {
            String name = viewProperty.getName();
            ViewProperty existingPropery = result.stream()
                    .filter(p -> name.equals(p.getName()))
                    .findFirst().orElse(null);
            if (existingPropery == null) {
                result.add(viewProperty);
            } else {
                // The merged copy unites the sub-properties, existing first and re-sorted when the
                // child's entity is known. It prefers the child's entity, fetch type and view when
                // they are set, and ORs the lazy and class flags. The original ViewProperty
                // objects stay unchanged.
                ViewProperty copy = new ViewProperty(viewProperty.getName(), viewProperty.getPath());
                copy.getSubProperties().addAll(existingPropery.getSubProperties());
                copy.getSubProperties().addAll(viewProperty.getSubProperties());
                ClassMetadata entity = viewProperty.getEntity();
                if (entity != null) {
                    List<String> sortedAttributes = collectAttributeNames(entity);
                    Collections.sort(copy.getSubProperties(), new NameOrderComparator(sortedAttributes));
                }
                copy.setEntity(entity != null ? entity : existingPropery.getEntity());
                copy.setFetchType(viewProperty.getFetchType() != null
                        ? viewProperty.getFetchType() : existingPropery.getFetchType());
                copy.setLazy(viewProperty.isLazy() || existingPropery.isLazy());
                copy.setView(viewProperty.getView() != null
                        ? viewProperty.getView() : existingPropery.getView());
                copy.setClass(viewProperty.isClass() || existingPropery.isClass());

                // The merged copy moves to the end of the list; sortedProperties restores
                // attribute order afterwards.
                result.remove(existingPropery);
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * Builds sub-fields for one embeddable property, looked up on its entity in candidate order.
     * System, system-level, embedded and to-many sub-attributes are skipped. Each field carries a
     * datasource entry of the property name plus Ds, and a String field with no length also gets
     * rows 5.
     */
    protected Map<String, Map<String, String>> buildEmbeddedFieldGroup(ViewProperty viewProperty,
                                                                       Collection<ViewProperty> embeddables) {
        Map<String, Map<String, String>> fields = new LinkedHashMap<>();
        for (ViewProperty element : embeddables) {
            MetaPropertyInfo metaProperty = viewProperty.getEntity().findAttribute(element.getName());
            if (metaProperty == null) {
                continue;
            }
            if (!metaProperty.isSystem() && !metaProperty.isSystemLevel() && !metaProperty.isEmbedded() &&
                    (metaProperty.getCardinality() == null || !metaProperty.getCardinality().isMany())) {
                Map<String, String> props = new LinkedHashMap<>();
                props.put("datasource", viewProperty.getName() + "Ds");
                if (metaProperty.getType() == DataType.String && Strings.isNullOrEmpty(metaProperty.getLength())) {
                    props.put("rows", "5");
                }

                fields.put(metaProperty.getName(), props);
            }
        }
        return fields;
    }

    /**
     * Lowercases every uppercase letter and adds a dash at word boundaries. SalesOrder gives
     * sales-order, HTMLPage gives html-page, FileIO gives file-io, and My_Order gives my_order.
     */
    public static String toDashedName(ClassMetadata entity) {
        String name = entity.getClassName();
        char[] chars = name.toCharArray();
        int count = chars.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char ch = chars[i];
            if (Character.isUpperCase(ch)) {
                appendDashIfWordBoundary(chars, count, sb, i);
                sb.append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * No dash goes before the first character or after an underscore. Otherwise a dash is added
     * when the previous character is lowercase, or when the next character is lowercase and this
     * is not the last character. In HTMLPage this puts a dash before P only.
     */
    protected static void appendDashIfWordBoundary(char[] chars, int count, StringBuilder sb, int i) {
        if (i == 0) { // first
            return;
        }
        char previous = chars[i - 1];
        if (previous == '_') {
            return;
        }
        if (Character.isLowerCase(previous) || (i != count - 1 && Character.isLowerCase(chars[i + 1]))) {
            sb.append("-");
        }
    }
}
