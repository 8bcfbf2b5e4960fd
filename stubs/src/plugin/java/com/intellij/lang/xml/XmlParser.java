// Part of the XML language written for the host (IntelliJ's XML parser is not in kotlin-compiler): builds
// the XML document's tree (XmlElementType) from XmlLexer's tokens; malformed text gives error elements.
package com.intellij.lang.xml;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayDeque;
import java.util.Deque;

public class XmlParser implements PsiParser {

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        new Parse(builder).file(root);
        return builder.getTreeBuilt();
    }

    private static final class Parse {
        private final PsiBuilder builder;
        /** The names of the tags open around the current position, innermost first. */
        private final Deque<String> open = new ArrayDeque<>();

        Parse(PsiBuilder builder) {
            this.builder = builder;
        }

        void file(IElementType root) {
            PsiBuilder.Marker file = builder.mark();
            PsiBuilder.Marker document = builder.mark();
            boolean rootSeen = false;
            while (!builder.eof()) {
                IElementType type = builder.getTokenType();
                if (type == XmlTokenType.XML_START_TAG_START) {
                    if (rootSeen) {
                        PsiBuilder.Marker extra = builder.mark();
                        tag();
                        extra.error("Only one root tag is allowed");
                    } else {
                        tag();
                    }
                    rootSeen = true;
                } else if (!misc()) {
                    PsiBuilder.Marker error = builder.mark();
                    builder.advanceLexer();
                    error.error(rootSeen ? "Unexpected text after the root tag" : "The root tag is expected");
                }
            }
            document.done(XmlElementType.XML_DOCUMENT);
            file.done(root);
        }

        /** A comment, processing instruction or document type at the position; false when none stands there. */
        private boolean misc() {
            IElementType type = builder.getTokenType();
            if (type == XmlTokenType.XML_COMMENT_START) {
                delimited(XmlTokenType.XML_COMMENT_END, XmlElementType.XML_COMMENT, "'-->' expected");
            } else if (type == XmlTokenType.XML_PI_START) {
                delimited(XmlTokenType.XML_PI_END, XmlElementType.XML_PROCESSING_INSTRUCTION, "'?>' expected");
            } else if (type == XmlTokenType.XML_DOCTYPE_START) {
                delimited(XmlTokenType.XML_DOCTYPE_END, XmlElementType.XML_DOCTYPE, "'>' expected");
            } else {
                return false;
            }
            return true;
        }

        /** The tokens from the start token at the position to the end token, as one element. */
        private void delimited(IElementType end, IElementType element, String missing) {
            PsiBuilder.Marker marker = builder.mark();
            builder.advanceLexer();
            while (!builder.eof() && builder.getTokenType() != end) {
                builder.advanceLexer();
            }
            if (builder.eof()) {
                builder.error(missing);
            } else {
                builder.advanceLexer();
            }
            marker.done(element);
        }

        private void tag() {
            PsiBuilder.Marker tag = builder.mark();
            builder.advanceLexer();
            String name = "";
            if (builder.getTokenType() == XmlTokenType.XML_NAME) {
                name = builder.getTokenText();
                builder.advanceLexer();
            } else {
                builder.error("Tag name expected");
            }
            while (true) {
                IElementType type = builder.getTokenType();
                if (type == XmlTokenType.XML_NAME) {
                    attribute();
                } else if (type == XmlTokenType.XML_EMPTY_ELEMENT_END) {
                    builder.advanceLexer();
                    tag.done(XmlElementType.XML_TAG);
                    return;
                } else if (type == XmlTokenType.XML_TAG_END) {
                    builder.advanceLexer();
                    break;
                } else if (type == XmlTokenType.XML_EQ || type == XmlTokenType.XML_BAD_CHARACTER
                        || type == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
                    PsiBuilder.Marker error = builder.mark();
                    skipValue();
                    error.error("Unexpected text in the tag");
                } else {
                    // the start tag is left unclosed: its tag ends here, without a body
                    builder.error("'>' expected");
                    tag.done(XmlElementType.XML_TAG);
                    return;
                }
            }
            open.push(name);
            body(name);
            open.pop();
            tag.done(XmlElementType.XML_TAG);
        }

        private void attribute() {
            PsiBuilder.Marker attribute = builder.mark();
            builder.advanceLexer();
            if (builder.getTokenType() != XmlTokenType.XML_EQ) {
                builder.error("'=' expected");
            } else {
                builder.advanceLexer();
                if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
                    PsiBuilder.Marker value = builder.mark();
                    skipValue();
                    value.done(XmlElementType.XML_ATTRIBUTE_VALUE);
                } else {
                    builder.error("Attribute value expected");
                }
            }
            attribute.done(XmlElementType.XML_ATTRIBUTE);
        }

        /** A quoted value from its opening quote (else the one token at the position). */
        private void skipValue() {
            boolean quoted = builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER;
            builder.advanceLexer();
            if (!quoted) {
                return;
            }
            if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) {
                builder.advanceLexer();
            }
            if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) {
                builder.advanceLexer();
            } else {
                builder.error("Closing quote expected");
            }
        }

        /** The tag's body and its end tag. */
        private void body(String name) {
            // a body of whitespace only is a text element, as the IDE parses it (the plug-in takes the whitespace it
            // puts between elements from such a tag's text); whitespace beside a body's tags and text stays outside them
            if (builder.getTokenType() == XmlTokenType.XML_END_TAG_START && builder.rawLookup(-1) == TokenType.WHITE_SPACE) {
                PsiBuilder.Marker space = builder.mark();
                space.done(XmlElementType.XML_TEXT);
                space.setCustomEdgeTokenBinders(WhitespacesBinders.GREEDY_LEFT_BINDER, WhitespacesBinders.GREEDY_RIGHT_BINDER);
            }
            while (true) {
                IElementType type = builder.getTokenType();
                if (type == null) {
                    builder.error("Element " + name + " is not closed");
                    return;
                } else if (type == XmlTokenType.XML_END_TAG_START) {
                    endTag(name);
                    return;
                } else if (type == XmlTokenType.XML_START_TAG_START) {
                    tag();
                } else if (!misc()) {
                    text();
                }
            }
        }

        /**
         * The end tag at the position. Answers false, leaving it, when it closes an outer tag (this
         * one is not closed); else consumes it as this tag's end, true.
         */
        private boolean endTag(String name) {
            PsiBuilder.Marker start = builder.mark();
            builder.advanceLexer();
            String endName = builder.getTokenType() == XmlTokenType.XML_NAME ? builder.getTokenText() : null;
            if (endName != null && !endName.equals(name) && open.contains(endName)) {
                start.rollbackTo();
                builder.error("Element " + name + " is not closed");
                return false;
            }
            start.drop();
            if (endName == null) {
                builder.error("Closing tag name expected");
            } else {
                if (!endName.equals(name)) {
                    PsiBuilder.Marker wrong = builder.mark();
                    builder.advanceLexer();
                    wrong.error("Closing tag matches nothing: " + endName);
                } else {
                    builder.advanceLexer();
                }
            }
            if (builder.getTokenType() == XmlTokenType.XML_TAG_END) {
                builder.advanceLexer();
            } else {
                builder.error("'>' expected");
            }
            return true;
        }

        /** Text, references and CDATA sections up to the next markup, as one text element. */
        private void text() {
            int start = builder.getCurrentOffset();
            PsiBuilder.Marker text = builder.mark();
            while (true) {
                IElementType type = builder.getTokenType();
                if (type == XmlTokenType.XML_CDATA_START) {
                    delimited(XmlTokenType.XML_CDATA_END, XmlElementType.XML_CDATA, "']]>' expected");
                } else if (type == XmlTokenType.XML_DATA_CHARACTERS || type == XmlTokenType.XML_ENTITY_REF_TOKEN
                        || type == XmlTokenType.XML_CHAR_ENTITY_REF) {
                    builder.advanceLexer();
                } else {
                    break;
                }
            }
            if (builder.getCurrentOffset() == start) {
                // a token that no content starts with
                builder.advanceLexer();
                text.error("Unexpected token");
            } else {
                text.done(XmlElementType.XML_TEXT);
            }
        }
    }
}
