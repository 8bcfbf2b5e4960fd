/*
 * Lets nodes dragged from the designer's component tree be dropped into the XML text editor of a
 * screen layout. canHandleDrop accepts only transfers that carry the tree-node flavor. handleDrop
 * then finds the PSI file for the editor's file and uses findTag to pick the tag at the caret. It
 * maps that tag to a hierarchy node and passes each dropped component to the hierarchy's drop
 * handler. If no nodes, PSI file, tag or matching node is found, the drop does nothing.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.intellij.ui.sd.designer.dd.DefaultMutableTreeNodeTransferable;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorDropHandler;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.vaadin.ui.Component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

class MyEditorDropHandler implements EditorDropHandler {

    private final VirtualFile file;

    private final Editor editor;

    public MyEditorDropHandler(VirtualFile file, Editor editor) {
        this.file = file;
        this.editor = editor;
    }

    @Override
    public boolean canHandleDrop(DataFlavor[] dataFlavors) {
        // A null flavor array can never match, so the drop is refused.
        if (dataFlavors == null) {
            return false;
        }

        // One matching flavor is enough; null entries in the array are skipped rather than
        // compared.
        for (DataFlavor dataFlavor : dataFlavors) {
            if (dataFlavor != null && dataFlavor.equals(DefaultMutableTreeNodeTransferable.DATA_FLAVOR)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void handleDrop(Transferable t, Project project, EditorWindow editorWindow) {
        ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);

        // An empty node array means there is nothing to insert, so the method stops before any PSI
        // lookup.
        ComponentTreeNode[] nodes = DefaultMutableTreeNodeTransferable.getComponentNodes(t);
        if (nodes.length == 0) {
            return;
        }

        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile == null)
            return;

        // The target is chosen from the caret offset, not from the mouse position; pair.second is
        // the insertion index passed on to the drop handler.
        Pair<XmlTag, Integer> pair = findTag(editor, psiFile);
        if (pair == null)
            return;

        ComponentTreeNode node = componentHierarchy.findNodeByTag(pair.first);
        if (node == null)
            return;

        ComponentHierarchyDropHandler handler = componentHierarchy.getDropHandler();

        for (ComponentTreeNode componentNode : nodes) {
            Component childComponent = componentNode.getComponent();
            // Each dropped component is handled separately, all with the same index, inside
            // runComponent for the target node's component.
            UiWrapper.runComponent(node.getComponent(), () -> handler.handleDropFromComponentPalette(node, childComponent, pair.second));
        }
    }

    // Tag at the caret and the drop index: 0 right after an opening tag, otherwise -1
    private static Pair<XmlTag, Integer> findTag(Editor editor, PsiFile psiFile) {
        CaretModel caretModel = editor.getCaretModel();
        int offset = caretModel.getOffset();
        PsiElement element = psiFile.findElementAt(offset);
        if (element == null)
            return null;

        // The caret's leaf element is seldom a tag itself, so the branches below walk outward to
        // the tag that should receive the drop.
        if (element instanceof XmlTag) {
            return Pair.create((XmlTag) element, -1);
        }

        PsiElement parent = element.getParent();

        // A token directly inside a tag, such as its name, targets that tag.
        if (parent instanceof XmlTag) {
            return Pair.create((XmlTag) parent, -1);
        } else if (element instanceof XmlElement) {
            // getParentOfType may find no enclosing tag, so the returned pair can hold a null tag.
            return Pair.create(PsiTreeUtil.getParentOfType(element, XmlTag.class), -1);
        } else if (element instanceof PsiWhiteSpace) {
            // Whitespace in text content targets the tag just before it, or, when it directly
            // follows the '>' that ends an opening tag, the enclosing tag at index 0, which is the
            // first child position.
            if (parent instanceof XmlText) {
                PsiElement prevSibling = parent.getPrevSibling();
                if (prevSibling instanceof XmlTag) {
                    return Pair.create((XmlTag) prevSibling, -1);
                } else if (prevSibling instanceof XmlToken && ((XmlToken) prevSibling).getTokenType() == XmlTokenType.XML_TAG_END) {
                    return Pair.create(PsiTreeUtil.getParentOfType(prevSibling, XmlTag.class), 0);
                }
            }
        }

        return null;
    }
}
