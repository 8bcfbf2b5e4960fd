/*
 * Static helpers for mapping database columns to entity attributes. Per-attribute column facts are
 * read first from the attribute's additional properties and otherwise from the entity's inherited
 * system-attribute info, keyed by attribute name. Other helpers name a few system columns, compare
 * attribute types, build an Oracle drop script and turn names into Java identifiers checked
 * against the project's language level.
 */
package com.telsaria.studio.backend.dbfirst;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.backend.model.MappingEntity;
import com.intellij.lang.java.lexer.JavaLexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LanguageLevelProjectExtension;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbMappingHelper {

    private static final Pattern JAVA_IDENT_PATTERN = Pattern.compile("\\b[a-zA-z_]+[\\w\\d_]*");

    /**
     * An attribute is new when its "newColumn" property is exactly "YES", or when inherited info
     * for its name exists and is marked new.
     */
    public static boolean attributeIsNew(MappingEntity entity, EntityAttribute attribute) {
        InheritanceSystemAttrInfo inherited = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        return "YES".equals(attribute.getAdditionalProperties().get("newColumn"))
                || (inherited != null && inherited.isNew());
    }

    /**
     * The attribute's own "columnValue" wins and inherited info is the fallback. Null comes back
     * when neither exists.
     */
    public static String getColumnValue(MappingEntity entity, EntityAttribute attribute) {
        String value = attribute.getAdditionalProperties().get("columnValue");
        if (value != null)
            return value;
        else {
            InheritanceSystemAttrInfo inherited = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
            if (inherited != null)
                return inherited.getValue();
        }
        return null;
    }

    /**
     * Same lookup order as getColumnValue, but using "columnSqlType".
     */
    public static String getSqlType(MappingEntity entity, EntityAttribute attribute) {
        String value = attribute.getAdditionalProperties().get("columnSqlType");
        if (value != null)
            return value;
        else {
            InheritanceSystemAttrInfo inherited = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
            if (inherited != null)
                return inherited.getSqlType();
        }
        return null;
    }

    /**
     * Only these three names map, and any other name gives null.
     */
    @Nullable
    public static String getSystemColumnName(String attributeName) {
        switch (attributeName) {
            case "uuid":
                return "UUID";
            case "createdBy":
                return "CREATED_BY";
            case "createTs":
                return "CREATE_TS";
        }
        return null;
    }

    /**
     * For two Date types the temporal types decide, with null on either side read as TIMESTAMP. So
     * a Date attribute with no temporal type matches a new Date with TIMESTAMP. Any other pair
     * compares the type objects directly.
     */
    public static boolean hasSameType(EntityAttribute attribute,
                                      Datatypes.BasicDatatype newType, @Nullable EntityAttribute.TemporalType newTemporalType) {
        if (attribute.getType() != null && Objects.equals(attribute.getType().getClassName(),
                Datatypes.BasicDatatype.Date.getClassName()) && Objects.equals(
                        newType.getClassName(), Datatypes.BasicDatatype.Date.getClassName())) {
            return (attribute.getTemporalType() != null ? attribute.getTemporalType()
                    : EntityAttribute.TemporalType.TIMESTAMP).equals(
                    newTemporalType != null ? newTemporalType : EntityAttribute.TemporalType.TIMESTAMP);

        } else {
            return Objects.equals(attribute.getType(), newType);
        }
    }

    /**
     * The PL/SQL block swallows only SQLCODE -942, Oracle's table-or-view-does-not-exist error, so
     * dropping a missing table succeeds while other errors are re-raised. The table name is
     * inserted as given.
     */
    public static String generateDropOracleTable(String table) {
        return String.format("BEGIN\n" +
                "   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\n" +
                "EXCEPTION\n" +
                "   WHEN OTHERS THEN\n" +
                "      IF SQLCODE != -942 THEN\n" +
                "         RAISE;\n" +
                "      END IF;\n" +
                "END;", table);
    }

    /**
     * Blank input, null included, is returned unchanged. Otherwise each non-word character becomes
     * a separator and the pieces are joined with '_', so "order-item.v2" gives "order_item_v2". If
     * the result is still not valid, as with the keyword "class" or the name "1abc", a leading '_'
     * is added.
     */
    @Nullable
    @Contract("_, null -> null")
    public static String convertToJavaIdentifier(@NotNull Project project, @Nullable String entityName) {
        if (StringUtils.isBlank(entityName))
            return entityName;
        else if (isCorrectIdentifier(project, entityName))
            return entityName;
        else {
            // Limit -1 keeps trailing empty pieces, so "name." becomes "name_" and each separator
            // still yields one underscore.
            String[] parts = entityName.split("[\\W]", -1);
            String newName = Joiner.on("_").skipNulls().join(parts);
            if (!isCorrectIdentifier(project, newName))
                newName = "_" + newName;
            return newName;
        }
    }

    /**
     * A name is valid when the whole of it matches the identifier pattern and it is not a keyword
     * at the project's language level, so a word like "enum" is judged by that level.
     */
    private static boolean isCorrectIdentifier(@NotNull Project project, @NotNull String entityName) {
        LanguageLevelProjectExtension languageLevelProjectExtension =
                LanguageLevelProjectExtension.getInstance(project);

        return JAVA_IDENT_PATTERN.matcher(entityName).matches()
                && !JavaLexer.isKeyword(entityName, languageLevelProjectExtension.getLanguageLevel());
    }
}
