/*
 * Describes how one message literal should be resolved: its key, one lookup source set by the
 * chosen constructor (controller class, messages pack or directory), and the element to fold.
 * determineMessageSearchData tests controller first, then directory, then messagesPack. These
 * constructors leave textRange null, so the element's own range is folded.
 */
package com.telsaria.studio.intellij.folding;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

class MessageFoldCase {
    public String messagesPack;
    public PsiClass controller;
    public PsiDirectory directory;
    public String key;

    public PsiElement element;
    public TextRange textRange;

    MessageFoldCase(PsiClass controller, String key, PsiElement element) {
        this.controller = controller;
        this.key = key;
        this.element = element;
    }

    MessageFoldCase(String messagesPack, String key, PsiElement element) {
        this.messagesPack = messagesPack;
        this.key = key;
        this.element = element;
    }

    MessageFoldCase(PsiDirectory directory, String key, PsiElement element) {
        this.directory = directory;
        this.key = key;
        this.element = element;
    }
}
