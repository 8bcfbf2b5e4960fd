/*
 * Chooses the form-field XML tag and any extra attributes for an entity attribute. The
 * two-argument getFieldInfo works out whether a dropdown lookup applies and delegates to the
 * three-argument form. That method resolves the attribute's PSI member and maps its datatype to a
 * tag. Platforms before 7.0 use a short switch on the type kind, while 7.0 and later run a chain
 * of checks in which a later match overwrites an earlier one. Any type left unmatched gets
 * textField, and one instance per project is obtained through the IntelliJ service manager.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiMember;

import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.telsaria.studio.backend.util.MetadataUtil.getProperty;
import static java.util.Arrays.asList;
import static java.util.Objects.requireNonNull;

public class FormFieldGenerationHelper {

    /**
     * Fully qualified names of date-like types; getCanonicalName equals getName for the top-level
     * Date class, so all four compare directly with the type FQN.
     */
    private final List<String> DATA_TYPES = asList(Date.class.getCanonicalName(),
            LocalDate.class.getName(),
            LocalDateTime.class.getName(),
            OffsetDateTime.class.getName());

    /**
     * Time-of-day types; this list shares no name with DATA_TYPES, so at most one of the two
     * checks below matches.
     */
    private final List<String> TEMPORAL_TYPES = asList(Time.class.getName(),
            LocalTime.class.getName(),
            OffsetTime.class.getName());

    private Project project;

    @SuppressWarnings("WeakerAccess")
    public FormFieldGenerationHelper(Project project) {
        this.project = project;
    }

    public static FormFieldGenerationHelper getInstance(Project project) {
        return ServiceManager.getService(project, FormFieldGenerationHelper.class);
    }

    public FormFieldGenerationInfo getFieldInfo(Entity entity, EntityAttribute attribute) {
        // A dropdown lookup needs a to-one reference; a null or to-many cardinality gives false,
        // so a DROPDOWN collection attribute still gets pickerField.
        boolean lookup = attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN && attribute.getCardinality() != null && !attribute.getCardinality().isMany();

        return getFieldInfo(entity, attribute, lookup);
    }

    @SuppressWarnings("WeakerAccess")
    public FormFieldGenerationInfo getFieldInfo(Entity entity, EntityAttribute attribute, boolean lookup) {
        String tagName = null;
        Map<String, String> attributes = new LinkedHashMap<>();

        Datatype type = attribute.getType();
        // Resolved before the version check, so a missing member fails with a NullPointerException
        // naming the attribute on every platform, even though only the 7.0+ branch reads its
        // annotations.
        PsiMember property = requireNonNull(getProperty(EntityParser.getInstance(project).getEntityPsiClass(entity), attribute.getName()), "Unable to find member " + attribute.getName());

        // On older platforms, a type outside these three kinds leaves tagName null and ends up
        // with the textField fallback.
        if (!PlatformVersion.platform_7_0_plus(project)) {
            if (type instanceof Datatypes.BasicDatatype) {
                switch ((Datatypes.BasicDatatype) type) {
                    case Date:
                    case DateTime:
                        tagName = "dateField";
                        break;
                    case Boolean:
                        tagName = "checkBox";
                        break;
                    default:
                        tagName = "textField";
                }
            } else if (type instanceof Entity) {
                tagName = lookup ? "lookupField" : "pickerField";
            } else if (type instanceof Enum) {
                tagName = "lookupField";
            }
        } else {
            String typeFQN = type.getFqn();

            if (type == Datatypes.BasicDatatype.String) {
                tagName = "textField";
            }

            // Placed after the String check so that a @Lob String overrides textField; a ByteArray
            // gets the same five-row textArea.
            if ((type == Datatypes.BasicDatatype.String && property.hasAnnotation("javax.persistence.Lob")) || type == Datatypes.BasicDatatype.ByteArray) {
                tagName = "textArea";
                attributes.put("rows", "5");
            }

            if (DATA_TYPES.contains(typeFQN)) {
                tagName = "dateField";
            }
            // Runs after the date check, so a time type is never left as dateField.
            if (TEMPORAL_TYPES.contains(typeFQN)) {
                tagName = "timeField";
            }

            PsiAnnotation annotation = property.getAnnotation("javax.persistence.Temporal");
            if (annotation != null) {
                PsiAnnotationMemberValue value = annotation.findAttributeValue("value");
                if (value != null) {
                    // A @Temporal value such as TemporalType.TIME forces timeField even on a Date,
                    // overriding dateField; TIMESTAMP and DATE do not end in TIME and keep
                    // dateField.
                    if (value.getText().endsWith("TIME")) {
                        tagName = "timeField";
                    }
                }
            }

            // UUID overrides anything set above with a masked field whose mask follows the
            // 8-4-4-4-12 UUID layout.
            if ("java.util.UUID".equals(typeFQN)) {
                tagName = "maskedField";
                attributes.put("mask", "hhhhhhhh-hhhh-hhhh-hhhh-hhhhhhhhhhhh");
            }

            // Checked last, so reference, enum and Boolean types win over any earlier match; a
            // FileDescriptor reference becomes an upload field instead of a picker.
            if (type instanceof Entity) {
                if ("com.telsaria.cuba.core.entity.FileDescriptor".equals(type.getFqn())) {
                    tagName = "upload";
                    attributes.put("fileStoragePutMode", "IMMEDIATE");
                    attributes.put("showFileName", "true");
                } else {
                    tagName = lookup ? "lookupField" : "pickerField";
                }
            } else if (type instanceof Enum) {
                tagName = "lookupField";
            } else if (type == Datatypes.BasicDatatype.Boolean) {
                tagName = "checkBox";
            }
        }

        // Covers any type that none of the branches above matched.
        if (tagName == null) {
            tagName = "textField";
        }

        return new FormFieldGenerationInfo(tagName, attributes);
    }
}
