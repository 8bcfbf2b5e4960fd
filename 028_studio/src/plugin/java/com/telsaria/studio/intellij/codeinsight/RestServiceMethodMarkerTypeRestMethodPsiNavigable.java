package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.RestMethod;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

/**
 * A REST method of the services config as an element of the navigation list: it is named after the
 * REST method and leads to its tag.
 */
class RestServiceMethodMarkerTypeRestMethodPsiNavigable extends FakePsiElement {
    private final RestMethod restMethod;

    RestServiceMethodMarkerTypeRestMethodPsiNavigable(RestMethod restMethod) {
        this.restMethod = restMethod;
    }

    RestMethod getRestMethod() {
        return restMethod;
    }

    @Override
    public PsiElement getParent() {
        return restMethod.getElement().getXmlTag();
    }

    @NotNull
    @Override
    public PsiElement getNavigationElement() {
        XmlTag tag = restMethod.getElement().getXmlTag();
        return tag != null ? tag : this;
    }

    @Override
    public String getName() {
        return restMethod.getName();
    }
}
