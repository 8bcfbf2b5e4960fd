/*
 * Resolves, for a live template being expanded, the data container of the form around the template
 * and, from it, the entity and view that the form edits. getDataContainerName reads dataContainer
 * from the parent of the innermost tag at the template's start offset. findEntity maps that name
 * to an entity class through WindowDescriptorService. findView reads the container tag's view
 * attribute and asks the entity for that view. Every method needs the context to carry an editor;
 * getCurrentFile also asserts that the document is XML.
 */
package com.telsaria.studio.intellij.livetemplate;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaFormMacroUtils {
    @Nullable
    public static Entity findEntity(final ExpressionContext context) {
        final Project project = context.getProject();
        final XmlFile currentFile = getCurrentFile(context);
        // The innermost tag at the start offset is the element placed in the form; its parent is
        // the form or column that holds it.
        final XmlTag parentOfType = PsiTreeUtil.getParentOfType(currentFile.findElementAt(context.getStartOffset()), XmlTag.class);
        if (parentOfType == null) {
            return null;
        }
        // A tag with no parent cannot be inside a form, so there is no container to resolve.
        if (parentOfType.getParentTag() == null) {
            return null;
        }
        final String dataContainerName = getDataContainerName(context);
        if (dataContainerName == null) {
            return null;
        }
        // The service maps the container name, declared in this same descriptor, to its entity
        // class; when no class is found, null ends the lookup.
        final PsiClass dataContainerEntityClass =
                WindowDescriptorService.getInstance(project).getDataContainerEntityClass(currentFile, dataContainerName);
        if (dataContainerEntityClass == null) {
            return null;
        }
        return EntityPsi.getInstance(dataContainerEntityClass);
    }

    public static String getDataContainerName(final ExpressionContext context) {
        final Project project = context.getProject();
        final int startOffset = context.getStartOffset();
        final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(Objects.requireNonNull(context.getEditor()).getDocument());
        assert psiFile != null;
        // Same tag walk as findEntity, starting from the template's start offset rather than the
        // caret.
        final XmlTag parentOfType = PsiTreeUtil.getParentOfType(psiFile.findElementAt(startOffset), XmlTag.class);
        if (parentOfType == null) {
            return null;
        }
        final XmlTag parentTag = parentOfType.getParentTag();
        if (parentTag == null) {
            return null;
        }
        String dataContainer = parentTag.getAttributeValue("dataContainer");
        // The column's own dataContainer takes precedence. Only when it is absent does the
        // enclosing tag supply it, e.g. a tag in column inside form[dataContainer="ordersDc"]
        // yields "ordersDc".
        if (dataContainer == null && "column".equals(parentTag.getLocalName())) {
            final XmlTag outerTag = parentTag.getParentTag();
            if (outerTag != null) {
                dataContainer = outerTag.getAttributeValue("dataContainer");
            }
        }
        return dataContainer;
    }

    @NotNull
    public static XmlFile getCurrentFile(ExpressionContext context) {
        final PsiFile psiFile =
                PsiDocumentManager.getInstance(context.getProject()).getPsiFile(Objects.requireNonNull(context.getEditor()).getDocument());
        // The assert is checked only when assertions are enabled; otherwise a non-XML file fails
        // at the cast below.
        assert psiFile instanceof XmlFile;
        return (XmlFile) psiFile;
    }

    @Nullable
    public static View findView(ExpressionContext context) {
        final XmlFile currentFile = getCurrentFile(context);

        final String dataContainerName = getDataContainerName(context);
        final Entity entity = findEntity(context);
        if (entity == null) {
            return null;
        }
        // The container tag, not the entity, records which view it loads, so the view name comes
        // from its view attribute, e.g. view="edit" yields entity.getView("edit").
        final XmlTag tag = WindowDescriptorService.getInstance(context.getProject())
                                                  .findDataContainer(currentFile, dataContainerName);
        if (tag == null) {
            return null;
        }
        final String viewName = tag.getAttributeValue("view");
        if (viewName == null) {
            return null;
        }
        return entity.getView(viewName);
    }
}
