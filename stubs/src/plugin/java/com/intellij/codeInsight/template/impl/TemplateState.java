// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TemplateState (not in kotlin-compiler): one run of a template in an editor: inserts its text with each variable's value at the caret (where a variable's value is empty and it offers variants, the first, as the user takes it from the IDE's list), then shortens class names and reformats as the template asks.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

public class TemplateState {
    private final Project project;
    private final Editor editor;
    private final TemplateImpl template;
    private int startOffset;
    private int endOffset;
    /** The variables whose values are being computed (one that stands for itself has none). */
    private final Set<String> computing = new HashSet<>();

    public TemplateState(@NotNull Project project, @NotNull Editor editor, @NotNull TemplateImpl template) {
        this.project = project;
        this.editor = editor;
        this.template = template;
    }

    public Editor getEditor() {
        return editor;
    }

    public TemplateImpl getTemplate() {
        return template;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void start() {
        Document document = editor.getDocument();
        startOffset = editor.getCaretModel().getOffset();
        ExpressionContext context = new ExpressionContext() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public Editor getEditor() {
                return editor;
            }

            @Override
            public int getStartOffset() {
                return startOffset;
            }

            @Nullable
            @Override
            public PsiElement getPsiElementAtStartOffset() {
                PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
                return file == null ? null : file.findElementAt(startOffset);
            }

            @Nullable
            @Override
            public TextResult getVariableValue(String variableName) {
                for (TemplateImpl.Segment segment : template.getSegments()) {
                    if (segment.expression instanceof VariableNode && ((VariableNode) segment.expression).getName().equals(variableName)
                            && computing.add(variableName)) {
                        try {
                            Result value = value(segment.expression, this);
                            return value == null ? null : new TextResult(value.toString());
                        } finally {
                            computing.remove(variableName);
                        }
                    }
                }
                return null;
            }
        };
        StringBuilder text = new StringBuilder();
        int caret = -1;
        for (TemplateImpl.Segment segment : template.getSegments()) {
            if (segment.text != null) {
                text.append(segment.text);
            } else if (segment.expression != null) {
                Result result = value(segment.expression, context);
                text.append(result == null ? "" : result.toString());
            } else {
                caret = text.length();
            }
        }
        document.replaceString(startOffset, startOffset, text);
        endOffset = startOffset + text.length();
        editor.getCaretModel().moveToOffset(caret < 0 ? endOffset : startOffset + caret);
    }

    @Nullable
    private static Result value(Expression expression, ExpressionContext context) {
        Result result = expression.calculateResult(context);
        if (result == null || result.toString().isEmpty()) {
            LookupElement[] variants = expression.calculateLookupItems(context);
            if (variants != null && variants.length > 0) {
                return new TextResult(variants[0].getLookupString());
            }
        }
        return result;
    }

    public void finish() {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        documentManager.commitDocument(editor.getDocument());
        PsiFile file = documentManager.getPsiFile(editor.getDocument());
        if (file == null) {
            return;
        }
        if (template.isToShortenLongNames()) {
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(file, startOffset, endOffset);
            documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
        }
        if (template.isToReformat()) {
            CodeStyleManager.getInstance(project).reformatText(file, startOffset, endOffset);
        }
    }
}
