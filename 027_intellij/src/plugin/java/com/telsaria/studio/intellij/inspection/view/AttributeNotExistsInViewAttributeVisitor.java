/*
 * Walks the attributes under one component's column tags and reports an id or property value that
 * names a real entity path but is absent from the data container's view. Each value is first
 * resolved segment by segment through the entity classes, and paths that fail to resolve are
 * ignored. Only valid paths that the view does not load are flagged. Single-segment paths get a
 * quick fix that adds the attribute to a view, while nested paths are reported without a fix.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateInlineViewPropertyFix;
import com.telsaria.studio.intellij.inspection.fix.CreateViewForAttrFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Created per component with the view and container already resolved by the caller, and holds no
 * state that changes between visits.
 */
class AttributeNotExistsInViewAttributeVisitor extends XmlRecursiveElementVisitor {
    private final View view;
    private final ProblemsHolder holder;
    private final XmlTag dataContainer;
    private final EntitySearch entitySearch;
    private final ViewController viewController;

    AttributeNotExistsInViewAttributeVisitor(@NotNull View view, ProblemsHolder holder, XmlTag dataContainer) {
        this.view = view;
        this.holder = holder;
        this.dataContainer = dataContainer;
        Project project = dataContainer.getProject();
        viewController = ViewController.getInstance(project);
        entitySearch = EntitySearch.getInstance(project);
    }

    @Override
    public void visitXmlAttribute(@NotNull XmlAttribute attribute) {
        if ("id".equals(attribute.getLocalName()) || "property".equals(attribute.getLocalName())) {
            String propertyId = attribute.getValue();
            if (StringUtils.isBlank(propertyId)) {
                return;
            }
            // The view's entity supplies the root class for path resolution; with no entity or a
            // nameless one there is nothing to check.
            EntityPsi entityPsi = (EntityPsi) view.getEntity();
            if (entityPsi == null || StringUtils.isBlank(entityPsi.getName())) {
                return;
            }
            // Splits on literal dots, e.g. "customer.name" becomes ["customer", "name"]; the
            // escape is needed because split takes a regular expression.
            String[] path = propertyId.split("\\.");
            if (!isValidPath(path, entityPsi.getPsiClass())) {
                return;
            }

            checkProperties(attribute, entityPsi, propertyId, path.length);
        }

    }

    private void checkProperties(@NotNull XmlAttribute attribute, EntityPsi entity, String propertyId, int length) {
        // The keys are the view's property paths, so an exact match of the whole attribute value
        // means the property is loaded.
        Set<String> fieldNames = viewController.getPathByViewProperties(view).keySet();
        if (fieldNames.contains(propertyId)) {
            return;
        }
        PsiMember member = MetadataUtil.getProperty(entity.getPsiClass(), propertyId);
        Optional<PsiAnnotation> metaPropertyAnnotation = Optional.ofNullable(member).map(m -> m.getAnnotation("com.telsaria.chile.core.annotations.MetaProperty"));
        // a meta property without "related" is not checked against the view
        if (metaPropertyAnnotation.isPresent() && metaPropertyAnnotation.get().findDeclaredAttributeValue("related") == null) {
            return;
        }
        // A meta property with related properties counts as loaded when any of them is in the
        // view, e.g. related {"firstName"} passes if the view holds firstName.
        Optional<Set<String>> related = Optional.ofNullable(entity.getAttribute(propertyId)).map(EntityAttribute::getMetaPropertyRelatedProperties);
        if (related.isPresent() && related.get().stream().anyMatch(fieldNames::contains)) {
            return;
        }

        registerProblem(attribute, entity, propertyId, length, fieldNames);
    }

    private void registerProblem(@NotNull XmlAttribute attribute, EntityPsi entity, String propertyId, int length, Set<String> fieldNames) {
        // length is the number of path segments, so 1 means a direct attribute of the view's
        // entity.
        if (length == 1) {
            if (AttributeNotExistsInView.PRIMITIVE_FIELDS_OUTSIDE_LOCAL_VIEW.contains(propertyId)) {
                return;
            }
            SmartPointerManager pointerManager = SmartPointerManager.getInstance(attribute.getProject());
            SmartPsiElementPointer<XmlTag> dataSourcePointer = pointerManager.createSmartPsiElementPointer(dataContainer);
            LocalQuickFix quickFix;
            // With an inline view subtag the fix adds the property there; otherwise a fix that
            // works with the named view is offered. Both hold a smart pointer so the container tag
            // can still be found after edits made before the fix runs.
            if (dataContainer.findFirstSubTag("view") != null) {
                quickFix = new CreateInlineViewPropertyFix(entity, propertyId, dataSourcePointer);
            } else {
                quickFix = new CreateViewForAttrFix(entity, view, propertyId, dataSourcePointer);
            }
            holder.registerProblem(attribute, CubaResourceBundle.message("cuba.attributeNotExistsInView.message"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, quickFix);
        } else {
            // For a nested path such as "customer.id", the standard-field exemption applies only
            // when the parent path "customer" is itself in the view; otherwise the path is
            // reported.
            int lastDotIndex = propertyId.lastIndexOf(".");
            if (lastDotIndex != -1 && fieldNames.contains(propertyId.substring(0, lastDotIndex))) {
                String lastFragment = propertyId.substring(lastDotIndex + 1);
                if (AttributeNotExistsInView.PRIMITIVE_FIELDS_OUTSIDE_LOCAL_VIEW.contains(lastFragment)) {
                    return;
                }
            }
            // Nested paths are reported without a quick fix.
            holder.registerProblem(attribute, CubaResourceBundle.message("cuba.attributeNotExistsInView.message"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        }
    }

    /**
     * Checks each segment against the current class and moves to the segment's entity type for
     * every segment except the last. For example, "customer.name" needs a customer property whose
     * type is a found entity with a name property. The last segment's type is never resolved, so
     * it may be a plain field.
     */
    private boolean isValidPath(String[] path, PsiClass aClass) {
        for (int i = 0; i < path.length; i++) {
            String fragment = path[i];
            PsiMember property = MetadataUtil.getProperty(aClass, fragment);
            if (property == null) {
                return false;
            }

            if (i < path.length - 1) {
                aClass = getPropertyClass(aClass, entitySearch, fragment);
                if (aClass == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private PsiClass getPropertyClass(PsiClass aClass, EntitySearch entitySearch, String fragment) {
        // Maps the property's type name to an entity class and prefers the replacing class when
        // the search finds one. Returns null when the type name or the entity cannot be found.
        String typeName = MetadataUtil.getPropertyTypeName(aClass, fragment);
        if (typeName == null) return null;
        PsiClass eClass = entitySearch.findByQualifiedName(typeName);
        if (eClass == null) return null;
        PsiClass replacing = entitySearch.findReplacingClass(eClass);
        return replacing != null ? replacing : eClass;

    }
}
