/*
 * Edits a Polymer component's XML/HTML PSI tree in place by inserting tags built from text. The
 * constructor takes the document from the component and gets the project's parser and element
 * factory. Each edit method first finds a target tag with findTagByNamesRecursive and changes the
 * document only if a tag is found; otherwise the call does nothing. The self-referencing type
 * parameter T lets subclasses chain calls and get their own type back.
 */
package com.telsaria.studio.backend.polymer.modification;

import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.telsaria.studio.backend.polymer.PolymerComponentParser;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

import java.util.Optional;

public class PolymerComponentModifier<T extends PolymerComponentModifier<T>> {

    protected XmlDocument doc;
    protected PolymerComponentParser componentParser;
    protected XmlElementFactory elementFactory;

    public PolymerComponentModifier(PolymerComponent component) {
        this.doc = component.getDocument();
        this.componentParser = PolymerComponentParser.getInstance(doc.getProject());
        this.elementFactory = XmlElementFactory.getInstance(doc.getProject());
    }

    public T addImport(String path) {
        findTagByNamesRecursive(doc, "dom-module")
                .ifPresent(domModuleTag -> {
                    XmlTag newTag = elementFactory.createHTMLTagFromText(String.format("<link rel=\"import\" href=\"%s\">", path));
                    // The link tag is inserted as a sibling just before the first dom-module tag,
                    // so the import comes ahead of the module definition.
                    doc.addBefore(newTag, domModuleTag);
                });

        // This unchecked cast holds only when T is the concrete subclass itself, as in
        // PolymerMenuModifier extends PolymerComponentModifier<PolymerMenuModifier>.
        return (T) this;
    }

    /**
     * Does a depth-first, pre-order walk below element and returns the first tag whose name equals
     * any of names. A matching tag's children are not visited, and once a match is stored every
     * later visit returns at once. The one-element array is there because the anonymous visitor
     * cannot assign a local variable.
     */
    protected Optional<XmlTag> findTagByNamesRecursive(XmlElement element, String... names) {
        XmlTag[] tags = new XmlTag[1];

        element.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                if (tags[0] != null) {
                    return;
                }

                for (String name : names) {
                    if (tag.getName().equals(name)) {
                        tags[0] = tag;
                        return;
                    }
                }

                super.visitXmlTag(tag);
            }
        });

        return Optional.ofNullable(tags[0]);
    }
}
