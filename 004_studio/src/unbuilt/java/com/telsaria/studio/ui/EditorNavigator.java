/*
 * Moves an Ace editor's cursor to a named method or field in the Java source it holds, asking a
 * SourceParser to locate members under the fixed file name "Undefined.java". When a method is not
 * found and the context asks for creation, it builds a method from the context's modifier, owner,
 * first signature and exceptions. It then writes the new text into the editor and searches again.
 * Fields are only located, and contexts that are neither methods nor field-only are ignored.
 */
package com.telsaria.studio.ui;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.SourceLocation;
import com.telsaria.studio.backend.source.SourceParser;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.AceEditor;

public class EditorNavigator implements NavigationListener {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private SourceParser backend;
    private AceEditor editor;
    private App app;

    public EditorNavigator(App app, SourceParser backend, AceEditor editor) {
        this.app = app;
        this.backend = backend;
        this.editor = editor;
    }

    public void setBackend(@Nonnull SourceParser backend) {
        this.backend = backend;
    }

    @Override
    public void navigate(MemberContext context) {
        logger.debug("Navigating to " + context);

        String sourceCode = Strings.nullToEmpty((String) editor.getValue());

        SourceLocation location = null;
        if (context.isMethod()) {
            location = backend.findMethod(sourceCode, "Undefined.java", context.getName(), context.getSignatures());
            if (location == null && context.isCreate()) {
                StringBuilder code = new StringBuilder(sourceCode);
                String returnType;
                // The modifier defaults to public when the context has none or an empty one.
                String modifiers = !Strings.isNullOrEmpty(context.getModifier()) ? context.getModifier() : "public";

                if (!Strings.isNullOrEmpty(context.getOwner())) {
                    // The owner becomes the return type: "a.b.Foo" gives Foo plus an import of the
                    // full name, while "Foo", or a name whose only dot is at index 0, is used as
                    // is; no owner means void.
                    int i = context.getOwner().lastIndexOf('.');
                    if (i > 0) {
                        returnType = context.getOwner().substring(i + 1);
                        backend.addImport(code, "Undefined.java", context.getOwner());
                    } else {
                        returnType = context.getOwner();
                    }
                } else {
                    returnType = "void";
                }

                // Only the first signature supplies the new method's parameters, and with none it
                // gets an empty list; exceptions pass through as stored, possibly null.
                backend.addMethod(code, "Undefined.java", modifiers + " " + returnType, context.getName(),
                        context.getSignatures().size() > 0 ? context.getSignatures().get(0) : new String[]{},
                        context.getExceptions()
                );

                String newCode = code.toString();
                // For a read-only editor the text is not replaced and the cursor stays.
                if (editor.isReadOnly()) {
                    app.showWarning("Unable to add method", "This screen has read-only controller. You can create your own one");
                    return;
                } else {
                    editor.setValue(newCode);
                }

                // Searching the edited text places the cursor on the method just added; if it is
                // still not found, location stays null and revealCursor does nothing.
                location = backend.findMethod(newCode, "Undefined.java", context.getName(), context.getSignatures());
            }

            revealCursor(location);
        } else if (context.isFieldOnly()) {
            location = backend.findField(sourceCode, "Undefined.java", context.getName());
            revealCursor(location);
        }
    }

    /**
     * Row and column come straight from the location, and the editor then scrolls to that row and
     * takes focus; a null location leaves the editor untouched.
     */
    protected void revealCursor(SourceLocation location) {
        if (location != null) {
            int line = location.getRow();
            editor.setCursorRowCol(line, location.getColumn());
            editor.scrollToRow(line);
            editor.focus();
        }
    }

}
