/*
 * Picks the component tag name and extra XML attributes for a form field bound to an entity
 * attribute. The choice depends on the project's platform version. Before 7.0 only the attribute's
 * kind is checked: basic datatype, entity or enum. From 7.0 the Java type name and JPA annotations
 * on the attribute's PSI member are also checked, and later checks overwrite earlier ones. An
 * attribute no check matches falls back to "textField", and the helper is obtained per project as
 * a service.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiMember;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FormFieldGenerationHelper {
    /**
     * Type names that map to dateField in the 7.0 branch.
     */
    private final List<String> DATA_TYPES = Arrays.asList(
            "java.util.Date",
            "java.time.LocalDate",
            "java.time.LocalDateTime",
            "java.time.OffsetDateTime"
    );

    /**
     * Type names that map to timeField in the 7.0 branch.
     */
    private final List<String> TEMPORAL_TYPES = Arrays.asList(
            "java.sql.Time",
            "java.time.LocalTime",
            "java.time.OffsetTime"
    );

    private Project project;

    public FormFieldGenerationHelper(Project project) {
        this.project = project;
    }

    public static FormFieldGenerationHelper getInstance(Project project) {
        return ServiceManager.getService(project, FormFieldGenerationHelper.class);
    }

    public FormFieldGenerationInfo getFieldInfo(Entity entity, EntityAttribute attribute) {
        // Lookup is inferred from the attribute: only a dropdown attribute with a non-null
        // cardinality that is not isMany counts as a lookup.
        return getFieldInfo(entity, attribute,
                attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN &&
                        attribute.getCardinality() != null && !attribute.getCardinality().isMany());
    }

    public FormFieldGenerationInfo getFieldInfo(Entity entity, EntityAttribute attribute, boolean isLookup) {
        String component = null;
        Map<String, String> additionalParams = new LinkedHashMap<>();
        Datatype type = attribute.getType();
        // Resolved before the version check, so an attribute with no matching member in the
        // entity's PSI class fails with NullPointerException naming it on any platform version.
        PsiMember psiField = Objects.requireNonNull(
                MetadataUtil.getProperty(EntitySearch.getInstance(project).findEntityPsiClass(entity), attribute.getName()),
                "Unable to find member " + attribute.getName());

        // platform before 7.0
        if (!PlatformVersion.platform_7_0_plus(project)) {
            if (type instanceof Datatypes.BasicDatatype) {
                // Date and DateTime get dateField and Boolean gets checkBox; String and every
                // other basic datatype get textField.
                switch ((Datatypes.BasicDatatype) type) {
                    case Date:
                    case DateTime:
                        component = "dateField";
                        break;
                    case Boolean:
                        component = "checkBox";
                        break;
                    case String:
                    default:
                        component = "textField";
                        break;
                }
            } else if (type instanceof Entity) {
                // Entities become lookupField when isLookup is set, otherwise pickerField.
                component = isLookup ? "lookupField" : "pickerField";
            } else if (type instanceof com.telsaria.studio.backend.model.Enum) {
                component = "lookupField";
            }
        } else { // 7.0+
            String typFqn = type.getFqn();

            if (type == Datatypes.BasicDatatype.String) {
                component = "textField";
            }

            // Runs after the plain String check, so a @Lob string becomes a five-row textArea; a
            // byte array gets the same.
            if ((type == Datatypes.BasicDatatype.String && psiField.hasAnnotation("javax.persistence.Lob")) || type == Datatypes.BasicDatatype.ByteArray) {
                component = "textArea";
                additionalParams.put("rows", "5");
            }

            // Later checks win; for example, a java.time.LocalTime attribute matches
            // TEMPORAL_TYPES and ends as timeField.
            if (DATA_TYPES.contains(typFqn)) {
                component = "dateField";
            }

            if (TEMPORAL_TYPES.contains(typFqn)) {
                component = "timeField";
            }

            // A @Temporal value whose text ends with "TIME", such as TemporalType.TIME, forces
            // timeField over an earlier dateField. DATE and TIMESTAMP do not match, so they keep
            // dateField.
            PsiAnnotation temporal = psiField.getAnnotation("javax.persistence.Temporal");

            if (temporal != null) {
                PsiAnnotationMemberValue value = temporal.findAttributeValue("value");
                if (value != null && value.getText().endsWith("TIME")) {
                    component = "timeField";
                }
            }

            // UUIDs get a maskedField whose mask follows the 8-4-4-4-12 grouping of a UUID string.
            if ("java.util.UUID".equals(typFqn)) {
                component = "maskedField";
                additionalParams.put("mask", "hhhhhhhh-hhhh-hhhh-hhhh-hhhhhhhhhhhh");
            }

            if (type instanceof Entity) {
                // The FileDescriptor entity becomes an upload component that stores immediately
                // and shows the file name. Other entities become lookupField or pickerField, as
                // before 7.0.
                if ("com.telsaria.cuba.core.entity.FileDescriptor".equals(type.getFqn())) {
                    component = "upload";
                    additionalParams.put("fileStoragePutMode", "IMMEDIATE");
                    additionalParams.put("showFileName", "true");
                } else {
                    component = isLookup ? "lookupField" : "pickerField";
                }
            } else if (type instanceof com.telsaria.studio.backend.model.Enum) {
                component = "lookupField";
            } else if (type == Datatypes.BasicDatatype.Boolean) {
                component = "checkBox";
            }
        }

        if (component == null) {
            // Reached by a pre-7.0 attribute of none of the three kinds, or by a 7.0+ type that no
            // check above matches.
            component = "textField";
        }

        return new FormFieldGenerationInfo(component, additionalParams);
    }
}
