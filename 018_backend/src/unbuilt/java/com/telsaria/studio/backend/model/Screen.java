/*
 * Models one UI screen known from its XML descriptor (a ScreenItem), from its controller class, or
 * from both, and derives its id, type, file paths, module or library, messages pack and controller
 * from whichever source is present. The static factories cache instances and build a BaseScreen
 * instead of a Screen when the source file lies outside the project's production scope. isBase
 * then routes getModule and getLibrary, and getMainRootFile combines them to produce the paths in
 * getReference and getMessagesPack. getPsiElement prefers the descriptor element over the
 * controller, so the containing file, project and module all follow the descriptor when one
 * exists. getUiControllerClass can fill in the controller pointer lazily after construction.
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Screen implements InheritableModel, Model, SourceFile, Comparable<Screen> {

  public static final String ID = "id";

  public static final String DATASOURCE = "datasource";

  public static final String MAIN_WINDOW_ID = "mainWindow";

  public static final String LOGIN_WINDOW_ID = "loginWindow";

  /**
   * Explicit id given at construction; when blank, getId asks ScreenCacheProvider instead.
   */
  @Nullable
  private String id;

  /**
   * Descriptor model; null for a screen built from a controller whose descriptor was not found.
   */
  @Nullable
  private ScreenItem screenItem;

  /**
   * Set by the controller constructor, or stored later by getUiControllerClass once a search finds
   * the matching controller.
   */
  @Nullable
  private SmartPsiElementPointer<PsiClass> uiControllerPointer;

  /**
   * Mutable map handed out directly by getInheritanceMap, so callers modify this instance's state.
   */
  private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

  /**
   * Descriptor-only screen; the controller is resolved on demand by getUiControllerClass.
   */
  protected Screen(@NotNull ScreenItem screenItem, @Nullable String id) {
    this.screenItem = screenItem;
    this.id = id;
  }

  protected Screen(@NotNull PsiClass uiController, @Nullable ScreenItem screenItem, @Nullable String id) {
    uiControllerPointer = SmartPointerManager.createPointer(uiController);
    this.id = id;
    this.screenItem = screenItem;
  }

  /**
   * Caches one Screen per controller class, with the controller and, when present, the descriptor
   * file as dependencies, so editing either rebuilds the value.
   */
  public static synchronized Screen fromController(final PsiClass uiController) {
    return MetadataUtil.ra(() -> CachedValuesManager.getCachedValue(uiController, () -> {
      String id = UiControllerUtils.getId(uiController);

      XmlFile descriptorFile = UiControllerUtils.findUiControllerDescriptor(uiController);
      ScreenItem screenItem = null;
      if (descriptorFile != null) {
        screenItem = ScreenItem.fromFile(descriptorFile);
      }
      Screen screen;
      // A controller outside project production sources, such as one in a library, becomes a
      // BaseScreen, which makes isBase true.
      if (GlobalSearchScopesCore.projectProductionScope(uiController.getProject()).accept(uiController.getContainingFile().getVirtualFile())) {
        screen = new Screen(uiController, screenItem, id);
      } else {
        screen = new BaseScreen(uiController, screenItem, id);
      }

      List<PsiElement> psiElements = new ArrayList<>();
      psiElements.add(uiController);

      if (screenItem != null && screenItem.getXmlElement() != null) {
        psiElements.add(screenItem.getXmlElement().getContainingFile()); // add descriptor file to cached value dependencies
      }

      return CachedValueProvider.Result.create(screen, psiElements);
    }));
  }

  @Nullable
  public static synchronized Screen fromDescriptor(@Nullable XmlFile screenFile) {
    ScreenItem screenItem = ScreenItem.fromFile(screenFile);
    return screenItem == null ? null : fromScreenItem(screenItem, null);
  }

  /**
   * Throws NullPointerException when the item has no XML element. The cache key maps a null id to
   * "", so null and "" share one cached instance per element.
   */
  public static synchronized Screen fromScreenItem(@NotNull ScreenItem screenItem, @Nullable String id) {
    XmlElement xmlElement = screenItem.getXmlElement();
    Preconditions.checkNotNull(xmlElement, "XmlElement of Screen is null");
    return MetadataUtil.raPsiCached(xmlElement, StringUtils.defaultString(id, ""), () -> {
      if (!GlobalSearchScopesCore.projectProductionScope(xmlElement.getProject()).accept(xmlElement.getContainingFile().getVirtualFile())) {
        return new BaseScreen(screenItem, id);
      } else {
        return new Screen(screenItem, id);
      }
    });
  }

  @NotNull
  public ScreenType getType() {
    ScreenType type = MetadataUtil.ra(() -> {
      PsiClass uiController = getUiControllerClass();
      if (uiController != null) {
        if (MetadataUtil.isDeepInheritor(uiController, "com.telsaria.cuba.gui.screen.Screen", false)) {
          return ScreenType.NEW_SCREEN;
        } else {
          return ScreenType.FRAGMENT;
        }
      } else if (screenItem != null) {
        ScreenType xmlnsType = ScreenType.findByXmlns(screenItem.getXmlns().getValue());
        if (xmlnsType != null) return xmlnsType;
      }

      throw new RuntimeException();
    });

    return type;
  }

  /**
   * A null, empty or whitespace-only id falls back to the cache provider, which is given the PSI
   * element, the descriptor item and the controller.
   */
  public String getId() {
    if (StringUtils.isNotBlank(id)) return id;

    return ScreenCacheProvider.getInstance(getProject()).getScreenId(getPsiElement(), screenItem, getUiControllerClass());
  }

  @Override
  @Nullable
  public String getReference() {
    return MetadataUtil.ra(() -> {
      VirtualFile sourcesRoot = getMainRootFile();

      if (sourcesRoot == null) {
        return null;
      }

      return VfsUtilCore.getRelativePath(getContainingFile().getVirtualFile(), sourcesRoot, '/');
    });
  }

  @Nullable
  public VirtualFile getMainRootFile() {
    return MetadataUtil.ra(() -> {
      Module module = getModule();
      if (module != null) {
        VirtualFile moduleSourcesRoot = CubaModuleUtil.getSourcesRoot(module);
        if (moduleSourcesRoot != null) return moduleSourcesRoot;
      }
      Library library = getLibrary();
      if (library != null) {
        VirtualFile[] libRootFiles = library.getFiles(OrderRootType.CLASSES);
        if (libRootFiles.length == 0) return null;

        return libRootFiles[0];
      }

      return null;
    });
  }

  @Nullable
  public Module getModule() {
    return MetadataUtil.ra(() -> {
      if (isBase()) return null;

      VirtualFile file = getPsiElement().getContainingFile().getVirtualFile();
      return ProjectFileIndex.getInstance(getProject()).getModuleForFile(file);
    });
  }

  @Nullable
  public Library getLibrary() {
    return MetadataUtil.ra(() -> {
      if (!isBase()) return null;

      VirtualFile file = getPsiElement().getContainingFile().getVirtualFile();
      return SearchHelper.getInstance(getProject()).findLibraryContainingFile(file);
    });
  }

  @Nullable
  public String getMessagesPack() {
    return MetadataUtil.ra(() -> {
      if (screenItem != null && screenItem.getMessagePack().getValue() != null) {
        return screenItem.getMessagePack().getValue();
      }

      VirtualFile sourcesRoot = getMainRootFile();
      if (sourcesRoot == null) return null;

      PsiDirectory screenDir = getContainingFile().getParent();
      if (screenDir == null) {
        return null;
      }
      return VfsUtilCore.getRelativePath(screenDir.getVirtualFile(), sourcesRoot, '.');
    });
  }

  @Nullable
  public String getControllerFqn() {
    PsiClass controller = getController();
    return controller == null ? null : controller.getQualifiedName();
  }

  @Nullable
  public String getControllerClassName() {
    PsiClass controller = getController();
    return controller == null ? null : controller.getName();
  }

  /**
   * Returns null without a descriptor item, but throws IllegalStateException when the item's
   * element is not an XmlTag, including when it is null.
   */
  @Nullable
  public XmlTag getRootTag() {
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

      XmlDocument xmlDocument = ((XmlFile) psiFile).getDocument();
      if (xmlDocument == null) {
        return null;
      }

      return ScreenCacheProvider.getInstance(getProject()).getProcessedRootTag(xmlDocument);
    });
  }

  /**
   * True only when the ancestor attribute holds non-blank text; the ancestor is not resolved here.
   */
  public boolean isExtends() {
    return MetadataUtil.ra(() -> {
      if (screenItem == null) {
        return false;
      }

      GenericAttributeValue ancestorScreenAttr = screenItem.getAncestorScreen();

      return ancestorScreenAttr != null && StringUtils.isNotBlank(ancestorScreenAttr.getStringValue());
    });
  }

  @Nullable
  public Screen getAncestorScreen() {
    return MetadataUtil.ra(() -> {
      if (screenItem == null) {
        return null;
      }
      ScreenItem screenItem = this.screenItem.getAncestorScreen().getValue();

      if (screenItem == null) {
        return null;
      }
      return fromScreenItem(screenItem, null);
    });
  }

  @Nullable
  public PsiClass getUiControllerClass() {
    return MetadataUtil.ra(() -> {
      if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
        return uiControllerPointer.getElement();
      }
      if (this.screenItem == null) {
        return null;
      }

      String xmlns = this.screenItem.getXmlns().getValue();
      if (!"http://schemas.telsaria.com/cuba/screen/window.xsd".equals(xmlns)
              && !"http://schemas.telsaria.com/cuba/screen/fragment.xsd".equals(xmlns)) {
        return null;
      }

      PsiFile descriptor = getContainingFile();
      Module module = ModuleUtilCore.findModuleForFile(descriptor);
      if (module == null) {
        return null;
      }

      // Holder the search callback can write to, since the lambda cannot assign a local variable.
      final AtomicReference<PsiClass> uiControllerReference = new AtomicReference<>();

      // stops at the first controller whose descriptor is this screen's file
      UiControllerSearch.getInstance(getProject()).processUiControllers(module.getModuleWithDependenciesScope(), controller -> {
        PsiFile controllerDescriptor = UiControllerUtils.findUiControllerDescriptor(controller);
        if (descriptor.equals(controllerDescriptor)) {
          uiControllerReference.set(controller);
          return false;
        } else {
          return true;
        }
      });

      PsiClass controller = uiControllerReference.get();
      if (controller == null) {
        return null;
      }

      // Caches the result in the instance field, changing what getPsiElement can fall back to.
      this.uiControllerPointer = SmartPointerManager.createPointer(controller);

      return controller;
    });
  }

  @Nullable
  public PsiClass getController() {
    return MetadataUtil.ra(() -> {
      PsiClass uiController = getUiControllerClass();
      if (uiController != null) {
        return uiController;
      }
      if (screenItem == null) {
        return null;
      }
      PsiClass screenController = screenItem.getController().getValue();
      if (screenController != null) {
        return screenController;
      }

      return null;
    });
  }

  public boolean isControllerEditable() {
    return MetadataUtil.ra(() -> {
      PsiClass controller = getController();
      return controller != null && controller.isWritable();
    });
  }

  @Nullable
  public DialogOptions getDialogOptions() {
    return MetadataUtil.ra(() -> {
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
   * Matches both the legacy AbstractEditor and the newer StandardEditor hierarchies; isLookup
   * below applies the same pattern to lookups.
   */
  public boolean isEditor() {
    return MetadataUtil.ra(() -> {
      PsiClass controller = getController();
      return controller != null && (MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.gui.components.AbstractEditor", true) ||
              MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.StandardEditor", true));
    });
  }

  public boolean isLookup() {
    return MetadataUtil.ra(() -> {
      PsiClass controller = getController();
      return controller != null && (MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.gui.components.AbstractLookup", true) ||
              MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.StandardLookup", true));
    });
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Screen)) return false;
    Screen screen = (Screen) o;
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

    if (getReference() != null) {
      sb.append(Paths.get(getReference()).getFileName());
    }
    if (getId() != null) {
      sb.append(" : ").append(getId());
    }

    return sb.toString();
  }

  @Override
  public int compareTo(Screen o) {
    if (this.getId() == null) return o.getId() == null ? 0 : -1;
    if (o.getId() == null) return 1;
    return this.getId().compareTo(o.getId());
  }

  @NotNull
  public PsiFile getContainingFile() {
    return MetadataUtil.ra(() -> getPsiElement().getContainingFile());
  }

  @Nullable
  public ScreenItem getScreenItem() {
    return screenItem;
  }

  public Project getProject() {
    return MetadataUtil.ra(() -> getPsiElement().getProject());
  }

  @Nullable
  public String getDescriptorPath() {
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

  /**
   * Returns the containing file when it is XML; otherwise, it looks up the descriptor that belongs
   * to the controller class.
   */
  public XmlFile getDescriptor() {
    return MetadataUtil.ra(() -> {
      PsiFile containingFile = getContainingFile();

      if (containingFile instanceof XmlFile) {
        return (XmlFile) containingFile;
      }

      PsiClass uiControllerClass = getUiControllerClass();
      if (uiControllerClass != null) {
        return UiControllerUtils.findUiControllerDescriptor(uiControllerClass);
      } else {
        return null;
      }
    });
  }

  @NotNull
  public PsiElement getPsiElement() {
    if (screenItem != null && screenItem.getXmlElement() != null) {
      return screenItem.getXmlElement();
    } else if (uiControllerPointer != null && uiControllerPointer.getElement() != null) {
      return uiControllerPointer.getElement();
    }
    throw new RuntimeException("Psi element(xml descriptor or UiController class) not found for Screen: " + id);
  }

  public boolean isBase() {
    return this instanceof BaseScreen;
  }
}
