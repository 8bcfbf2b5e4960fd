/*
 * Supplies the notification bar shown above an entity's source file, with buttons for database
 * scripts, views, screens, entity-changed event handlers, lifecycle callbacks and, for Java files,
 * adding an attribute. createNotificationPanel looks up the PSI file and asks getEntityPsi whether
 * it holds an entity; non-entity files and projects that are not ready get no panel. Each nested
 * action-info class is built with the entity and project when the panel is created. Popup actions
 * compute their entries in getItems and react in onSelectItem by navigating to what was found or
 * by generating it. Creation entries run the matching IDE action with StubDataProvider, so that
 * action receives the entity's class, file and local view as context data.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.action.cubamenu.GenerateDbScriptsAction;
import com.telsaria.studio.intellij.action.entity.LifecycleCallbackGenerator;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.testFramework.TestDataProvider;
import com.intellij.util.PsiNavigateUtil;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.TableLocation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.creation.entitylistener.CreateEntityListenerAction;
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenAction;
import com.telsaria.studio.intellij.action.insight.GenerateEntityAttributeHandler;
import com.telsaria.studio.intellij.action.view.CreateViewAction;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.ui.PresentationWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.stream.Collectors;
import javax.swing.Icon;
import javax.swing.JComponent;

public class EntityEditorNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements DumbAware {

    /**
     * Caption of the create-db script entry; getItems assigns it and onSelectItem compares against
     * it to decide whether a missing table offers script generation.
     */
    public static final String INIT_TABLE_CAPTION = "Init Table";
    /**
     * Short names of the JPA lifecycle annotations, listed in the order the lifecycle popup shows
     * them; each is qualified with LifecycleCallbackGenerator.getAnnPackage before it is matched
     * against methods.
     */
    public static final List<String> POST_PRE_ANNOTATIONS = Arrays.asList("PostConstruct", "PostLoad", "PostPersist", "PostRemove",
            "PostUpdate", "PrePersist", "PreRemove", "PreUpdate");
    public static final String JAVAX_PERSISTENCE = "javax.persistence";

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    /**
     * One key is shared by every panel this provider creates; getKey returns it so the
     * notifications framework can find and replace the panel for a file.
     */
    public static final Key<EditorNotificationPanel> KEY = Key.create("cuba.entity.actions.panel");
    /**
     * Loaded from the message bundle when the class loads, it also acts as a marker:
     * DbScriptsActionInfo gives the generate entry this name and then matches on it for the
     * entry's icon and its selection behaviour.
     */
    static final String GENERATE_DATABASE_SCRIPTS_CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.generateDatabaseScripts");
    /**
     * Captions of the create entries in the views and screens popups.
     */
    public static final String CREATE_VIEW_KEY = "Create view";
    public static final String CREATE_SCREEN_KEY = "Create screen";

    /**
     * Returns null while indexing is running, before the project model is parsed, after disposal,
     * or for a missing, invalid or read-only file that holds no classes. The project-level checks
     * run first, before the file is touched. Only the first class of the file is tested with
     * MetadataUtil.isEntity, so an entity declared after another class in the same file gets no
     * panel.
     */
    @Nullable
    public static EntityPsi getEntityPsi(Project project, @Nullable PsiFile psiFile) {
        if (DumbService.isDumb(project)) return null;
        if (!StudioProject.isCubaProjectParsed(project)) return null;
        if (project.isDisposed()) return null;
        if (psiFile == null) return null;
        if (!psiFile.isValid() || !psiFile.isWritable()) return null;
        if (!(psiFile instanceof PsiClassOwner)) {
            return null;
        }
        // PSI access needs a read lock, so the class list is read inside ReadAction.compute; an
        // empty class array yields null.
        PsiClass psiClass = ReadAction.compute(() -> {
            PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
            return classes.length > 0 && MetadataUtil.isEntity(classes[0]) ? classes[0] : null;
        });
        if (psiClass == null) {
            return null;
        }
        return EntityPsi.getInstance(psiClass);
    }

    /**
     * Scans the class's methods in declaration order and returns the first one annotated with the
     * qualified annotation, or null if none. For example, "PrePersist" is looked up as the package
     * from getAnnPackage followed by ".PrePersist".
     */
    @Nullable
    static PsiMethod findLifecycleCallbackMethod(PsiClass psiClass, String annotationShortName) {
        return StreamEx.of(psiClass.getMethods())
                .findFirst(method -> AnnotationUtil.findAnnotation(method,
                        LifecycleCallbackGenerator.getAnnPackage(annotationShortName) + "." + annotationShortName) != null)
                .orElse(null);
    }

    /**
     * Runs for each opened file; returning null shows no panel. The scripts button is added only
     * when DbScriptsActionInfo.isShow accepts the entity, and the add-attribute button only for
     * Java files. The add-attribute button is hidden unless AppStudioUtils.b() returns true and
     * the editor is a PsiAwareTextEditorImpl. The other four buttons are always added, in the
     * order they appear here.
     */
    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile virtualFile, @NotNull FileEditor fileEditor,
                                                   @NotNull Project project) {
        // The file lookup is also done under a read lock; the result may be null, which
        // getEntityPsi turns into no panel.
        PsiFile psiFile = ReadAction.compute(()-> PsiManager.getInstance(project).findFile(virtualFile));
        EntityPsi entity = getEntityPsi(project, psiFile);
        if (entity == null) return null;

        CubaEditorNotificationPanel notificationPanel = new CubaEditorNotificationPanel();
        if (DbScriptsActionInfo.isShow(entity)) notificationPanel.createActionButton(new DbScriptsActionInfo(entity, project, DdlLoader.getInstance(project)));

        // Being a Java file also decides whether the events popup offers an entry for creating a
        // listener.
        final boolean isJava = psiFile instanceof PsiJavaFile;
        notificationPanel.createActionButton(new ViewAction(entity, project));
        notificationPanel.createActionButton(new ScreenPopupActionInfo(entity, ScreenContainersFinder.getInstance(project), project));
        notificationPanel.createActionButton(new EventsAction(entity, project, isJava));
        notificationPanel.createActionButton(new LifecycleEventActionInfo(entity));
        if (isJava) {
            notificationPanel.createActionButton(new AddAttributeAction(entity, fileEditor, project))
                    .setVisible(AppStudioUtils.b()
                            && fileEditor instanceof PsiAwareTextEditorImpl);
        }
        return notificationPanel;
    }

    /**
     * Shared by both generation paths in DbScriptsActionInfo.onSelectItem.
     */
    public static void generateDbScripts(Project project) {
        GenerateDbScriptsAction.saveAllAndGenerateDbScripts(project, Collections.emptyList());
    }

    /**
     * Lower-cases only the first character, so "PrePersist" gives "prePersist"; null, empty or
     * whitespace-only input gives "unknown".
     */
    private static String generateMethodNameByAnnotation(String annotationName) {
        return StringUtils.isBlank(annotationName) ? "unknown" : Character.toLowerCase(annotationName.charAt(0)) + annotationName.substring(1);
    }

    /**
     * Button that starts attribute generation for the entity in the editor the panel belongs to.
     */
    public static class AddAttributeAction extends CubaEditorNotificationPanel.ActionInfo {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.addAttribute");
        public static final Icon ICON = AllIcons.Nodes.Field;

        private EntityPsi entityPsi;
        private FileEditor fileEditor;
        private Project project;

        public AddAttributeAction(EntityPsi entityPsi, FileEditor fileEditor, Project project) {
            this.entityPsi = entityPsi;
            this.fileEditor = fileEditor;
            this.project = project;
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
            // Only a text editor has an Editor to insert into; for any other editor the click does
            // nothing.
            if (fileEditor instanceof TextEditor) {
                Editor editor = ((TextEditor) fileEditor).getEditor();
                InputEvent inputEvent = event.getInputEvent();
                // calledOnButton is true only for a mouse event at coordinates (0, 0); any other
                // input event, including a keyboard event or none at all, gives false, and the
                // flag is passed on to the handler.
                boolean calledOnButton = inputEvent instanceof MouseEvent && ((MouseEvent) inputEvent).getX() == 0 && ((MouseEvent) inputEvent).getY() == 0;
                GenerateEntityAttributeHandler.invoke(project, editor, entityPsi.getPsiClass(), calledOnButton);
            }
        }
    }

    /**
     * Popup over the entity's database init scripts; each entry wraps a script file with a
     * caption, except the generate entry, which wraps a null file.
     */
    public static class DbScriptsActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<VirtualFile>> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.dbScripts");
        public static final Icon ICON = CubaIcons.Tree.DataStores;

        private Entity entity;
        private Project project;
        private DdlLoader ddlLoader;

        public DbScriptsActionInfo(Entity entity, Project project, DdlLoader ddlLoader) {
            this.entity = entity;
            this.project = project;
            this.ddlLoader = ddlLoader;
        }

        /**
         * Shown only for persistent entities whose table name is non-empty.
         */
        public static boolean isShow(EntityPsi entityPsi) {
            return entityPsi.isPersistentEntity() && StringUtil.isNotEmpty(EntityDesignHelper.getTableName(entityPsi));
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @Nullable
        @Override
        public Icon getItemIcon(@NotNull Object item) {
            // The generate entry gets an add icon; every other entry, including both script
            // entries, gets a generic file icon.
            return item instanceof PresentationWrapper
                    && EntityEditorNotificationProvider.GENERATE_DATABASE_SCRIPTS_CAPTION.equals(((PresentationWrapper<?>) item).getPresentationName())
                    ? AllIcons.General.Add
                    : AllIcons.FileTypes.Custom;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        /**
         * If the data store has no init scripts, the only entry is the generate entry. Otherwise
         * there are up to two entries, one per script file that exists in the init scripts folder.
         * A null folder gives an empty list.
         */
        @Override
        protected List<PresentationWrapper<VirtualFile>> getItems() {
            List<PresentationWrapper<VirtualFile>> initScripts = new ArrayList<>();
            if (!ddlLoader.initScriptsExist((RdbmsStore) entity.getDataStore())) {
                initScripts.add(new PresentationWrapper<>(null, EntityEditorNotificationProvider.GENERATE_DATABASE_SCRIPTS_CAPTION));
                return initScripts;
            }

            VirtualFile modelPath = ddlLoader.getDbInitScriptsPath(entity.getDataStore());
            if (modelPath != null) {
                // The 10 script becomes the Init Table entry and the 20 script the Init Constraint
                // entry; the two captions later decide which message a missing table produces.
                VirtualFile createDbScript = modelPath.findChild("10.create-db.sql");
                if (createDbScript != null) {
                    initScripts.add(new PresentationWrapper<>(createDbScript, EntityEditorNotificationProvider.INIT_TABLE_CAPTION));
                 }

                VirtualFile createConstraintsScript = modelPath.findChild("20.create-db.sql");
                if (createConstraintsScript != null) {
                    initScripts.add(new PresentationWrapper<>(createConstraintsScript, "Init Constraint"));
                }
            }

            return initScripts;
        }

        /**
         * The generate entry starts generation and stops. Any other entry reads its script and
         * searches it for the entity's table block.
         */
        @Override
        protected void onSelectItem(@NotNull PresentationWrapper<VirtualFile> selectedItem) {
            if (EntityEditorNotificationProvider.GENERATE_DATABASE_SCRIPTS_CAPTION.equals(selectedItem.getPresentationName())) {
                EntityEditorNotificationProvider.generateDbScripts(project);
                return;
            }

            String tableName = EntityDesignHelper.getTableName(entity);
            // Without a table name there is nothing to search for, so the selection is ignored.
            if (StringUtil.isEmpty(tableName)) {
                return;
            }

            VirtualFile dbInitFile = selectedItem.getSource();
            // The whole script is copied into a StringBuilder because that is what getLocationIn
            // searches.
            StringBuilder builder = new StringBuilder(CubaVfsUtil.readString(dbInitFile));
            TableLocation location = AbstractDdlGenerator.getLocationIn(builder, tableName);
            // The table is not in the script: for the table script the user is asked whether to
            // regenerate, while for the constraint script only a notification is shown.
            if (location == TableLocation.NOT_FOUND) {
                if (EntityEditorNotificationProvider.INIT_TABLE_CAPTION.equals(selectedItem.getPresentationName())) {
                    boolean genScripts = StudioDialogManager.buildConfirmDialog(project)
                            .setText(EntityResourceBundle.message("EntityEditorNotificationProvider.initScriptsNotFound", selectedItem.getSource()))
                            .setCustomOkButtonText(EntityResourceBundle.message("EntityEditorNotificationProvider.generateDatabaseScripts"))
                            .build()
                            .showAndGetExitCode() == DialogWrapper.OK_EXIT_CODE;
                    if (genScripts) {
                        EntityEditorNotificationProvider.generateDbScripts(project);
                    }
                } else {
                    CubaNotificationsManager.showNotification(null, EntityResourceBundle.message("EntityEditorNotificationProvider.constrainScriptsNotFound", selectedItem.getSource()));
                }
            } else {
                // The table was found: the file is opened later on the UI thread at the start of
                // the table block's content, and the text editor is then selected for it.
                ApplicationManager.getApplication().invokeLater(() -> {
                    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
                    OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, dbInitFile, location.getBlockContentBegin());
                    fileDescriptor.navigate(true);
                    fileEditorManager.setSelectedEditor(dbInitFile, TextEditorProvider.getInstance().getEditorTypeId());
                });
            }
        }
    }

    /**
     * Popup over project methods that handle entity-changed events for this entity; allowCreate
     * controls whether a create entry is offered.
     */
    public static class EventsAction extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<SmartPsiElementPointer>> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.events");
        public static final Icon ICON = CubaIcons.EVENT_ICON;

        private EntityPsi entityPsi;
        private Project project;
        private boolean allowCreate;

        public EventsAction(EntityPsi entityPsi, Project project, boolean allowCreate) {
            this.entityPsi = entityPsi;
            this.project = project;
            this.allowCreate = allowCreate;
        }

        /**
         * Walks the bean definition classes in production scope and skips read-only ones. Each
         * matching method becomes an entry named "Class#method" holding a smart pointer, so the
         * entry can still be resolved after PSI changes. For example, a handler onChanged in
         * OrderListener is shown as "OrderListener#onChanged". The callback returns true so the
         * walk goes on to the next bean.
         */
        @Override
        protected List<PresentationWrapper<SmartPsiElementPointer>> getItems() {
            BeanSearch beanSearch = BeanSearch.getInstance(project);
            SmartPointerManager pointerManager = SmartPointerManager.getInstance(project);
            List<PresentationWrapper<SmartPsiElementPointer>> events = new ArrayList<>();
            beanSearch.walkBeanDefinitionClasses(GlobalSearchScopesCore.projectProductionScope(project),
                    bean -> {
                        PsiClass pc = (PsiClass) bean;
                        if (!pc.isWritable()) return true;
                        for (PsiMethod method : pc.getMethods()) {
                            if (isEntityChangedMethod(method)) {
                                SmartPsiElementPointer smartTypePointer = pointerManager.createSmartPsiElementPointer(method);
                                PsiClass containingClass = method.getContainingClass();
                                if (containingClass == null)
                                    continue;
                                String name = containingClass.getName();
                                PresentationWrapper<SmartPsiElementPointer> wrapper = new PresentationWrapper<SmartPsiElementPointer>(smartTypePointer, name + "#" + method.getName());
                                events.add(wrapper);
                            }
                        }
                        return true;
                    });
            return events;
        }

        /**
         * True only for a method with exactly one parameter whose class type resolves to the event
         * class or an inheritor of it, and whose first type argument resolves to this entity's
         * class. A raw event type, a wildcard or an unresolved type argument gives false. For
         * example, a parameter of type EntityChangedEvent<Order, UUID> matches only in Order's
         * panel.
         */
        private boolean isEntityChangedMethod(PsiMethod method) {
            PsiParameter[] parameters = method.getParameterList().getParameters();
            if (parameters.length != 1) return false;
            PsiType type = parameters[0].getType();
            if (!(type instanceof PsiClassType)) return false;
            PsiClass psiClass = ((PsiClassType) type).resolve();
            if (psiClass == null)
                return false;
            String entityChangedEvent = "com.telsaria.cuba.core.app.events.EntityChangedEvent";
            if (MetadataUtil.isDeepInheritor(psiClass, entityChangedEvent, true)) {
                PsiType[] parameters1 = ((PsiClassType) type).getParameters();
                if (parameters1.length <= 0) return false;
                PsiType psiType = parameters1[0];
                if (psiType instanceof PsiClassType) {
                    return entityPsi.getPsiClass().equals(((PsiClassType) psiType).resolve());
                }
                return false;
            }
            return false;
        }

        @Override
        protected void onSelectItem(@NotNull PresentationWrapper<SmartPsiElementPointer> selectedItem) {
            PsiNavigateUtil.navigate(selectedItem.getSource().getElement());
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

        /**
         * The create entry appears only for Java files; null leaves it out.
         */
        @Nullable
        @Override
        public String getCreateItemCaption() {
            return allowCreate ? "Create EntityChangedEvent listener" : null;
        }

        @Override
        public String getNotFoundCaption() {
            return EntityResourceBundle.message("EntityEditorNotificationProvider.noEvents");
        }

        /**
         * The listener action gets a plain TestDataProvider for the project, so the entity's
         * class, file and view that StubDataProvider adds are not supplied.
         */
        @Override
        protected void onCreateItem() {
            CreateEntityListenerAction action = new CreateEntityListenerAction();
            TestDataProvider provider = new TestDataProvider(project);
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, provider));
        }
    }

    /**
     * Popup over the lifecycle annotation names themselves; each name selects a callback method of
     * the entity class.
     */
    public static class LifecycleEventActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<String> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.lifecycleCallbacks");
        public static final Icon ICON = AllIcons.Nodes.Method;

        private LifecycleCallbackGenerator generator;
        private EntityPsi entityPsi;

        LifecycleEventActionInfo(EntityPsi entityPsi) {
            this.entityPsi = entityPsi;
            // The generator may be null. In that case only callbacks that already exist are
            // listed, and selecting one can only navigate to it.
            generator = LifecycleCallbackGenerator.getInstance(entityPsi.getPsiClass());
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @Nullable
        @Override
        public Icon getItemIcon(@NotNull Object item) {
            // An absent callback shows the entry-point icon, meaning that selecting it will
            // generate the method; a present callback shows the method icon.
            if (!(item instanceof String)) return null;

            return EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), (String)item) == null ? AllIcons.Nodes.EntryPoints : getIcon();
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        protected List<String> getItems() {
            return StreamEx.of(EntityEditorNotificationProvider.POST_PRE_ANNOTATIONS)
                            .filter(annotation -> (generator != null) || (EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), annotation) != null))
                            .toList();
        }

        /**
         * Navigates to an existing callback. A missing callback is generated when a generator
         * exists, and otherwise nothing happens.
         */
        @Override
        protected void onSelectItem(@NotNull String selectedItem) {
            PsiMethod method = EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), selectedItem);
            if (method == null) {
                if (generator != null) {
                    generator.generate(entityPsi.getPsiClass(), selectedItem);
                }
            } else {
                PsiNavigateUtil.navigate(method);
            }
        }

        @Override
        public String getNotFoundCaption() {
            return EntityResourceBundle.message("EntityEditorNotificationProvider.noLifecycleCallbacks");
        }
    }

    /**
     * Popup over the screen descriptor XML files found for the entity, each captioned with its
     * file name.
     */
    public static class ScreenPopupActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<XmlFile>> {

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
            return AllIcons.FileTypes.Xml;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        protected List<PresentationWrapper<XmlFile>> getItems() {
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

        /**
         * StubDataProvider supplies the entity class as the selected PSI element and its file as
         * the PSI file for the screen action.
         */
        @Override
        protected void onCreateItem() {
            StubDataProvider provider = new StubDataProvider(project, entityPsi);
            CreateScreenAction action = new CreateScreenAction();
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(),
                    null, provider));
        }
    }

    /**
     * Provides context data for creation actions run from the panel instead of from a tree
     * selection. Each request goes to TestDataProvider first, and only keys it answers with null
     * are filled here.
     */
    static class StubDataProvider extends TestDataProvider {
        private EntityPsi entityPsi;
        private Project myProject;

        public StubDataProvider(Project project, EntityPsi entityPsi) {
            super(project);
            myProject = project;
            this.entityPsi = entityPsi;
        }

        @Nullable
        @Override
        public Object getData(@NotNull String dataId) {
            final Object data = super.getData(dataId);
            if (data != null) return data;
            // The IDE view comes from the project view component, and only when that component is
            // itself a DataProvider; otherwise the key falls through to null.
            if (LangDataKeys.IDE_VIEW.is(dataId)) {
                final ProjectView projectView = ProjectView.getInstance(myProject);
                if (projectView instanceof ProjectViewImpl) {
                    final JComponent component = ((ProjectViewImpl) projectView).getComponent();
                    if (component instanceof DataProvider)
                        return ((DataProvider) component).getData(dataId);
                }
            } else if (LangDataKeys.PSI_ELEMENT.is(dataId)) {
                return entityPsi.getPsiClass();
            } else if (LangDataKeys.PSI_FILE.is(dataId)) {
                return entityPsi.getPsiClass().getContainingFile();
            } else if (ViewConfigEditor.VIEW_ITEM.is(dataId)) {
                // The view config item is the one of the entity's "_local" view, and only when
                // that view is a ViewPsi; any other view, or none, gives null.
                View view = entityPsi.getView("_local");
                return view instanceof ViewPsi ? ((ViewPsi) view).getConfigItem() : null;
            }
            return data;
        }
    }

    /**
     * Popup over the entity's views, leaving out system views.
     */
    public static class ViewAction extends CubaEditorNotificationPanel.PopupActionInfo<View> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.views");
        public static final Icon ICON = CubaIcons.Tree.EntityView;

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

        /**
         * Only a ViewPsi whose config item has an XML tag can be opened. When AppStudioUtils.b()
         * returns false, the tag is first navigated to directly. In every case navigateToView is
         * then queued on the UI thread.
         */
        @Override
        protected void onSelectItem(@NotNull View selectedItem) {
            if (!(selectedItem instanceof ViewPsi))
                return;

            final XmlTag tag = ((ViewPsi)selectedItem).getConfigItem().getXmlTag();
            if (tag == null)
                return;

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

        /**
         * Uses the same stub as screen creation, so the view action receives the entity class, its
         * file and the local view's config item.
         */
        @Override
        protected void onCreateItem() {
            StubDataProvider provider = new StubDataProvider(project, entity);
            CreateViewAction action = new CreateViewAction();
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, provider));
        }
    }
}
