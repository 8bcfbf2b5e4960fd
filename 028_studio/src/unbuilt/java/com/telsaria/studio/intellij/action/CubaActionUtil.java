/*
 * Static helpers that answer questions about an IntelliJ action event: which project tree nodes
 * are selected, whether they or their ancestors match a class or predicate, which PSI files or
 * virtual files are in context, and which view or entity the user is pointing at. Every tree-node
 * query starts from getSelectedTreeNodesStream, which reads the event's navigatable array or else
 * the current project view pane's selection paths; the ancestor checks then follow getParent links
 * up to the root. File queries start from getInContextPsiElements, which joins the event's single
 * PSI file with its PSI element array. getSelectedEntity builds on getSelectedView, trying a view
 * item first and a single-class Java file second.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.telsaria.studio.intellij.ui.cubatree.CubaViewProjectNode;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaActionUtil {

    /**
     * True only when the project view's current pane is a CubaProjectViewPane; with no project it
     * is false, and a null pane also gives false because instanceof is false for null.
     */
    @SuppressWarnings("ConstantConditions")
    public static boolean isCubaTreeActive(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return false;

        AbstractProjectViewPane currentProjectViewPane = ProjectView.getInstance(project).getCurrentProjectViewPane();
        return currentProjectViewPane instanceof CubaProjectViewPane;
    }

    /**
     * True if any selected node, or any of its ancestors, is an instance of one of the given
     * classes; the node itself counts because the walk starts at it. An empty class array matches
     * nothing and gives false.
     */
    public static boolean hasSpecifiedParent(@NotNull AnActionEvent e, @NotNull Class... nodeClasses) {
        return checkElementHierarchyUp(e, AbstractTreeNode.class, node -> StreamEx.of(nodeClasses).anyMatch(c -> c.isInstance(node)));
    }

    /**
     * The predicate is only called for nodes that are instances of nodeClass, so it can rely on
     * that type.
     */
    public static <T extends AbstractTreeNode> boolean hasSpecifiedParent(@NotNull AnActionEvent e,
                                                                   Class<T> nodeClass, Predicate<T> predicate) {
        return checkElementHierarchyUp(e, nodeClass, predicate);
    }

    /**
     * Only the selected nodes themselves are tested, not their ancestors as in hasSpecifiedParent.
     */
    public static <T extends AbstractTreeNode> boolean isOneOfNodesSelected(@NotNull AnActionEvent e,
                                                                            @NotNull Class<T> nodeClass) {
        return getSelectedTreeNodesStream(e).anyMatch(nodeClass::isInstance);
    }

    public static boolean isOneOfNodesSelected(@NotNull AnActionEvent e,
                                               @NotNull Class... nodeClasses) {
        return getSelectedTreeNodesStream(e).anyMatch(node -> StreamEx.of(nodeClasses).anyMatch(c -> c.isInstance(node)));
    }

    /**
     * select both filters and casts to nodeClass, so the predicate never sees other node types; an
     * empty selection gives false.
     */
    public static <T extends AbstractTreeNode> boolean checkSpecifySelectedNodes(@NotNull AnActionEvent e,
                                                                                 @NotNull Class<T> nodeClass,
                                                                                 @NotNull Predicate<? super T> predicate) {
        return getSelectedTreeNodesStream(e).select(nodeClass).anyMatch(predicate);
    }

    /**
     * Compares with Objects.equals, so a null value matches a selected node whose getter returns
     * null.
     */
    public static <Node extends AbstractTreeNode, Value> boolean checkSpecifySelectedNodesBy(@NotNull AnActionEvent e,
                                                                                @NotNull Class<Node> nodeClass,
                                                                                @NotNull Function<Node, Value> getter,
                                                                                @Nullable Value value) {
        return getSelectedTreeNodesStream(e).select(nodeClass).anyMatch(node -> Objects.equals(getter.apply(node), value));
    }

    /**
     * True when the ancestor chain of any selected node, starting at the node itself, contains a
     * nodeClass instance that passes the predicate.
     */
    public static <T extends AbstractTreeNode> boolean checkElementHierarchyUp(@NotNull AnActionEvent e,
                                                                               @NotNull Class<T> nodeClass,
                                                                               @NotNull Predicate<T> predicate) {
        return getSelectedTreeNodesStream(e).anyMatch(node -> checkElementHierarchyUp(node, nodeClass, predicate));
    }

    public static <Node extends AbstractTreeNode, Value> boolean
                                                    checkElementHierarchyUpBy(@NotNull AnActionEvent e,
                                                                              @NotNull Class<Node> nodeClass,
                                                                              @NotNull Function<Node, Value> getter,
                                                                              @Nullable Value value) {
        return getSelectedTreeNodesStream(e).anyMatch(node -> checkElementHierarchyUpBy(node, nodeClass, getter, value));
    }

    /**
     * Returns the selected nodes of nodeClass in selection order as an immutable list, empty when
     * none match; ancestors are not included.
     */
    @NotNull
    public static <T extends AbstractTreeNode> List<T> getSpecifySelectedNodes(@NotNull AnActionEvent e,
                                                                               @NotNull Class<T> nodeClass) {
        return getSelectedTreeNodesStream(e).select(nodeClass).toImmutableList();
    }

    /**
     * Maps the event's place string to an ActionPlace, then refines it when the selection sits
     * under a CubaSection or CubaViewProjectNode: PROJECT_TREE becomes CUBA_TREE and
     * WEIGHING_POPUP becomes CUBA_WEIGHING_POPUP. For example, a project tree popup on a node
     * inside a CubaSection yields CUBA_TREE, while any other place is returned as parsed.
     */
    @NotNull
    public static ActionPlace getActionPlace(@NotNull AnActionEvent e) {
        ActionPlace actionPlace = ActionPlace.fromString(e.getPlace());
        if (hasSpecifiedParent(e, CubaSection.class, CubaViewProjectNode.class)) {
            if (actionPlace == ActionPlace.PROJECT_TREE) return ActionPlace.CUBA_TREE;
            if (actionPlace == ActionPlace.WEIGHING_POPUP) return ActionPlace.CUBA_WEIGHING_POPUP;
        }
        return actionPlace;
    }

    /**
     * Same check with directories counted as selected files.
     */
    public static boolean isSelectedFileFromOneOfModules(@NotNull AnActionEvent e,
                                                         @NotNull Project project,
                                                         @NotNull CubaModule... cubaModules) {
        return isSelectedFileFromOneOfModules(e, project, true, cubaModules);
    }

    public static boolean isSelectedFileFromOneOfModules(@NotNull AnActionEvent e,
                                                         @NotNull Project project,
                                                         boolean includeDirectories,
                                                         @NotNull CubaModule... cubaModules) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        GlobalSearchScope modulesRootDirsScope = cubaModuleManager.getModulesRootDirsScope(cubaModules);
        // An empty module scope ends the check with false before the selection is read; the test
        // is by identity against EMPTY_SCOPE.
        if (modulesRootDirsScope == GlobalSearchScope.EMPTY_SCOPE) return false;

        // Gathers the ROOT-type content root directories of every given module; a selected file
        // matches if it is one of these directories or the modules' scope accepts it.
        Set<VirtualFile> moduleRootDirs = StreamEx.of(cubaModules).flatArray(m -> cubaModuleManager.getContentRootDirsVirtualFiles(m,
                ModuleType.ROOT)).toSet();
        return getInContextVirtualFilesStream(e, includeDirectories)
                .anyMatch(f -> moduleRootDirs.contains(f) || modulesRootDirsScope.accept(f));
    }

    public static boolean checkPsiFileInEditor(@NotNull AnActionEvent e,
                                               @NotNull Predicate<PsiFile> predicate) {
        // Reads only the PSI_FILE key, not the element array; when it is absent the predicate is
        // not called and the result is false.
        PsiFile data = e.getData(LangDataKeys.PSI_FILE);
        return data != null && predicate.test(data);
    }

    public static boolean anySelectedPsiFileMatch(@NotNull AnActionEvent e,
                                                  @NotNull Predicate<PsiFile> predicate) {
        return getInContextPsiFilesStream(e).anyMatch(predicate);
    }

    /**
     * Holds the containing files of the event's PSI file and selected elements, with nulls dropped
     * and duplicates removed.
     */
    @NotNull
    public static PsiFile[] getSelectedPsiFiles(@NotNull AnActionEvent e) {
        return getInContextPsiFilesStream(e).toArray(PsiFile.class);
    }

    @NotNull
    public static VirtualFile[] getSelectedVirtualFiles(@NotNull AnActionEvent e) {
        return getSelectedVirtualFiles(e, true);
    }

    /**
     * Only PSI file system items count, so a selected element such as a class is not mapped to its
     * file here; with includeDirectories false, directories are dropped too.
     */
    @NotNull
    public static VirtualFile[] getSelectedVirtualFiles(@NotNull AnActionEvent e, boolean includeDirectories) {
        return getInContextVirtualFilesStream(e, includeDirectories).toArray(VirtualFile.class);
    }


    /**
     * Tries the selected view first and returns its entity; if no view is selected, or
     * ViewController finds no View for it, it falls back to the Java file in context.
     */
    @Nullable
    public static Entity getSelectedEntity(@Nullable Project project, @NotNull DataContext dataContext) {
        if (project == null)
            return null;
        ViewItem view = getSelectedView(project, dataContext);
        if (view != null) {
            View aView = ViewController.getInstance(project).findView(view);
            if (aView != null)
                return aView.getEntity();
        }
        PsiFile file = dataContext.getData(LangDataKeys.PSI_FILE);
        if (!(file instanceof PsiJavaFile))
            return null;

        PsiClass[] classes = ((PsiJavaFile) file).getClasses();
        // A Java file with no top-level class or with several gives null; only a file with exactly
        // one class is mapped to an entity.
        if (classes.length != 1)
            return null;

        PsiClass entityClass = classes[0];
        StudioProject studioProject = StudioProject.getInstance(project);
        // The entity is looked up by the class's fully qualified name.
        return studioProject.getEntity(entityClass.getQualifiedName());
    }

    /**
     * Sources are tried in order: the view config editor's VIEW_ITEM key, then PSI_ELEMENT, then
     * the nearest XmlTag around the editor caret, then the first entry of PSI_ELEMENT_ARRAY. Only
     * an XmlTag element can resolve to a ViewItem.
     */
    @Nullable
    public static ViewItem getSelectedView(@Nullable Project project, @NotNull DataContext dataContext) {
        if (project == null)
            return null;

        ViewItem dataViewItem = ViewConfigEditor.VIEW_ITEM.getData(dataContext);
        if (dataViewItem != null) {
            return dataViewItem;
        }

        PsiElement element = null;
        if (LangDataKeys.PSI_ELEMENT.getData(dataContext) != null) {
            element = LangDataKeys.PSI_ELEMENT.getData(dataContext);
        }

        // The caret is searched only when PSI_ELEMENT is absent, so a PSI_ELEMENT that is not an
        // XmlTag, such as a Java class, leads to null without looking at the caret.
        if (element == null) {
            Editor editor = LangDataKeys.EDITOR.getData(dataContext);
            if (editor != null) {
                PsiElement elementAtCaret = PsiUtilBase.getElementAtCaret(editor);
                // Climbs the context chain from the caret's element to the first enclosing XmlTag;
                // if none exists the loop ends with null and element stays null.
                while (elementAtCaret != null) {
                    if (elementAtCaret instanceof XmlTag)
                        break;

                    elementAtCaret = elementAtCaret.getContext();
                }
                if (elementAtCaret != null)
                    element = elementAtCaret;
            }
        }
        if (element == null) {
            // Only the first element of the array is used; an empty or missing array leaves
            // element null.
            PsiElement[] data = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext);
            if (data != null && data.length != 0)
                element = data[0];
        }
        if (element == null)
            return null;

        DomManager domManager = DomManager.getDomManager(project);
        if (element instanceof XmlTag) {
            DomElement domElement = domManager.getDomElement((XmlTag) element);
            // Walks up DOM parents, so a caret on a tag nested inside a view definition still
            // resolves to the enclosing ViewItem; reaching the top without one gives null.
            while (domElement != null) {
                if (domElement instanceof ViewItem)
                    break;
                domElement = domElement.getParent();
            }

            if (domElement != null) {
                return (ViewItem) domElement;
            }
        }

        return null;
    }

    /**
     * Runtime class name of the Gradle module directory node, with its outer class joined by '$'
     * as Class.getName reports it.
     */
    private static final String GRADLE_MODULE_NODE_CLASS_NAME = "org.jetbrains.plugins.gradle.projectView.GradleTreeStructureProvider$GradleModuleDirectoryNode";
    /**
     * True when a selected PsiDirectoryNode's exact runtime class name equals the constant, so a
     * subclass with another name does not count.
     */
    public static boolean gradleModuleNodeSelectedInTree(@NotNull AnActionEvent e) {
        return checkSpecifySelectedNodesBy(e, PsiDirectoryNode.class,
                n -> n.getClass().getName(),
                GRADLE_MODULE_NODE_CLASS_NAME);
    }

    public static void tryToExecuteAction(String actionId, ActionPlace place, boolean now) {
        tryToExecuteAction(actionId, place.getPlace(), now);
    }

    /**
     * Looks up the action by id and asks ActionManager to run it with an input event built from
     * the id and no context component; now is passed through unchanged.
     */
    public static void tryToExecuteAction(String actionId, String place, boolean now) {
        ActionManager instance = ActionManager.getInstance();
        AnAction action = instance.getAction(actionId);
        instance.tryToExecute(action, ActionCommand.getInputEvent(actionId), null, place, now);
    }

    //Utils
    @NotNull
    private static StreamEx<? extends AbstractTreeNode> getSelectedTreeNodesStream(@NotNull AnActionEvent e) {
        StreamEx<? extends AbstractTreeNode> nodesStream;
        Navigatable[] navigatables;
        // When the event carries a navigatable array, only its tree nodes are used; if it holds
        // none, the result is empty and the pane selection is not consulted.
        if ((navigatables = e.getData(LangDataKeys.NAVIGATABLE_ARRAY)) != null) {
            nodesStream = StreamEx.of(navigatables).select(AbstractTreeNode.class);
        } else {
            Project project = e.getProject();
            AbstractProjectViewPane currentProjectViewPane;
            TreePath[] selectionPaths;
            if (project != null &&
                    (currentProjectViewPane = ProjectView.getInstance(project).getCurrentProjectViewPane()) != null &&
                    (selectionPaths = currentProjectViewPane.getSelectionPaths()) != null) {
                // Each selection path contributes its last user object when that is an
                // AbstractTreeNode; other paths are skipped.
                nodesStream = StreamEx.of(selectionPaths)
                        .map(path -> TreeUtil.getLastUserObject(AbstractTreeNode.class, path))
                        .nonNull();
            } else {
                // Reached when there is no project, no current pane or no selection paths;
                // navigatables is null here, so the result is an empty stream.
                nodesStream = navigatables == null ? StreamEx.empty() : StreamEx.of(navigatables).select(AbstractTreeNode.class);
            }
        }
        return nodesStream;
    }

    /**
     * Emits each selected node followed by its ancestors up to the root, without removing
     * duplicates: siblings a and b under P under R give a, P, R, b, P, R.
     */
    @NotNull
    public static StreamEx<AbstractTreeNode> getSelectedTreeNodesHierarchyStream(@NotNull AnActionEvent e) {
        return getSelectedTreeNodesStream(e)
                .flatCollection(n -> {
                    List<AbstractTreeNode> result = new ArrayList<>();
                    AbstractTreeNode a = n;
                    while (a != null) {
                        result.add(a);
                        // Assumes every parent is an AbstractTreeNode; a null parent ends the walk
                        // at the root.
                        a = (AbstractTreeNode) a.getParent();
                    }
                    return result;
                });
    }

    @NotNull
    private static StreamEx<PsiFile> getInContextPsiFilesStream(@NotNull AnActionEvent e) {
        // getContainingFile on a PsiFile returns that file, so the event's file and elements
        // inside it collapse to one entry after distinct.
        return getInContextPsiElements(e).map(PsiElement::getContainingFile).nonNull().distinct();
    }

    @NotNull
    private static StreamEx<VirtualFile> getInContextVirtualFilesStream(@NotNull AnActionEvent e, boolean includeDirectories) {
        return getInContextPsiElements(e).select(PsiFileSystemItem.class)
                .map(PsiFileSystemItem::getVirtualFile)
                .nonNull()
                .filter(it -> includeDirectories || !it.isDirectory())
                .distinct();
    }

    @NotNull
    private static StreamEx<PsiElement> getInContextPsiElements(@NotNull AnActionEvent e) {
       // Either source may be missing; with neither the stream is empty, and the PSI file always
       // comes before the array entries.
       StreamEx<PsiElement> result = StreamEx.ofNullable(e.getData(LangDataKeys.PSI_FILE));
       PsiElement[] psiElementArray;
       if ((psiElementArray = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY)) != null) {
           result = result.append(StreamEx.of(psiElementArray));
       }
       return result;
    }

    /**
     * Tests the node itself and then each parent in turn, stopping at the first match; the
     * unchecked cast is guarded by isInstance.
     */
    private static <T extends AbstractTreeNode> boolean checkElementHierarchyUp(@NotNull AbstractTreeNode element,
                                                                                @NotNull Class<T> nodeClass,
                                                                                @NotNull Predicate<T> predicate) {
        AbstractTreeNode a = element;
        while (a != null) {
            if (nodeClass.isInstance(a) && predicate.test((T) a)) return true;
            a = (AbstractTreeNode) a.getParent();
        }
        return false;
    }

    /**
     * Same upward walk as checkElementHierarchyUp, but a match means the getter's result equals
     * value under Objects.equals, null included.
     */
    private static <Node extends AbstractTreeNode, Value> boolean checkElementHierarchyUpBy(@NotNull AbstractTreeNode element,
                                                                                @NotNull Class<Node> nodeClass,
                                                                                @NotNull Function<Node, Value> getter,
                                                                                @Nullable Value value) {
        AbstractTreeNode a = element;
        while (a != null) {
            if (nodeClass.isInstance(a) && Objects.equals(getter.apply(((Node) a)), value)) return true;
            a = (AbstractTreeNode) a.getParent();
        }
        return false;
    }
}
