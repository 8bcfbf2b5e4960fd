/*
 * Adds a mergeable gutter icon that opens a view editor dialog for the inline view declared under
 * a data container tag, then writes the edited view back into that tag. The constructor captures
 * the container tag and class name in the click handler. The two overrides let the platform merge
 * several such icons on one line under a single edit icon.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class EditViewLineMarkerInfo extends MergeableLineMarkerInfo<PsiElement> {
/**
 * dataContainerTag is the collection or instance tag that owns the view; element supplies both the
 * anchor and the text range of the icon; className is used to build the view model.
 */
public EditViewLineMarkerInfo(@NotNull XmlTag dataContainerTag, PsiElement element, String className) {
    //noinspection unchecked
    super(element, element.getTextRange(), AllIcons.Actions.Edit, 11, e -> "Open View Editor",
            (e, elt) -> {
                // A null or non-writable element ends the click early, so the write command below
                // never touches a read-only file.
                if (elt == null || !elt.isWritable()) {
                    return;
                }
                // Only the first "view" child is edited. If there is none, or no view model can be
                // built from it, the click does nothing.
                XmlTag viewSubTag = dataContainerTag.findFirstSubTag("view");
                if (viewSubTag == null) {
                    return;
                }
                ViewPsi viewPsi = CubaViews.createInlineViewFromTag(viewSubTag, className);
                if (viewPsi == null) {
                    return;
                }
                Project project = elt.getProject();
                ViewEditorDialog dialog = new ViewEditorDialog(project, viewPsi, false, true);
                // showAndGet returns true only when the dialog is confirmed, so cancelling leaves
                // the XML unchanged. The write runs inside a named write command action.
                if (dialog.showAndGet()) {
                    WriteCommandAction.writeCommandAction(project).withName("Edit Inline View")
                            .run(() -> {
                                ((DatasourceViewComponentProperty) GuiComponentProperties.DS_VIEW_NAME)
                                        ._toXml(Objects.requireNonNull(dataContainerTag), viewPsi);
                            });
                }
            }, GutterIconRenderer.Alignment.LEFT);
}

@Override
public boolean canMergeWith(@NotNull MergeableLineMarkerInfo<?> info) {
    // Merging is allowed only with markers of this same class.
    return info instanceof EditViewLineMarkerInfo;
}

@Override
public Icon getCommonIcon(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos) {
    return AllIcons.Actions.Edit;
}
}
