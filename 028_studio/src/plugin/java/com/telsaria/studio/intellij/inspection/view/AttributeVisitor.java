/*
 * Checks XML attributes against an entity view and flags each "id" or "property" attribute whose
 * dotted path resolves to real entity properties but is missing from the view's property paths.
 * visitXmlAttribute first checks the path against entity metadata through isValidPath and
 * getPropertyClass, and skips paths that do not resolve. checkProperties then looks the path up in
 * the view's path map, and registerProblem decides whether to report it. A missing single-segment
 * path gets a quick fix, while a deeper path is reported without one.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateViewForAttrFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AttributeVisitor extends XmlRecursiveElementVisitor {
    /**
     * System properties that are not reported as missing when they stand alone, or when they are
     * the last segment and their parent path is already in the view.
     */
    private static final Set<String> primitiveFieldsOutsideLocalView = Sets.newHashSet("id", "version", "createdBy", "createTs", "updatedBy", "updateTs", "deletedBy", "deleteTs");
    private final View view;
    private final ProblemsHolder holder;
    private final XmlTag dataContainer;
    private final EntitySearch entitySearch;
    private final ViewController viewController;

    /**
     * Both services come from the data container's project, so each visitor is tied to that one
     * project.
     */
    AttributeVisitor(@NotNull View view, ProblemsHolder holder, XmlTag dataContainer) {
        this.view = view;
        this.holder = holder;
        this.dataContainer = dataContainer;
        Project project = dataContainer.getProject();
        viewController = ViewController.getInstance(project);
        entitySearch = EntitySearch.getInstance(project);
    }

    @Override
    public void visitXmlAttribute(@NotNull XmlAttribute attribute) {
        if (!("id".equals(attribute.getLocalName()) || "property".equals(attribute.getLocalName()))) {
            return;
        }

        String value = attribute.getValue();
        if (StringUtils.isBlank(value)) {
            return;
        }

        // The cast requires the view's entity to be an EntityPsi; an entity with a blank name
        // skips the check.
        EntityPsi entity = (EntityPsi) view.getEntity();
        if (StringUtils.isBlank(entity.getName())) {
            return;
        }
        // The path is split on literal dots, so "customer.name" gives two segments and pathLength
        // 2.
        String[] ss = value.split("\\.");

        if (!isValidPath(ss, entity.getPsiClass())) {
            return;
        }

        checkProperties(attribute, entity, value, ss.length);
    }

    private void checkProperties(@NotNull XmlAttribute attribute, EntityPsi psi, String path, int pathLength) {
        // Only the keys are used, and the map is fetched again for every visited attribute.
        Set<String> properties = viewController.getPathByViewProperties(view).keySet();

        if (properties.contains(path)) {
            return;
        }
        registerProblem(attribute, psi, path, pathLength, properties);

    }

    private void registerProblem(@NotNull XmlAttribute attribute, EntityPsi psi, String path, int pathLength, Set<String> properties) {
        // For example, a lone "createTs" returns quietly, while a missing "name" gets a fix that
        // holds the data container through a smart pointer, so the reference still resolves after
        // PSI edits.
        if (pathLength == 1) {
            if (primitiveFieldsOutsideLocalView.contains(path)) {
                return;
            }
            holder.registerProblem(attribute, CubaResourceBundle.message("cuba.attributeNotExistsInView.message"),
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new CreateViewForAttrFix(psi, view, path, SmartPointerManager.getInstance(attribute.getProject())
                            .createSmartPsiElementPointer(dataContainer)));
            return;
        }
        // For "customer.version" with "customer" in the view, the subpath is "customer" and the
        // last segment "version" is exempt; if "customer" is absent, the error is reported.
        int lastIndexOf = path.lastIndexOf(".");
        if (lastIndexOf != -1) {
            String subpath = path.substring(0, lastIndexOf);
            if (properties.contains(subpath)) {
                String lastSegment = path.substring(lastIndexOf + 1);
                if (primitiveFieldsOutsideLocalView.contains(lastSegment)) {
                    return;
                }
            }
        }

        holder.registerProblem(attribute, CubaResourceBundle.message("cuba.attributeNotExistsInView.message"),
                ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }

    /**
     * Walks the segments left to right and moves pc to each segment's class; the last segment only
     * has to exist, not resolve to a class.
     */
    private boolean isValidPath(String[] ss, PsiClass pc) {
        for (int i = 0; i < ss.length; i++) {
            String s = ss[i];
            if (MetadataUtil.getProperty(pc, s) == null) {
                return false;
            }

            //class should exist if subproperties exists
            if (i < ss.length - 1) {
                pc = getPropertyClass(pc, entitySearch, s);
                if (pc == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the replacing class when one is registered, otherwise the declared type's class, or
     * null if either lookup fails.
     */
    @Nullable
    private PsiClass getPropertyClass(PsiClass pc, EntitySearch entitySearch, String s) {
        String propertyTypeName = MetadataUtil.getPropertyTypeName(pc, s);
        if (propertyTypeName == null) {
            return null;
        }
        PsiClass targetClass = entitySearch.findByQualifiedName(propertyTypeName);
        if (targetClass == null) {
            return null;
        }
        PsiClass replacingClass = entitySearch.findReplacingClass(targetClass);
        return replacingClass != null ? replacingClass : targetClass;
    }
}
