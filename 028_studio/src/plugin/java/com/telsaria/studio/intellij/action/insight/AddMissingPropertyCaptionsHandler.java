/*
 * Adds missing property caption entries to the properties file open in the editor, for each entity
 * or enum class in that file's directory tree. For every such class,
 * EntityPropertyCaptionGenerator supplies caption lines. Keys already in the document are found by
 * a plain text scan, and the absent captions are inserted together after the line of the present
 * key furthest down, or at the end. A message dialog appears only when no class needed an
 * addition.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.generator.EntityPropertyCaptionGenerator;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddMissingPropertyCaptionsHandler implements CodeInsightActionHandler {
    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        PsiDirectory psiDirectory = file.getContainingDirectory();
        List<PsiClass> chosenClasses = collectClassesInPackage(psiDirectory);
        boolean modified = false;
        for (PsiClass pc : chosenClasses) {
            // Classes that are neither entities nor enums are skipped.
            if (!MetadataUtil.isEntity(pc) && !pc.isEnum()) {
                continue;
            }
            if (processClass(pc, project, editor)) {
                modified = true;
            }
        }
        if (!modified) {
            Messages.showMessageDialog(project, "No missing properties detected", "Property Captions", Messages.getInformationIcon());
        }
    }

    private boolean processClass(PsiClass pc, Project project, Editor editor) {
        Application application = ApplicationManager.getApplication();
        // Each caption is treated as a key=value line, and its key decides whether the caption
        // already exists.
        List<String> allCaptions = new EntityPropertyCaptionGenerator().generatePropertyCaptions(pc);
        List<String> missingCaptions = new ArrayList<>();
        // Holds the largest offset just past a matched key's line, so new captions go below the
        // lowest existing key; -1 means nothing matched. Example: matched lines ending at offsets
        // 40 and 120 give 120.
        int biggestMatchingPosition = -1;
        for (String caption : allCaptions) {
            int entryOffset = getKeyEntranceEndOffset(editor, caption);
            if (entryOffset == -1) {
                missingCaptions.add(caption);
            } else {
                if (entryOffset > biggestMatchingPosition) {
                    biggestMatchingPosition = entryOffset;
                }
            }
        }
        if (missingCaptions.isEmpty()) {
            return false;
        }
        insertMissingCaptions(application, editor, biggestMatchingPosition, missingCaptions);
        return true;
    }

    /**
     * Returns the start of the line after the first real occurrence of the caption's key. That is
     * the text length when the key sits on the last line, and -1 when the key is absent or the
     * caption has no '='.
     */
    private int getKeyEntranceEndOffset(final Editor editor, String caption) {
        int equalsPosition = caption.indexOf("=");
        if (equalsPosition < 0) {
            return -1;
        }
        String editorText = editor.getDocument().getText();

        int startPosition = 0;
        String propertyName;
        while (startPosition < editorText.length()) {
            propertyName = caption.substring(0, equalsPosition).trim();
            // A plain substring search can hit part of a longer key; such hits are rejected below
            // and the search resumes just after them.
            int propertyNameStartPosition = editorText.indexOf(propertyName, startPosition);
            if (propertyNameStartPosition < 0) {
                return -1;
            }
            if (isTruePropertyBeginning(editorText, propertyNameStartPosition, propertyName)) {
                int newLineOffset = editorText.indexOf("\n", propertyNameStartPosition);
                // Example: a key found at offset 10 with the next newline at 25 returns 26, the
                // start of the following line.
                return (newLineOffset > 0) ? (newLineOffset + 1) : editorText.length();
            } else {
                startPosition = propertyNameStartPosition + propertyName.length();
            }
        }
        return -1;
    }

    /**
     * A hit counts only if it starts the text or follows whitespace, and the first non-space
     * character after it is '='. Example: for key name, 'name = x' matches, while 'firstname=x'
     * and 'name.x=1' do not.
     */
    private boolean isTruePropertyBeginning(String editorText, int propertyNameStartPosition, String propertyName) {
        if (propertyNameStartPosition > 0) {
            char previousChar = editorText.charAt(propertyNameStartPosition - 1);
            boolean spaceFound = Character.isWhitespace(previousChar);
            if (!spaceFound) {
                return false;
            }
        }
        for (int i = propertyNameStartPosition + propertyName.length(); i < editorText.length(); i++) {
            if (editorText.charAt(i) != ' ') {
                return ('=' == editorText.charAt(i));
            }
        }
        // Reached when only spaces follow the key up to the end of the text.
        return false;
    }

    private void insertMissingCaptions(Application application, Editor editor, int biggestMatchingPosition, List<String> missingCaptions) {
        final StringBuilder sb = new StringBuilder();
        // Captions are joined with no separator added between them.
        for (String caption : missingCaptions) {
            sb.append(caption);
        }
        final Document document = editor.getDocument();
        int textLength = document.getTextLength();
        int insertTo = biggestMatchingPosition;
        if (insertTo < 0) {
            insertTo = textLength;
        }
        // A matched key on a last line with no newline also yields textLength, so it takes this
        // branch as well.
        if (insertTo == textLength) {
            // if we're adding properties to tail
            // first line should be blank
            sb.insert(0, "\n");
        }
        int finalInsertTo = insertTo;
        // Document changes need the write lock; startInWriteAction already returns true, and this
        // nested write action runs under that lock.
        application.runWriteAction(new Runnable() {
            @Override
            public void run() {
                // replaceString of the empty range for insertString, which kotlin-compiler's Document lacks
                document.replaceString(finalInsertTo, finalInsertTo, sb.toString());
            }
        });
    }

    @Override
    public boolean startInWriteAction() {
        return true;
    }

    /**
     * Gathers classes from class elements and from class-owning files, and descends into
     * subdirectories through addChildClassesRecursively.
     */
    private List<PsiClass> collectClassesInPackage(PsiDirectory psiDirectory) {
        List<PsiClass> chosenClasses = new ArrayList<>();
        for (PsiElement psiElement : psiDirectory.getChildren()) {
            if (psiElement instanceof PsiClass) {
                chosenClasses.add((PsiClass) psiElement);
            } else if (psiElement instanceof PsiClassOwner) {
                PsiClassOwner classOwner = (PsiClassOwner) psiElement;
                chosenClasses.addAll(Arrays.asList(classOwner.getClasses()));
            } else if (psiElement instanceof PsiDirectory) {
                chosenClasses.addAll(addChildClassesRecursively((PsiDirectory) psiElement));
            }
        }
        return chosenClasses;
    }

    private List<PsiClass> addChildClassesRecursively(PsiDirectory classDirectory) {
        // A subdirectory that holds its own messages.properties is skipped together with
        // everything below it.
        PsiFile messagesFile = classDirectory.findFile("messages.properties");
        if (messagesFile != null) {
            return Collections.emptyList();
        }

        return collectClassesInPackage(classDirectory);
    }
}
