package com.telsaria.studio.intellij.ui.entity;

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

/**
 * Popup of screen descriptor XML files that may belong to the entity, plus an entry to create a
 * new screen.
 */
public class EntityEditorNotificationProvider$ScreenPopupActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<XmlFile>> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.screens");
        public static final Icon ICON = CubaIcons.Tree.Screens;

        private EntityPsi entityPsi;
        private ScreenContainersFinder screenContainersFinder;
        private Project project;

        public EntityEditorNotificationProvider$ScreenPopupActionInfo(@NotNull EntityPsi entityPsi,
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
            return AllIcons.FileTypes.Xml;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        protected List<PresentationWrapper<XmlFile>> getItems() {
            // The label is the bare file name, so descriptors with the same name in different
            // folders look alike.
            final List<XmlFile> screenFiles = screenContainersFinder.getPossibleScreenDescriptors(entityPsi);
            return screenFiles.stream()
                    .map(file -> new PresentationWrapper<>(file, file.getName()))
                    .collect(Collectors.toList());
        }

        @Override
        protected void onSelectItem(@NotNull PresentationWrapper<XmlFile> selectedItem) {
            PsiNavigateUtil.navigate(selectedItem.getSource());
        }

        @Nullable
        @Override
        public String getCreateItemCaption() {
            return EntityEditorNotificationProvider.CREATE_SCREEN_KEY;
        }

        @Override
        public String getNotFoundCaption() {
            return EntityResourceBundle.message("EntityEditorNotificationProvider.noScreens");
        }

        @Override
        protected void onCreateItem() {
            // The screen wizard receives a context whose PSI element and PSI file are the entity
            // class and its file. So the wizard sees this entity as the current selection.
            EntityEditorNotificationProvider$StubDataProvider provider = new EntityEditorNotificationProvider$StubDataProvider(project, entityPsi);
            CreateScreenAction action = new CreateScreenAction();
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(),
                    null, provider));
        }
    }
