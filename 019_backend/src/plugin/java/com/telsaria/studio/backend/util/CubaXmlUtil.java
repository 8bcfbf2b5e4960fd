/*
 * Static helpers for reading and editing XML PSI trees. They cover the root tag, appending child
 * tags, setting or removing attributes, searching a tag's subtree with an ElementPattern, and
 * escaping text. They also find the tag under the editor caret. When the caret sits on whitespace,
 * findTag hands off to findTagForWhiteSpaceCase, which reads the editor highlighter's tokens to
 * decide which neighbouring element the whitespace belongs to.
 */
package com.telsaria.studio.backend.util;

import com.intellij.codeInsight.highlighting.BraceHighlightingHandler;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.xml.util.XmlTagUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang3.StringEscapeUtils;

public class CubaXmlUtil {
    @Nullable
    public static  XmlTag getFileRootTag(XmlTag xmlTag){
        final PsiFile containingFile = xmlTag.getContainingFile();
        if (!(containingFile instanceof XmlFile)){
            return null;
        }
        return ((XmlFile) containingFile).getRootTag();
    }

    public static XmlTag addSubTag(XmlTag parent, String namespace, String name){
        // Builds an empty child tag with no body text, then appends it after existing subtags. The
        // returned tag is the one actually inserted, so callers should use it rather than the
        // created one.
        final XmlTag xmlTag = parent.createChildTag(name,namespace,null,false);

        return parent.addSubTag(xmlTag,false);
    }

    /**
     * Same as the namespaced overload, but no namespace is passed to createChildTag.
     */
    public static XmlTag addSubTag(XmlTag parentTag, String name){
        final XmlTag xmlTag = parentTag.createChildTag(name,null,null,false);

        return parentTag.addSubTag(xmlTag,false);
    }

    /**
     * A null value means remove: an existing attribute is deleted, a missing one stays absent, and
     * null is returned either way. A non-null value updates an existing attribute in place,
     * keeping its position. Otherwise a new attribute is created and put before the first
     * attribute when insertFirst is set and attributes exist, else at the end.
     */
    public static XmlAttribute setAttribute(XmlTag xmlTag, String name, String value, boolean insertFirst) {
        XmlAttribute attributeByName = xmlTag.getAttribute(name);
        if(attributeByName != null) {
            if(value == null) {
                attributeByName.delete();
                return null;
            } else {
                attributeByName.setValue(value);
                return attributeByName;
            }
        } else if(value == null) {
            return null;
        } else {
            XmlElementFactory instance = XmlElementFactory.getInstance(xmlTag.getProject());
            XmlAttribute attribute = instance.createAttribute(name, value, xmlTag);
            XmlAttribute[] existingAttributes = xmlTag.getAttributes();
            PsiElement newElement;
            if(insertFirst && existingAttributes.length != 0) {
                newElement = xmlTag.addBefore(attribute, existingAttributes[0]);
            } else {
                newElement = xmlTag.add(attribute);
            }

            // The element returned by add or addBefore is not assumed to be the attribute;
            // following siblings are stepped over until an XmlAttribute is reached.
            while(!(newElement instanceof XmlAttribute)) {
                newElement = newElement.getNextSibling();
            }

            return (XmlAttribute)newElement;
        }
    }

    /**
     * Falls back to the tag itself when no start-tag name token is found.
     */
    public static PsiElement getStartTagNameElement(@NotNull XmlTag tag) {
        return getStartTagNameElement(tag,tag);
    }
    @NotNull
    public static PsiElement getStartTagNameElement(@NotNull XmlTag tag, @NotNull PsiElement defaultElement) {
        // XmlTagUtil gives null when the start tag has no name token; defaultElement then stands
        // in, so the result is never null as long as defaultElement is not.
        XmlToken startTagName=XmlTagUtil.getStartTagNameElement(tag);
        return startTagName==null ? defaultElement : startTagName;
    }
    /**
     * Visits the parent and every descendant in pre-order, since each element is tested before
     * super.visitElement descends into its children. Every accepted element is collected,
     * including matches nested inside other matches. The cast to T is unchecked and depends on the
     * pattern accepting only T instances. Returns an empty list when nothing matches.
     */
    public static<T extends XmlElement> List<T> findElements(@NotNull XmlTag parent, @NotNull final ElementPattern<T> pattern) {
        final ArrayList<T> res=new ArrayList<>();
        parent.accept(new XmlRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                if (pattern.accepts(element)) {
                    res.add((T) element);
                }
                super.visitElement(element);
            }
        });
        return res;
    }

    /**
     * Builds the full match list before taking the first, so the whole subtree is always walked.
     * Returns null on no match, else the earliest match in pre-order, which may be parent itself.
     */
    public static<T extends XmlElement> T findFirst(XmlTag parent, final ElementPattern<T> pattern){
        final List<T> elements = findElements(parent, pattern);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The supplier is called only when nothing matches, and its result is returned as is.
     */
    public static<T extends XmlElement> T findFirstOr(XmlTag parent, final ElementPattern<T> pattern, Supplier<T> defaultTag){
        final List<T> elements = findElements(parent, pattern);
        return elements.isEmpty() ? defaultTag.get() : elements.get(0);
    }

    /**
     * Null maps to null; otherwise XML special characters become entities, e.g. a<b becomes
     * a&lt;b.
     */
    @Contract(value = "null -> null; !null -> !null", pure = true)
    public static String escape(@Nullable String str) {
        return str != null ? StringUtil.escapeXmlEntities(str) : null;
    }

    @Contract(
            value = "null -> null; !null -> !null",
            pure = true
    )
    public static String unescape(@Nullable String str) {
        // Reverses escape through Commons Lang, e.g. a&lt;b becomes a<b again.
        return str != null ? StringEscapeUtils.unescapeXml(str) : null;
    }

    /**
     * Resolves the caret to a tag in steps. It returns the leaf at the caret if that is a tag,
     * else the leaf's parent if that is a tag. Otherwise it returns the nearest enclosing tag of
     * the leaf when the leaf is an XML element. For whitespace after offset 0, it uses the
     * enclosing tag of the element chosen by findTagForWhiteSpaceCase.
     */
    @Nullable
    public static XmlTag findTag(final Editor editor, PsiFile file){
        final int offset = editor.getCaretModel().getOffset();
        final PsiElement elementAtCaret = file.findElementAt(offset);
        if (elementAtCaret == null) {
            return null;
        }
        if (elementAtCaret instanceof XmlTag) {
            return (XmlTag)elementAtCaret;
        }
        if (elementAtCaret.getParent() instanceof XmlTag) {
            return (XmlTag)elementAtCaret.getParent();
        }
        // Leaves that are neither XML elements nor whitespace, and whitespace at offset 0, end
        // with null.
        PsiElement element = null;
        if (elementAtCaret instanceof XmlElement) {
            element = elementAtCaret;
        }
        else if (offset>0 && elementAtCaret instanceof PsiWhiteSpace) {
            element = findTagForWhiteSpaceCase(editor, file, offset);
        }
        return element==null ? null : PsiTreeUtil.getParentOfType(element, XmlTag.class);
    }
    @Nullable
    public static PsiElement findTagForWhiteSpaceCase(final Editor editor, PsiFile file, final int offset) {
        // The iterator starts at the highlighter token containing offset, taken as the whitespace
        // run around the caret.
        final HighlighterIterator it= BraceHighlightingHandler.getLazyParsableHighlighterIfAny(file.getProject(), editor, file).createIterator(offset);
        if (it.atEnd()) {
            return null;
        }
        // These are the offsets of the character just before that token and the first character
        // after it.
        final int rightBraceStartOffset=it.getStart()-1;
        final int rightBraceEndOffset=it.getEnd();
        final Document document=editor.getDocument();
        // Both neighbours must fall inside the document, so a token touching either end of the
        // text gives null.
        if (rightBraceStartOffset>=0 && rightBraceEndOffset<document.getTextLength()) {
            final int whiteStartLine=document.getLineNumber(offset);
            final int braceEndLine=document.getLineNumber(rightBraceEndOffset);
            final int braceStartLine=document.getLineNumber(rightBraceStartOffset);
            final PsiElement elemEndBrace=file.findElementAt(rightBraceEndOffset);
            final PsiElement elemLeftBrace=file.findElementAt(rightBraceStartOffset);
            // Picks the element before the token when everything is on one line and the element
            // after is whitespace. Otherwise it takes the element after if it is on the caret's
            // line, then the element before, and last the element at the caret. Example: in "<a>
            // </a>" with the caret at 3, the token is [3,4), giving 2 and 4. All are on one line,
            // and the element at 4 is the end-tag token, not whitespace, so the element at 4 is
            // returned. Its enclosing tag is a.
            if (whiteStartLine==braceStartLine && whiteStartLine==braceEndLine && (elemEndBrace instanceof PsiWhiteSpace)) {
                return elemLeftBrace;
            }
            if (whiteStartLine==braceEndLine) {
                return elemEndBrace;
            }
            if (whiteStartLine==braceStartLine) {
                return elemLeftBrace;
            }
            return file.findElementAt(offset);
        }
        return null;
    }

    /**
     * Starts from the parent, so xmlTag itself is never tested. Walks up to the root and returns
     * the nearest accepted ancestor, or null.
     */
    @Nullable
    public static XmlTag findParentTag(XmlTag xmlTag, ElementPattern<XmlTag> pattern) {
        xmlTag=xmlTag.getParentTag();
        while(xmlTag!=null) {
            if (pattern.accepts(xmlTag)) return xmlTag;
            xmlTag=xmlTag.getParentTag();
        }
        return null;
    }

    /**
     *
     * @param xmlTag Parent tag.
     * @param localName Name of first sub tag to find.
     * @param namespace Namespace of first sub tag to find.
     * @return First sub tag for specified name and namespace.
     */
    @Nullable
    public static XmlTag findFirstSubTag(@NotNull XmlTag xmlTag, final @NonNls String localName, @Nullable final String namespace) {
        // findSubTags looks only at direct children, so deeper descendants with the same name are
        // not found.
        XmlTag[] xmlTags = xmlTag.findSubTags(localName, namespace);
        if (xmlTags.length > 0)
            return xmlTags[0];
        return null;
    }
}
