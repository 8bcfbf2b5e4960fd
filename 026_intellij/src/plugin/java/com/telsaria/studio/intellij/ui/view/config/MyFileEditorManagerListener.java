/*
 * Keeps the XML text tab and the structure tab of the same view config file pointing at the same
 * view when the user switches between them. Going from text to structure, it finds the view tag
 * around the text caret and selects that view in the owning editor's tree. Going the other way, it
 * moves the caret to the tag of the view selected in the tree and scrolls it into view. It reads
 * the owning editor's project, config and selection, so it is built with that editor and
 * subscribed through its message bus connection.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class MyFileEditorManagerListener implements FileEditorManagerListener {
    final ViewConfigEditor viewConfigEditor;

    MyFileEditorManagerListener(ViewConfigEditor viewConfigEditor) {
        this.viewConfigEditor = viewConfigEditor;
    }

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        // Only switches between two editors of one file matter; opening, closing or changing to
        // another file returns here.
        if (!Comparing.equal(event.getOldFile(), event.getNewFile())) {
            return;
        }

        FileEditor oldEditor = event.getOldEditor();
        FileEditor newEditor = event.getNewEditor();
        // Text tab to structure tab: a caret outside any view leaves the tree selection as it was.
        if (oldEditor instanceof PsiAwareTextEditorImpl && newEditor instanceof ViewConfigEditor) {
            ViewItem view = getViewUnderCaret();
            if (view == null) {
                return;
            }
            viewConfigEditor.selectView(view);
        } else if (oldEditor instanceof ViewConfigEditor && newEditor instanceof PsiAwareTextEditorImpl) {
            // getSelectedViewItem already returns null for deleted or invalid items; a view with
            // no backing tag has no offset to jump to.
            ViewItem viewItem = viewConfigEditor.getSelectedViewItem();
            if (viewItem == null || viewItem.getXmlTag() == null) return;

            XmlTag xmlTag = viewItem.getXmlTag();

            Editor editor = ((PsiAwareTextEditorImpl) newEditor).getEditor();
            // Places the caret at the tag's text offset; MAKE_VISIBLE scrolls only as far as
            // needed to show it.
            editor.getCaretModel().moveToOffset(xmlTag.getTextOffset());
            editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
        }
    }

    private ViewItem getViewUnderCaret() {
        XmlFile document = viewConfigEditor.viewConfig.getDocument();
        VirtualFile vf = document.getVirtualFile();

        // Uses the first plain text editor open on the config file; when the file is open only in
        // the structure view there is none, and no view is reported.
        TextEditor textEditor =
                StreamEx.of(FileEditorManager.getInstance(viewConfigEditor.project).getAllEditors(vf))
                        .select(PsiAwareTextEditorImpl.class).findFirst().orElse(null);

        if (textEditor == null) {
            return null;
        }

        XmlTag xmlTag = CubaXmlUtil.findTag(textEditor.getEditor(), document);
        if (xmlTag == null) {
            return null;
        }

        // When the caret sits in a nested tag, climb to the nearest enclosing view tag so any line
        // inside a view selects that view.
        if (!"view".equals(xmlTag.getLocalName())) {
            xmlTag = CubaXmlUtil.findParentTag(xmlTag, XmlPatterns.xmlTag().withLocalName("view"));
        }

        // The DOM element bound to the view tag is what the tree model indexes its nodes by.
        DomElement domElement = DomManager.getDomManager(viewConfigEditor.project).getDomElement(xmlTag);
        return (ViewItem) domElement;
    }
}
