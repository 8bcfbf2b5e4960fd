/*
 * Jumps from the selected designer component to its XML tag in the screen descriptor, using the
 * tag that getXmlTag supplies. Both update and actionPerformed call getXmlTag on their own. Update
 * offers the action only while a tag exists, and actionPerformed looks the tag up again before
 * navigating. After navigating, a combined text and preview editor that shows only the preview is
 * switched to show both.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;

import org.jetbrains.annotations.NotNull;

public class GoToXmlAction extends ComponentActionBase {

  /**
   * When true, update disables the action instead of hiding it if there is no tag.
   */
  protected boolean isNeverHide = false;

  public GoToXmlAction(ComponentHierarchy hierarchy) {
    super(SdResourceBundle.message("GoToXmlAction.caption"), null, AllIcons.Nodes.Tag, hierarchy);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    XmlTag tag = getXmlTag();
    if (tag != null) {
      PsiNavigateUtil.navigate(tag);
      // This is read after navigation, so the selected editor is the one that now holds the tag.
      FileEditor editor = FileEditorManager.getInstance(tag.getProject()).getSelectedEditor();
      // Show the text editor alongside the preview if only the preview is visible
      if (editor instanceof ScreenTextEditorWithPreview && ((ScreenTextEditorWithPreview) editor).getLayout() == ScreenTextEditorWithPreview.Layout.SHOW_PREVIEW) {
        ((ScreenTextEditorWithPreview) editor).selectLayout(ScreenTextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW);
      }
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean visible = getXmlTag() != null;
    if (isNeverHide) {
      e.getPresentation().setEnabled(visible);
    } else {
      e.getPresentation().setVisible(visible);
    }
  }

  @NotNull
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Update runs on the event dispatch thread.
    return ActionUpdateThread.EDT;
  }
}
