/*
 * Supplies the entity editor's views popup, listing the entity's non-system views. Selecting a
 * view opens its XML tag in the view configuration editor. The create item runs CreateViewAction
 * through a StubDataContext, whose view item is the entity's "_local" view config. Each popup
 * operation reads the entity afresh, so the list reflects the current model.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.view.CreateViewAction;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewAction extends CubaEditorNotificationPanel.PopupActionInfo<View> {

    /**
     * Used directly as the create-item caption, unlike the bundle-based captions.
     */
    private static final String CREATE_VIEW_KEY = "Create view";

    public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.views");
    public static final Icon ICON = CubaIcons.Nodes.DATA_VIEW;
    private EntityPsi entity;
    private Project project;

    public ViewAction(EntityPsi entity, Project project) {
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
        // Every view gets the same icon regardless of the item passed.
        return CubaIcons.Menu.EntityView;
    }

    @NotNull
    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    protected List<View> getItems() {
        // System views are dropped from the list, so an entity with only system views shows the
        // not-found caption.
        return StreamEx.of(entity.getViews())
                .remove(View::isSystem)
                .toList();
    }

    @Override
    protected void onSelectItem(@NotNull View selectedItem) {
        // Only PSI-backed views have a config XML tag to navigate to; other views are ignored.
        if (!(selectedItem instanceof ViewPsi)) {
            return;
        }

        XmlTag xmlTag = ((ViewPsi) selectedItem).getConfigItem().getXmlTag();
        // A config item without an XML tag has nowhere to open, so selection stops here.
        if (xmlTag == null) {
            return;
        }

        // When AppStudioUtils.b() returns false the tag is first opened directly in the editor.
        if (!AppStudioUtils.b()) {
            PsiNavigateUtil.navigate(xmlTag);
        }
        // In both cases the config-editor navigation is queued on the application thread to run
        // after the current event finishes.
        ApplicationManager.getApplication().invokeLater(() -> ConfigEditorProvider.navigateToView(xmlTag));
    }

    @Nullable
    @Override
    public String getCreateItemCaption() {
        return CREATE_VIEW_KEY;
    }

    @Override
    public String getNotFoundCaption() {
        return EntityResourceBundle.message("EntityEditorNotificationProvider.noViews");
    }

    @Override
    protected void onCreateItem() {
        // Same stub context pattern as the screens popup, giving CreateViewAction the project,
        // entity class and local view.
        StubDataContext context = new StubDataContext(project, entity);
        CreateViewAction createViewAction = new CreateViewAction();
        createViewAction.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, context));
    }
}
