package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.view.CreateViewAction;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popup of the entity's non-system views, opened in the view config editor, plus an entry to
 * create a new view.
 */
public class EntityEditorNotificationProvider$ViewAction extends CubaEditorNotificationPanel.PopupActionInfo<View> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.views");
        public static final Icon ICON = AllIcons.Nodes.DataView;

        private EntityPsi entity;
        private Project project;

        public EntityEditorNotificationProvider$ViewAction(EntityPsi entity, Project project) {
            this.entity = entity;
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
            return AllIcons.Nodes.Tag;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        protected List<View> getItems() {
            return entity.getViews()
                    .stream()
                    .filter(view -> !view.isSystem())
                    .collect(Collectors.toList());
        }

        @Override
        protected void onSelectItem(@NotNull View selectedItem) {
            // Only PSI-backed views have an XML tag to navigate to; other views are ignored.
            if (!(selectedItem instanceof ViewPsi))
                return;

            final XmlTag tag = ((ViewPsi)selectedItem).getConfigItem().getXmlTag();
            if (tag == null)
                return;

            // When this check fails, the tag is first opened as XML. In both cases, navigation in
            // the config editor is queued afterwards.
            if (!AppStudioUtils.b()) {
                PsiNavigateUtil.navigate(tag);
            }

            ApplicationManager.getApplication().invokeLater(() -> ConfigEditorProvider.navigateToView(tag));
        }

        @Nullable
        @Override
        public String getCreateItemCaption() {
            return EntityEditorNotificationProvider.CREATE_VIEW_KEY;
        }

        @Override
        public String getNotFoundCaption() {
            return EntityResourceBundle.message("EntityEditorNotificationProvider.noViews");
        }

        @Override
        protected void onCreateItem() {
            // The view wizard gets the entity class and its "_local" view config item through the
            // stub context.
            EntityEditorNotificationProvider$StubDataProvider provider = new EntityEditorNotificationProvider$StubDataProvider(project, entity);
            CreateViewAction action = new CreateViewAction();
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, provider));
        }
    }
