/*
 * Helps map entity attributes to database columns by reading per-attribute column settings,
 * preferring an attribute's own additional properties over the entity's inherited system-attribute
 * info. It also compares attribute types, builds an Oracle drop-table script and turns arbitrary
 * names into Java identifiers, using only static methods and one compiled pattern.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DbMappingHelper {
    /**
     * Used with matches(), so the whole name must fit: an ASCII letter or underscore first, then
     * only word characters.
     */
    private static final Pattern JAVA_IDENT_PATTERN = Pattern.compile("\\b[a-zA-Z_]+[\\w\\d_]*");

    /**
     * True if the newColumn property is exactly "YES", or if inherited info for this name exists
     * and is marked new; missing info counts as not new.
     */
    public static boolean attributeIsNew(MappingEntity entity, EntityAttribute attribute) {
        InheritanceSystemAttrInfo attrInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        return "YES".equals(attribute.getAdditionalProperties().get("newColumn")) ||
                attrInfo != null && attrInfo.isNew();
    }

    /**
     * An explicit columnValue property wins; otherwise the inherited info supplies the value, and
     * null means neither source has one.
     */
    public static String getColumnValue(MappingEntity entity, EntityAttribute attribute) {
        String value = attribute.getAdditionalProperties().get("columnValue");
        if (value != null) {
            return value;
        }
        InheritanceSystemAttrInfo attrInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (attrInfo != null) {
            return attrInfo.getValue();
        }
        return null;
    }

    /**
     * Same lookup order as getColumnValue, but using the columnSqlType property.
     */
    public static String getSqlType(MappingEntity entity, EntityAttribute attribute) {
        String value = attribute.getAdditionalProperties().get("columnSqlType");
        if (value != null) {
            return value;
        }
        InheritanceSystemAttrInfo attrInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (attrInfo != null) {
            return attrInfo.getSqlType();
        }
        return null;
    }

    @Nullable
    public static String getSystemColumnName(String attrName) {
        // A null name throws NullPointerException from the string switch; any name other than
        // these three yields null.
        switch (attrName) {
            case "createTs":
                return "CREATE_TS";
            case "createdBy":
                return "CREATED_BY";
            case "uuid":
                return "UUID";
        }
        return null;
    }

	public static boolean hasSameType(EntityAttribute sourceAttr, Datatypes.BasicDatatype targetType, @Nullable EntityAttribute.TemporalType targetTemporalType) {
		// Two Date types are compared by temporal type, with null on either side treated as
		// TIMESTAMP, so a source with no temporal type matches a null or TIMESTAMP target.
		if (sourceAttr.getType() != null
				&& Objects.equals(sourceAttr.getType().getClassName(), Datatypes.BasicDatatype.Date.getClassName())
				&& Objects.equals(targetType.getClassName(), Datatypes.BasicDatatype.Date.getClassName())) {
			EntityAttribute.TemporalType sourceTemporalType = sourceAttr.getTemporalType() != null ?
					sourceAttr.getTemporalType() : EntityAttribute.TemporalType.TIMESTAMP;
			targetTemporalType = targetTemporalType != null ? targetTemporalType : EntityAttribute.TemporalType.TIMESTAMP;
			return sourceTemporalType.equals(targetTemporalType);
		} else {
			return Objects.equals(sourceAttr.getType(), targetType);
		}
	}

    public static String generateDropOracleTable(String tableName){
        // The table name is inserted as given; the block re-raises every drop error except SQLCODE
        // -942, which it ignores.
        return String.format(
                "BEGIN\n" +
                "   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\n" +
                "EXCEPTION\n" +
                "   WHEN OTHERS THEN\n" +
                "      IF SQLCODE != -942 THEN\n" +
                "         RAISE;\n" +
                "      END IF;\n" +
                "END;",
                    tableName);
    }

    public static String convertToJavaIdentifier(Project project, String name) {
        if (StringUtils.isBlank(name) || isCorrectIdentifier(project, name))
            return name;

        // Limit -1 keeps empty pieces, so each non-word character becomes one underscore:
        // "order-date" gives "order_date" and "a--b" gives "a__b".
        String[] splitArray = name.split("[\\W]", -1);
        String id = Joiner.on("_").skipNulls().join(splitArray);
        // A result that starts with a digit or is a keyword gets a leading underscore: "2nd col"
        // becomes "_2nd_col", and "class" becomes "_class".
        if (!isCorrectIdentifier(project, id))
            id = "_" + id;
        return id;
    }

    private static boolean isCorrectIdentifier(Project project, @Nonnull String name) {
        // Keywords are judged at the project's configured language level, so the same name can
        // pass in one project and fail in another.
        LanguageLevelProjectExtension extension = LanguageLevelProjectExtension.getInstance(project);
        return JAVA_IDENT_PATTERN.matcher(name).matches()
                && !JavaLexer.isKeyword(name, extension.getLanguageLevel());
    }
}
