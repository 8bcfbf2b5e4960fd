/*
 * Takes over a rename started on a screen controller field when the caret sits on a component id
 * reference in a window descriptor and the field's name differs from that id. It then runs the
 * standard element rename, but through a wrapped data context that answers requests for the PSI
 * element with the XML tag holding the referenced id. As a result the tag is renamed rather than
 * the field. Both invoke overloads pass through the same wrapper.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.provider.screen.ComponentIdReference;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataContextWrapper;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.SharedPsiElementImplUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.refactoring.rename.PsiElementRenameHandler;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DescriptorComponentRenameHandler extends PsiElementRenameHandler {
    @Override
    public boolean isAvailableOnDataContext(@NotNull DataContext dataContext) {
        PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
        Caret caret = CommonDataKeys.CARET.getData(dataContext);
        PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
        // Without a file, a caret and an element there is nothing to test, so the handler stays
        // out.
        if (file == null || caret == null || element == null) {
            return false;
        }

        if (!(element instanceof PsiField)) {
            return false;
        }

        // The open file must be a window descriptor and the field's class a screen controller.
        if (!CubaWindows.isWindowDescriptor(file) || !CubaWindows.isScreenController(((PsiField) element).getContainingClass())) {
            return false;
        }

        // The reference under the caret decides. Only a ComponentIdReference whose attribute value
        // differs from the field name makes the handler available. With equal names, for example
        // field table and id table, it returns false.
        PsiReference componentIdRef = SharedPsiElementImplUtil.findReferenceAt(file, caret.getOffset());
        if (componentIdRef instanceof ComponentIdReference) {
            String xmlId = ((ComponentIdReference) componentIdRef).getElement().getValue();
            return !Objects.equals(((PsiField) element).getName(), xmlId);
        }

        return false;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
        // The wrapped context redirects the element lookup before the base rename reads it.
        super.invoke(project, editor, file, wrappedContext(dataContext));
    }

    private DataContext wrappedContext(DataContext context) {
        return new DataContextWrapper(context) {
            @Nullable
            @Override
            public Object getData(@NotNull String dataId) {
                // Only the PSI element key is redirected; every other key is answered by the
                // original context.
                if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
                    PsiFile file = CommonDataKeys.PSI_FILE.getData(context);
                    Caret caret = CommonDataKeys.CARET.getData(context);
                    if (file == null || caret == null) {
                        return super.getData(dataId);
                    }

                    // When no reference lies at the caret offset, the original element is
                    // returned.
                    PsiReference reference = SharedPsiElementImplUtil.findReferenceAt(file, caret.getOffset());
                    if (reference != null) {
                        // The reference's element is cast to XmlElement, and its enclosing tag
                        // becomes the rename target.
                        return XmlHelper.getContainingTag((XmlElement) reference.getElement());
                    }
                } else {
                    return super.getData(dataId);
                }

                return super.getData(dataId);
            }
        };
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
        // This overload also wraps the context, so renames started with explicit elements see the
        // same redirect.
        super.invoke(project, elements, wrappedContext(dataContext));
    }
}
