/*
 * Adds an action panel above the text editor of a screen controller class in a CUBA project.
 * createNotificationPanel first uses getControllerClass to check that the file's first class is a
 * screen controller, then fills a CubaEditorNotificationPanel with buttons. The descriptor, inject
 * and handler-generation buttons act on the open editor and file. The menu button lists the web
 * menu items that open this screen, and lets the user create one. The provider is DumbAware, so it
 * is asked for a panel during indexing, but getControllerClass returns null in dumb mode, so no
 * panel is shown until indexing ends.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.lc.LicenseType;
import com.telsaria.studio.backend.md.MenuController;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.handler.GenerateHandlerActionHandler;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.menu.MenuItemCreationDialog;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.telsaria.studio.intellij.util.MenuUtil;
import com.telsaria.studio.intellij.util.ScreenUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.ui.SizedIcon;
import com.intellij.util.PsiNavigateUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenControllerNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel>
        implements DumbAware {

    public static final String NAVIGATE_TO_ENTITY_ACTION_ID = "navigateToEntityAction";

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    /**
     * The key under which the platform tracks this provider's panel per editor, returned by
     * getKey.
     */
    private static final Key<EditorNotificationPanel> KEY = Key.create("cuba.screen.controller.actions.panel");

    /**
     * Returns the first class of the file only when it is a screen controller. Returns null in
     * dumb mode, for a non-CUBA or disposed project, and for a null, invalid, read-only or
     * class-less file. The contract lets callers treat a null file as giving null.
     */
    @Contract("_, null -> null")
    @Nullable
    public static PsiClass getControllerClass(Project project, @Nullable PsiFile psiFile) {
        // The length check keeps the getClasses()[0] read below from going out of bounds.
        if (DumbService.isDumb(project) ||
                !CubaConstants.isCubaProject(project) ||
                project.isDisposed() ||
                psiFile == null ||
                !psiFile.isValid() ||
                !psiFile.isWritable() ||
                !(psiFile instanceof PsiClassOwner) ||
                ((PsiClassOwner) psiFile).getClasses().length == 0) {
            return null;
        }

        PsiClass pc = ((PsiClassOwner) psiFile).getClasses()[0];
        return !CubaWindows.isScreenController(pc) ? null : pc;
    }

    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor,
                                                           @NotNull Project project) {
        // findFile may give null; getControllerClass then returns null, so no extra check is
        // needed here.
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);

        PsiClass controllerClass = getControllerClass(project, psiFile);
        if (controllerClass == null) {
            return null;
        }

        // Every button needs an Editor, so non-text editors get no panel, even for a controller
        // file.
        if (!(fileEditor instanceof TextEditor))
            return null;

        Editor editor = ((TextEditor) fileEditor).getEditor();

        CubaEditorNotificationPanel panel = new CubaEditorNotificationPanel();

        PsiClass genericEntityClass = CubaWindows.getGenericEntityClass(controllerClass);

        // Buttons appear in the order they are created: descriptor, entity navigation, menu items,
        // inject, then handler generation.
        panel.createActionButton(new DescriptorActionInfo(controllerClass, editor, psiFile,
                WindowDescriptorService.getInstance(project)));

        // Only controllers with a generic entity type get a button that navigates to that entity
        // class, captioned with its simple name.
        if (genericEntityClass != null) {
            panel.createActionButton(new CubaEditorNotificationPanel.NavigationActionInfo(genericEntityClass,
                    CubaIcons.Tree.DataModel, genericEntityClass.getName()));
        }

        Screen screen = getScreen(controllerClass);
        // Main and login screens get no menu button, and neither does a controller with no
        // matching screen model.
        if (screen != null && !screen.isMain() && !screen.isLogin())
            panel.createActionButton(new ScreenItemsActionInfo(controllerClass, screen, project));

        panel.createActionButton(new InjectActionInfo(editor, psiFile));

        // Handler generation is offered only to controllers that isNewScreenController accepts.
        if (CubaWindows.isNewScreenController(controllerClass)) {
            panel.createActionButton(new GenerateHandlerActionInfo(editor, psiFile));
        }

        return panel;
    }

    @Nullable
    private Screen getScreen(@NotNull PsiClass controllerClass) {
        return ScreenUtil.getScreenByController(controllerClass);
    }

    /**
     * Button that runs GenerateHandlerActionHandler on the controller file at the current caret.
     */
    public static class GenerateHandlerActionInfo extends CubaEditorNotificationPanel.ActionInfo {
        public static final String CAPTION  = SdResourceBundle.message("ScreenControllerNotificationProvider.handler");
        public static final Icon ICON = new SizedIcon(CubaIcons.EVENT_ICON, 16, 16);

        private PsiFile psiFile;
        private Editor editor;

        public GenerateHandlerActionInfo(Editor editor, PsiFile psiFile) {
            this.editor = editor;
            this.psiFile = psiFile;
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
        public void onClickNotificationBtn(AnActionEvent e) {
            // getInstance may return null for this file, and the click then does nothing.
            GenerateHandlerActionHandler actionHandler = GenerateHandlerActionHandler.getInstance(psiFile);
            if (actionHandler == null)
                return;

            // The caret is fixed before invoking, because the handler works from the editor's
            // caret position.
            StudioPsiUtil.fixCaretPositionInEditor(editor, psiFile);
            actionHandler.invoke(psiFile.getProject(), editor, psiFile);
        }
    }

    /**
     * Popup button listing the menu items that open this screen. Selecting an item navigates to
     * it, and on some license types the popup also offers to create a new item.
     */
    public static class ScreenItemsActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PsiMenuItem> {
        public static final String CAPTION  = SdResourceBundle.message("ScreenControllerNotificationProvider.menu");
        public static final Icon ICON = CubaIcons.Tree.WebMenu;

        /**
         * A smart pointer keeps the controller reachable after the PSI is rebuilt; getElement may
         * then return null if the class is gone.
         */
        private SmartPsiElementPointer<PsiClass> controllerClassPointer;
        private Project project;
        private MenuConfig menuConfig;
        private Screen screen;
        private AppStudioUtils appStudioUtils;

        public ScreenItemsActionInfo(PsiClass controllerClass, Screen screen, Project project) {
            controllerClassPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(controllerClass);
            this.project = project;

            this.appStudioUtils = AppStudioUtils.getInstance();
            this.screen = screen;
            // Only the first menu config of the WEB module is used, and menuConfig stays null if
            // the project has none.
            menuConfig = StudioProject.getInstance(project).getMenus().stream()
                    .filter(menuConfig -> menuConfig.getCubaModule() == CubaModule.WEB)
                    .findFirst().orElse(null);
        }

        @Override
        protected List<PsiMenuItem> getItems() {
            // The items are recomputed on every call, so the list follows the current menu XML,
            // and they are copied into a new ArrayList.
            return new ArrayList<>(MenuUtil.findScreenMenuItems(controllerClassPointer.getElement()));
        }

        @Override
        protected void onSelectItem(@NotNull PsiMenuItem selectedItem) {
            Pair<LicenseType, String> licenseTypePair = appStudioUtils.getLicenseInfo();
            LicenseType licenseType = licenseTypePair.getFirst();

            // TYPE_A and TYPE_B licenses open the item in the visual menu config editor. Every
            // other license jumps straight to the item's XML tag.
            if (licenseType == LicenseType.TYPE_A ||
                licenseType == LicenseType.TYPE_B) {
                ConfigEditorProvider.navigateToMenuItem(selectedItem, menuConfig.getDocument());
            } else {
                PsiNavigateUtil.navigate(selectedItem.getTag());
            }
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

        @Nullable
        @Override
        public String getCreateItemCaption() {
            // Uses the same license split as onSelectItem: TYPE_A and TYPE_B get the create-item
            // caption, and other licenses get null.
            Pair<LicenseType, String> licenseTypePair = appStudioUtils.getLicenseInfo();
            LicenseType licenseType = licenseTypePair.getFirst();

            if (licenseType == LicenseType.TYPE_A ||
                licenseType == LicenseType.TYPE_B) {
                return SdResourceBundle.message("ScreenControllerNotificationProvider.menu.add");
            }
            return null;
        }

        @Override
        public String getNotFoundCaption() {
            return SdResourceBundle.message("ScreenControllerNotificationProvider.menu.noItems");
        }

        @Override
        protected void onCreateItem() {
            // With no web menu config there is nowhere to add an item, so nothing happens.
            if (menuConfig == null) {
                return;
            }
            PsiMenuItem root = menuConfig.getRoot();
            MenuController controller = MenuController.getInstance(project);
            // The dialog edits an aggregated model built from the menu root; the XML changes only
            // when commit runs.
            MenuItemModel aggregatedModel = controller.buildAggregatedModel(root);

            MenuItemCreationDialog dialog = new MenuItemCreationDialog(
                    project,
                    aggregatedModel,
                    null,
                    screen
            );

            boolean confirmed = dialog.showAndGet();

            // A cancelled dialog, or a confirmed one with no item, leaves the model uncommitted
            // and the menu unchanged.
            if (confirmed) {
                MenuItemModel menuItemModel = dialog.getMenuItem();
                if (menuItemModel != null) {
                    controller.commit(aggregatedModel, root);

                    // After the commit the new item is looked up in the root by the model's id,
                    // and the user is taken to it only if it is found.
                    MenuItem item = root.findNodeRecursive(menuItemModel.getId());

                    if (item != null) {
                        ConfigEditorProvider.navigateToMenuItem(item, menuConfig.getDocument());
                    }
                }
            }
        }
    }
}
