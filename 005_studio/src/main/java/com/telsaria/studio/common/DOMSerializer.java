/*
 * Turns a DOM tree into indented XML text on a Writer. serialize writes the XML declaration and
 * the document's top-level elements and comments, then writeElement recurses one nesting level per
 * child element. Each start tag is built in a StringBuilder so attributes can be placed before
 * anything is written, and a scan of the children then picks one of three layouts: self-closing,
 * text on the tag's line, or one child per indented line. The four settings are plain fields read
 * during every call, so they must be set before serialize runs.
 */
package com.telsaria.studio.common;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM document or element as indented XML text, the way the studio saves descriptors.
 * Whitespace-only text is dropped and an element holding only text is written on one line, e.g.
 * {@code <jpql><![CDATA[select ...]]></jpql>}. Attributes either each go on their own line, lined
 * up under the first one, or share the element's line; then, with a positive maximum line length,
 * an attribute that would make the line longer goes on a new line. An empty line separator and
 * zero indent give single-line output.
 */
public class DOMSerializer {

    /**
     * Spaces per nesting level, so an element at level 2 with indent 4 starts after 8 spaces.
     */
    private int indent = 4;
    private String lineSeparator = "\n";
    private boolean displayAttributesOnSeparateLine = true;
    /**
     * Only consulted when attributes share the element's line; 0 disables wrapping.
     */
    private int maxLengthOfString = 0;

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public void setDisplayAttributesOnSeparateLine(boolean displayAttributesOnSeparateLine) {
        this.displayAttributesOnSeparateLine = displayAttributesOnSeparateLine;
    }

    /**
     * Null or a value below 1 means no limit.
     */
    public void setMaxLengthOfString(Integer maxLengthOfString) {
        // Null becomes 0, and a negative value is kept but fails the maxLengthOfString > 0 test,
        // so both mean no limit.
        this.maxLengthOfString = maxLengthOfString == null ? 0 : maxLengthOfString;
    }

    /**
     * Writes the XML declaration, then the document element.
     */
    public void serialize(Document document, Writer writer) throws IOException {
        // The encoding comes from the parsed document's own declaration; a document built in
        // memory has none, so UTF-8 is declared. Only the declaration text is set here: the bytes
        // follow whatever charset the caller gave the Writer.
        String encoding = document.getXmlEncoding() != null ? document.getXmlEncoding() : "UTF-8";
        writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        writer.write(lineSeparator);
        NodeList children = document.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only element and comment children are written; a doctype or processing instruction
            // at document level is skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                writeElement((Element) child, 0, writer);
                writer.write(lineSeparator);
            } else if (child.getNodeType() == Node.COMMENT_NODE) {
                writer.write("<!--" + child.getNodeValue() + "-->");
                writer.write(lineSeparator);
            }
        }
        // Flushed but not closed, so the caller still owns the Writer.
        writer.flush();
    }

    public void serialize(Element element, Writer writer) throws IOException {
        writeElement(element, 0, writer);
        writer.flush();
    }

    private void writeElement(Element element, int level, Writer writer) throws IOException {
        String indentStr = spaces(level * indent);
        String tagName = element.getTagName();

        StringBuilder line = new StringBuilder();
        line.append(indentStr).append('<').append(tagName);
        // The 2 covers the '<' and the space before the first attribute, so wrapped attributes
        // line up under it: tag "entity" at level 1 with indent 4 gives 4 + 6 + 2 = 12 spaces.
        String attrIndent = spaces(indentStr.length() + tagName.length() + 2);

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String attrText = attr.getName() + "=\"" + escapeAttribute(attr.getValue()) + "\"";
            // The first attribute always stays on the tag's line; with an empty separator,
            // separate-line mode is ignored and the length rule below decides.
            if (i > 0 && displayAttributesOnSeparateLine && !lineSeparator.isEmpty()) {
                writer.write(line.toString());
                writer.write(lineSeparator);
                line.setLength(0);
                line.append(attrIndent).append(attrText);
            } else if (i > 0 && maxLengthOfString > 0 && !lineSeparator.isEmpty()
                    && line.length() + 1 + attrText.length() > maxLengthOfString) {
                // The length test counts the joining space and only the current physical line,
                // because line is reset after each flush: "    <view" is 9 chars, so with limit 20
                // a 12-char attribute gives 9 + 1 + 12 = 22 > 20 and moves down.
                writer.write(line.toString());
                writer.write(lineSeparator);
                line.setLength(0);
                line.append(attrIndent).append(attrText);
            } else {
                line.append(' ').append(attrText);
            }
        }
        // The start tag is left open because self-closing or '>' is decided only after the
        // children are scanned.
        writer.write(line.toString());

        NodeList children = element.getChildNodes();
        boolean hasElements = false;
        boolean hasContent = false;
        // Elements or comments force the block layout, while CDATA or non-blank text only marks
        // the element as having content; an element holding only whitespace is written
        // self-closed, e.g. <a>  </a> becomes <a/>.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.COMMENT_NODE) {
                hasElements = true;
                hasContent = true;
            } else if (child.getNodeType() == Node.CDATA_SECTION_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().trim().isEmpty())) {
                hasContent = true;
            }
        }

        if (!hasContent) {
            writer.write("/>");
            return;
        }
        writer.write('>');

        if (!hasElements) {
            // text only: on the element's line; blank text around a CDATA section is dropped
            boolean hasCData = false;
            for (int i = 0; i < children.getLength(); i++) {
                hasCData |= children.item(i).getNodeType() == Node.CDATA_SECTION_NODE;
            }
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (hasCData && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                    continue;
                }
                // Inline text is not trimmed, so leading and trailing spaces inside a text-only
                // element are kept.
                writeText(child, writer, false);
            }
        } else {
            String childIndent = spaces((level + 1) * indent);
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                switch (child.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        writer.write(lineSeparator);
                        writeElement((Element) child, level + 1, writer);
                        break;
                    case Node.COMMENT_NODE:
                        writer.write(lineSeparator);
                        writer.write(childIndent + "<!--" + child.getNodeValue() + "-->");
                        break;
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                        // In block layout, blank text nodes vanish and other text is trimmed onto
                        // its own line at the child indent.
                        if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                            break;
                        }
                        writer.write(lineSeparator);
                        writer.write(childIndent);
                        writeText(child, writer, true);
                        break;
                    default:
                        break;
                }
            }
            // The closing tag of a block element goes on its own line at the element's own indent.
            writer.write(lineSeparator);
            writer.write(indentStr);
        }
        writer.write("</" + tagName + ">");
    }

    private void writeText(Node node, Writer writer, boolean trim) throws IOException {
        if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
            // CDATA content is written raw, without escaping.
            writer.write("<![CDATA[" + node.getNodeValue() + "]]>");
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            String text = trim ? node.getNodeValue().trim() : node.getNodeValue();
            writer.write(escapeText(text));
        }
    }

    private static String spaces(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String escapeText(String text) {
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String escapeAttribute(String value) {
        // A newline in a value becomes a character reference because XML parsers turn a literal
        // newline inside an attribute into a space.
        return escapeText(value).replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
