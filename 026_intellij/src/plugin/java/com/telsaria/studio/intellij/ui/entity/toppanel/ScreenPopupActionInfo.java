/*
 * Supplies the entity editor's screens popup, listing the XML screen descriptors that the
 * ScreenContainersFinder reports for the entity. Each XmlFile is wrapped in a PresentationWrapper
 * so the popup shows the file name while selection still has the file to open. The create item
 * runs CreateScreenAction with a StubDataContext built from the same project and entity, so the
 * action sees the entity class as its selected element without a real UI event.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenAction;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.PresentationWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenPopupActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<XmlFile>> {

    /**
     * Returned directly as the create-item caption, not looked up in the resource bundle like the
     * other captions.
     */
    private static final String CREATE_SCREEN_KEY = "Create screen";

    public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.screens");
    public static final Icon ICON = CubaIcons.Tree.Screens;
    private EntityPsi entityPsi;
    private ScreenContainersFinder screenContainersFinder;
    private Project project;

    public ScreenPopupActionInfo(@NotNull EntityPsi entityPsi,
                                 ScreenContainersFinder screenContainersFinder, Project project) {
        this.entityPsi = entityPsi;
        this.screenContainersFinder = screenContainersFinder;
        this.project = project;
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Nullable
    @Override
    public Icon getItemIcon(@NotNull Object item) {
        // Every item is an XML descriptor, so the item itself is not inspected.
        return AllIcons.FileTypes.Xml;
    }

    @NotNull
    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    protected List<PresentationWrapper<XmlFile>> getItems() {
        // Items are recomputed on each call from the finder, so newly created screens appear the
        // next time the list is built.
        return screenContainersFinder.getPossibleScreenDescriptors(entityPsi).stream()
                .map(xmlFile -> new PresentationWrapper<>(xmlFile, xmlFile.getName()))
                .collect(Collectors.toList());
    }

    @Override
    protected void onSelectItem(@NotNull PresentationWrapper<XmlFile> selectedItem) {
        // getSource unwraps the XmlFile that the display name was built from.
        PsiNavigateUtil.navigate(selectedItem.getSource());
    }

    @Nullable
    @Override
    public String getCreateItemCaption() {
        return CREATE_SCREEN_KEY;
    }

    @Override
    public String getNotFoundCaption() {
        return EntityResourceBundle.message("EntityEditorNotificationProvider.noScreens");
    }

    @Override
    protected void onCreateItem() {
        // The stub context answers the project, the entity class and its file, which stand in for
        // a selection in the project tree.
        StubDataContext context = new StubDataContext(project, entityPsi);
        CreateScreenAction createScreenAction = new CreateScreenAction();
        // The place string passed is the CUBA tree place, and no presentation is given.
        createScreenAction.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, context));
    }
}
