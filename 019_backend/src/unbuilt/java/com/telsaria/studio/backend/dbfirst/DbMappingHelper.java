/*
 * Static helpers for mapping database columns to entity attributes. Column value, SQL type and
 * newness are read first from an attribute's additional properties, then from the inheritance
 * system attribute info stored on the mapping entity under the attribute's name. Other helpers
 * compare attribute datatypes, build an Oracle drop-table block, and turn raw names into valid
 * Java identifiers or camel-case Java names.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbMappingHelper {

    /**
     * Used with matches(), so the whole string must fit the pattern, not just a part of it.
     */
    private static final Pattern JAVA_IDENT_PATTERN = Pattern.compile("\\b[a-zA-z_]+[\\w\\d_]*");

    /**
     * New when the newColumn property is exactly "YES", or when inheritance system info exists for
     * the name and is marked new.
     */
    public static boolean attributeIsNew(MappingEntity mappingEntity, EntityAttribute a) {
        InheritanceSystemAttrInfo systemAttrInfo = mappingEntity.getInheritanceSystemAttrInfoMap().get(a.getName());
        return "YES".equals(a.getAdditionalProperties().get("newColumn"))
                || (systemAttrInfo != null && systemAttrInfo.isNew());
    }

    /**
     * The explicit columnValue property wins; otherwise the inheritance system info's value, or
     * null when neither exists.
     */
    public static String getColumnValue(MappingEntity mappingEntity, EntityAttribute a) {
        String columnValue = a.getAdditionalProperties().get("columnValue");
        if (columnValue != null) {
            return columnValue;
        } else {
            InheritanceSystemAttrInfo systemAttrInfo = mappingEntity.getInheritanceSystemAttrInfoMap().get(a.getName());
            if (systemAttrInfo != null) {
                return systemAttrInfo.getValue();
            }
        }
        return null;
    }

    /**
     * Same precedence as getColumnValue: columnSqlType property first, then inheritance system
     * info, else null.
     */
    public static String getSqlType(MappingEntity mappingEntity, EntityAttribute a) {
        String sqlType = a.getAdditionalProperties().get("columnSqlType");
        if (sqlType != null) {
            return sqlType;
        } else {
            InheritanceSystemAttrInfo systemAttrInfo = mappingEntity.getInheritanceSystemAttrInfoMap().get(a.getName());
            if (systemAttrInfo != null) {
                return systemAttrInfo.getSqlType();
            }
        }
        return null;
    }

    /**
     * Only these three attribute names map to column names, any other gives null; a null name
     * throws NullPointerException, as does any switch on a null string.
     */
    public static @Nullable String getSystemColumnName(String attributeName) {
        switch (attributeName) {
            case "createTs":
                return "CREATE_TS";
            case "createdBy":
                return "CREATED_BY";
            case "uuid":
                return "UUID";
        }
        return null;
    }

    public static boolean hasSameType(EntityAttribute existingAttribute, Datatypes.BasicDatatype basicDatatype, @Nullable EntityAttribute.TemporalType temporalType) {
        // When both types are Date, temporal types decide and a missing one counts as TIMESTAMP on
        // either side, so an existing attribute without one matches a null temporalType; any other
        // pair needs equal datatypes.
        if (existingAttribute.getType() != null &&
                Objects.equals(existingAttribute.getType().getClassName(), Datatypes.BasicDatatype.Date.getClassName()) &&
                Objects.equals(basicDatatype.getClassName(), Datatypes.BasicDatatype.Date.getClassName())) {
            EntityAttribute.TemporalType existingTemporalType =
                    existingAttribute.getTemporalType() != null ? existingAttribute.getTemporalType() : EntityAttribute.TemporalType.TIMESTAMP;
            return existingTemporalType.equals(temporalType != null ? temporalType : EntityAttribute.TemporalType.TIMESTAMP);
        } else {
            return Objects.equals(existingAttribute.getType(), basicDatatype);
        }
    }

    /**
     * The PL/SQL block ignores error -942 (table or view does not exist) and re-raises every other
     * error, so dropping an absent table succeeds; tableName is inserted as given.
     */
    public static String generateDropOracleTable(String tableName) {
       return String.format("BEGIN\n" +
                "   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\n" +
                "EXCEPTION\n" +
                "   WHEN OTHERS THEN\n" +
                "      IF SQLCODE != -942 THEN\n" +
                "         RAISE;\n" +
                "      END IF;\n" +
                "END;", tableName);

    }

    @Nullable
    @Contract("_, null -> null")
    public static String convertToJavaIdentifier(@NotNull Project project, @Nullable String value) {
        // Blank values, null included, and already valid identifiers are returned unchanged.
        if (!StringUtils.isBlank(value) && !isCorrectIdentifier(project, value)) {
            // Limit -1 keeps empty pieces, so every non-word character becomes an underscore:
            // "order-date" gives "order_date", and "a b!" gives "a_b_".
            String[] words = value.split("[\\W]", -1);
            String identifier = Joiner.on("_")
                    .skipNulls()
                    .join(words);
            // If the joined result still fails, e.g. "1st" or the keyword "class", it is prefixed
            // with an underscore, giving "_1st" or "_class".
            if (!isCorrectIdentifier(project, identifier))
                identifier = "_" + identifier;
            value = identifier;
        }
        return value;
    }

    private static boolean isCorrectIdentifier(@NotNull Project project, @NotNull String s) {
        // Valid means matching the pattern and not being a keyword at the project's configured
        // Java language level.
        LanguageLevelProjectExtension levelProjectExtension = LanguageLevelProjectExtension.getInstance(project);
        return JAVA_IDENT_PATTERN.matcher(s).matches() && !JavaLexer.isKeyword(s, levelProjectExtension.getLanguageLevel());
    }

    /**
     * Camel-cases a column name: "ORDER_DATE" is lowercased to "order_date", its parts give
     * "OrderDate", and firstLetterUppercase false yields "orderDate"; "CUSTOMER_ID" loses the
     * suffix and becomes "customer" or "Customer".
     */
    public static String createJavaName(String name, boolean firstLetterUppercase) {
        if (StringUtils.isBlank(name)) {
            return name;
        }

        // The suffix check ignores case, so "customer_id" is trimmed too, and a name that is only
        // "_ID" becomes empty.
        if (name.toUpperCase().endsWith("_ID")) {
            name = name.substring(0, name.length() - 3);
        }
        // Only all-uppercase names are lowercased; a mixed-case name without underscores keeps its
        // inner casing, and only its first letter changes below.
        if (name.equals(name.toUpperCase())) {
            name = name.toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        if (name.contains("_")) {
            String[] parts = name.split("[_]");
            for (String part : parts) {
                // Blank parts from doubled or edge underscores are skipped, so "A__B" gives "AB".
                if (StringUtils.isNotBlank(part)) {
                    sb.append(Character.toUpperCase(part.charAt(0)))
                            .append(part.substring(1).toLowerCase());
                }
            }
        } else {
            sb.append(name);
        }
        String resName;
        // An empty builder, e.g. from "___", whose split yields no parts, returns an empty string
        // instead of failing on charAt(0).
        if (sb.length() != 0) {
            resName = (firstLetterUppercase ? Character.toUpperCase(sb.charAt(0)) : Character.toLowerCase(sb.charAt(0))) + sb.substring(1);
        } else
            resName = sb.toString();

        return resName;
    }
}
