/*
 * Decides membership from the namespace that XmlHelper reports for an element, matched against a
 * pattern that CubaConstants builds once, at class load, from the rest-queries schema name.
 */
package com.telsaria.studio.intellij.metadata;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Recognises the REST API's queries config files (cuba.rest.queriesConfig) by their root namespace.
 */
public class CubaRestQueries {

    private static final String XSD_NAME = "rest-queries";
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);

    @Contract("null -> false")
    public static boolean inQueriesFile(@Nullable PsiElement element) {
        String namespace = XmlHelper.getNamespace(element);
        // A null namespace stops here with false before the matcher runs, and matches requires the
        // whole namespace, not part of it, to fit the pattern.
        return namespace != null && NAMESPACE_PATTERN.matcher(namespace).matches();
    }
}
