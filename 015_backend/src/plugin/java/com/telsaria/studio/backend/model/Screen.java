/*
 * Models one screen, known by its XML descriptor, its UI controller class, or both, and answers
 * questions about it by walking IntelliJ PSI: type, ID, module or library, message pack,
 * controller, ancestor and processed root tag. Instances come from the static factories, which
 * hang them on the underlying PSI element, so asking again for the same controller or descriptor
 * returns the same object until its dependencies change. Elements outside the project production
 * scope become BaseScreen instances. The ID, main root and processed root tag are delegated to the
 * project's ScreenCacheProvider. A descriptor-only screen fills its controller pointer lazily the
 * first time it resolves the controller, and equality, hashing and ordering all rest on the
 * resolved ID, reference path and module.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.KotlinAsJavaSupportSmartPointerFactory;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.DialogModeItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.ExtPsiKt;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.GenericAttributeValue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for basic information about the screen: the screen ID, xml-descriptor, UI controller, etc.
 * It is hashable and has the natural ordering.
 */
public class Screen implements InheritableModel, Model, SourceFile, Comparable<Screen> {
    private static final Logger log = Logger.getInstance(Screen.class);
    /**
     * Each constructor stores a fresh Throwable under this key on the screen's PSI element,
     * recording the call stack at which a Screen for that element was built.
     */
    public static final Key<Throwable> CREATION_STACK_TRACE = Key.create("Screen.CREATION_STACK_TRACE");

    public static final String ID = "id";
    public static final String DATASOURCE = "datasource";
    /**
     * These four IDs let isMain and isLogin answer true straight from the ID, without resolving
     * the controller.
     */
    public static final String MAIN_WINDOW_ID = "mainWindow";
    public static final String LOGIN_WINDOW_ID = "loginWindow";
    public static final String MAIN_ID = "main";
    public static final String LOGIN_ID = "login";

    /**
     * May be null or blank, in which case getId looks the ID up among the project screens.
     */
    private final @Nullable String id;

    /**
     * xml-descriptor
     */
    private final @Nullable ScreenItem screenItem;

    /**
     * Controller of the screen
     */
    private @Nullable SmartPsiElementPointer<PsiClass> uiControllerPointer;

    private Project project;

    /**
     * Returned as the live map by getInheritanceMap, so callers change this screen's state
     * directly; it starts empty.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * The controller pointer is still null here, so getPsiElement succeeds only if the screen item
     * has an XML element; otherwise this constructor throws.
     */
    protected Screen(@NotNull Project project, @NotNull ScreenItem screenItem, @Nullable String id) {
        this.project = project;
        this.screenItem = screenItem;
        this.id = id;

        getPsiElement().putUserData(CREATION_STACK_TRACE, new Throwable());
    }

    /**
     * The pointer is set before getPsiElement runs, so this constructor succeeds even without a
     * descriptor; when a descriptor element exists, it is still the element that gets tagged.
     */
    protected Screen(@NotNull Project project, @NotNull PsiClass uiControllerClass, @Nullable ScreenItem screenItem, @Nullable String id) {
        this.project = project;
        this.uiControllerPointer = KotlinAsJavaSupportSmartPointerFactory.Companion.createPointer(uiControllerClass);
        this.id = id;
        this.screenItem = screenItem;

        getPsiElement().putUserData(CREATION_STACK_TRACE, new Throwable());
    }

    @NotNull
    public static Screen fromController(@NotNull PsiClass uiController) {
        // The Screen is cached on the controller class via CachedValuesManager, so repeated calls
        // for one controller return the same instance until a dependency listed below changes.
        Screen screen = MetadataUtil.ra(() ->
                CachedValuesManager.getCachedValue(uiController, () -> {
                    String id = UiControllerUtils.getId(uiController);
                    XmlFile descriptor = UiControllerUtils.findUiControllerDescriptor(uiController);

                    ScreenItem screenItem = null;

                    if (descriptor != null) {
                        screenItem = ScreenItem.fromFile(descriptor);
                    }

                    Project project = uiController.getProject();
                    Screen result;
                    // controllers outside the project production scope make base screens
                    if (GlobalSearchScopesCore.projectProductionScope(project).accept(uiController.getContainingFile().getVirtualFile())) {
                        result = new Screen(project, uiController, screenItem, id);
                    } else {
                        result = new BaseScreen(project, uiController, screenItem, id);
                    }
                    // The dependencies are the controller and, when a descriptor was found, the
                    // descriptor file, so editing either one drops the cached Screen and the next
                    // call rebuilds it.
                    List list = new ArrayList();
                    list.add(uiController);
                    if (screenItem != null && screenItem.getXmlElement() != null) {
                        list.add(screenItem.getXmlElement().getContainingFile());
                    }
                    return CachedValueProvider.Result.create(result, list);
                })
        );
        return screen;
    }

    @Nullable
    public static Screen fromDescriptor(@Nullable XmlFile descriptor) {
        // Returns null when no ScreenItem can be built from the descriptor; the screen is created
        // with no explicit ID, so getId has to look it up.
        final ScreenItem screenItem = ScreenItem.fromFile(descriptor);
        return screenItem == null ? null : Screen.fromScreenItem(screenItem, null);
    }

    @NotNull
    public static Screen fromScreenItem(@NotNull ScreenItem screenItem, @Nullable String id) {
        final XmlElement element = screenItem.getXmlElement();
        // Checked first because the element is both the host for MetadataUtil.raPsiCached and the
        // source of the project and scope check.
        Preconditions.checkNotNull(element, "XmlElement of Screen is null");

        Screen result = MetadataUtil.raPsiCached(element,
                org.apache.commons.lang.StringUtils.defaultString(id, ""), () -> {
                    Project project = element.getProject();
                    if (!GlobalSearchScopesCore.projectProductionScope(project).accept(element.getContainingFile().getVirtualFile())) {
                        return new BaseScreen(project, screenItem, id);
                    }
                    return new Screen(project, screenItem, id);
                });
        return result;
    }

    /**
     * @return type of the screen, determined by the UI controller if defined or by the xmlns of the xml-descriptor.
     */
    @NotNull
    public ScreenType getType() {
        // A controller takes precedence over the xmlns: one that deep-inherits the named Screen
        // class gives NEW_SCREEN and any other controller gives FRAGMENT. Without a controller,
        // the descriptor's xmlns is mapped by findByXmlns; if that also fails, a warning is logged
        // and OLD_SCREEN is returned. For example, a descriptor-only screen whose xmlns matches no
        // type ends up as OLD_SCREEN.
        final ScreenType screenType = MetadataUtil.ra(() -> {
            PsiClass uiController = getSingleUiControllerClass();
            if (uiController != null) {
                return MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.gui.screen.Screen", false)
                        ? ScreenType.NEW_SCREEN : ScreenType.FRAGMENT;
            } else {
                if (screenItem != null) {
                    ScreenType type = ScreenType.findByXmlns(screenItem.getXmlns().getValue());
                    if (type != null) {
                        return type;
                    }
                }
            }
            log.warn("Screen type not determined for screen: " + getDescriptorPath());
            return ScreenType.OLD_SCREEN;
        });
        return screenType;
    }

    /**
     * If ID is not specified explicitly it is looked up among the project screens
     * by the xml-descriptor or by the UI controller class.
     *
     * @return ID of the screen
     */
    public String getId() {
        // A blank explicit ID such as "  " counts as missing and falls through to the project-wide
        // lookup.
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        //Check screen from project screen cache to make correct ID for screen
        return ScreenCacheProvider.getInstance(getProject()).getScreenId(getPsiElement(), screenItem, getControllerFqn());
    }

    @Override
    @Nullable
    public String getReference() {
        return MetadataUtil.ra(() -> {
            // This class-path-relative path of the containing file is one of the three values used
            // by equals, hashCode and toString.
            return ExtPsiKt.getClassPathRelativePath(getContainingFile());
        });
    }

    @Nullable
    public VirtualFile getMainRootFile() {
        // Delegated so the root is cached on the containing file rather than recomputed on each
        // call.
        return MetadataUtil.ra(() -> ScreenCacheProvider.getInstance(project).getMainRootFile(getContainingFile()));
    }

    @Nullable
    public Module getModule() {
        return MetadataUtil.ra(() -> {
            // Base screens report no module and getLibrary does the reverse, so for any screen at
            // most one of the two lookups actually runs.
            if (isBase()) {
                return null;
            }
            return StudioPsiUtil.getModule(getContainingFile(), project);
        });
    }

    /**
     * @return library if screen resides the library. Otherwise null.
     */
    @Nullable
    public Library getLibrary() {
        return MetadataUtil.ra(() -> {
            if (!isBase()) {
                return null;
            }
            return StudioPsiUtil.getLibrary(getContainingFile(), project);
        });
    }

    @Nullable
    public String getMessagesPack() {
        return MetadataUtil.ra(() -> {
            // A message pack declared in the descriptor wins. Otherwise the pack is the containing
            // directory's path relative to the main root, joined with dots: a file under
            // root/a/b/c gives "a.b.c". With no main root or no parent directory the result is
            // null.
            if (screenItem != null && screenItem.getMessagePack().getValue() != null) {
                return screenItem.getMessagePack().getValue();
            }

            VirtualFile mainRoot = getMainRootFile();
            if (mainRoot == null) {
                return null;
            }

            PsiDirectory directory = getContainingFile().getParent();
            if (directory == null) {
                return null;
            }

            return VfsUtilCore.getRelativePath(directory.getVirtualFile(), mainRoot, '.');
        });
    }

    @Nullable
    public String getControllerFqn() {
        // Goes through getSingleController, so a class named only in the descriptor's controller
        // attribute also yields a name.
        PsiClass controllerClass = getSingleController();
        return controllerClass == null ? null : controllerClass.getQualifiedName();
    }

    @Nullable
    public String getControllerClassName() {
        PsiClass controllerClass = getSingleController();
        return controllerClass == null ? null : controllerClass.getName();
    }

    @Nullable
    public XmlTag getRootTag() {
        // Null is returned only when there is no screen item; a screen item whose element is not a
        // tag, including a null element, throws instead, and getDescriptorPath inherits that
        // behaviour.
        if (screenItem == null) {
            return null;
        }

        XmlElement xmlElement = screenItem.getXmlElement();
        if (xmlElement instanceof XmlTag) {
            return (XmlTag) xmlElement;
        }

        throw new IllegalStateException("Root tag not found for Screen: " + getReference());
    }

    @Nullable
    public XmlTag getProcessedRootTag() {
        // Unlike getRootTag, every missing piece returns null here; the tag comes from
        // XmlInheritanceProcessor with inherited descriptors applied and is cached per document by
        // ScreenCacheProvider.
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return null;
            }

            XmlElement xmlElement = screenItem.getXmlElement();
            if (xmlElement == null) {
                return null;
            }

            PsiFile psiFile = xmlElement.getContainingFile();
            if (psiFile instanceof XmlFile) {
                XmlFile xmlFile = (XmlFile) psiFile;
                XmlDocument xmlDocument = xmlFile.getDocument();
                if (xmlDocument == null) {
                    return null;
                }

                return ScreenCacheProvider.getInstance(getProject()).getProcessedRootTag(xmlDocument);
            }
            return null;
        });
    }

    /**
     * @return true if screen have the "extends" declared
     */
    public boolean isExtends() {
        // Checks only that the extends attribute has non-blank text, not that it resolves;
        // getAncestorScreen does the resolving.
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return false;
            }

            GenericAttributeValue<ScreenItem> extendsVal = screenItem.getAncestorScreen();
            return extendsVal != null && StringUtils.isNotBlank(extendsVal.getStringValue());
        });
    }

    @Nullable
    public Screen getAncestorScreen() {
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return null;
            }

            ScreenItem ancestorScreenItem = screenItem.getAncestorScreen().getValue();
            if (ancestorScreenItem == null) {
                return null;
            }

            // The ancestor is built with a null ID, so its ID comes from the project lookup in
            // getId.
            return fromScreenItem(ancestorScreenItem, null);
        });
    }

    @Nullable
    public PsiClass getSingleUiControllerClass() {
        return MetadataUtil.ra(() -> {
            // A pointer whose element is gone, for example after the class was deleted, falls
            // through to the descriptor-based search.
            if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
                return uiControllerPointer.getElement();
            }

            if (screenItem == null) {
                return null;
            }

            // Only descriptors whose xmlns equals one of the two schema namespaces compared below
            // are searched; any other xmlns yields null.
            String xmlnsValue = screenItem.getXmlns().getValue();
            // Attempt to resolve the controller
            if ("http://schemas.telsaria.com/cuba/screen/window.xsd".equals(xmlnsValue)
                    || "http://schemas.telsaria.com/cuba/screen/fragment.xsd".equals(xmlnsValue)) {
                PsiFile uiXml = getContainingFile();

                // The search scope is the descriptor's module with its dependencies, so a file
                // outside any module gets no controller.
                Module module = ModuleUtilCore.findModuleForFile(uiXml);
                if (module == null) {
                    return null;
                }

                AtomicReference<PsiClass> uiControllerRef = new AtomicReference<>();
                // Returning false from the processor stops the scan, so the first controller whose
                // descriptor is this very file wins.
                UiControllerSearch.getInstance(getProject())
                        .processUiControllers(module.getModuleWithDependenciesScope(), uiController -> {
                            XmlFile descriptor = UiControllerUtils.findUiControllerDescriptor(uiController);
                            if (uiXml.equals(descriptor)) {
                                uiControllerRef.set(uiController);
                                return false;
                            }
                            return true;
                        });

                PsiClass uiController = uiControllerRef.get();
                if (uiController == null) {
                    return null;
                }

                // The result is stored so later calls take the pointer branch and skip the search;
                // this is why the field is not final.
                uiControllerPointer = KotlinAsJavaSupportSmartPointerFactory.Companion.createPointer(uiController);
                return uiController;
            }

            return null;
        });
    }

    @Nullable
    public PsiClass getSingleController() {
        return MetadataUtil.ra(() -> {
            // The UI controller from the pointer or the search comes first; otherwise the class
            // named by the descriptor's controller attribute is used.
            PsiClass uiController = getSingleUiControllerClass();
            if (uiController != null) {
                return uiController;
            }

            return screenItem == null ? null : screenItem.getController().getValue();
        });
    }

    @Nullable
    public PsiClass getController() {
        return getSingleController();
    }

    public boolean isControllerEditable() {
        return MetadataUtil.ra(() -> {
            PsiClass controller = getSingleController();
            // False both when no controller resolves and when its file is read-only.
            return controller != null && controller.isWritable();
        });
    }

    @Nullable
    public DialogOptions getDialogOptions() {
        return MetadataUtil.ra(() -> {
            // Only screens with a descriptor have dialog options; the options wrap the
            // descriptor's dialog mode item.
            if (screenItem == null) {
                return null;
            }

            DialogModeItem dialogModeItem = screenItem.getDialogModeItem();
            return new DialogOptions(dialogModeItem);
        });
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * @return true if UI controller of the screen extends from {@code com.telsaria.cuba.gui.components.AbstractEditor}
     * or {@code com.telsaria.cuba.gui.screen.StandardEditor}.
     */
    public boolean isEditor() {
        return MetadataUtil.ra(() -> {
            PsiClass uiController = getSingleController();
            return uiController != null &&
                    (MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.gui.components.AbstractEditor", true) ||
                            MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.gui.screen.StandardEditor", true));

        });
    }

    /**
     * @return true if UI controller of the screen extends from {@code com.telsaria.cuba.gui.components.AbstractLookup}
     * or {@code com.telsaria.cuba.gui.screen.StandardLookup}.
     */
    public boolean isLookup() {
        return MetadataUtil.ra(() -> {
            PsiClass uiController = getSingleController();
            return uiController != null &&
                    (MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.gui.components.AbstractLookup", true) ||
                            MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.gui.screen.StandardLookup", true));
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Screen)) return false;
        Screen screen = (Screen) o;
        // Two screens are equal when ID, reference and module all match, and hashCode uses the
        // same triple so the two stay consistent. Every call may run the project-wide ID lookup,
        // and base screens always compare with a null module.
        return Objects.equals(getId(), screen.getId()) &&
                Objects.equals(getReference(), screen.getReference()) &&
                Objects.equals(getModule(), screen.getModule());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getReference(), getModule());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, reference "a/b/user-edit.xml" with ID "user.edit" prints "user-edit.xml :
        // user.edit"; either part is left out when it is null.
        if (getReference() != null) {
            Path filePath = Paths.get(getReference());
            sb.append(filePath.getFileName());
        }

        if (getId() != null) {
            sb.append(" : ")
                    .append(getId());
        }

        return sb.toString();
    }

    @Override
    public int compareTo(Screen o) {
        // screens with null IDs should be on top
        if (getId() == null) return o.getId() == null ? 0 : -1;
        if (o.getId() == null) return 1;

        // Non-null IDs are ordered lexicographically, so "a.x" sorts before "b.x"; combined with
        // the null rule, a null ID compared with "x" gives -1.
        return getId().compareTo(o.getId());
    }

    @NotNull
    public PsiFile getContainingFile() {
        // This is the descriptor file when a descriptor element exists and the controller's source
        // file otherwise; it throws through getPsiElement when neither exists.
        return MetadataUtil.ra(() -> getPsiElement().getContainingFile());
    }

    @Nullable
    public ScreenItem getScreenItem() {
        return screenItem;
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    /**
     * @return Relative path to the screen descriptor like "com/company/sample/..."
     */
    @Nullable
    public String getDescriptorPath() {
        // The helper is obtained outside the lambda, but getRootTag inside it can still throw when
        // the descriptor element is not a tag.
        SearchHelper searchHelper = SearchHelper.getInstance(getProject());
        return MetadataUtil.ra(() -> {
            XmlTag rootTag = getRootTag();
            if (rootTag != null) {
                PsiFile psiFile = rootTag.getContainingFile();
                if (psiFile != null) {
                    return searchHelper.getResourcePath(psiFile);
                }
            }
            return null;
        });
    }

    @Nullable
    public XmlFile getDescriptor() {
        return MetadataUtil.ra(() -> {
            PsiFile psiFile = getContainingFile();
            // When the screen has a descriptor, the containing file is that descriptor; otherwise
            // it is the controller's source and the descriptor is found from the controller.
            if (psiFile instanceof XmlFile) {
                return (XmlFile) psiFile;
            }

            PsiClass uiController = getSingleUiControllerClass();
            if (uiController != null) {
                return UiControllerUtils.findUiControllerDescriptor(uiController);
            }
            return null;
        });
    }

    @NotNull
    public PsiElement getPsiElement() {
        PsiElement psiElement = getPsiElementOrNull();
        if (psiElement != null) {
            return psiElement;
        }
        throw new RuntimeException("Psi element(xml descriptor or UiController class) not found for Screen");
    }

    @Nullable
    private PsiElement getPsiElementOrNull() {
        // The descriptor element is preferred over the controller, which is what makes
        // getContainingFile and getDescriptor return the XML file whenever one exists.
        if (screenItem != null && screenItem.getXmlElement() != null) {
            return screenItem.getXmlElement();
        }

        if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
            return uiControllerPointer.getElement();
        }

        return null;
    }

    public boolean exists() {
        // False when there is no descriptor element and the controller pointer is empty or its
        // element has been invalidated.
        return getPsiElementOrNull() != null;
    }

    public boolean isBase() {
        return this instanceof BaseScreen;
    }

    public boolean isMain() {
        String id = getId();
        // A matching ID answers immediately; only otherwise is the controller resolved and checked
        // for deep inheritance from the named main screen class.
        if (MAIN_WINDOW_ID.equals(id) || MAIN_ID.equals(id)) {
            return true;
        }

        PsiClass uiController = getSingleController();
        return uiController != null
                && MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.web.app.main.MainScreen", true);
    }

    public boolean isLogin() {
        String id = getId();
        // Same two-step check as isMain, using the login IDs and the named login screen class.
        if (LOGIN_WINDOW_ID.equals(id) || LOGIN_ID.equals(id)) {
            return true;
        }

        PsiClass uiController = getSingleController();
        return uiController != null
                && MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.web.app.login.LoginScreen", true);
    }
}
