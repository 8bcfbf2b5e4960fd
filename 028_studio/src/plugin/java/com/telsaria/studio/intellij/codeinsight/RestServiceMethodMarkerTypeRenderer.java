package com.telsaria.studio.intellij.codeinsight;

import com.intellij.ide.util.PsiElementListCellRenderer;

/**
 * Shows a REST method of the navigation list by its service and name, with the config file it
 * stands in.
 */
class RestServiceMethodMarkerTypeRenderer extends PsiElementListCellRenderer<RestServiceMethodMarkerTypeRestMethodPsiNavigable> {
    @Override
    public String getElementText(RestServiceMethodMarkerTypeRestMethodPsiNavigable element) {
        return element.getRestMethod().getRestService().getName() + "." + element.getName();
    }

    @Override
    protected String getContainerText(RestServiceMethodMarkerTypeRestMethodPsiNavigable element, String name) {
        return element.getParent() != null ? element.getParent().getContainingFile().getName() : null;
    }
}
