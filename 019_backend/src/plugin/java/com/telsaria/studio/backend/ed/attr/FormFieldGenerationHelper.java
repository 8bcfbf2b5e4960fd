/*
 * Chooses the UI component tag name and any extra XML attributes for a form field bound to an
 * entity attribute, and returns them as a FormFieldGenerationInfo. It is obtained per project as a
 * service. Projects before platform 7.0 use a switch on the basic datatype plus entity and enum
 * checks. Newer projects run a chain of independent checks in which a later match replaces an
 * earlier choice, and some checks read JPA annotations from the attribute's PSI member. Any type
 * left unmatched becomes a textField.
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
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormFieldGenerationHelper {

    /**
     * Fully qualified type names that map to dateField in the 7.0+ rules.
     */
    private final List<String> DATA_TYPES = Arrays.asList(
            "java.util.Date",
            "java.time.LocalDate",
            "java.time.LocalDateTime",
            "java.time.OffsetDateTime"
    );

    /**
     * Fully qualified type names that map to timeField in the 7.0+ rules.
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
        // Only a to-one attribute whose lookup type is DROPDOWN counts; a null or to-many
        // cardinality gives false, which leads to pickerField for entity types.
        boolean isDropdown = attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN
                && attribute.getCardinality() != null && !attribute.getCardinality().isMany();
        return getFieldInfo(entity, attribute, isDropdown);
    }

    public FormFieldGenerationInfo getFieldInfo(Entity entity, EntityAttribute attribute, boolean isDropdown) {
        String componentName = null;
        Map<String, String> properties = new LinkedHashMap<>();
        Datatype type = attribute.getType();

        PsiClass psiEntity = EntitySearch.getInstance(project).findEntityPsiClass(entity);
        // If the entity class cannot be found, psiProperty stays null, and the @Lob and @Temporal
        // checks below never apply.
        PsiMember psiProperty = psiEntity == null ? null : MetadataUtil.getProperty(psiEntity, attribute.getName());

        if (!PlatformVersion.platform_7_0_plus(project)) {
            if (type instanceof Datatypes.BasicDatatype) {
                // Every basic type other than Date, DateTime and Boolean, such as String, becomes
                // a textField.
                switch ((Datatypes.BasicDatatype) type) {
                    case Date:
                    case DateTime:
                        componentName = "dateField";
                        break;
                    case Boolean:
                        componentName = "checkBox";
                        break;
                    default:
                        componentName = "textField";
                        break;
                }
            } else if (type instanceof Entity) {
                componentName = isDropdown ? "lookupField" : "pickerField";
            } else if (type instanceof com.telsaria.studio.backend.model.Enum) {
                componentName = "lookupField";
            }
        } else {
            String typeFqn = type.getFqn();

            if (type == Datatypes.BasicDatatype.String) {
                componentName = "textField";
            }

            // && binds tighter than ||, so ByteArray always gets textArea, while a String gets it
            // only when its member has @Lob.
            if (type == Datatypes.BasicDatatype.String && psiProperty != null
                    && psiProperty.hasAnnotation("javax.persistence.Lob")
                    || type == Datatypes.BasicDatatype.ByteArray) {
                componentName = "textArea";
                properties.put("rows", "5");
            }

            if (DATA_TYPES.contains(typeFqn)) {
                componentName = "dateField";
            }
            if (TEMPORAL_TYPES.contains(typeFqn)) {
                componentName = "timeField";
            }

            // This runs after the date check, so a java.util.Date annotated with
            // @Temporal(TemporalType.TIME) ends as timeField; DATE and TIMESTAMP do not end with
            // "TIME" and keep dateField.
            PsiAnnotation temporal = psiProperty == null ? null : psiProperty.getAnnotation("javax.persistence.Temporal");
            if (temporal != null) {
                PsiAnnotationMemberValue value = temporal.findAttributeValue("value");
                if (value != null && value.getText().endsWith("TIME")) {
                    componentName = "timeField";
                }
            }

            // The mask lays out 32 hex placeholders in groups of 8-4-4-4-12, matching the textual
            // UUID form.
            if ("java.util.UUID".equals(typeFqn)) {
                componentName = "maskedField";
                properties.put("mask", "hhhhhhhh-hhhh-hhhh-hhhh-hhhhhhhhhhhh");
            }

            // Entity types are checked last, so they override any earlier choice; a FileDescriptor
            // gets an upload component with immediate storage and a visible file name.
            if (type instanceof Entity) {
                if ("com.telsaria.cuba.core.entity.FileDescriptor".equals(type.getFqn())) {
                    componentName = "upload";
                    properties.put("fileStoragePutMode", "IMMEDIATE");
                    properties.put("showFileName", "true");
                } else {
                    componentName = isDropdown ? "lookupField" : "pickerField";
                }
            } else if (type instanceof com.telsaria.studio.backend.model.Enum) {
                componentName = "lookupField";
            } else if (type == Datatypes.BasicDatatype.Boolean) {
                componentName = "checkBox";
            }
        }

        // Covers any type that no rule above matched, in either branch.
        if (componentName == null) {
            componentName = "textField";
        }

        return new FormFieldGenerationInfo(componentName, properties);
    }

}
