/*
 * Builds the action bar shown above the editor of a screen controller class.
 * createNotificationPanel accepts a file only when getControllerClass resolves its first class as
 * a controller, then adds buttons in a fixed order: entity, descriptors, menu items, inject, and
 * for new-style controllers subscribe and install. Each button is an ActionInfo object holding the
 * editor, the file and, where needed, a smart pointer to the controller, so a click works on the
 * PSI as it is at that moment. The subscribe and install buttons call fixCaretPositionInEditor
 * before running their generators, so the caret sits inside a class.
 */
package com.telsaria.studio.intellij.ui.sd;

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
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.events.EventHandlerGenerator;
import com.telsaria.studio.intellij.action.install.GenerateInstallHandler;
import com.telsaria.studio.intellij.intention.screen.CreateScreenDescriptorIntention;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.NavigatePsiElementActionInfo;
import com.telsaria.studio.intellij.ui.menu.MenuItemCreationDialog;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.telsaria.studio.intellij.util.MenuUtil;
import com.telsaria.studio.intellij.util.ScreenUtil;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.ui.SizedIcon;
import com.intellij.util.PsiNavigateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marked DumbAware, so the platform may ask for panels during indexing; getControllerClass returns
 * null in dumb mode, and no panel appears until indexing ends.
 */
public class ScreenControllerNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel>
        implements DumbAware {

    /**
     * Id returned by the entity-navigation button built in createNotificationPanel, which
     * overrides getId to report it.
     */
    public static final String NAVIGATE_TO_ENTITY_ACTION_ID = "navigateToEntityAction";

    /**
     * Single key for this provider's panel; getKey returns this same instance on every call,
     * because EditorNotifications matches panels by key.
     */
    private static final Key<EditorNotificationPanel> KEY = Key.create("cuba.screen.controller.actions.panel");

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    /**
     * Returns null when the project is in dumb mode, fails isCubaProject or is disposed, or when
     * the file is null, invalid, not writable, not a PsiClassOwner or declares no classes.
     * Otherwise only the first declared class is tested with isScreenController. For a file
     * declaring classes A then B, the result is A or null, never B. The contract records that a
     * null file always gives null.
     */
    @Nullable
    @Contract("_,null -> null")
    public static PsiClass getControllerClass(Project project, @Nullable PsiFile file) {
        if (DumbService.isDumb(project) || !CubaConstants.isCubaProject(project) || project.isDisposed()) {
            return null;
        }
        if (file == null || !file.isValid()
                || !file.isWritable()
                || !(file instanceof PsiClassOwner)
                || ((PsiClassOwner) file).getClasses().length == 0) {
            return null;
        }

        PsiClass pc = ((PsiClassOwner) file).getClasses()[0];

        return !CubaWindows.isScreenController(pc) ? null : pc;
    }

    /**
     * Returns null, meaning no panel, unless the file holds a controller and the editor is a
     * TextEditor. Buttons appear in the order the createActionButton calls run.
     */
    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file,
                                                           @NotNull FileEditor fileEditor,
                                                           @NotNull Project project) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);

        PsiClass controllerClass = getControllerClass(project, psiFile);
        if (controllerClass == null)
            return null;

        if (!(fileEditor instanceof TextEditor))
            return null;

        // May be null when no screen is found for the controller; only the menu-items button
        // depends on it.
        Screen screen = getScreen(controllerClass);

        Editor editor = ((TextEditor) fileEditor).getEditor();

        final CubaEditorNotificationPanel notificationPanel = new CubaEditorNotificationPanel();

        // The entity button is added only when the controller's generic entity class resolves. The
        // anonymous subclass overrides getId so the button carries NAVIGATE_TO_ENTITY_ACTION_ID.
        PsiClass entityClass = CubaWindows.getGenericEntityClass(controllerClass);
        if (entityClass != null) {
            notificationPanel.createActionButton(new NavigatePsiElementActionInfo(entityClass,
                    CubaIcons.Tree.DataModel, entityClass.getName()) {
                @NotNull
                @Override
                public String getId() {
                    return NAVIGATE_TO_ENTITY_ACTION_ID;
                }
            });
        }

        // The descriptor button is always added, even when no descriptor exists yet, because its
        // click can create one.
        notificationPanel.createActionButton(new DescriptorActionInfo(controllerClass, editor, psiFile,
                WindowDescriptorService.getInstance(project)));

        // The menu-items popup is not offered for the main or login screen, nor without a screen.
        if (screen != null && !screen.isMain() && !screen.isLogin()) {
            notificationPanel.createActionButton(new ScreenItemsActionInfo(controllerClass, screen, project));
        }
        notificationPanel.createActionButton(new InjectActionInfo(editor, psiFile));

        // Subscribe and install buttons are offered only for controllers that
        // isNewScreenController accepts; inject is offered for every controller.
        if (CubaWindows.isNewScreenController(controllerClass)) {
            notificationPanel.createActionButton(new SubscribeActionInfo(editor, psiFile));
            notificationPanel.createActionButton(new InstallDelegateActionInfo(editor, psiFile));
        }

        return notificationPanel;
    }

    /**
     * Delegates to ScreenUtil; a null result leaves the screen-dependent button out.
     */
    private Screen getScreen(PsiClass controllerClass) {
        return ScreenUtil.getScreenByController(controllerClass);
    }

    /**
     * Leaves the caret alone when OverrideImplementUtil finds a class at it. Otherwise it walks
     * the classes in file order and moves the caret to the start of the first class that begins
     * after it, or stops if a class range contains it. If the caret lies after every class, it
     * goes to the start of the last class. For example, with a class spanning 120–880, a caret at
     * 5 (imports) moves to 120 and a caret at 900 also moves to 120.
     */
    protected static void fixCaretPositionInEditor(Editor editor, PsiFile psiFile) {
        PsiClass contextClass = OverrideImplementUtil.getContextClass(psiFile.getProject(), editor, psiFile, false);
        // current position is valid
        if (contextClass != null) {
            return;
        }
        final int currentOffset = editor.getCaretModel().getOffset();

        // Files that declare no classes cannot give a target offset, so the caret stays where it
        // is.
        if (!(psiFile instanceof PsiClassOwner)) {
            return;
        }
        PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
        if (classes.length == 0) {
            return;
        }

        // The start check runs before the contains check, so the first class starting beyond the
        // caret wins over any later class.
        for (PsiClass pc : classes) {
            PsiElement nativeElement = pc.getNavigationElement();
            TextRange range = nativeElement.getTextRange();
            if (range.getStartOffset() > currentOffset) {
                // put caret into the next class start
                editor.getCaretModel().moveToOffset(range.getStartOffset());
                return;
            }
            if (range.contains(currentOffset)) {
                // current offset is in required position
                return;
            }
        }

        PsiClass pc = classes[classes.length - 1];
        // set caret position to the last class start
        editor.getCaretModel().moveToOffset(pc.getNavigationElement().getTextRange().getStartOffset());
    }

    /**
     * Popup listing the menu items that refer to this controller's screen. The config of the first
     * menu whose module is WEB is picked once, in the constructor. When there is none, menuConfig
     * is null and onCreateItem does nothing.
     */
    public static class ScreenItemsActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PsiMenuItem> {

        public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.menu");

        public static final Icon ICON = CubaIcons.Tree.WebMenu;

        private MenuConfig menuConfig;
        private AppStudioUtils appStudioUtils;
        private SmartPsiElementPointer<PsiClass> controllerClassPointer;
        private Screen screen;
        private Project project;

        public ScreenItemsActionInfo(PsiClass controllerClass, Screen screen, Project project) {
            this.controllerClassPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(controllerClass);
            this.project = project;
            appStudioUtils = AppStudioUtils.getInstance();
            this.screen = screen;

            Optional<MenuConfig> webMenuConfig = StudioProject.getInstance(project).getMenus().stream()
                    .filter(cfg -> cfg.getCubaModule() == CubaModule.WEB)
                    .findFirst();
            menuConfig = webMenuConfig.orElse(null);
        }

        @Override
        protected List<PsiMenuItem> getItems() {
            // Items are looked up again on every call through the smart pointer, and the result is
            // copied into a new mutable list.
            return new ArrayList<>(MenuUtil.findScreenMenuItems(controllerClassPointer.getElement()));
        }

        @Override
        protected void onSelectItem(@NotNull PsiMenuItem selectedItem) {
            // When AppStudioUtils.b() returns true, the item is opened in the menu config editor
            // through the config document; otherwise navigation jumps straight to the item's XML
            // tag.
            if (AppStudioUtils.b()) {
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
            // Offers the create entry under the same AppStudioUtils.b() condition as onSelectItem
            // and returns null otherwise.
            if (AppStudioUtils.b()) {
                return SdResourceBundle.message("ScreenControllerNotificationProvider.menu.add");
            } else {
                return null;
            }
        }

        @Override
        public String getNotFoundCaption() {
            return SdResourceBundle.message("ScreenControllerNotificationProvider.menu.noItems");
        }

        /**
         * Builds an aggregated model from the WEB menu root and opens the creation dialog with
         * this screen's id preset. It commits only when the dialog is confirmed and yields an
         * item, then finds the new node by id and opens it in the config editor.
         */
        @Override
        protected void onCreateItem() {
            if (menuConfig == null) {
                return;
            }
            PsiMenuItem rootMenuItem = PsiMenuItem.create(menuConfig.getRoot().getConfigItem());
            MenuController menuController = MenuController.getInstance(project);

            MenuItemModel reloadedMenuItemModel = menuController.buildAggregatedModel(rootMenuItem);

            MenuItemCreationDialog dialog = new MenuItemCreationDialog(project, reloadedMenuItemModel, null, screen.getId());

            boolean itemCreated = dialog.showAndGet();
            if (itemCreated) {
                MenuItemModel menuItem = dialog.getMenuItem();
                if (menuItem == null) {
                    return;
                }
                // The commit must come before findNodeRecursive, since the new item is searched
                // for in rootMenuItem only after the model is written back.
                menuController.commit(reloadedMenuItemModel, rootMenuItem);
                MenuItem itemPtr = rootMenuItem.findNodeRecursive(menuItem.getId());
                // If the id is not found after the commit, no navigation happens.
                if (itemPtr != null) {

                    ConfigEditorProvider.navigateToMenuItem(itemPtr, menuConfig.getDocument());
                }
            }
        }
    }

    /**
     * Popup of the XML screen descriptors that correspond to the controller, listing only files
     * that have a root tag.
     */
    public static class DescriptorActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<XmlFile> {
        public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.descriptor");

        public static final Icon ICON = AllIcons.FileTypes.Xml;

        private SmartPsiElementPointer<PsiClass> controllerClassPointer;
        private Editor editor;
        private PsiFile file;
        private Project project;
        private WindowDescriptorService windowDescriptorService;

        public DescriptorActionInfo(PsiClass controllerClass, Editor editor, PsiFile file,
                                    WindowDescriptorService windowDescriptorService) {
            this.project = file.getProject();
            this.controllerClassPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(controllerClass);
            this.editor = editor;
            this.file = file;
            this.windowDescriptorService = windowDescriptorService;
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @Nullable
        @Override
        public Icon getItemIcon(@NotNull Object item) {
            return getIcon();
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        /**
         * A lost controller pointer falls back to the default popup behaviour. With no descriptors
         * and a new-style controller, it creates one through CreateScreenDescriptorIntention. With
         * exactly one descriptor it opens that file without a popup. In every other case,
         * including no descriptors for an older controller, the default popup is shown.
         */
        @Override
        public void onClickNotificationBtn(AnActionEvent event) {
            List<XmlFile> items = getItems();
            PsiClass controllerClass = controllerClassPointer.getElement();
            if (controllerClass == null) {
                super.onClickNotificationBtn(event);
                return;
            }
            if (items.isEmpty() && CubaWindows.isNewScreenController(controllerClass)) {
                // The caret is placed on the class name before the intention runs with this
                // editor; if the class has no name identifier, the caret is left where it is.
                PsiIdentifier nameIdentifier = controllerClass.getNameIdentifier();
                if (nameIdentifier != null) {
                    editor.getCaretModel().moveToOffset(nameIdentifier.getTextRange().getStartOffset());
                }

                new CreateScreenDescriptorIntention().invoke(project, editor, file);
            } else if (items.size() == 1) {
                onSelectItem(items.get(0));
            } else {
                super.onClickNotificationBtn(event);
            }
        }

        @Override
        protected List<XmlFile> getItems() {
            // Fresh list per call; it stays empty when the controller pointer no longer resolves.
            ArrayList<XmlFile> descriptors = new ArrayList<>();

            PsiClass controllerClass = controllerClassPointer.getElement();
            if (controllerClass == null) {
                return descriptors;
            }

            windowDescriptorService.findCorrespondingDescriptors(controllerClass, (xmlFile) -> {
                if (xmlFile.getRootTag() != null) {
                    // skip empty files
                    descriptors.add(xmlFile);
                }

                // Returning true for every file, kept or skipped, lets the service pass on all
                // matching descriptors.
                return true;
            });

            return descriptors;
        }

        @Override
        protected void onSelectItem(@NotNull XmlFile selectedItem) {
            PsiNavigateUtil.navigate(selectedItem);
        }
    }

    /**
     * Button that runs EventHandlerGenerator on the controller file.
     */
    public static class SubscribeActionInfo extends CubaEditorNotificationPanel.ActionInfo {
        public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.subscribe");

        public static final Icon ICON = CubaIcons.EVENT_ICON;

        private Editor editor;
        private PsiFile psiFile;

        public SubscribeActionInfo(Editor editor, PsiFile psiFile) {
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
            // Reads the bundle on each call with the same key used for CAPTION.
            return SdResourceBundle.message("ScreenControllerNotificationProvider.subscribe");
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent event) {
            EventHandlerGenerator handlerGenerator = EventHandlerGenerator.getInstance(psiFile);
            // If no generator is available for the file, the click does nothing and the caret is
            // not moved.
            if (handlerGenerator == null) {
                return;
            }

            // The caret is adjusted first so that the generator runs inside a class.
            fixCaretPositionInEditor(editor, psiFile);

            handlerGenerator.invoke(psiFile.getProject(), editor, psiFile);
        }
    }

    public static class InstallDelegateActionInfo extends CubaEditorNotificationPanel.ActionInfo {
        public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.installDelegate");
        /**
         * The overridden-method icon is sized to 16×16 pixels.
         */
        public static final Icon ICON = new SizedIcon(AllIcons.General.OverridenMethod, 16, 16);

        private Editor editor;
        private PsiFile psiFile;

        public InstallDelegateActionInfo(Editor editor, PsiFile psiFile) {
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
        public void onClickNotificationBtn(AnActionEvent event) {
            // Runs GenerateInstallHandler on the controller file; the handler is obtained for this
            // file on every click.
            GenerateInstallHandler handler = GenerateInstallHandler.getInstance(psiFile);
            assert handler != null;

            // The caret is adjusted before the handler runs, in the same way as for the subscribe
            // button.
            fixCaretPositionInEditor(editor, psiFile);

            handler.invoke(psiFile.getProject(), editor, psiFile);
        }
    }
}
