/*
 * A toolbar action that opens the controller class of a screen descriptor XML file. On each click
 * it asks the window descriptor service for every controller of the descriptor. With exactly one
 * result it navigates straight to that class. Otherwise it shows a single-selection popup listing
 * the classes and navigates to the one the user picks. The caption is set on the template
 * presentation at construction and again on every update, so the button always shows the text next
 * to its icon.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.ItemsTableWithNewAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;

import javax.swing.Icon;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoToControllerAction extends AnAction {
    private WindowDescriptorService windowDescriptorService;
    private XmlFile descriptorFile;

    /**
     * The service is resolved once per action instance and bound to the given project, so the
     * action must be created again for another project.
     */
    public GoToControllerAction(Project project, XmlFile descriptorFile) {
        this.windowDescriptorService = WindowDescriptorService.getInstance(project);
        this.descriptorFile = descriptorFile;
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
    public void actionPerformed(@NotNull AnActionEvent e) {
        List<PsiClass> items = getItems();
        // With a single controller the popup is skipped; zero or several controllers both fall
        // through to the chooser.
        if (items.size() == 1) {
            PsiNavigateUtil.navigate(items.get(0));
            return;
        }
        // Both captions are null and every row gets the class icon, since each item in the list is
        // a PsiClass.
        ItemsTableWithNewAction pluralAttributesFrm = new ItemsTableWithNewAction(
                new ItemsTableWithNewAction.ItemInfo() {
                    @Nullable
                    @Override
                    public String getNotFoundCaption() {
                        return null;
                    }

                    @Nullable
                    @Override
                    public String getCreateItemCaption() {
                        return null;
                    }

                    @Nullable
                    @Override
                    public Icon getItemIcon(@NotNull Object item) {
                        return AllIcons.Nodes.Class;
                    }
                },
                items
        );
        // The selected item is cast to PsiElement, which holds because the table is built only
        // from the PsiClass list above.
        new PopupChooserBuilder(pluralAttributesFrm)
                .setItemChoosenCallback(() -> PsiNavigateUtil.navigate((PsiElement) pluralAttributesFrm.getSelectedItem()))
                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                .createPopup()
                .showInBestPositionFor(e.getDataContext());
    }

    /**
     * Controllers are looked up again on each click rather than cached, so classes added after the
     * action was built are still found.
     */
    private List<PsiClass> getItems() {
        return windowDescriptorService.getAllControllers(descriptorFile);
    }
}
