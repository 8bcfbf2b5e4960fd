/*
 * Recognises metadata XML files by the namespace of their root. A file matches if its namespace
 * equals the fixed legacy string or fully matches the pattern obtained from CubaConstants. The tag
 * and attribute name constants serve code that reads such files.
 */
package com.telsaria.studio.backend.metadata;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.xml.XmlFile;

import java.util.regex.Pattern;

public class CubaMetadataFiles {
    public static final String OLD_NAMESPACE = "http://www.telsaria.com/schema/cuba/metadata.xsd";
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern("metadata");

    public static final String ENTITY_FACTORY_TAG = "entityFactory";
    public static final String REPLACE_TAG = "replace";
    public static final String REPLACE_CLASS = "class";
    public static final String REPLACE_WITH = "with";

    public static boolean isMetadataFile(XmlFile file) {
        final String namespace = XmlHelper.getNamespace(file);
        // Without a namespace the file is rejected before any comparison.
        return namespace != null && isMetadataNamespace(namespace);
    }

    public static boolean isMetadataNamespace(String namespace) {
        // matches() needs the whole namespace to fit the pattern, so a namespace that merely
        // contains a matching part is rejected.
        return namespace != null
                && (OLD_NAMESPACE.equals(namespace) || NAMESPACE_PATTERN.matcher(namespace).matches());
    }
}
