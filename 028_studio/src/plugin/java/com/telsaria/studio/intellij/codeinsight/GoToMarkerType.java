/*
 * Gutter marker type for fields that leads to the class named by the field's declared type. The
 * tooltip and the default navigator both call getReferredClass, which finds the enclosing UAST
 * field and resolves its type to a class. The protected constructor keeps that tooltip but lets a
 * subclass plug in its own navigator.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.Function;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UField;
import org.jetbrains.uast.UastUtils;

public class GoToMarkerType extends MarkerType {

    public GoToMarkerType() {
        // GO_TO_MARKER_TYPE is the debug name handed to MarkerType.
        super("GO_TO_MARKER_TYPE",
                new Tooltip(),
                new Navigator()
        );
    }

    /** A marker of the field's class that navigates with the given navigator. */
    protected GoToMarkerType(String debugName, LineMarkerNavigator navigator) {
        super(debugName, new Tooltip(), navigator);
    }

    @Nullable
    static PsiClass getReferredClass(PsiElement e) {
        // findContaining walks up from e to the enclosing UField; an element outside any field
        // gives null.
        UField field = UastUtils.findContaining(e, UField.class);
        if (field == null) return null;
        // Only class types resolve, so a primitive field type gives null, and for a List<String>
        // field the class is List.
        return PsiUtil.resolveClassInClassTypeOnly(field.getPsi().getType());
    }

    private static class Tooltip implements Function<PsiElement,String> {

        @Override
        public String fun(PsiElement e) {
            PsiClass referredClass = GoToMarkerType.getReferredClass(e);
            // An unresolved type still yields a tooltip, with ? in place of the name, giving Go to
            // '?'.
            String className = referredClass == null ? "?" : referredClass.getQualifiedName();
            return "Go to '"+className+"'";
        }
    }

    private static class Navigator extends LineMarkerNavigator {

        @Override
        public void browse(MouseEvent e, PsiElement p) {
            PsiClass referredClass = GoToMarkerType.getReferredClass(p);
            // Nothing opens when the type is unresolved; otherwise the list navigator gets a
            // one-element array holding the class.
            if (referredClass != null)
                PsiElementListNavigator.openTargets(e, new NavigatablePsiElement[]{referredClass}, "", "", new DefaultPsiElementCellRenderer());
        }
    }
}
