/*
 * Moves an Ace editor's cursor to a method or class named by a NavigationContext, parsing the
 * editor's current text with the SourceParser. For a missing method with the create flag set, it
 * generates the method, plus an import for a qualified return type, and writes it back unless the
 * editor is read-only. setParser swaps the parser, and each navigation uses the one set at that
 * moment.
 */
package com.telsaria.studio.ui;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.AceEditor;

public class AceCodeNavigator implements NavigationListener {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private SourceParser parser;
    private AceEditor editor;
    private App app;

    public AceCodeNavigator(App app, SourceParser parser, AceEditor editor) {
        this.app = app;
        this.parser = parser;
        this.editor = editor;
    }

    public void setParser(@Nonnull SourceParser parser) {
        this.parser = parser;
    }

    @Override
    public void navigate(NavigationContext context) {
        logger.debug("Navigating to " + context);
        // Null editor content is parsed as empty text.
        String text = Strings.nullToEmpty(editor.getValue());
        if (context.isMethod()) {
            AstNode method = parser.findMethod(text, "Undefined.java", context.getName(), context.getSignatures());
            if (method == null && context.isCreate()) {
                StringBuilder sb = new StringBuilder(text);
                String modifiers = !Strings.isNullOrEmpty(context.getModifier()) ? context.getModifier() : "public";
                String returnType;

                if (!Strings.isNullOrEmpty(context.getReturnType())) {
                    int pos = context.getReturnType().lastIndexOf('.');
                    // For "java.util.List", pos is 9, giving return type "List" plus an import.
                    // For "int" there is no dot, so it is used as is; a dot at position 0 also
                    // keeps the full text.
                    if (pos > 0) {
                        returnType = context.getReturnType().substring(pos + 1);
                        parser.addImport(sb, "Undefined.java", context.getReturnType());
                    } else {
                        returnType = context.getReturnType();
                    }
                } else {
                    returnType = "void";
                }

                parser.addMethod(sb, "Undefined.java",
                        modifiers + ' ' + returnType,
                        context.getName(),
                        context.getSignatures().size() > 0 ? context.getSignatures().get(0) : new String[0],
                        context.getExceptions());
                text = sb.toString();
                // For a read-only editor the generated text is discarded and nothing is
                // highlighted.
                if (editor.isReadOnly()) {
                    app.showWarning("Unable to add method", "This screen has read-only controller. You can create your own one");
                    return;
                } else
                    editor.setValue(text);
                // The text is parsed again so the node carries the new method's position.
                method = parser.findMethod(text, "Undefined.java", context.getName(), context.getSignatures());
            }
            highlightNode(method);
        } else if (context.isClass()) {
            AstNode clazz = parser.findClass(text, "Undefined.java", context.getName());
            highlightNode(clazz);
        }
    }

    /**
     * A null node, such as an unmatched name, leaves the editor untouched.
     */
    protected void highlightNode(AstNode node) {
        if (node != null) {
            int line = node.getLine();
            this.editor.setCursorRowCol(line, node.getColumn());
            this.editor.scrollToRow(line);
            this.editor.focus();
        }
    }
}
