/*
 * Checks an element's XML namespace, as XmlHelper reports it, against two patterns that
 * CubaConstants builds once at class load, one for each schema version; a match on either one is
 * enough.
 */
package com.telsaria.studio.intellij.metadata;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Recognises the REST API's services config files (cuba.rest.servicesConfig) by their root
 * namespace, in its first and second version.
 */
public class CubaRestServices {

    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern("rest-services");
    public static final Pattern NAMESPACE_V2_PATTERN = CubaConstants.getNamespacePattern("rest-services-v2");

    @Contract("null -> false")
    public static boolean inServicesFile(@Nullable PsiElement element) {
        String namespace = XmlHelper.getNamespace(element);
        // A null namespace yields false without reaching either matcher, and each pattern has to
        // match the entire namespace string.
        return namespace != null
                && (NAMESPACE_PATTERN.matcher(namespace).matches() || NAMESPACE_V2_PATTERN.matcher(namespace).matches());
    }
}
