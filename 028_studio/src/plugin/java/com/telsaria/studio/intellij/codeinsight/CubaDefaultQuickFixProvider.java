/*
 * Adds quick fixes for unresolved Java code references on top of the platform's default set.
 * References inside expressions also get an inject fix, and every reference gets entity and enum
 * creation fixes.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.inspection.fix.CreateEntityFix;
import com.telsaria.studio.intellij.inspection.fix.CreateEnumFix;
import com.telsaria.studio.intellij.inspection.fix.CreateInjectFix;
import com.intellij.codeInsight.daemon.QuickFixActionRegistrar;
import com.intellij.codeInsight.daemon.impl.quickfix.DefaultQuickFixProvider;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiReferenceExpression;

import org.jetbrains.annotations.NotNull;

public class CubaDefaultQuickFixProvider extends DefaultQuickFixProvider {

    @Override
    public void registerFixes(@NotNull PsiJavaCodeReferenceElement ref, @NotNull QuickFixActionRegistrar registrar) {
        // The default fixes are registered first, so the extra fixes follow them.
        super.registerFixes(ref, registrar);

        // CreateInjectFix takes a PsiReferenceExpression, so it is offered only for references
        // used as expressions, not for type references.
        if (ref instanceof PsiReferenceExpression) {
            registrar.register(new CreateInjectFix((PsiReferenceExpression) ref));
        }
        registrar.register(new CreateEntityFix(ref));
        registrar.register(new CreateEnumFix(ref));
    }
}
