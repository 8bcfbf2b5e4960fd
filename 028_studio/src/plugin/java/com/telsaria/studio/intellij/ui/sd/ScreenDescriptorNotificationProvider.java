/*
 * Shows an editor notification bar above writable XML screen descriptors in a CUBA project, with
 * buttons to open the screen's entity, jump to its controllers and preview the screen.
 * createNotificationPanel passes the file through the static getScreen filter and builds a panel
 * only when the resulting Screen reports a single controller. Each button is an ActionInfo
 * subclass that keeps the Screen and any services it needs, and acts in onClickNotificationBtn.
 * The provider is DumbAware, so the platform may call it during indexing, and getScreen returns
 * null in that state.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.codeinsight.ScreenPreviewDialog;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.NavigatePsiElementActionInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenDescriptorNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel>
        implements DumbAware {

    /**
     * The platform stores and finds this provider's panel under this key, which getKey returns.
     */
    public static final Key<EditorNotificationPanel> KEY = Key.create("cuba.screen.descriptor.actions.panel");

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    @Nullable
    public static Screen getScreen(Project project, @Nullable PsiFile file){
        // This check runs first so that nothing is resolved while indexing is in progress.
        if (DumbService.isDumb(project))
            return null;

        if (!CubaConstants.isCubaProject(project) || project.isDisposed()
                || file == null || !file.isValid() || !file.isWritable())
            return null;

        if (!(file instanceof XmlFile))
            return null;

        XmlFile xmlFile = (XmlFile) file;

        if (!CubaWindows.isWindowDescriptor(xmlFile))
            return null;

        return Screen.fromDescriptor(xmlFile);
    }

    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor, @NotNull Project project) {

        Screen screen = getScreen(project, PsiManager.getInstance(project).findFile(file));
        if (screen == null)
            return null;

        PsiClass singleController = screen.getSingleController();
        if (singleController == null)
            return null;

        CubaEditorNotificationPanel panel = new CubaEditorNotificationPanel();

        // The entity button is added only when the controller's generic entity type resolves to a
        // class. The anonymous subclass only gives the button a fixed id.
        PsiClass entity = CubaWindows.getGenericEntityClass(singleController);
        if (entity != null) {
            panel.createActionButton(new NavigatePsiElementActionInfo(entity, CubaIcons.Tree.DataModel, entity.getName()) {
                @NotNull
                public String getId() {
                    return "navigateToEntityAction";
                }
            });
        }

        // Once a panel exists, the controller button is always added.
        panel.createActionButton(new ControllerPopupActionInfo(screen, WindowDescriptorService.getInstance(project)));

        // The preview button is added only when AppStudioUtils.b() returns true. It stays hidden
        // unless the editor is a PsiAwareTextEditorImpl.
        if (AppStudioUtils.b())
            panel.createActionButton(new PreviewAction(project, screen))
                    .setVisible(fileEditor instanceof PsiAwareTextEditorImpl);

        return panel;
    }

    /**
     * Lists every controller that WindowDescriptorService finds for the screen's descriptor and
     * navigates to the selected one.
     */
    public static class ControllerPopupActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PsiClass> {

        public static final String CAPTION = SdResourceBundle.message("ScreenDescriptorNotificationProvider.controller");
        public static final Icon ICON = AllIcons.Nodes.Class;

        private Screen screen;
        private WindowDescriptorService windowDescriptorService;

        public ControllerPopupActionInfo(Screen screen, WindowDescriptorService windowDescriptorService) {
            this.screen = screen;
            this.windowDescriptorService = windowDescriptorService;
        }

        @Override
        protected List<PsiClass> getItems() {
            return windowDescriptorService.getAllControllers(screen.getDescriptor());
        }

        @Override
        protected void onSelectItem(@NotNull PsiClass selectedItem) {
            PsiNavigateUtil.navigate(selectedItem);
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent event) {
            List<PsiClass> items = getItems();
            if (items.size() == 1)
                onSelectItem(items.get(0));
            else
                super.onClickNotificationBtn(event);
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return AllIcons.Nodes.Class;
        }

        @Nullable
        @Override
        public Icon getItemIcon(@NotNull Object item) {
            // Every item gets the same class icon, whatever the item is.
            return getIcon();
        }

        @NotNull
        @Override
        public String getCaption() {
            return SdResourceBundle.message("ScreenDescriptorNotificationProvider.controller");
        }
    }

    /**
     * Opens a ScreenPreviewDialog for the screen captured at construction.
     */
    public static class PreviewAction extends CubaEditorNotificationPanel.ActionInfo {
        public static final String CAPTION = SdResourceBundle.message("ScreenDescriptorNotificationProvider.preview");
        public static final Icon ICON = CubaIcons.Tree.Screens;

        private Project project;
        private Screen screen;

        public PreviewAction(Project project, Screen screen) {
            this.project = project;
            this.screen = screen;
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent event) {
            // A new dialog is created and shown on each click.
            new ScreenPreviewDialog(project, screen).show();
        }
    }

}
