/*
 * Models one screen of the project, backed by an XML screen item, a controller class, or both. The
 * concrete class is chosen by scope: elements in project production sources get Screen, and all
 * others get BaseScreen. The static factories build instances and cache them on the PSI element
 * they start from, so callers normally reuse one object per element. Most accessors first resolve
 * the controller via getSingleUiControllerClass, which may search the module for a controller
 * bound to this descriptor and keep the hit for later calls. The derived id, reference and module
 * drive equals, hashCode and compareTo, while ScreenCacheProvider supplies the looked-up id and
 * the merged root tag.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.DialogModeItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.GenericAttributeValue;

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

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telsaria.studio.backend.util.MetadataUtil.isDeepInheritor;
import static com.telsaria.studio.backend.util.MetadataUtil.ra;
import static com.telsaria.studio.backend.util.MetadataUtil.raPsiCached;
import static com.telsaria.studio.backend.util.intellij.CubaModuleUtil.getSourcesRoot;
import static com.intellij.psi.SmartPointerManager.createPointer;
import static com.intellij.psi.util.CachedValueProvider.Result.create;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Represents Screen in Studio model.
 * Screen has 2 forms of representation:
 * 1. XML descriptor, declared in screens.xml or loaded via {@code Screens.create()}
 * 2. UiController class, annotated with screen annotation {@code @UiController} or {@code @UiDescriptor}
 */
public class Screen implements InheritableModel, Model, SourceFile, Comparable<Screen> {

    public static final String ID = "id";
    public static final String DATASOURCE = "datasource";
    /**
     * Ids that isMain and isLogin accept as main or login screens, alongside the shorter MAIN_ID
     * and LOGIN_ID values.
     */
    public static final String MAIN_WINDOW_ID = "mainWindow";
    public static final String LOGIN_WINDOW_ID = "loginWindow";

    public static final String MAIN_ID = "main";
    public static final String LOGIN_ID = "login";

    /**
     * Id given at creation; when blank, getId falls back to a project-wide lookup on every call.
     */
    @Nullable
    private String id;
    /**
     * Descriptor entry; null for a controller-only screen, in which case the XML-based accessors
     * return null or false.
     */
    @Nullable
    private ScreenItem screenItem;
    /**
     * Set at creation or filled in lazily by getSingleUiControllerClass after a successful search,
     * so a cached Screen can change state after it is built.
     */
    @Nullable
    private SmartPsiElementPointer<PsiClass> uiControllerPointer;

    private Project project;

    /**
     * getInheritanceMap returns this map itself rather than a copy, so changes made through it
     * persist on this instance.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Construct nonnull screen item descriptor
     * @param project   studio project
     * @param itemElement   screen definition in xml file
     */
    protected Screen(@NotNull Project project, @NotNull ScreenItem itemElement, @Nullable String id) {
        this.project = project;
        this.screenItem = itemElement;
        this.id = id;
    }

    /**
     * Construct nonnull screen class descriptor
     * @param project   studio project
     * @param controller    screen uiController class
     */
    protected Screen(@NotNull Project project,
                     @NotNull PsiClass controller,
                     @Nullable ScreenItem screenItem,
                     @Nullable String id) {
        this.project = project;
        // A smart pointer keeps the reference valid across PSI reparsing; getElement returns null
        // once the class is gone.
        this.uiControllerPointer = createPointer(controller);
        this.id = id;
        this.screenItem = screenItem;
    }

    /**
     * Performs lookup for cached screen object and creates if it hasn't cached
     */
    public static Screen fromController(PsiClass controller) {
        // Cached on the controller class. The value depends on the controller and, when a
        // descriptor is found, on the descriptor file, so editing either of them rebuilds the
        // Screen.
        return ra(() ->
                CachedValuesManager.getCachedValue(controller, () -> {
                    // The id may be null or blank here; getId then falls back to the cache
                    // provider lookup.
                    String id = UiControllerUtils.getId(controller);

                    XmlFile descriptor = UiControllerUtils.findUiControllerDescriptor(controller);
                    ScreenItem screenItem = null;
                    if (descriptor != null) {
                        screenItem = ScreenItem.fromFile(descriptor);
                    }
                    Screen screen;
                    Project project = controller.getProject();
                    // Controllers in project production sources yield a plain Screen; those
                    // outside it, such as library or test classes, get BaseScreen, which isBase
                    // then reports.
                    if (GlobalSearchScopesCore.projectProductionScope(project).accept(controller.getContainingFile().getVirtualFile())) {
                        screen = new Screen(project, controller, screenItem, id);
                    } else {
                        screen = new BaseScreen(project, controller, screenItem, id);
                    }

                    List<Object> dependencies = new ArrayList<>();
                    dependencies.add(controller);
                    if (screenItem != null && screenItem.getXmlElement() != null) {
                        dependencies.add(screenItem.getXmlElement().getContainingFile());
                    }
                    return create(screen, dependencies);
                }));
    }

    /**
     * Loads cached XmlDescriptor by given file, or creates if it hasn't cached
     */
    @Nullable
    public static Screen fromDescriptor(@Nullable XmlFile file) {
        ScreenItem item = ScreenItem.fromFile(file);
        return item == null ? null : fromScreenItem(item, null);
    }

    /**
     * Lookup for cached screen object by given psi element, or creates if it hasn't cached
     */
    public static Screen fromScreenItem(@NotNull ScreenItem item, @Nullable String screenId) {
        XmlElement element = item.getXmlElement();
        // Fails with a NullPointerException when the item has no XML element, because both the
        // cache call and the scope check need it.
        checkNotNull(element, "XmlElement of Screen is null");
        // A null screenId is passed to raPsiCached as an empty string, while the Screen built by
        // the factory still receives the original null.
        return raPsiCached(element, StringUtils.defaultString(screenId, ""),
                () -> {
                    Project project = element.getProject();
                    if (GlobalSearchScopesCore.projectProductionScope(project).accept(element.getContainingFile().getVirtualFile())) {
                        return new Screen(project, item, screenId);
                    } else {
                        return new BaseScreen(project, item, screenId);
                    }
                });
    }

    @NotNull
    public ScreenType getType() {
        ScreenType type;

        type = ra(() -> {
            // The controller takes precedence over the descriptor namespace: a class inheriting
            // the screen base type is NEW_SCREEN, and any other controller is FRAGMENT.
            PsiClass controller = getSingleUiControllerClass();
            if (controller != null) {
                return isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.Screen", false)
                        ? ScreenType.NEW_SCREEN
                        : ScreenType.FRAGMENT;
            }

            if (screenItem != null) {
                ScreenType screenType = ScreenType.findByXmlns(screenItem.getXmlns().getValue());
                if (screenType != null) {
                    return screenType;
                }
            }

            // Reached when there is no controller and either there is no screen item or its
            // namespace maps to no ScreenType, so getType never returns null.
            throw new RuntimeException();
        });

        return type;
    }

    /**
     * Retrieves screen name from screens.xml or screen.xml root tag attribute
     * or first located usage of screen name,
     * depending on screen descriptor type
     */
    public String getId() {
        // A blank id counts as unset. The fallback throws from getPsiElement when neither a
        // descriptor nor a controller exists, and returns null when no registry entry or
        // controller matches.
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        return ScreenCacheProvider.getInstance(getProject()).getScreenId(getPsiElement(), screenItem, getSingleUiControllerClass());
    }

    /**
     * Reference of current Screen, which is calculated relative to
     * source directory root of CUBA application's module or dependency
     */
    @Override
    @Nullable
    public String getReference() {
        return ra(() -> {
            VirtualFile mainRootFile = getMainRootFile();
            if (mainRootFile == null) {
                return null;
            }
            // Example: with sources root src and the screen in src/com/app/foo-screen.xml, the
            // result is com/app/foo-screen.xml. The result is null when the file does not lie
            // under the root.
            return VfsUtilCore.getRelativePath(getContainingFile().getVirtualFile(),
                    mainRootFile, '/');
        });
    }

    @Nullable
    public VirtualFile getMainRootFile() {
        return ra(() -> {
            Module module = getModule();
            if (module != null) {
                VirtualFile sourcesRoot = getSourcesRoot(module);
                if (sourcesRoot != null) {
                    return sourcesRoot;
                }
            }

            // Reached when there is no module, which always holds for base screens, or when the
            // module has no sources root; only the first CLASSES root of the library is used.
            Library library = getLibrary();
            if (library != null) {
                VirtualFile[] roots = library.getFiles(OrderRootType.CLASSES);
                return roots.length == 0 ? null : roots[0];
            }
            return null;
        });
    }

    /**
     * Returns Module, containing current Screen,
     * or null if it doesn't belong to module
     */
    @Nullable
    public Module getModule() {
        return ra(() -> {
            // Base screens are never reported as module members, so getMainRootFile resolves them
            // through their library.
            if (isBase()) {
                return null;
            }
            VirtualFile file = getContainingFile().getVirtualFile();
            ProjectFileIndex index = ProjectFileIndex.getInstance(getProject());
            return index.getModuleForFile(file);
        });
    }

    /**
     * Returns Library, containing current Screen,
     * or null if it doesn't belong to dependency
     */
    @Nullable
    public Library getLibrary() {
        return ra(() -> {
            // Only base screens are looked up in libraries, so for any Screen at most one of
            // getModule and getLibrary is non-null.
            if (!isBase()) {
                return null;
            }
            VirtualFile file = getContainingFile().getVirtualFile();
            return SearchHelper.getInstance(getProject()).findLibraryContainingFile(file);
        });
    }

    /**
     * Retrieves message pack, using messagePack param as first priority,
     * or calculates relative location for Screen's descriptor,
     * depending on screen descriptor type
     */
    @Nullable
    public String getMessagesPack() {
        return ra(() -> {
            // An explicit messagePack value wins. Otherwise the screen directory's path relative
            // to the main root is joined with dots; e.g. directory com/app/screens under the root
            // becomes com.app.screens.
            if (screenItem != null && screenItem.getMessagePack().getValue() != null) {
                return screenItem.getMessagePack().getValue();
            }
            VirtualFile sourceRoot = getMainRootFile();
            if (sourceRoot == null) {
                return null;
            }

            PsiDirectory screenDirectory = getContainingFile().getParent();
            if (screenDirectory == null) {
                return null;
            }

            // Null when the directory is not under the main root.
            return VfsUtilCore.getRelativePath(screenDirectory.getVirtualFile(), sourceRoot, '.');
        });
    }

    @Nullable
    public String getControllerFqn() {
        // Uses getSingleController, so a class named only in the descriptor's controller attribute
        // counts too; getQualifiedName is null for local or anonymous classes.
        PsiClass controller = getSingleController();
        return controller == null ? null : controller.getQualifiedName();
    }

    @Nullable
    public String getControllerClassName() {
        PsiClass controller = getSingleController();
        return controller == null ? null : controller.getName();
    }

    /**
     * Retrieve screen root tag (not inherited)
     */
    @Nullable
    public XmlTag getRootTag() {
        // Null is returned only for controller-only screens; a screen item whose XML element is
        // missing or not a tag throws instead.
        if (screenItem == null) {
            return null;
        }
        PsiElement psiElement = screenItem.getXmlElement();
        if (psiElement instanceof XmlTag) {
            return (XmlTag) psiElement;
        }

        throw new IllegalStateException("Root tag not found for Screen: " + getReference());
    }

    /**
     * Retrieve root tag with field 'inherit' applied for contaning file,
     * or perform xml tree building and merging if Screen has parent
     */
    @Nullable
    public XmlTag getProcessedRootTag() {
        return ra(() -> {
            if (screenItem == null) {
                return null;
            }

            // Each null check below ends the call early for controller-only screens or files
            // without a parsed XML document.
            PsiElement element = screenItem.getXmlElement();
            if (element == null) {
                return null;
            }

            PsiFile file = element.getContainingFile();
            if (!(file instanceof XmlFile)) {
                return null;
            }
            XmlDocument document = ((XmlFile) file).getDocument();
            if (document == null) {
                return null;
            }
            // The provider caches the merged tag on the document, so repeated calls reuse it until
            // a file involved in the merge changes.
            return ScreenCacheProvider.getInstance(getProject()).getProcessedRootTag(document);
        });
    }

    public boolean isExtends() {
        return ra(() -> {
            if (screenItem == null) {
                return false;
            }
            // True whenever the ancestor attribute has non-blank text, even when that text
            // resolves to no screen; getAncestorScreen instead needs the value to resolve.
            GenericAttributeValue<ScreenItem> ancestor = screenItem.getAncestorScreen();
        return ancestor != null && isNotBlank(ancestor.getStringValue());
        });

    }

    /**
     * Returns ancestor Screen, if current Screen extends from it,
     * otherwise null is returned
     */
    @Nullable
    public Screen getAncestorScreen() {
        return ra(() -> {
            if (screenItem == null) {
                return null;
            }

            ScreenItem ancestorScreen = screenItem.getAncestorScreen().getValue();
            if (ancestorScreen == null) {
                return null;
            }
            // The ancestor goes through the cached factory without an explicit id, so its id comes
            // from getId's lookup.
            return fromScreenItem(ancestorScreen, null);
        });
    }

    /**
     * Retrieves single UiController class
     * or lookups for it for if Screen descriptor uses ui namespace for init
     */
    @Nullable
    public PsiClass getSingleUiControllerClass() {
        return ra(() -> {
            // A live pointer skips the search; a pointer whose class was deleted falls through to
            // the namespace-based lookup.
            if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
                return uiControllerPointer.getElement();
            }

            if (screenItem == null) {
                return null;
            }

            // Only descriptors declared with the window or fragment schema namespace can be bound
            // to a controller this way; any other namespace stops here.
            String namespace = screenItem.getXmlns().getValue();
            if (!"http://schemas.telsaria.com/cuba/screen/window.xsd".equals(namespace)
                    && !"http://schemas.telsaria.com/cuba/screen/fragment.xsd".equals(namespace)) {
                // screen does not belong to ui namespace
                return null;
            }

            PsiFile descriptor = getContainingFile();
            Module module = ModuleUtilCore.findModuleForFile(descriptor);
            if (module == null) {
                // no appropriate module for descriptor
                return null;
            }

            // The reference only serves as a holder that the lambda can write to.
            AtomicReference<PsiClass> uiController = new AtomicReference<>();
            // Searches the controllers visible from the descriptor's module and its dependencies.
            // Returning false on the first controller whose descriptor is this file stops
            // processing, so when several match, only the first one found is kept.
            UiControllerSearch.getInstance(getProject()).processUiControllers(
                    module.getModuleWithDependenciesScope(), screenClass -> {
                        if (descriptor.equals(UiControllerUtils.findUiControllerDescriptor(screenClass))) {
                            uiController.set(screenClass);
                            return false;
                        }
                        return true;
                    });

            PsiClass controller = uiController.get();
            if (controller == null) {
                return null;
            }

            // Stored on this instance so that later calls, including getPsiElementOrNull, skip the
            // search.
            uiControllerPointer = createPointer(controller);
            return controller;
        });
    }

    /**
     * @return controller if it defined via descriptor:
     * <ul>
     * <li>single uiController annotation
     * <li>controller class is defined in root element controller attribute
     * </ul>
     */
    @Nullable
    public PsiClass getSingleController() {
        return ra(() -> {
            // The annotation-bound controller comes first, then the class named in the
            // descriptor's controller attribute, which is null when that attribute is absent or
            // does not resolve.
            PsiClass controller = getSingleUiControllerClass();
            if (controller != null) {
                return controller;
            }

            return screenItem == null
                    ? null
                    : screenItem.getController().getValue();
        });
    }

    @Nullable
    public DialogOptions getDialogOptions() {
        return ra(() -> {
            if (screenItem == null) {
                return null;
            }

            // The dialog mode item is wrapped as returned; the result is null only for screens
            // without a descriptor.
            DialogModeItem dialogModeItem = screenItem.getDialogModeItem();
            return new DialogOptions(dialogModeItem);
        });
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public boolean isEditor() {
        return ra(() -> {
            PsiClass controller = getSingleController();
            // Either of the two editor base classes qualifies; isLookup applies the same check
            // with the two lookup base classes.
            return controller != null && (isDeepInheritor(controller, "com.telsaria.cuba.gui.components.AbstractEditor", true)
                    || isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.StandardEditor", true));
        });
    }

    public boolean isLookup() {
        return ra(() -> {
            PsiClass controller = getSingleController();
            return controller != null && (isDeepInheritor(controller, "com.telsaria.cuba.gui.components.AbstractLookup", true)
                    || isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.StandardLookup", true));
        });
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares id, reference and module, all computed on demand, so two objects built
        // from different elements are equal when these three agree. hashCode hashes the same three
        // values, which keeps it consistent with equals.
        if (this == o) return true;
        if (!(o instanceof Screen)) return false;
        Screen screen = (Screen) o;
        return Objects.equals(getId(), screen.getId()) && Objects.equals(getReference(), screen.getReference())
                && Objects.equals(getModule(), screen.getModule());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getReference(), getModule());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: reference com/app/foo-screen.xml and id app_Foo give foo-screen.xml : app_Foo;
        // getReference and getId are each evaluated twice.
        if (getReference() != null) {
            builder.append(Paths.get(getReference()).getFileName());
        }
        if (getId() != null) {
            builder.append(" : ").append(getId());
        }
        return builder.toString();
    }

    /**
     * Compares by screen id.
     * Screens with undefined id are less than screens with defined id
     */
    @Override
    public int compareTo(Screen o) {
        // Example: screens with ids null, b and a sort as null, a, b.
        if (getId() == null) {
            return o.getId() == null ? 0 : -1;
        }
        if (o.getId() == null) {
            return 1;
        }
        return getId().compareTo(o.getId());
    }

    /**
     * Calculate {@link PsiElement} for descriptor or uiController by priority:
     * in descriptor, in uiController
     */
    @NotNull
    public PsiElement getPsiElement() {
        // Throws when neither a descriptor element nor a live controller exists; exists reports
        // this case without throwing.
        PsiElement psiElement = getPsiElementOrNull();
        if (psiElement != null) {
            return psiElement;
        }

        throw new RuntimeException("Psi element(xml descriptor or UiController class) not found for Screen");
    }

    @NotNull
    public PsiFile getContainingFile() {
        // For a controller-only screen this is the Java file, which getDescriptor handles
        // separately.
        return ra(() -> getPsiElement().getContainingFile());
    }

    @Nullable
    public ScreenItem getScreenItem() {
        return screenItem;
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    @Nullable
    public String getDescriptorPath() {
        Project project = getProject();
        SearchHelper searchHelper = SearchHelper.getInstance(project);

        return ra(() -> {
            // Controller-only screens give null here, and the path is resolved by SearchHelper
            // from the descriptor file.
            XmlTag rootTag = getRootTag();
            if (rootTag != null) {
                PsiFile file = rootTag.getContainingFile();
                if (file != null) {
                    return searchHelper.getResourcePath(file);
                }
            }
            return null;
        });
    }

    public XmlFile getDescriptor() {
        return ra(() -> {
            PsiFile file = getContainingFile();
            // For descriptor-backed screens the containing file is already XML; for
            // controller-only screens the descriptor is located from the controller and can still
            // be null.
            if (file instanceof XmlFile) {
                return (XmlFile) file;
            }

            PsiClass controller = getSingleUiControllerClass();
            if (controller != null) {

                return UiControllerUtils.findUiControllerDescriptor(controller);
            }
            return null;
        });
    }

    @Nullable
    private PsiElement getPsiElementOrNull() {
        // The descriptor element wins over the controller, so for a screen with both,
        // getContainingFile returns the XML file.
        if (screenItem != null && screenItem.getXmlElement() != null) {
            return screenItem.getXmlElement();
        }
        if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
            return uiControllerPointer.getElement();
        }
        return null;
    }

    public boolean exists() {
        return getPsiElementOrNull() != null;
    }

    public boolean isBase() {
        return this instanceof  BaseScreen;
    }

    public boolean isMain() {
        String screenId = getId();
        // The id check comes first, so for example id mainWindow counts as main even without a
        // controller; otherwise the controller must inherit the main screen base class.
        if (MAIN_WINDOW_ID.equals(screenId) || MAIN_ID.equals(screenId)) {
            return true;
        }
        PsiClass controller = getSingleController();
        return controller != null && isDeepInheritor(controller, "com.telsaria.cuba.web.app.main.MainScreen", true);
    }

    public boolean isLogin() {
        String screenId = getId();
        // Same order as isMain: login ids first, then inheritance from the login screen base
        // class.
        if (LOGIN_WINDOW_ID.equals(screenId) || LOGIN_ID.equals(screenId)) {
            return true;
        }
        PsiClass controller = getSingleController();
        return controller != null && isDeepInheritor(controller, "com.telsaria.cuba.web.app.login.LoginScreen", true);
    }
}
