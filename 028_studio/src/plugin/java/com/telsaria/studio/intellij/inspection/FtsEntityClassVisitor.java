/*
 * Checks the class attribute on entity tags in files that CubaFts.isFtsFile accepts. A name passes
 * when EntitySearch finds an entity with that qualified name. Otherwise the class is resolved in
 * the tag's compile scope only to choose the message, not found or not an entity, and an error is
 * reported on the attribute value.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.metadata.CubaFts;
import com.telsaria.studio.intellij.util.ScopeUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

class FtsEntityClassVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    final FtsEntityClassInspection inspection;

    FtsEntityClassVisitor(FtsEntityClassInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitXmlTag(XmlTag tag) {
        if ("entity".equals(tag.getName()) && CubaFts.isFtsFile(tag)) {
            checkEntityClass(tag);
        }
    }

    private void checkEntityClass(XmlTag tag) {
        XmlAttribute classAttribute = tag.getAttribute("class");

        // All three must be present, because the value is the lookup key and the value element is
        // where the problem is shown; an entity tag without a class attribute is not reported
        // here.
        if (classAttribute == null || classAttribute.getValue() == null || classAttribute.getValueElement() == null) {
            return;
        }

        // A parse error at either end of the value, such as an unclosed quote while typing, ends
        // the check without a report.
        if (classAttribute.getValueElement().getFirstChild() instanceof PsiErrorElement
                || classAttribute.getValueElement().getLastChild() instanceof PsiErrorElement) {
            return; // skip incomplete xml
        }

        String className = classAttribute.getValue();

        if (EntitySearch.getInstance(holder.getProject()).findByQualifiedName(className) != null) {
            return;
        }

        // For class="com.example.Foo", where Foo exists but is not a known entity, the message
        // gets the simple name Foo.
        PsiClass clazz = JavaPsiFacade.getInstance(holder.getProject()).findClass(className, ScopeUtil.compileScope(tag));

        String descriptionTemplate;
        if (clazz == null) {
            descriptionTemplate = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fts.entityClass.notFound");
        } else {
            descriptionTemplate = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fts.entityClass.notEntity", clazz.getName());
        }

        holder.registerProblem(classAttribute.getValueElement(), descriptionTemplate, ProblemHighlightType.GENERIC_ERROR);
    }
}
