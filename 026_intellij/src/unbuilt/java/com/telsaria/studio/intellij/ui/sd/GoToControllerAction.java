/*
 * Toolbar action that opens the controller class of a screen descriptor XML file. On each click it
 * asks WindowDescriptorService for all controllers of the descriptor. With exactly one controller
 * it navigates straight to it. Otherwise it shows a single-selection popup and navigates to the
 * entry the user picks. The descriptor is held through a smart pointer, so a file that no longer
 * resolves yields an empty list.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.ItemsTableWithNewAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.PsiNavigateUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

public class GoToControllerAction extends AnAction {

    /**
     * Smart pointer instead of the XmlFile itself, so the action can outlive PSI changes.
     * getElement returns null once the file can no longer be resolved.
     */
    private final SmartPsiElementPointer<XmlFile> descriptorPointer;

    public GoToControllerAction(@NotNull XmlFile descriptorFile) {
        descriptorPointer = SmartPointerManager.createPointer(descriptorFile);
        // Sets the label up front as well as in update, so the text is already there before the
        // first update runs.
        getTemplatePresentation().setText(SdResourceBundle.message("ScreenDescriptorNotificationProvider.controller"));
    }

    @Override
    public boolean displayTextInToolbar() {
        return true;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        e.getPresentation().setText(SdResourceBundle.message("ScreenDescriptorNotificationProvider.controller"));
        e.getPresentation().setIcon(AllIcons.Nodes.Class);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        List<PsiClass> items = getItems();
        // A count of zero also takes the popup branch, which then shows an empty list.
        if (items.size() == 1) {
            PsiNavigateUtil.navigate(items.get(0));
        } else {
            // The action handed to the table has an empty body, so only the chooser callback below
            // leads to navigation.
            ItemsTableWithNewAction list = new ItemsTableWithNewAction(new AnAction() {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {

                }
            }, items);
            // The selected item is cast to PsiElement because the list is built from the PsiClass
            // items returned by getItems.
            JBPopup popup = new PopupChooserBuilder(list)
                    .setItemChoosenCallback(() -> PsiNavigateUtil.navigate((PsiElement) list.getSelectedItem()))
                    .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    .createPopup();
            popup.showInBestPositionFor(e.getDataContext());
        }
    }

    private List<PsiClass> getItems() {
        XmlFile element = descriptorPointer.getElement();
        if (element == null) {
            return Collections.emptyList();
        }
        // Controllers are looked up in the project that owns the descriptor file.
        return WindowDescriptorService.getInstance(element.getProject()).getAllControllers(element);
    }

}
