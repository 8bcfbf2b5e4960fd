// Stand-in for IntelliJ's com.intellij.psi.xml.XmlTag (XML PSI, not in kotlin-compiler): an XML
// tag with its attributes, sub-tags, text value and the namespaces it declares.
package com.intellij.psi.xml;

import com.intellij.psi.PsiNamedElement;
import com.intellij.xml.XmlElementDescriptor;

import java.util.Map;

public interface XmlTag extends XmlElement, PsiNamedElement {

    XmlTag[] EMPTY = new XmlTag[0];

    @Override
    String getName();

    String getNamespace();

    String getLocalName();

    /** The prefix of the tag's name ("" when it has none). */
    String getNamespacePrefix();

    /** The namespaces declared on this tag itself (not inherited ones), prefix to URI. */
    Map<String, String> getLocalNamespaceDeclarations();

    XmlAttribute[] getAttributes();

    XmlAttribute getAttribute(String qname);

    XmlAttribute getAttribute(String name, String namespace);

    String getAttributeValue(String qname);

    XmlAttribute setAttribute(String qname, String value);

    /** Sets the attribute of the local name in the given namespace. */
    XmlAttribute setAttribute(String name, String namespace, String value);

    XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);

    XmlTag addSubTag(XmlTag subTag, boolean first);

    XmlTag[] getSubTags();

    XmlTag[] findSubTags(String qname);

    /** The sub-tags of the given local name in the given namespace. */
    XmlTag[] findSubTags(String localName, String namespace);

    XmlTag findFirstSubTag(String qname);

    String getSubTagText(String qname);

    XmlTagValue getValue();

    XmlTag getParentTag();

    boolean isEmpty();

    /** What the tag's schema allows, or null when no schema describes it. */
    XmlElementDescriptor getDescriptor();
}
