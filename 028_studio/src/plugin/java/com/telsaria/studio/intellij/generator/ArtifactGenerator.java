/*
 * Builds text artifacts for one JPA entity class read through IntelliJ PSI: a create-table DDL
 * script with foreign keys and indexes, view XML, editor and browser screen XML filled from file
 * templates, a messages properties body, and entity-log insert scripts. The constructor captures
 * the entity class, package name, plugin config and platform version, and each public generate
 * method then works on its own by reading annotations on the class and its fields. Field lists
 * come from the hierarchy walk in getFieldsFromClassHierarchy. The DDL path runs appendField into
 * appendJoinColumn, appendEmbedded or appendColumn, which write into one StringBuilder and two
 * side lists. viewPath is the only field that changes after construction, and only during the
 * recursive getView.
 */
package com.telsaria.studio.intellij.generator;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.component.ProjectPlugin;
import com.telsaria.studio.intellij.config.PluginConfig;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArtifactGenerator {

    private static final String CREATE_TABLE = "----- #TABLENAME creation -----\n" +
            "create table #TABLENAME (\n";

    /**
     * Editor field tag for a reference attribute; generateEdit fills #FIELDNAME with the field
     * name and #DSNAME with the collection datasource id built for the field's type.
     */
    static final String REFERENCE_FIELD = "<field id =\"#FIELDNAME\" optionsDatasource=\"#DSNAME\"/>";
    static final String SIMPLE_FIELD = "<field id =\"#FIELDNAME\"/>";

    /**
     * Insert for the logged-entity row; #CLASSID is a fresh random UUID per generateLoggingScript
     * call, and every attribute row written by SEC_LOGGED_ATTR_SCRIPT points back to it.
     */
    static final String SEC_LOGGED_ENTITY_SCRIPT =
            "\n" +
            "----- Entity log creation for #CLASSNAME -----\n" +
            "insert into SEC_LOGGED_ENTITY (ID, CREATE_TS, NAME, AUTO, MANUAL)\n" +
            "values ('#CLASSID', current_timestamp, '#FULLCLASSNAME', true, true)^ \n" +
            "\n";

    static final String SEC_LOGGED_ATTR_SCRIPT =
            "insert into SEC_LOGGED_ATTR (ID, CREATE_TS, ENTITY_ID, NAME)\n" +
            "values ('#ID', current_timestamp, '#CLASSID', '#FIELD')^ \n" +
            "\n";

    /**
     * Entity class that every generate method reads; it is set once by the constructor.
     */
    private PsiClass clazz;
    private String packagePath;
    private String packageName;
    private final String entityName;
    private PluginConfig config;
    private PlatformVersion platformVersion;
    /**
     * Qualified names of the classes whose views getView is currently expanding, so a reference
     * cycle between entities stops instead of recursing forever.
     */
    private final Set<String> viewPath = new HashSet<>();

    private static final String DEFAULT_BROWSER_CONTROLLER = "com.telsaria.cuba.gui.components.BasicBrowser";
    private static final String DEFAULT_EDITOR_CONTROLLER = "com.telsaria.cuba.gui.components.BasicEditor";

    /**
     * Four-space indent placed before each column line inside the create-table body.
     */
    private static final String SPACE = "    ";

    private String getDDLType(PsiField field, @NotNull PsiAnnotation columnAnnotation) {
        String fieldType = field.getType().getPresentableText();
        String type = getType(fieldType, field, columnAnnotation);

        PsiAnnotation idAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.Id");

        if (isNotNullField(columnAnnotation) || idAnnotation != null) {
            type += " not null";
        }
        return type;
    }

    /**
     * Compares the raw source text of the nullable attribute, so only the literal false counts; an
     * absent attribute or any other expression leaves the column nullable.
     */
    private boolean isNotNullField(PsiAnnotation columnAnnotation) {
        PsiAnnotationMemberValue nullable = columnAnnotation.findAttributeValue("nullable");
        if (nullable != null) {
            return "false".equals(nullable.getText());
        }
        return false;
    }

    /**
     * Matches on the simple presentable type name only, so wrapper types such as Integer map but
     * primitives such as int or long fall through to "unknown", as does any type not listed here.
     */
    private String getType(String fieldType, PsiField field, PsiAnnotation member_value) {
        if (Integer.class.getSimpleName().equals(fieldType)) {
            return "integer";
        }

        if (Long.class.getSimpleName().equals(fieldType)) {
            return "bigint";
        }

        if (Date.class.getSimpleName().equals(fieldType)) {
            return getDateSqlType(field);
        }

        if (String.class.getSimpleName().equals(fieldType)) {
            return getStringSqlType(member_value);
        }

        if (BigDecimal.class.getSimpleName().equals(fieldType)) {
            return getBigDecimalSqlType(member_value);
        }

        if (Double.class.getSimpleName().equals(fieldType)) {
            return "double precision";
        }

        if (Boolean.class.getSimpleName().equals(fieldType)) {
            return "boolean";
        }

        if (UUID.class.getSimpleName().equals(fieldType)) {
            return "uuid";
        }

        if ("byte[]".equals(fieldType)) {
            return "bytea";
        }

        return "unknown";
    }

    /**
     * Unparseable or missing precision and scale both stay 0, and only when both are 0 is a bare
     * decimal produced; precision 19 with scale 2 gives decimal(19,2), and precision 10 with no
     * scale gives decimal(10,0).
     */
    private String getBigDecimalSqlType(PsiAnnotation member_value) {
        int precision = 0, scale = 0;

        String precisionStr = MetadataUtil.getAttributeValue(member_value, "precision");
        if (precisionStr != null) {
            try {
                precision = Integer.parseInt(precisionStr);
            } catch (NumberFormatException e) {
            }
        }

        String scaleStr = MetadataUtil.getAttributeValue(member_value, "scale");
        if (scaleStr != null) {
            try {
                scale = Integer.parseInt(scaleStr);
            } catch (NumberFormatException e) {
            }
        }

        if (precision == 0 && scale == 0) {
            return "decimal";
        } else {
            return String.format("decimal(%d,%d)", precision, scale);
        }
    }

    /**
     * Uses findDeclaredAttributeValue so only a length written in the source counts: no length
     * gives varchar(255), length 0 gives text, and length 50 gives varchar(50).
     */
    private String getStringSqlType(PsiAnnotation member_value) {
        String result;
        if (member_value.findDeclaredAttributeValue("length") == null) {
            result = "varchar(255)";
        } else {
            String length = MetadataUtil.getAttributeValue(member_value, "length");
            if ("0".equals(length)) {
                result = "text";
            } else {
                result = "varchar(" + length + ")";
            }
        }
        return result;
    }

    private String getDateSqlType(PsiField field) {
        String result;
        result = "timestamp";
        PsiAnnotation temporalAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.Temporal");
        if (temporalAnnotation != null) {
            PsiAnnotationMemberValue temporalValue = temporalAnnotation.findAttributeValue("value");
            String date = "TemporalType.DATE";
            String time = "TemporalType.TIME";

            if (temporalValue != null) {
                if (date.equals(temporalValue.getText())) {
                    result = "date";
                } else if (time.equals(temporalValue.getText())) {
                    result = "time";
                }
            }
        }
        return result;
    }

    private String getNameFieldFromAnnotation(PsiAnnotation annotation) {
        if (annotation != null)
            return MetadataUtil.getAttributeValue(annotation, "name");
        return null;
    }

    public String generateTableScript() {
        PsiAnnotation tableAnnotation = getTableAnnotation(clazz);
        if (tableAnnotation == null) {
            return null;
        }

        String tableName = getNameFieldFromAnnotation(tableAnnotation);

        StringBuilder sb = new StringBuilder();
        sb.append(CREATE_TABLE.replace("#TABLENAME", tableName));

        List<String> fKeys = new ArrayList<>();
        List<String> indexes = new ArrayList<>();

        // Find all fields including inherited. JPA supports both mapping superclass and extending entity.
        List<PsiField> fields = getFieldsFromClassHierarchy(clazz, true, false);

        String primaryKeyColumn = null;

        // Joined-inheritance subclass: the key column named by @PrimaryKeyJoinColumn is written
        // first as uuid. A foreign key to the nearest superclass @Table is added only when such a
        // table is found.
        PsiAnnotation pkJoinAnnotation = AnnotationUtil.findAnnotation(clazz, "javax.persistence.PrimaryKeyJoinColumn");
        if (pkJoinAnnotation != null) {
            PsiAnnotationMemberValue name = pkJoinAnnotation.findAttributeValue("name");
            PsiAnnotationMemberValue referencedColumnName = pkJoinAnnotation.findAttributeValue("referencedColumnName");
            String columnName = MetadataUtil.getValue(name);
            String refColumnName = MetadataUtil.getValue(referencedColumnName);

            PsiAnnotation refTableAnnotation = AnnotationUtil.findAnnotationInHierarchy(clazz.getSuperClass(), Collections.singleton("javax.persistence.Table"), false);
            if (refTableAnnotation != null) {
                String referencedTableName = getNameFieldFromAnnotation(refTableAnnotation);

                String fkConstraint = String.format("alter table %s add constraint FK_%s_TO_%s \n" +
                                "foreign key (%s) references %s(%s)^\n\n",
                        tableName, tableName, referencedTableName, columnName, referencedTableName, refColumnName);
                fKeys.add(fkConstraint);
            }

            sb.append(SPACE).append(columnName).append(" uuid,\n");
            // Remembered as the key column; a field with both @Id and @Column found later in the
            // loop replaces it.
            primaryKeyColumn = columnName;
        }

        for (PsiField field : fields) {
            // Field kind decides the output: @JoinColumn wins over @Embedded, which wins over
            // @Column, and fields with none of these write nothing.
            appendField(field, sb, tableName, indexes, fKeys);

            PsiAnnotation idAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.Id");
            PsiAnnotation columnAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.Column");

            if (idAnnotation != null && columnAnnotation != null) {
                // The last matching field wins when several carry both @Id and @Column.
                primaryKeyColumn = getNameFieldFromAnnotation(columnAnnotation);
            }
        }

        // discriminator column
        if (isCompositeInheritance(clazz)) {
            PsiAnnotation dtAnnotation = AnnotationUtil.findAnnotation(clazz, "javax.persistence.DiscriminatorColumn");
            if (dtAnnotation != null) {
                PsiAnnotationMemberValue name = dtAnnotation.findAttributeValue("name");
                PsiAnnotationMemberValue discriminatorType = dtAnnotation.findAttributeValue("discriminatorType");

                String columnName = MetadataUtil.getValue(name);
                String discriminatorTypeStr = discriminatorType != null ? MetadataUtil.getValue(discriminatorType) : "STRING";
                String dbType;
                if (discriminatorTypeStr.equals("DiscriminatorType.CHAR"))
                    dbType = "varchar(1)";
                else if (discriminatorTypeStr.equals("DiscriminatorType.INTEGER"))
                    dbType = "integer";
                else // STRING
                    dbType = "varchar(255)";

                if (name != null) {
                    sb.append(SPACE).append(columnName).append(" ").append(dbType).append(",\n");
                }
            }
        }

        // Closes the table body after the last column line, which always ends with a comma, so the
        // primary key clause must stay last inside the parentheses.
        sb.append(SPACE).append("primary key (").append(primaryKeyColumn).append(")\n)^\n\n");

        // The statements gathered in fKeys are always written after the table; those gathered in
        // indexes are written only when generateForeignKeyIndices is enabled in the plugin config.
        for (String fk : fKeys) {
            sb.append(fk);
        }

        if (config.generateForeignKeyIndices) {
            for (String index : indexes) {
                sb.append(index);
            }
        }

        return sb.toString();
    }

    /**
     * Dispatches one field to the writer for its mapping kind; appendEmbedded calls back into it
     * for nested fields, so embedded types inside embedded types expand recursively.
     */
    private void appendField(PsiField field, StringBuilder sb, String tableName, List<String> fKeys,
                             List<String> indexes) {
        PsiAnnotation joinAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.JoinColumn");
        PsiAnnotation embeddedAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.Embedded");
        PsiAnnotation columnAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.Column");

        if (joinAnnotation != null) {
            appendJoinColumn(field, sb, tableName, fKeys, indexes, joinAnnotation);
        } else if (embeddedAnnotation != null) {
            appendEmbedded(field, sb, tableName, fKeys, indexes);
        } else if (columnAnnotation != null) {
            appendColumn(field, sb, tableName, columnAnnotation, indexes);
        }
    }

    private void appendEmbedded(PsiField field, StringBuilder sb, String tableName, List<String> fKeys, List<String> indexes) {
        PsiClass psiClass = PsiUtil.resolveClassInClassTypeOnly(field.getType());
        if (psiClass != null) {

            Map<String, PsiAnnotation> columnOverrides = MetadataUtil.collectColumnOverrides(field);
            Map<String, PsiAnnotation> referenceOverrides = MetadataUtil.collectAssociationOverrides(field);

            List<PsiField> embeddedFields = getFieldsFromClassHierarchy(psiClass, true, false);
            for (PsiField embeddedField : embeddedFields) {
                String fieldName = embeddedField.getName();
                if (columnOverrides.containsKey(fieldName)) {
                    appendColumn(embeddedField, sb, tableName, columnOverrides.get(fieldName), indexes);
                } else if (referenceOverrides.containsKey(fieldName)) {
                    appendJoinColumn(embeddedField, sb, tableName, fKeys, indexes, referenceOverrides.get(fieldName));
                } else {
                    appendField(embeddedField, sb, tableName, fKeys, indexes);
                }
            }
        }
    }

    private void appendJoinColumn(PsiField field, StringBuilder sb, String thisTableName, List<String> fKeys,
                                  List<String> indexes, PsiAnnotation joinAnnotation) {
        PsiType type = field.getType();

        // Only fields whose type resolves to a class produce a column; the column is always uuid
        // and gets " not null" when the join column says nullable = false.
        PsiClass referencedClass = PsiUtil.resolveClassInClassTypeOnly(type);
        if (referencedClass != null) {
            PsiAnnotation referencedTableAnn = getTableAnnotation(referencedClass);

            String referencedColumnName = getNameFieldFromAnnotation(joinAnnotation);

            String dbType = "uuid";
            if (isNotNullField(joinAnnotation)) dbType += " not null";

            sb.append(SPACE).append(String.format("%s %s,\n", referencedColumnName, dbType));

            // Constraint and index are built only when the referenced class has a table, directly
            // or through @Extends; the constraint always targets that table's ID column. For table
            // SALES_ORDER and field customer the index is SALES_ORDER_CUSTOMER_idx.
            if (referencedTableAnn != null) {
                String referencedTableName = getNameFieldFromAnnotation(referencedTableAnn);

                String fkConstraint = String.format("alter table %s add constraint FK_%s_TO_%s\n" +
                        "foreign key (%s) references %s(ID)^\n\n", thisTableName, thisTableName, referencedTableName,
                        referencedColumnName, referencedTableName);

                String fieldName = field.getName().toUpperCase();
                String indexName = thisTableName + "_" + fieldName + "_idx";
                fKeys.add("create index " + indexName + " on " + thisTableName + " (" + referencedColumnName + ")" + "^\n\n");

                indexes.add(fkConstraint);
            }

            // A unique index is added only when unique is declared in the source and its value
            // reads exactly true.
            if (joinAnnotation.findDeclaredAttributeValue("unique") != null) {
                if ("true".equals(MetadataUtil.getAttributeValue(joinAnnotation, "unique"))) {
                    indexes.add(createUniqueIndexDDL(field, thisTableName, referencedColumnName));
                }
            }
        }
    }

    private PsiAnnotation getTableAnnotation(PsiClass persistentClass) {
        PsiAnnotation referencedTableAnn = AnnotationUtil.findAnnotation(
                persistentClass, "javax.persistence.Table");

        if (referencedTableAnn == null) {
            PsiAnnotation extendsAnn = AnnotationUtil.findAnnotation(persistentClass,
                    "com.telsaria.cuba.core.entity.annotation.Extends");

            if (extendsAnn != null) {
                PsiClass referencedClass = MetadataUtil.getReferencedClass(extendsAnn, "value");
                if (referencedClass != null) {
                    referencedTableAnn = AnnotationUtil.findAnnotation(referencedClass, "javax.persistence.Table");
                }
            }
        }
        return referencedTableAnn;
    }

    /**
     * Index name is IDX_ plus the table and column; when the generated entity is soft-deleted, the
     * index gets a where DELETE_TS is null clause. For table ORDER and column CODE this gives
     * create unique index IDX_ORDER_CODE on ORDER(CODE) where DELETE_TS is null.
     */
    private String createUniqueIndexDDL(PsiField field, String tableName, String columnName) {
        String deleteTsClause = "";
        if (isSoftDelete(clazz)) {
            deleteTsClause = " where DELETE_TS is null";
        }
        String indexName = "IDX_" + tableName + "_" + columnName;
        return String.format("create unique index %s on %s(%s)%s^\n\n", indexName, tableName, columnName, deleteTsClause);
    }

    /**
     * Walks the superclass chain and checks only the interfaces each class lists directly, by
     * qualified name; an interface that merely extends SoftDelete is not matched.
     */
    private boolean isSoftDelete(PsiClass psiClass) {
        for (PsiClass aInterface : psiClass.getInterfaces()) {
            if ("com.telsaria.cuba.core.entity.SoftDelete".equals(aInterface.getQualifiedName()))
                return true;
        }

        if (psiClass.getSuperClass() != null) return isSoftDelete(psiClass.getSuperClass());
        return false;
    }

    /**
     * Writes one column line as name, type and optional not null, ending with a comma. A unique
     * index is queued only when unique is declared in the source and reads true.
     */
    private void appendColumn(PsiField field, StringBuilder sb, String thisTableName, PsiAnnotation columnAnnotation,
                              List<String> indexes) {
        sb.append(SPACE).append(getNameFieldFromAnnotation(columnAnnotation));

        sb.append(" ").append(getDDLType(field, columnAnnotation));

        sb.append(",\n");
        if (columnAnnotation.findDeclaredAttributeValue("unique") != null) {
            if ("true".equals(MetadataUtil.getAttributeValue(columnAnnotation, "unique"))) {
                indexes.add(createUniqueIndexDDL(field, thisTableName, getNameFieldFromAnnotation(columnAnnotation)));
            }
        }
    }

    /**
     * Returns fields in declaration order with the topmost collected ancestor's fields first and
     * the class's own fields last.
     */
    private List<PsiField> getFieldsFromClassHierarchy(@NotNull PsiClass _class, boolean collectId, boolean includeComposite) {
        List<PsiField> fields = new LinkedList<>();
        collectFields(_class, collectId, includeComposite, fields);
        return fields;
    }

    /**
     * Stops at a null superclass, and when collectId is false it also stops at StandardEntity or
     * BaseUuidEntity. When includeComposite is true it always returns an empty list, so callers
     * passing true get only the starting class's own fields. Otherwise it climbs until it reaches
     * a class with JOINED inheritance, whose fields live in their own table.
     */
    private List<PsiField> getFieldsFromParents(@Nullable PsiClass _class,
                                                boolean collectId,
                                                boolean includeComposite) {
        List<PsiField> fields = new LinkedList<>();

        if (_class == null) return fields;

        if (!collectId && isStandardCubaHierarchyClass(_class)) {
            return fields;
        }

        if (!includeComposite && !isCompositeInheritance(_class)) {
            collectFields(_class, collectId, false, fields);
        }
        return fields;
    }

    /**
     * Recurses through getFieldsFromParents first so that inherited fields precede the class's own
     * fields in the shared list.
     */
    private void collectFields(PsiClass _class, boolean collectId, boolean includeComposite, List<PsiField> fields) {
        PsiClass superClass = _class.getSuperClass();
        List<PsiField> parentFields = getFieldsFromParents(superClass, collectId, includeComposite);
        fields.addAll(parentFields);
        fields.addAll(getFieldsFromClass(_class));
    }

    private boolean isCompositeInheritance(PsiClass _class) {
        PsiAnnotation inheritanceAnn = AnnotationUtil.findAnnotation(_class, "javax.persistence.Inheritance");
        if (inheritanceAnn != null) {
            PsiAnnotationMemberValue strategy = inheritanceAnn.findAttributeValue("strategy");
            if (strategy != null) {
                String strategyStr = strategy.getText();
                if (strategyStr != null && strategyStr.contains("JOINED")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps non-static fields only; a field whose modifier list is null is also left out.
     */
    private List<PsiField> getFieldsFromClass(PsiClass _class) {
        List<PsiField> result = new LinkedList<>();
        for (PsiField field : _class.getFields()) {

            PsiModifierList modifierList = field.getModifierList();
            if (modifierList != null
                    && !modifierList.hasModifierProperty(PsiModifier.STATIC)) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Matches the two base entity classes by qualified name; their fields are skipped when
     * collectId is false.
     */
    private boolean isStandardCubaHierarchyClass(PsiClass _class) {
        String className = _class.getQualifiedName();
        return "com.telsaria.cuba.core.entity.StandardEntity".equals(className) ||
                "com.telsaria.cuba.core.entity.BaseUuidEntity".equals(className);
    }

    /**
     * Wraps the recursively built views in one views root element; the namespace URI is fixed and
     * does not follow the platform version.
     */
    public String generateViews() {
        String viewsTemplate = "<views xmlns=\"http://schemas.telsaria.com/cuba/3.3/view.xsd\"> \n";

        StringBuilder fullView = new StringBuilder();
        viewsTemplate += getView(clazz);
        fullView.append(viewsTemplate);

        return fullView.append("</views>").toString();
    }

    private String getView(PsiClass _class) {
        Set<String> referenceClasses = new HashSet<>();
        String className = _class.getName();
        if (className == null) {
            throw new IllegalStateException("Class shouldn't be null");
        }
        // Added before recursing and removed at the end, so a cycle such as Order to Customer to
        // Order stops, while a class reached again on a separate branch still gets its own view.
        viewPath.add(_class.getQualifiedName());

        String viewTemplate = "<view entity=\"#ENTITY_NAME\" name=\"#VIEW_NAME\"> \n"
                .replace("#ENTITY_NAME", MetadataUtil.getEntityName(_class))
                .replace("#VIEW_NAME", className + ".edit");

        List<PsiField> fields = getFieldsFromClassHierarchy(_class, false, true);
        StringBuilder propertyVL = new StringBuilder();
        List<String> innerViews = new ArrayList<>();

        for (PsiField field : fields) {
            String fieldName = field.getName();
            PsiAnnotation joinColumn = AnnotationUtil.findAnnotation(field, "javax.persistence.JoinColumn");
            if (joinColumn != null) {
                PsiClass returningClass = PsiUtil.resolveClassInClassTypeOnly(field.getType());
                // The reference set is keyed by simple class name, so a second reference field to
                // the same entity type adds no property line.
                if (returningClass != null
                        && AnnotationUtil.findAnnotation(returningClass, "javax.persistence.Entity") != null &&
                        !referenceClasses.contains(returningClass.getName())) {

                    referenceClasses.add(returningClass.getName());

                    propertyVL.append("     <property name=\"#FIELDNAME\" view=\"_local\"/>\n"
                            .replace("#FIELDNAME", fieldName));

                    // No nested view is made for a self-reference with the same simple name or for
                    // a class already being expanded higher up.
                    if (!className.equalsIgnoreCase(returningClass.getName())
                            && !viewPath.contains(returningClass.getQualifiedName()))
                        innerViews.add(getView(returningClass));
                }
            } else if (AnnotationUtil.findAnnotation(field, "javax.persistence.Column") != null) {
                propertyVL.append("        <property name=\"#FIELDNAME\"/>\n"
                        .replace("#FIELDNAME", fieldName));
            }
        }

        viewTemplate += propertyVL + "</view> \n";

        for (String innerView : innerViews) {
            viewTemplate += innerView;
        }
        viewPath.remove(_class.getQualifiedName());
        return viewTemplate;
    }

    /**
     * Builds editor screen XML from the Editor (4.0).xml J2EE file template. Field tags fill #ROWS
     * and one collection datasource per reference field fills #COLLECTIONDATASOURCES. The entity's
     * own datasource id is its decapitalized simple name plus Ds, for example customerDs.
     */
    public String generateEdit() {
        StringBuilder sb = new StringBuilder();

        final List<PsiField> fields = getFieldsFromClassHierarchy(clazz, false, true);

        StringBuffer collectionDs = new StringBuffer();

        for (PsiField field : fields) {
            PsiAnnotation joinColumn = AnnotationUtil.findAnnotation(field, "javax.persistence.JoinColumn");

            String fieldName = field.getName();
            // Double quotes are stripped so the name cannot break the id attribute in the field
            // tag.
            fieldName = fieldName != null ? fieldName.replaceAll("\"", "") : "";

            String fieldTypeName = field.getType().getPresentableText();

            if (joinColumn != null) {

                // The datasource id comes from the field's type name, not the field name; a field
                // of type Customer gets customerDs whatever the field is called.
                String id = NamingUtil.decapitalFirst(fieldTypeName);
                String dsName = id + "Ds";

                String dsAttributeValue = "<collectionDatasource id=\"#DSNAME\" class=\"#FIELDCLASS\" view=\"_minimal\"/>\n";
                dsAttributeValue = dsAttributeValue.replace("#DSNAME", dsName)
                        .replace("#FIELDCLASS", field.getType().getCanonicalText());

                collectionDs.append(dsAttributeValue);

                sb.append(REFERENCE_FIELD.replace("#FIELDNAME", fieldName)
                        .replace("#DSNAME", dsName));

            } else if (AnnotationUtil.findAnnotation(field, "javax.persistence.Column") != null) {
                sb.append(SIMPLE_FIELD.replace("#FIELDNAME", fieldName));
            }
        }

        String id = NamingUtil.decapitalFirst(clazz.getName());
        String dsName = id + "Ds";

        // Any #DATASOURCE or #CLASSNAME text already inside the row markup is replaced here,
        // before the rows are put into the template.
        String rows = sb.toString()
                .replace("#DATASOURCE", dsName)
                .replace("#CLASSNAME", clazz.getName());

        // Placeholders are filled one after another; #FRAME_TAG becomes frame for platform 6.0.0
        // or newer and iframe for older versions.
        String template = FileTemplateManager.getInstance(clazz.getProject()).getJ2eeTemplate("Editor (4.0).xml").getText();
        String xml = template
                .replace("#XMLNS", CubaWindows.formatXsd(platformVersion.getVersion()))
                .replace("#COLLECTIONDATASOURCES", collectionDs)
                .replace("#DATASOURCE", dsName)
                .replace("#DECAPCLASSNAME", id)
                .replace("#PACKAGENAME", packageName)
                .replace("#ROWS", rows)
                .replace("#FULLCLASSNAME", clazz.getQualifiedName() != null ? clazz.getQualifiedName() : "")
                .replace("#CONTROLLER_CLASS", DEFAULT_EDITOR_CONTROLLER)
                .replace("#FRAME_TAG", platformVersion.equalsOrGreater("6.0.0") ? "frame" : "iframe");
        return xml;
    }

    public String generateBrowse() {

        final List<PsiField> fields = getFieldsFromClassHierarchy(clazz, false, true);

        String columns = "";

        for (PsiField field : fields) {
            PsiAnnotation joinColumn = AnnotationUtil.findAnnotation(field, "javax.persistence.JoinColumn");
            PsiAnnotation simpleColumn = AnnotationUtil.findAnnotation(field, "javax.persistence.Column");

            String fieldName;

            if (joinColumn != null || simpleColumn != null) {
                fieldName = field.getName();
                columns += "<column id=\"#NAME\"/>"
                        .replace("#NAME", fieldName);
            }
        }

        String id = NamingUtil.decapitalFirst(clazz.getName());
        String dsName = id + "Ds";
        columns = columns
                .replace("#DATASOURCE", dsName)
                .replace("#CLASSNAME", clazz.getName());

        String template = FileTemplateManager.getInstance(clazz.getProject()).getJ2eeTemplate("Browser.xml").getText();
        String xml = template
                .replace("#XMLNS", CubaWindows.formatXsd(platformVersion.getVersion()))
                .replace("#DATASOURCE", dsName)
                .replace("#DECAPCLASSNAME", id)
                .replace("#PACKAGENAME", packageName)
                .replace("#COLUMNS", columns)
                .replace("#FULLCLASSNAME", clazz.getQualifiedName() != null ? clazz.getQualifiedName() : "")
                .replace("#ENTITYNAME", entityName)
                .replace("#CONTROLLER_CLASS", DEFAULT_BROWSER_CONTROLLER);
        return xml;
    }

    /**
     * Lists only the class's own non-static fields, with or without persistence annotations, in
     * two blocks: plain name=name pairs, then the class name line and ClassName.field entries. For
     * class Order with field number this gives number=number, Order=Order and Order.number=number.
     */
    public String generateMessages() {

        final StringBuilder properties = new StringBuilder();

        final List<PsiField> fields = getFieldsFromClass(clazz);

        for (PsiField field : fields) {
            String fieldName = field.getName();
            properties.append(fieldName).append("=").append(fieldName).append("\n");
        }

        properties.append("\n\n");

        String className = clazz.getName();
        properties.append(className).append("=").append(className).append("\n");

        for (PsiField field : fields) {
            String fieldName = field.getName();
            properties.append(className).append(".").append(fieldName).append("=").append(fieldName).append("\n");
        }

        return properties.toString();
    }

    public String generateLoggingScript() {

        final StringBuilder script = new StringBuilder();
        final String classId = UUID.randomUUID().toString();

        String logged_script = SEC_LOGGED_ENTITY_SCRIPT
                .replace("#FULLCLASSNAME", clazz.getQualifiedName() != null ? clazz.getQualifiedName() : "")
                .replace("#CLASSID", classId)
                .replace("#CLASSNAME", clazz.getName());

        script.append(logged_script);

        final List<PsiField> fields = getFieldsFromClassHierarchy(clazz, false, true);

        String fieldName;

        for (PsiField field : fields) {
            PsiAnnotation joinColumn = AnnotationUtil.findAnnotation(field, "javax.persistence.JoinColumn");
            PsiAnnotation simpleColumn = AnnotationUtil.findAnnotation(field, "javax.persistence.Column");

            if (joinColumn == null && simpleColumn == null) continue;

            fieldName = field.getName();
            String attributeId = UUID.randomUUID().toString();
            String field_script = SEC_LOGGED_ATTR_SCRIPT
                    .replace("#CLASSID", classId)
                    .replace("#FIELD", fieldName)
                    .replace("#ID", attributeId);

            script.append(field_script);
        }

        return script.toString();
    }

    /**
     * Stores the entity and package name and reads the project's plugin config and platform
     * version. packagePath turns dots into slashes behind a leading slash, so com.acme.entity
     * becomes /com/acme/entity.
     */
    public ArtifactGenerator(@NotNull final PsiClass entityClass, Project project, final String packageName) {
        clazz = entityClass;
        entityName = MetadataUtil.getEntityName(clazz);
        this.packageName = packageName;
        packagePath = "/" + packageName.replaceAll("\\.", "/");
        this.config = ProjectPlugin.getInstance(project).getConfig();
        this.platformVersion = PlatformVersion.getInstance(project);
    }
}
