/*
 * Static helpers over IntelliJ PSI XML trees: they find root and ancestor tags, add child tags,
 * set or remove attributes, search a tag's subtree for elements matching a pattern, escape XML
 * entities and locate the tag under the editor caret. findFirst and findFirstOr are built on
 * findElements, which walks the whole subtree in document order. findTag handles the
 * caret-on-whitespace case by calling findTagForWhiteSpaceCase, which picks a neighbouring token
 * on the caret's line. The class keeps no state of its own.
 */
package com.telsaria.studio.backend.util;

import com.intellij.codeInsight.highlighting.BraceHighlightingHandler;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.XmlElementVisitor;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaXmlUtil {

    @Nullable
    public static XmlTag getFileRootTag(XmlTag tag) {
        PsiFile file = tag.getContainingFile();
        // A tag whose containing file is not an XmlFile has no root tag to report.
        if (!(file instanceof XmlFile)) {
            return null;
        }

        return ((XmlFile) file).getRootTag();
    }

    public static XmlTag addSubTag(XmlTag tag, String namespace, String name) {
        // The child tag is created detached, with no body text, and inserted as the last child
        // because the second argument is false. Callers should use the returned tag rather than
        // newTag.
        XmlTag newTag = tag.createChildTag(name, namespace, null, false);
        return tag.addSubTag(newTag, false);
    }

    public static XmlTag addSubTag(XmlTag tag, String name) {
        XmlTag newTag = tag.createChildTag(name, null, null, false);
        return tag.addSubTag(newTag, false);
    }

    /**
     * @param tag       tag attribute set to
     * @param name      attribute name
     * @param value     attribute value, null removes the attribute
     * @param isForFist insert a new attribute before the existing ones
     * @return xmlAttribute, or null if the attribute was removed or not created
     */
    public static XmlAttribute setAttribute(XmlTag tag, String name, String value, boolean isForFist) {
        // An existing attribute is updated or deleted in place, so its position never changes and
        // isForFist is ignored.
        XmlAttribute attribute = tag.getAttribute(name);
        if (attribute != null) {
            if (value == null) {
                attribute.delete();
                return null;
            }

            attribute.setValue(value);
            return attribute;
        }
        // With no attribute and a null value there is nothing to remove.
        if (value == null) {
            return null;
        }

        Project project = tag.getProject();

        // The factory creates a detached attribute, and the tag is passed as its context.
        XmlAttribute newAttribute = XmlElementFactory.getInstance(project).createAttribute(name, value, tag);
        PsiElement element;

        XmlAttribute[] attributes = tag.getAttributes();
        // isForFist only matters when the tag already has attributes; otherwise the attribute is
        // appended.
        if (isForFist && attributes.length != 0) {
            element = tag.addBefore(newAttribute, attributes[0]);
        } else {
            element = tag.add(newAttribute);
        }

        // The loop advances through following siblings until it reaches an XmlAttribute, so the
        // result is an attribute even when add returns some other element first.
        while (!(element instanceof XmlAttribute)) {
            element = element.getNextSibling();
        }
        return (XmlAttribute) element;
    }

    public static PsiElement getStartTagNameElement(@NotNull XmlTag tag) {
        return getStartTagNameElement(tag, tag);
    }

    @NotNull
    public static PsiElement getStartTagNameElement(@NotNull XmlTag tag, @NotNull PsiElement element) {
        // When XmlTagUtil finds no start-tag name token, the caller-supplied element is returned
        // instead.
        XmlToken startTagNameElement = XmlTagUtil.getStartTagNameElement(tag);
        return startTagNameElement != null ? startTagNameElement : element;
    }

    public static <T extends XmlElement> List<T> findElements(XmlTag tag, ElementPattern<T> pattern) {
        List<T> result = new ArrayList<>();

        // The traversal is pre-order. The tag itself is tested first, and matches nested inside
        // other matches are also collected. visitElement recurses through non-XML PSI children so
        // that XML elements below them are still reached.
        tag.accept(new XmlElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                element.acceptChildren(this);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void visitXmlElement(XmlElement element) {
                if (pattern.accepts(element)) {
                    result.add((T) element);
                }
                element.acceptChildren(this);
            }
        });

        return result;
    }

    public static <T extends XmlElement> T findFirst(XmlTag tag, ElementPattern<T> pattern) {
        // The full list is built even though only the first match is used, so the result is the
        // tag itself whenever it matches.
        List<T> result = findElements(tag, pattern);
        return result.isEmpty() ? null : result.get(0);
    }

    public static <T extends XmlElement> T findFirstOr(XmlTag tag, ElementPattern<T> pattern,
                                                       Supplier<T> defaultSupplier) {
        List<T> result = findElements(tag, pattern);
        // The supplier is called only when nothing matches.
        return result.isEmpty() ? defaultSupplier.get() : result.get(0);
    }

    @Contract(pure = true, value = "null -> null; !null -> !null")
    public static String escape(@Nullable String str) {
        // Null passes through unchanged, as the Contract annotation states, so callers need no
        // null check.
        return str != null ? StringUtil.escapeXmlEntities(str) : null;
    }

    @Contract(pure = true, value = "null -> null; !null -> !null")
    public static String unescape(@Nullable String str) {
        return str != null ? StringUtil.unescapeXmlEntities(str) : null;
    }

    /**
     * @return user selection tag or closest parent or child for white space case
     */
    @Nullable
    public static XmlTag findTag(Editor editor, PsiFile file) {
        int offset = editor.getCaretModel().getOffset();
        PsiElement element = file.findElementAt(offset);
        if (element == null) {
            return null;
        }

        // The caret can sit on the tag itself or on one of its direct tokens, such as the tag
        // name.
        if (element instanceof XmlTag) {
            return (XmlTag) element;
        } else if (element.getParent() instanceof XmlTag) {
            return (XmlTag) element.getParent();
        }

        PsiElement tag = null;
        // A deeper XML element, such as an attribute value token, resolves to its nearest
        // enclosing tag. Whitespace at offset 0 is not resolved.
        if (element instanceof XmlElement) {
            tag = element;
        } else if (offset > 0 && element instanceof PsiWhiteSpace) {
            tag = findTagForWhiteSpaceCase(editor, file, offset);
        }

        // getParentOfType starts at the element's parent, so the result is always a strict
        // ancestor of tag.
        return tag == null ? null : PsiTreeUtil.getParentOfType(tag, XmlTag.class);
    }

    @Nullable
    public static PsiElement findTagForWhiteSpaceCase(Editor editor, PsiFile file, int offset) {
        // The highlighter iterator positioned at the caret spans the whitespace token that
        // contains it.
        HighlighterIterator iterator = BraceHighlightingHandler
                .getLazyParsableHighlighterIfAny(file.getProject(), editor, file)
                .createIterator(offset);

        if (iterator.atEnd()) {
            return null;
        }

        // prevOffset is the last character before that token, and nextOffset is the first
        // character after it.
        int prevOffset = iterator.getStart() - 1;
        int nextOffset = iterator.getEnd();

        Document document = editor.getDocument();
        // Both neighbours must lie inside the document, so whitespace at the very start or end of
        // the document yields null.
        if (!(prevOffset < 0 || nextOffset >= document.getTextLength())) {
            int offsetLine = document.getLineNumber(offset);
            int nextTokenLine = document.getLineNumber(nextOffset);
            int prevTokenLine = document.getLineNumber(prevOffset);

            PsiElement nextToken = file.findElementAt(nextOffset);
            PsiElement prevToken = file.findElementAt(prevOffset);

            // Example: with "<a>  |  <b/>" on one line, the next token is the "<" of b and is not
            // whitespace. The first branch fails, the second returns it, and findTag resolves it
            // to tag b.
            if (offsetLine == prevTokenLine && offsetLine == nextTokenLine && (nextToken instanceof PsiWhiteSpace)) {
                return prevToken;
            } else if (offsetLine == nextTokenLine) {
                return nextToken;
            } else if (offsetLine == prevTokenLine) {
                return prevToken;
            }

            // When neither neighbour is on the caret's line, as on a blank line, the whitespace
            // itself is returned and resolves to its enclosing tag.
            return file.findElementAt(offset);
        }

        return null;
    }

    @Nullable
    public static XmlTag findParentTag(XmlTag tag, ElementPattern<XmlTag> pattern) {
        // The search starts at the parent, so the given tag is never tested against the pattern.
        tag = tag.getParentTag();

        while (tag != null) {
            if (pattern.accepts(tag)) {
                return tag;
            }

            tag = tag.getParentTag();
        }

        return null;
    }
}
