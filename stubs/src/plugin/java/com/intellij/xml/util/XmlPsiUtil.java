// Stand-in for IntelliJ's com.intellij.xml.util.XmlPsiUtil (XML support, not in kotlin-compiler):
// walks the tags under an XML element, as the callers need.
package com.intellij.xml.util;

import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public class XmlPsiUtil {

    /**
     * Gives the processor the tags under the element: for a file or document its root tag, for a
     * tag its sub-tags; with deep, their sub-tags too, depth first. Stops, returning false, as soon
     * as the processor does.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean processXmlElements(XmlElement element, PsiElementProcessor processor, boolean deep) {
        XmlTag[] tags;
        if (element instanceof XmlFile) {
            XmlTag root = ((XmlFile) element).getRootTag();
            tags = root == null ? XmlTag.EMPTY : new XmlTag[]{root};
        } else if (element instanceof XmlDocument) {
            XmlTag root = ((XmlDocument) element).getRootTag();
            tags = root == null ? XmlTag.EMPTY : new XmlTag[]{root};
        } else if (element instanceof XmlTag) {
            tags = ((XmlTag) element).getSubTags();
        } else {
            tags = XmlTag.EMPTY;
        }
        for (XmlTag tag : tags) {
            if (!processor.execute(tag)) {
                return false;
            }
            if (deep && !processXmlElements(tag, processor, true)) {
                return false;
            }
        }
        return true;
    }
}
