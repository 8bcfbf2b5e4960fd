/*
 * Supplies the tooltip for a REST service method marker as a count of the REST methods found for
 * the Java method; for example, three matches give "There is 3 possible resolutions".
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.rest.RestServiceHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.util.Function;

import java.util.List;

class RestServiceMethodMarkerTypeTooltip implements Function<PsiElement, String> {
    @Override
    public String fun(PsiElement psiElement) {
        // Returns null, meaning no tooltip, when neither the element nor its parent is a method.
        PsiElement element = psiElement instanceof PsiMethod ? psiElement : psiElement.getParent();
        if (!(element instanceof PsiMethod))
            return null;

        PsiMethod method = (PsiMethod) element;

        // The lookup is repeated on every tooltip request; nothing is cached here.
        RestServiceHelper helper = RestServiceHelper.getInstance(psiElement.getProject());
        List<RestMethod> restMethodInfos = helper.findRestMethodForJavaMethod(method);
        return String.format("There is %s possible resolutions", restMethodInfos.size());
    }
}
