/*
 * Navigates an Ace editor to a method or class annotation found by parsing the editor text with a
 * SourceParser. For a method, it can also create the method when it is missing and creation is
 * requested. It adds an import for a qualified return type, writes the new text back, and parses
 * again to find the new method. The cursor is then placed on the element's line and column, the
 * editor scrolls there, and it takes focus.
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

/**
 * Implementation of navigator that searches handled methods in editor.
 */
public class SourceCodeNavigator implements CodeNavigator {
    private Logger log = LoggerFactory.getLogger(getClass());

    private SourceParser sourceParser;
    private AceEditor aceEditor;
    private App app;

    public SourceCodeNavigator(App app, SourceParser sourceParser, AceEditor aceEditor) {
        this.app = app;
        this.sourceParser = sourceParser;
        this.aceEditor = aceEditor;
    }

    /**
     * Replaces the parser that later navigate calls use.
     */
    public void setSourceParser(@Nonnull SourceParser sourceParser) {
        this.sourceParser = sourceParser;
    }

    @Override
    public void navigate(Context context) {
        log.debug("Navigating to " + context);
        // Empty editor content is parsed as an empty string rather than null.
        String text = Strings.nullToEmpty(aceEditor.getValue());
        if (context.isMethod()) {
            AstNode methodNode = sourceParser.findMethod(text, "Undefined.java", context.getName(),
                    context.getSignatures());
            // A method is created only when it is not found and the context asks for creation.
            if (methodNode == null && context.isCreate()) {
                StringBuilder sb = new StringBuilder(text);
                // When no modifier is given, it defaults to public.
                String modifier = !Strings.isNullOrEmpty(context.getModifier()) ? context.getModifier() : "public";
                String type;
                if (!Strings.isNullOrEmpty(context.getType())) {
                    // A qualified type is shortened and imported, so "java.util.List" becomes
                    // "List" with an import. A name with no dot, or a dot only at index 0, is used
                    // as it is.
                    int i = context.getType().lastIndexOf('.');
                    if (i > 0) {
                        type = context.getType().substring(i + 1);
                        sourceParser.addImport(sb, "Undefined.java", context.getType());
                    } else {
                        type = context.getType();
                    }
                } else {
                    type = "void";
                }
                // Only the first signature's types are used for the new method. With no
                // signatures, the method has no parameters.
                sourceParser.addMethod(sb, "Undefined.java",
                        modifier + " " + type, context.getName(),
                        context.getSignatures().size() > 0 ? context.getSignatures().get(0) : new String[]{},
                        context.getParamNames());
                text = sb.toString();
                // The new text is built before the read-only check. For a read-only editor, the
                // user sees a notice, the editor stays unchanged and the cursor does not move.
                if (aceEditor.isReadOnly()) {
                    app.showWrapNotification("Unable to add method", "This screen has read-only controller. You can create your own one");
                    return;
                } else {
                    aceEditor.setValue(text);
                }

                // Parses the updated text again so the cursor can go to the new method's position.
                methodNode = sourceParser.
                        findMethod(text, "Undefined.java", context.getName(), context.getSignatures());
            }
            processCodeEditor(methodNode);
        } else if (context.isAnnotation()) {
            // Context values that are neither method nor annotation fall through and do nothing.
            AstNode annNode = sourceParser.findClassAnnotation(text, "Undefined.java", context.getName());
            processCodeEditor(annNode);
        }
    }


    /**
     * A null node, meaning nothing was found, leaves the editor untouched.
     */
    protected void processCodeEditor(AstNode sourceNode) {
        if (sourceNode != null) {
            int row = sourceNode.getLine();
            aceEditor.setCursorRowCol(row, sourceNode.getColumn());
            aceEditor.scrollToRow(row);
            aceEditor.focus();
        }
    }
}
