/*
 * Handles a click on a REST service method marker. It looks up the REST methods that
 * RestServiceHelper maps to the marked Java method and opens a chooser over them. Each RestMethod
 * is wrapped in a RestServiceMethodMarkerTypeRestMethodPsiNavigable so the list navigator can show
 * and open it, and RestServiceMethodMarkerTypeRenderer draws the rows.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.rest.RestServiceHelper;
import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.awt.event.MouseEvent;
import java.util.List;

import one.util.streamex.StreamEx;

class RestServiceMethodMarkerTypeNavigator extends LineMarkerNavigator {

    @Override
    public void browse(MouseEvent e, PsiElement element) {
        // Expects the clicked element's parent to be the method; otherwise the cast throws
        // ClassCastException.
        PsiMethod serviceMethod = (PsiMethod) element.getParent();
        RestServiceHelper helper = RestServiceHelper.getInstance(serviceMethod.getProject());
        List<RestMethod> restMethods = helper.findRestMethodForJavaMethod(serviceMethod);
        String title = String.format("<html><body>Choose rest service to navigate for <b>%s</b> (%s found)</body></html>",
                serviceMethod.getName(), restMethods.size());

        PsiElementListNavigator.openTargets(e,
                StreamEx.of(restMethods)
                        .map(RestServiceMethodMarkerTypeRestMethodPsiNavigable::new)
                        .toArray(new RestServiceMethodMarkerTypeRestMethodPsiNavigable[]{}),
                title, "", new RestServiceMethodMarkerTypeRenderer());
    }
}
