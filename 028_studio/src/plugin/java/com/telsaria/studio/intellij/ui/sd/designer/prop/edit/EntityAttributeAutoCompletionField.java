/*
 * Wraps a completion text field in a component with a browse button and forwards text, document
 * and provider access to the inner field. The constructor attaches the attribute path browser,
 * which reads the provider through getProvider and writes the chosen path through setText.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.intellij.util.swing.STextFieldWithCompletion;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.ui.TextAccessor;
import com.intellij.util.textCompletion.TextCompletionProvider;

import org.jetbrains.annotations.NotNull;

public class EntityAttributeAutoCompletionField extends ComponentWithBrowseButton<STextFieldWithCompletion>
        implements TextAccessor {

    public EntityAttributeAutoCompletionField(@NotNull Project project,
                                              @NotNull TextCompletionProvider provider) {
        this(project, provider, true);
    }

    public EntityAttributeAutoCompletionField(@NotNull Project project,
                                              @NotNull TextCompletionProvider provider,
                                              boolean oneLineMode) {
        super(new STextFieldWithCompletion(project, provider, oneLineMode), null);
        // Passing this wrapper lets the listener reach the provider and replace the text without
        // holding the inner field.
        addActionListener(new BrowseAttributePathListener(project, this));
    }

    public TextCompletionProvider getProvider() {
        return getChildComponent().getProvider();
    }

    @Override
    public void setText(String text) {
        getChildComponent().setText(text);
    }

    @Override
    public String getText() {
        return getChildComponent().getText();
    }

    public Document getDocument() {
        return getChildComponent().getDocument();
    }
}
