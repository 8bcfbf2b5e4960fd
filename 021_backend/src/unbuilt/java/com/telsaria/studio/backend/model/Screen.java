/*
 * Models a UI screen in an IDE project from an XML descriptor (ScreenItem), a controller class, or
 * both. It answers questions about that screen: its type, id, module or library, message pack,
 * controller, ancestor and dialog options. Instances come from static factories that cache one per
 * controller class, or one per descriptor element and id. When the source lies outside the
 * project's production scope, the factories create a BaseScreen instead, and isBase then steers
 * the module-or-library lookups. The controller is found lazily from the descriptor and kept in a
 * smart pointer. Equality, hashing and ordering come from id, reference path and module, all
 * recomputed on each call.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.DialogModeItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.intellij.openapi.diagnostic.Logger;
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
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValueProvider;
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

public class Screen implements InheritableModel, Model, SourceFile, Comparable<Screen> {
    private static final Logger log = Logger.getInstance(Screen.class);

    public static final String ID = "id";
    public static final String DATASOURCE = "datasource";

    public static final String MAIN_WINDOW_ID = "mainWindow";
    public static final String LOGIN_WINDOW_ID = "loginWindow";

    public static final String MAIN_ID = "main";
    public static final String LOGIN_ID = "login";

    /**
     * Explicit id. When it is blank, getId asks ScreenCacheProvider to derive one.
     */
    @Nullable
    private String id;
    @Nullable
    private ScreenItem screenItem;
    /**
     * Set by the controller-based constructor, or lazily by getSingleUiControllerClass. Its
     * element can resolve to null once the class is gone.
     */
    @Nullable
    private SmartPsiElementPointer<PsiClass> uiControllerPointer;

    private Project project;

    /**
     * Mutable map handed out directly by getInheritanceMap. It starts empty and takes no part in
     * equals.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    protected Screen(@NotNull Project project,
                  @NotNull ScreenItem screenItem,
                  @Nullable String id) {
        this.project = project;
        this.screenItem = screenItem;
        this.id = id;
    }

    protected Screen(@NotNull Project project,
                  @NotNull PsiClass pc,
                  @Nullable ScreenItem screenItem,
                  @Nullable String id) {
        this.project = project;
        this.uiControllerPointer = SmartPointerManager.createPointer(pc);
        this.id = id;
        this.screenItem = screenItem;
    }

    /**
     * The result is cached on the class, with the class and the descriptor file as dependencies,
     * so a change to either rebuilds the Screen. The descriptor may be absent, which leaves
     * screenItem null.
     */
    @NotNull
    public static Screen fromController(@NotNull PsiClass pc) {
        Screen screen = MetadataUtil.ra(() -> CachedValuesManager.getCachedValue(pc,
                () -> {
                    String id = UiControllerUtils.getId(pc);

                    XmlFile descriptorFile = UiControllerUtils.findUiControllerDescriptor(pc);
                    ScreenItem screenItem = null;
                    if (descriptorFile != null) {
                        screenItem = ScreenItem.fromFile(descriptorFile);
                    }

                    Project project = pc.getProject();
                    Screen newScreen;
                    // A class outside the project's production scope, such as a library class,
                    // becomes a BaseScreen.
                    if (GlobalSearchScopesCore.projectProductionScope(project).accept(pc.getContainingFile().getVirtualFile())) {
                        newScreen = new Screen(project, pc, screenItem, id);
                    } else {
                        newScreen = new BaseScreen(project, pc, screenItem, id);
                    }

                    List<Object> dependencies = new ArrayList<>();
                    dependencies.add(pc);
                    if (screenItem != null && screenItem.getXmlElement() != null) {
                        dependencies.add(screenItem.getXmlElement().getContainingFile());
                    }

                    return CachedValueProvider.Result.create(newScreen, dependencies);
                }));
        return screen;
    }

    @Nullable
    public static Screen fromDescriptor(@Nullable XmlFile descriptor) {
        ScreenItem screenItem = ScreenItem.fromFile(descriptor);
        return screenItem == null ? null : fromScreenItem(screenItem, null);
    }

    /**
     * Cached per XML element and id, with a null id keyed as the empty string, so
     * fromScreenItem(item, null) and fromScreenItem(item, "") share one instance. The item must
     * have an XML element, otherwise checkNotNull throws NullPointerException.
     */
    public static Screen fromScreenItem(@NotNull ScreenItem screenItem, @Nullable String id) {
        XmlElement xmlElement = screenItem.getXmlElement();
        Preconditions.checkNotNull(xmlElement, "XmlElement of Screen is null");
        return MetadataUtil.raPsiCached(xmlElement, StringUtils.defaultString(id, ""), () -> {
            Project project = xmlElement.getProject();
            if (!GlobalSearchScopesCore.projectProductionScope(project).accept(xmlElement.getContainingFile().getVirtualFile())) {
                return new BaseScreen(project, screenItem, id);
            }
            return new Screen(project, screenItem, id);
        });
    }

    @NotNull
    public ScreenType getType() {
        // The controller decides first: a subclass of the new Screen base gives NEW_SCREEN, and
        // any other controller gives FRAGMENT. Without a controller, the descriptor's xmlns
        // decides. If neither works, a warning is logged and OLD_SCREEN is returned.
        ScreenType type = MetadataUtil.ra(() -> {
            PsiClass screenController = getSingleUiControllerClass();
            if (screenController != null) {
                return MetadataUtil.isDeepInheritor(screenController, "com.telsaria.cuba.gui.screen.Screen", false) ?
                        ScreenType.NEW_SCREEN : ScreenType.FRAGMENT;
            }

            if (screenItem != null) {
                ScreenType type1 = ScreenType.findByXmlns(screenItem.getXmlns().getValue());
                if (type1 != null) {
                    return type1;
                }
            }

            log.warn("Screen type not determined for screen: " + getDescriptorPath());

            return ScreenType.OLD_SCREEN;
        });
        return type;
    }

    public String getId() {
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        // Reaches getPsiElement, so a blank id on a screen with neither descriptor nor controller
        // throws RuntimeException.
        return ScreenCacheProvider.getInstance(getProject()).getScreenId(getPsiElement(), screenItem, getControllerFqn());
    }

    @Override
    @Nullable
    public String getReference() {
        // Gives the containing file's path relative to the main root, with '/' separators. Root
        // src and file src/com/app/browse.xml give "com/app/browse.xml".
        return MetadataUtil.ra(() -> {
            VirtualFile rootFile = getMainRootFile();
            if (rootFile == null) {
                return null;
            }

            return VfsUtilCore.getRelativePath(getContainingFile().getVirtualFile(), rootFile, '/');
        });
    }

    @Nullable
    public VirtualFile getMainRootFile() {
        // Project screens use their module's sources root. Base screens have no module and fall
        // through to the first CLASSES root of their library, or null if it has none.
        return MetadataUtil.ra(() -> {
            Module module = getModule();
            if (module != null) {
                VirtualFile sourceRoot = CubaModuleUtil.getSourcesRoot(module);
                if (sourceRoot != null) {
                    return sourceRoot;
                }
            }

            Library library = getLibrary();
            if (library != null) {
                VirtualFile[] files = library.getFiles(OrderRootType.CLASSES);
                return files.length == 0 ? null : files[0];
            }

            return null;
        });
    }

    @Nullable
    public Module getModule() {
        return MetadataUtil.ra(() -> {
            // Base screens never have a module; getLibrary mirrors this and returns null for
            // project screens.
            if (this.isBase()) {
                return null;
            }

            VirtualFile file = this.getContainingFile().getVirtualFile();
            ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(this.getProject());
            return fileIndex.getModuleForFile(file);
        });
    }

    @Nullable
    public Library getLibrary() {
        return MetadataUtil.ra(() -> {
            if (!isBase()) {
                return null;
            }

            VirtualFile virtualFile = getContainingFile().getVirtualFile();
            return SearchHelper.getInstance(getProject()).findLibraryContainingFile(virtualFile);
        });
    }

    @Nullable
    public String getMessagesPack() {
        return MetadataUtil.ra(() -> {
            // An explicit message pack attribute wins. Otherwise the pack is the containing
            // directory relative to the main root, with '.' separators: com/app/ui under the root
            // gives "com.app.ui".
            if (screenItem == null || screenItem.getMessagePack().getValue() == null) {
                VirtualFile rootFile = getMainRootFile();
                if (rootFile == null) {
                    return null;
                }
                PsiDirectory directory = getContainingFile().getParent();
                if (directory == null) {
                    return null;
                }
                return VfsUtilCore.getRelativePath(directory.getVirtualFile(), rootFile, '.');
            } else {
                //noinspection ConstantConditions
                return screenItem.getMessagePack().getValue();
            }
        });
    }

    @Nullable
    public String getControllerFqn() {
        final PsiClass controller = getSingleController();
        return controller == null ? null : controller.getQualifiedName();
    }

    @Nullable
    public String getControllerClassName() {
        final PsiClass controller = getSingleController();
        return controller == null ? null : controller.getName();
    }

    @Nullable
    public XmlTag getRootTag() {
        // Returns null only when there is no ScreenItem. A ScreenItem whose element is missing or
        // not a tag throws IllegalStateException, whereas getProcessedRootTag returns null in
        // those cases.
        if (screenItem == null) {
            return null;
        }

        XmlElement xmlElement = screenItem.getXmlElement();
        if (xmlElement instanceof XmlTag) {
            return (XmlTag) xmlElement;
        } else {
            throw new IllegalStateException("Root tag not found for Screen: " + getReference());
        }
    }

    @Nullable
    public XmlTag getProcessedRootTag() {
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return null;
            }

            XmlElement xmlElement = screenItem.getXmlElement();
            if (xmlElement == null) {
                return null;
            }

            PsiFile psiFile = xmlElement.getContainingFile();
            if (!(psiFile instanceof XmlFile)) {
                return null;
            }

            XmlDocument document = ((XmlFile) psiFile).getDocument();
            if (document == null) {
                return null;
            }

            // The processed tag is taken from ScreenCacheProvider per document. Each earlier step
            // returns null rather than failing.
            return ScreenCacheProvider.getInstance(getProject()).getProcessedRootTag(document);
        });
    }

    public boolean isExtends() {
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return false;
            }

            GenericAttributeValue<ScreenItem> ancestor = screenItem.getAncestorScreen();
            // True only when the ancestor attribute has non-blank text. It does not check that the
            // text resolves, which getAncestorScreen does.
            return ancestor != null && StringUtils.isNotBlank(ancestor.getStringValue());
        });
    }

    @Nullable
    public Screen getAncestorScreen() {
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return null;
            }

            ScreenItem item = screenItem.getAncestorScreen().getValue();
            if (item == null) {
                return null;
            }

            // The resolved ancestor goes through the cached factory with no explicit id.
            return Screen.fromScreenItem(item, null);
        });
    }

    @Nullable
    public PsiClass getSingleUiControllerClass() {
        return MetadataUtil.ra(() -> {
            // A live pointer skips the search; a stale one falls through to a fresh search.
            if (uiControllerPointer != null) {
                if (uiControllerPointer.getElement() != null) {
                    return uiControllerPointer.getElement();
                }
            }

            if (screenItem == null) {
                return null;
            }

            // Only descriptors in the window or fragment schema namespaces are searched; any other
            // xmlns returns null.
            String xmlns = screenItem.getXmlns().getValue();
            if (!"http://schemas.telsaria.com/cuba/screen/window.xsd".equals(xmlns)
                    && !"http://schemas.telsaria.com/cuba/screen/fragment.xsd".equals(xmlns)) {
                return null;
            }

            PsiFile descriptor = getContainingFile();

            Module module = ModuleUtilCore.findModuleForFile(descriptor);
            if (module == null) {
                return null;
            }

            // Find the controller whose descriptor is this screen's file
            AtomicReference<PsiClass> result = new AtomicReference<>();
            // Scans controllers in the module and its dependencies. Returning false from the
            // processor stops at the first controller whose descriptor equals this file.
            UiControllerSearch.getInstance(getProject()).processUiControllers(module.getModuleWithDependenciesScope(), literal -> {
                PsiClass controllerClass = (PsiClass) literal;
                XmlFile controllerDescriptor = UiControllerUtils.findUiControllerDescriptor(controllerClass);
                if (descriptor.equals(controllerDescriptor)) {
                    result.set(controllerClass);
                    return false;
                }
                return true;
            });

            PsiClass psiClass = result.get();
            if (psiClass == null) {
                return null;
            }

            // A hit is stored so later calls skip the scan. A miss is not stored, so the scan
            // repeats on every call.
            uiControllerPointer = SmartPointerManager.createPointer(psiClass);
            return psiClass;
        });
    }

    @Nullable
    public PsiClass getSingleController() {
        // Falls back to the class named in the descriptor's controller attribute.
        return MetadataUtil.ra(() -> {
            PsiClass uiControllerClass = getSingleUiControllerClass();
            if (uiControllerClass != null) {
                return uiControllerClass;
            } else {
                return screenItem == null ? null : screenItem.getController().getValue();
            }
        });
    }

    @Nullable
    public DialogOptions getDialogOptions() {
        return MetadataUtil.ra(() -> {
            if (screenItem == null) {
                return null;
            }

            // Every screen that has a ScreenItem gets options, built from its dialog mode item.
            DialogModeItem dialogModeItem = screenItem.getDialogModeItem();
            return new DialogOptions(dialogModeItem);
        });
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public boolean isEditor() {
        return MetadataUtil.ra(() -> {
            // Matches either the older or the newer standard editor base class; isLookup does the
            // same for lookup bases.
            PsiClass pc = getSingleController();
            return pc != null &&
                    (MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.components.AbstractEditor", true)
                            || MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.screen.StandardEditor", true));
        });
    }

    public boolean isLookup() {
        return MetadataUtil.ra(() -> {
            PsiClass pc = getSingleController();
            return pc != null &&
                    (MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.components.AbstractLookup", true)
                            || MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.screen.StandardLookup", true));
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Screen)) {
            return false;
        }
        Screen screen = (Screen) o;
        // Compares derived values, so distinct objects, even a Screen and a BaseScreen, are equal
        // when id, reference and module match. Each call recomputes them and can throw via getId.
        return Objects.equals(this.getId(), screen.getId()) &&
                Objects.equals(this.getReference(), screen.getReference()) &&
                Objects.equals(this.getModule(), screen.getModule());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), this.getReference(), this.getModule());
    }

    @Override
    public String toString() {
        // Prints the reference's file name and then " : id". Reference "com/app/browse.xml" and id
        // "app$Browse" give "browse.xml : app$Browse".
        StringBuilder s = new StringBuilder();
        if (getReference() != null) {
            s.append(Paths.get(getReference()).getFileName());
        }
        if (getId() != null) {
            s.append(" : ").append(getId());
        }
        return s.toString();
    }

    @Override
    public int compareTo(Screen o) {
        // Null ids sort first, and two null ids compare equal; otherwise ids are ordered as
        // strings.
        if (getId() == null) {
            return o.getId() == null ? 0 : -1;
        }
        if (o.getId() == null) {
            return 1;
        }

        return getId().compareTo(o.getId());
    }

    @NotNull
    public PsiFile getContainingFile() {
        // Throws through getPsiElement when neither a descriptor element nor a controller exists.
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

    @Nullable
    public String getDescriptorPath() {
        // Can throw through getRootTag when the ScreenItem's element is not a tag.
        final SearchHelper searchHelper = SearchHelper.getInstance(getProject());
        return MetadataUtil.ra(() -> {
            XmlTag rootTag = getRootTag();
            if (rootTag != null) {
                PsiFile descriptor = rootTag.getContainingFile();
                if (descriptor != null) {
                    return searchHelper.getResourcePath(descriptor);
                }
            }
            return null;
        });
    }

    @Nullable
    public XmlFile getDescriptor() {
        // When the screen's PSI element is the controller class, the descriptor is looked up from
        // that class instead.
        return MetadataUtil.ra(() -> {
            PsiFile element = getContainingFile();
            if (element instanceof XmlFile) {
                return (XmlFile) element;
            }

            PsiClass singleUiControllerClass = getSingleUiControllerClass();
            if (singleUiControllerClass != null) {
                return UiControllerUtils.findUiControllerDescriptor(singleUiControllerClass);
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
        // The descriptor element takes precedence over the controller, so getContainingFile yields
        // the XML file whenever one exists.
        if (screenItem != null && screenItem.getXmlElement() != null) {
            return screenItem.getXmlElement();
        }
        if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
            return uiControllerPointer.getElement();
        }
        return null;
    }

    /**
     * Lets callers test for a PSI element before getPsiElement, which throws when there is none.
     */
    public boolean exists() {
        return getPsiElementOrNull() != null;
    }

    public boolean isBase() {
        // Being a base screen is the runtime class that the factories chose from production scope.
        return this instanceof BaseScreen;
    }

    public boolean isMain() {
        // A screen is main when it has a reserved id, "mainWindow" or "main", or a controller
        // inheriting the main screen base. isLogin mirrors this with login ids and the login base.
        String id = getId();
        if (MAIN_WINDOW_ID.equals(id) || MAIN_ID.equals(id)) {
            return true;
        }

        PsiClass controller = getSingleController();
        return controller != null && MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.web.app.main.MainScreen", true);
    }

    public boolean isLogin() {
        String id = getId();
        if (LOGIN_WINDOW_ID.equals(id) || LOGIN_ID.equals(id)) {
            return true;
        }

        PsiClass controller = getSingleController();
        return controller != null && MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.web.app.login.LoginScreen", true);
    }
}
