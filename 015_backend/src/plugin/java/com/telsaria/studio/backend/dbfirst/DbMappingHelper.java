/*
 * Static helpers for mapping database tables to entities. Column facts about an attribute, such as
 * being new, its value and its SQL type, are looked up first in the attribute's additional
 * properties and then in the entity's inheritance system-attribute map. The other helpers compare
 * an attribute's type with a database datatype, build an Oracle drop script and turn table or
 * column names into Java identifiers or class names.
 */
package com.telsaria.studio.backend.dbfirst;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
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

    /**
     * Used with matches(), so the whole string must start with a letter or underscore and continue
     * with word characters; "1abc" fails.
     */
    private static final Pattern JAVA_IDENT_PATTERN = Pattern.compile("\\b[a-zA-Z_]+[\\w\\d_]*");

    public static boolean attributeIsNew(MappingEntity entity, EntityAttribute attribute) {
        InheritanceSystemAttrInfo info = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        // New when the "newColumn" property is exactly "YES" or the inheritance info marks it new.
        return "YES".equals(attribute.getAdditionalProperties().get("newColumn"))
                || (info != null && info.isNew());
    }

    public static String getColumnValue(MappingEntity entity, EntityAttribute attribute) {
        // The explicit property wins over inheritance info, and the result is null when neither
        // source has a value.
        String value = attribute.getAdditionalProperties().get("columnValue");
        if (value != null) {
            return value;
        }
        InheritanceSystemAttrInfo info = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (info != null) {
            return info.getValue();
        }
        return null;
    }

    public static String getSqlType(MappingEntity entity, EntityAttribute attribute) {
        // Same precedence as getColumnValue, reading the "columnSqlType" property.
        String value = attribute.getAdditionalProperties().get("columnSqlType");
        if (value != null) {
            return value;
        }
        InheritanceSystemAttrInfo info = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (info != null) {
            return info.getSqlType();
        }
        return null;
    }

    @Nullable
    public static String getSystemColumnName(String attr) {
        // A String switch throws NullPointerException for a null attr; any name other than these
        // three yields null.
        switch (attr) {
            case "createdBy":
                return "CREATED_BY";
            case "createTs":
                return "CREATE_TS";
            case "uuid":
                return "UUID";
        }
        return null;
    }

    public static boolean hasSameType(EntityAttribute attribute, Datatypes.BasicDatatype datatype, @Nullable EntityAttribute.TemporalType dbValue) {
        // java.util.Date attributes also have to match by temporal type
        if (attribute.getType() != null
                && Objects.equals(attribute.getType().getClassName(), Datatypes.BasicDatatype.Date.getClassName())
                && Objects.equals(datatype.getClassName(), Datatypes.BasicDatatype.Date.getClassName())) {
            // A missing temporal type counts as TIMESTAMP on both sides, so a null attribute type
            // matches a null or TIMESTAMP database value, but DATE does not match null.
            EntityAttribute.TemporalType attrValue = attribute.getTemporalType() != null ? attribute.getTemporalType() : EntityAttribute.TemporalType.TIMESTAMP;
            return attrValue.equals(dbValue != null ? dbValue : EntityAttribute.TemporalType.TIMESTAMP);
        } else {
            // Other types need plain equality; a null attribute type matches only a null datatype.
            return Objects.equals(attribute.getType(), datatype);
        }
    }

    public static String generateDropOracleTable(String table) {
        // The table name is inserted unquoted. The block swallows only the error whose SQLCODE is
        // -942 and re-raises every other error.
        return String.format("BEGIN\n" +
                "   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\n" +
                "EXCEPTION\n" +
                "   WHEN OTHERS THEN\n" +
                "      IF SQLCODE != -942 THEN\n" +
                "         RAISE;\n" +
                "      END IF;\n" +
                "END;", table);
    }

    @Nullable
    @Contract("_, null -> null")
    public static String convertToJavaIdentifier(@NotNull Project project, @Nullable String string) {
        // Blank and already valid names come back unchanged, and null stays null as the contract
        // states.
        if (!StringUtils.isBlank(string) && !isCorrectIdentifier(project, string)) {
            // Limit -1 keeps trailing empty pieces: "order-date" becomes "order_date", and "a b!"
            // becomes "a_b_".
            String[] words = string.split("[\\W]", -1);
            String out = Joiner.on("_").skipNulls().join(words);
            // Keywords and names starting with a digit still fail after joining, so a leading
            // underscore is added: "class" becomes "_class", and "1st col" becomes "_1st_col".
            if (!isCorrectIdentifier(project, out)) {
                out = "_" + out;
            }
            return out;
        }
        return string;
    }

    private static boolean isCorrectIdentifier(@NotNull Project project, @NotNull String name) {
        // Keywords are checked against the project's configured language level, so the outcome can
        // differ between projects.
        LanguageLevelProjectExtension languageLevelProjectExtension = LanguageLevelProjectExtension.getInstance(project);
        return JAVA_IDENT_PATTERN.matcher(name).matches()
                && !JavaLexer.isKeyword(name, languageLevelProjectExtension.getLanguageLevel());
    }

    /**
     * Constructs java identifier name or java class name from string which can be upper cased
     * with underscores
     */
    public static String createJavaName(String entityName, boolean upperFirstChar) {
        if (StringUtils.isBlank(entityName)) return entityName;
        // Trailing "_ID" is dropped, ignoring case: "CUSTOMER_ID" becomes "CUSTOMER", then
        // "customer", then "Customer" or "customer" depending on upperFirstChar.
        if (entityName.toUpperCase().endsWith("_ID")) {
            entityName = entityName.substring(0, entityName.length() - 3);
        }
        // Only all-uppercase names are lowercased first; mixed-case names such as "myField" keep
        // their inner capitals when they contain no underscore.
        if (entityName.equals(entityName.toUpperCase())) {
            entityName = entityName.toLowerCase();
        }
        StringBuilder s = new StringBuilder();
        if (entityName.contains("_")) {
            String[] words = entityName.split("[_]");
            for (String word : words) {
                if (StringUtils.isNotBlank(word)) {
                    // Each underscore-separated word is capitalized and the rest of it lowercased,
                    // so "ORDER_LINE" yields "OrderLine". Empty pieces from doubled underscores
                    // are skipped.
                    s.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
                }
            }
        } else {
            s.append(entityName);
        }
        // Names made only of underscores leave nothing to case, so the empty result is returned.
        if (s.length() == 0) {
            return s.toString();
        }
        return (upperFirstChar ? Character.toUpperCase(s.charAt(0)) : Character.toLowerCase(s.charAt(0))) + s.substring(1);
    }
}
