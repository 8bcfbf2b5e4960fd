/*
 * Static helpers that let IDE actions decide whether they apply and gather their targets from the
 * project-tree selection, the PSI file and elements in the event's data, and the editor caret.
 * Most tree checks start from getSelectedTreeNodesStream, which either filters a single node set
 * by class or walks each node up through getParent toward the root. File checks start from
 * getInContextPsiElements, which merges the event's PSI file with its PSI element array.
 * getSelectedEntity first tries getSelectedView and falls back to the file's single class. Other
 * helpers run actions by id and show a notification naming actions that are unavailable during
 * indexing.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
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
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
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

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaActionUtil {

    /**
     * Gradle module directory nodes are recognized only by this exact runtime class name, so a
     * subclass with another name would not match in gradleModuleNodeSelectedInTree.
     */
    private static final String GRADLE_MODULE_NODE_CLASS_NAME =
            "org.jetbrains.plugins.gradle.projectView.GradleTreeStructureProvider$GradleModuleDirectoryNode";

    /*
     * Check that CUBA tree on tree view is selected
     */
    public static boolean isCubaTreeActive(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // Without a project in the event the answer is false rather than an error.
        return project != null && ProjectView.getInstance(project).getCurrentProjectViewPane() instanceof CubaProjectViewPane;
    }

    /*
     * Check that
     * 1) node(s) under cursor
     * 2) Project tree node(s) is selected
     * has any of specified node's class in elements parent(s)
     */
    public static boolean hasSpecifiedParent(@NotNull AnActionEvent e, @NotNull Class... nodeClasses) {
        // Each selected node and all of its ancestors are tested, the node itself included; the
        // result is true as soon as any one of them is an instance of any given class, and false
        // for an empty class list or empty selection.
        return checkElementHierarchyUp(e, AbstractTreeNode.class, element ->
                StreamEx.of(nodeClasses)
                        .anyMatch(cls -> cls.isInstance(element)));
    }

    /**
     * Only nodes of nodeClass reach the checker; nodes of other classes are skipped without ending
     * the walk up the parents.
     */
    public static <T extends AbstractTreeNode> boolean hasSpecifiedParent(@NotNull AnActionEvent e, Class<T> nodeClass, Predicate<T> checker) {
        return checkElementHierarchyUp(e, nodeClass, checker);
    }

    /*
     * Check that among selected project tree nodes has instances of any specified class
     */
    public static <T extends AbstractTreeNode> boolean isOneOfNodesSelected(@NotNull AnActionEvent e, @NotNull Class<T> nodeClass) {
        // Unlike hasSpecifiedParent, only the selected nodes themselves are tested, never their
        // parents.
        return getSelectedTreeNodesStream(e)
                .anyMatch(nodeClass::isInstance);
    }

    public static boolean isOneOfNodesSelected(@NotNull AnActionEvent e, @NotNull Class... nodeClasses) {
        return getSelectedTreeNodesStream(e)
                .anyMatch(node -> StreamEx.of(nodeClasses)
                        .anyMatch(cls -> cls.isInstance(node))
                );
    }

    /**
     * select both filters and casts, so the predicate only ever sees nodes of nodeClass; with
     * nothing selected the result is false.
     */
    public static <T extends AbstractTreeNode> boolean checkSpecifySelectedNodes(@NotNull AnActionEvent e, @NotNull Class<T> nodeClass,
                                                                                 @NotNull Predicate<? super T> nodeChecker) {
        return getSelectedTreeNodesStream(e).select(nodeClass)
                .anyMatch(nodeChecker);
    }

    /**
     * Objects.equals is used, so a null expectedValue matches any node whose retriever returns
     * null.
     */
    public static <Node extends AbstractTreeNode, Value>
    boolean checkSpecifySelectedNodesBy(@NotNull AnActionEvent e,
                                        @NotNull Class<Node> nodeClass,
                                        @NotNull Function<Node, Value> valueRetriever,
                                        @Nullable Value expectedValue) {
        return getSelectedTreeNodesStream(e).select(nodeClass)
                .anyMatch(node ->
                        Objects.equals(valueRetriever.apply(node), expectedValue));
    }

    /**
     * Public entry point that runs the private per-node parent walk for every selected node and
     * succeeds if any walk does.
     */
    public static <T extends AbstractTreeNode> boolean checkElementHierarchyUp(@NotNull AnActionEvent e, @NotNull Class<T> nodeClass, @NotNull Predicate<T> elementChecker) {
        return getSelectedTreeNodesStream(e)
                .anyMatch(element -> checkElementHierarchyUp(element, nodeClass, elementChecker));
    }

    public static <Node extends AbstractTreeNode, Value>
    boolean checkElementHierarchyUpBy(@NotNull AnActionEvent e,
                                      @NotNull Class<Node> nodeClass,
                                      @NotNull Function<Node, Value> valueRetriever,
                                      @Nullable Value expectedValue) {
        return getSelectedTreeNodesStream(e)
                .anyMatch(element -> checkElementHierarchyUpBy(element, nodeClass, valueRetriever, expectedValue));
    }

    /**
     * Returns an immutable list, which is empty when no selected node is of nodeClass.
     */
    public static @NotNull
    <T extends AbstractTreeNode> List<T> getSpecifySelectedNodes(@NotNull AnActionEvent e, @NotNull Class<T> nodeClass) {
        return getSelectedTreeNodesStream(e)
                .select(nodeClass)
                .toImmutableList();
    }

    public static @NotNull
    ActionPlace getActionPlace(@NotNull AnActionEvent e) {
        ActionPlace actionPlace = ActionPlace.fromString(e.getPlace());
        // The generic places are narrowed to CUBA-specific ones when the selection sits under a
        // CubaSection or CubaViewProjectNode; for example, PROJECT_TREE with a node below a
        // CubaSection becomes CUBA_TREE, while any other place is returned unchanged even inside
        // that tree.
        if (hasSpecifiedParent(e, CubaSection.class, CubaViewProjectNode.class)) {
            if (actionPlace == ActionPlace.PROJECT_TREE) {
                return ActionPlace.CUBA_TREE;
            } else if (actionPlace == ActionPlace.WEIGHING_POPUP) {
                return ActionPlace.CUBA_WEIGHING_POPUP;
            }
        }

        return actionPlace;
    }


    /**
     * Defaults to counting selected directories as well as files.
     */
    public static boolean isSelectedFileFromOneOfModules(@NotNull AnActionEvent e, @NotNull Project project, @NotNull CubaModule... cubaModules) {
        return isSelectedFileFromOneOfModules(e, project, true, cubaModules);
    }

    public static boolean isSelectedFileFromOneOfModules(@NotNull AnActionEvent e, @NotNull Project project,
                                                         boolean directoriesAllowed, @NotNull CubaModule... cubaModules) {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);

        GlobalSearchScope cubaModulesLookupScope = moduleManager.getModulesRootDirsScope(cubaModules);
        // The comparison is by reference to the shared empty-scope constant; when it is returned,
        // none of the modules has root directories to search, so nothing can match.
        if (cubaModulesLookupScope == GlobalSearchScope.EMPTY_SCOPE) {
            return false;
        }

        // The ROOT content directories of every given module are collected so that selecting one
        // of those directories itself counts as a match alongside the scope test.
        Set<VirtualFile> modulesContentRoots = StreamEx.of(cubaModules)
                .flatArray(module -> moduleManager.getContentRootDirsVirtualFiles(module, ModuleType.ROOT))
                .toSet();

        // True when any in-context file is one of those roots or accepted by the modules' scope;
        // with no PSI files or elements in the event the result is false.
        return getInContextVirtualFilesStream(e, directoriesAllowed)
                .anyMatch(file ->
                    modulesContentRoots.contains(file) || cubaModulesLookupScope.accept(file));
    }

    public static boolean checkPsiFileInEditor(@NotNull AnActionEvent e, @NotNull Predicate<PsiFile> fileChecker) {
        // Looks only at the event's single PSI file, not at the PSI element array used by
        // anySelectedPsiFileMatch.
        PsiFile psiFile = e.getData(LangDataKeys.PSI_FILE);
        return psiFile != null && fileChecker.test(psiFile);
    }

    public static boolean anySelectedPsiFileMatch(@NotNull AnActionEvent e, @NotNull Predicate<PsiFile> fileChecker) {
        // Files come from both the context PSI file and the containing files of selected elements,
        // deduplicated.
        return getInContextPsiFilesStream(e).anyMatch(fileChecker);
    }

    public static @NotNull
    PsiFile[] getSelectedPsiFiles(@NotNull AnActionEvent e) {
        return getInContextPsiFilesStream(e).toArray(PsiFile.class);
    }

    public static @NotNull
    VirtualFile[] getSelectedVirtualFiles(@NotNull AnActionEvent e) {
        return getSelectedVirtualFiles(e, true);
    }

    public static @NotNull
    VirtualFile[] getSelectedVirtualFiles(@NotNull AnActionEvent e, boolean directoriesAllowed) {
        return getInContextVirtualFilesStream(e, directoriesAllowed).toArray(VirtualFile.class);
    }

    /**
     * Resolution order: the entity of the view under the selection or caret, then the entity class
     * declared by the selected file; if a view item is found but no View matches it, the file path
     * is still tried.
     */
    @Nullable
    public static Entity getSelectedEntity(@Nullable Project project, @NotNull DataContext dataContext) {
        if (project == null)
            return null;

        // if a view item is selected, take the entity of its view
        ViewItem selectedView = getSelectedView(project, dataContext);
        if (selectedView != null) {
            View view = ViewController.getInstance(project).findView(selectedView);
            if (view != null) {
                return view.getEntity();
            }
        }

        // Reached when no view item is selected or its view cannot be resolved.
        PsiFile psiFile = dataContext.getData(LangDataKeys.PSI_FILE);

        // if psi file is null, find psi file by virtual file
        if (psiFile == null) {
            VirtualFile virtualFile = dataContext.getData(LangDataKeys.VIRTUAL_FILE);
            if (virtualFile != null) {
                // Converts the selected virtual file to PSI; psiFile may still be null, which the
                // instanceof check below turns into a null result.
                psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            }
        }

        if (!(psiFile instanceof PsiClassOwner))
            return null;

        PsiClassOwner classOwner = (PsiClassOwner) psiFile;
        PsiClass[] classes = classOwner.getClasses();
        // Files with zero or several top-level classes give no entity; for example, a file with an
        // entity plus a helper class yields null.
        if (classes.length != 1)
            return null;

        PsiClass psiClass = classes[0];
        // Only classes that MetadataUtil recognizes as entities are wrapped; any other single
        // class yields null.
        if (MetadataUtil.isEntity(psiClass))
            return EntityPsi.getInstance(psiClass);

        return null;
    }

    /**
     * Sources are tried in order: the view item published by the view config editor, the PSI
     * element, the XML tag around the editor caret, then the first element of the PSI element
     * array; the chosen element must be an XmlTag inside a ViewItem DOM element.
     */
    @Nullable
    public static ViewItem getSelectedView(@Nullable Project project, @NotNull DataContext dataContext) {
        if (project == null)
            return null;

        ViewItem viewItem = ViewConfigEditor.VIEW_ITEM.getData(dataContext);
        if (viewItem != null)
            return viewItem;

        PsiElement psiElement = null;
        if (LangDataKeys.PSI_ELEMENT.getData(dataContext) != null) {
            psiElement = LangDataKeys.PSI_ELEMENT.getData(dataContext);
        }

        // if psi element is null, check editor caret position
        if (psiElement == null) {
            Editor editor = LangDataKeys.EDITOR.getData(dataContext);
            if (editor != null) {
                psiElement = PsiUtilBase.getElementAtCaret(editor);

                // find tag if caret in tag
                while (psiElement != null && !(psiElement instanceof XmlTag)) {
                    psiElement = psiElement.getContext();
                }

                // if caret inside XmlTag
                if (psiElement != null) {
                    psiElement = ((XmlTag) psiElement);
                }
            }
        }

        if (psiElement == null) {
            // Only the first element of a multi-selection is considered.
            PsiElement[] psiElements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext);
            if (psiElements != null && psiElements.length != 0) {
                psiElement = psiElements[0];
            }
        }

        if (psiElement == null)
            return null;

        DomManager domManager = DomManager.getDomManager(project);
        // A non-tag element, such as a class taken from PSI_ELEMENT, produces null here even if
        // the array held a tag.
        if (psiElement instanceof XmlTag) {
            DomElement xmlDomElement = domManager.getDomElement((XmlTag) psiElement);

            // Walking DOM parents lets a caret on a nested tag still resolve to the enclosing view
            // item; null when no ancestor is a ViewItem.
            while (xmlDomElement != null && !(xmlDomElement instanceof ViewItem)) {
                xmlDomElement = xmlDomElement.getParent();
            }

            if (xmlDomElement != null)
                return ((ViewItem) xmlDomElement);
        }

        return null;
    }

    public static boolean gradleModuleNodeSelectedInTree(@NotNull AnActionEvent e) {
        return checkSpecifySelectedNodesBy(e, PsiDirectoryNode.class,
                // gradle module directory nodes are recognized by their class name
                node -> node.getClass().getName(),
                GRADLE_MODULE_NODE_CLASS_NAME);
    }

    public static void tryToExecuteAction(@NonNls @NotNull String actionId, @NotNull ActionPlace actionPlace, boolean now) {
        tryToExecuteAction(actionId, actionPlace.getPlace(), now);
    }

    public static void tryToExecuteAction(@NonNls @NotNull String actionId, @Nullable String actionPlace, boolean now) {
        ActionManager actionManager = ActionManager.getInstance();
        // An input event is synthesized from the action id and no component is passed; the now
        // flag is handed through unchanged to ActionManager.tryToExecute.
        actionManager.tryToExecute(actionManager.getAction(actionId), ActionCommand.getInputEvent(actionId), null, actionPlace, now);
    }

    public static @NotNull
    StreamEx<? extends AbstractTreeNode> getSelectedTreeNodesStream(@NotNull AnActionEvent e) {
        // Handle multi selection
        Navigatable[] selectedNavigatables = e.getData(LangDataKeys.NAVIGATABLE_ARRAY);
        // The project view pane is consulted only when the event carries no navigatable array at
        // all; an array without tree nodes yields an empty stream instead.
        if (selectedNavigatables == null) {
            Project project = e.getProject();
            if (project != null) {
                AbstractProjectViewPane currentProjectViewPane = ProjectView.getInstance(project).getCurrentProjectViewPane();
                if (currentProjectViewPane != null) {
                    TreePath[] selectionPaths = currentProjectViewPane.getSelectionPaths();
                    if (selectionPaths != null) {
                        // getLastUserObject gives null when a path's last user object is not an
                        // AbstractTreeNode, and nonNull drops those paths.
                        return StreamEx.of(selectionPaths)
                                .map(path -> TreeUtil.getLastUserObject(AbstractTreeNode.class, path))
                                .nonNull();
                    }
                }
            }
        }

        // Also reached when the fallback lacks a project, pane or selection paths, giving an empty
        // stream.
        return selectedNavigatables == null
                ? StreamEx.empty()
                : StreamEx.of(selectedNavigatables).select(AbstractTreeNode.class);
    }

    public static @NotNull
    StreamEx<AbstractTreeNode> getSelectedTreeNodesHierarchyStream(@NotNull AnActionEvent e) {
        // Each selected node is followed by its ancestors up to the root with no deduplication, so
        // selecting two siblings yields their shared parent twice.
        return getSelectedTreeNodesStream(e)
                .flatCollection(node -> {
                    List<AbstractTreeNode> hierarchy = new ArrayList<>();
                    AbstractTreeNode currentNode = node;
                    while (currentNode != null) {
                        hierarchy.add(currentNode);
                        currentNode = currentNode.getParent();
                    }
                    return hierarchy;
                });
    }

    private static @NotNull
    StreamEx<PsiFile> getInContextPsiFilesStream(@NotNull AnActionEvent e) {
        // Elements without a containing file are dropped, and distinct removes repeats when
        // several elements, or the context file itself, share one file.
        return getInContextPsiElements(e)
                .map(PsiElement::getContainingFile)
                .nonNull()
                .distinct();
    }

    private static @NotNull
    StreamEx<VirtualFile> getInContextVirtualFilesStream(@NotNull AnActionEvent e, boolean directoriesAllowed) {
        // Only file-system items contribute, so selected classes or methods add no files;
        // directories are kept unless directoriesAllowed is false.
        return getInContextPsiElements(e)
                .select(PsiFileSystemItem.class)
                .map(PsiFileSystemItem::getVirtualFile)
                .nonNull()
                .filter(it -> directoriesAllowed || !it.isDirectory())
                .distinct();
    }

    private static @NotNull
    StreamEx<PsiElement> getInContextPsiElements(@NotNull AnActionEvent e) {
        // The context PSI file comes first, then the element array; the same file can appear in
        // both, which callers remove with distinct.
        StreamEx<PsiElement> stream = StreamEx.ofNullable(e.getData(LangDataKeys.PSI_FILE));
        PsiElement[] psiElements = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
        if (psiElements != null) {
            stream = stream.append(psiElements);
        }
        return stream;
    }

    /**
     * The starting node itself is tested first and the nearest match wins; isAssignableFrom lets
     * subclasses of nodeClass match, and null is returned when no node up to the root matches.
     */
    public static @Nullable
    <T extends AbstractTreeNode> T findParentOfType(@NotNull AbstractTreeNode element, @NotNull Class<T> nodeClass) {
        AbstractTreeNode currentElement = element;
        while (currentElement != null) {
            if (nodeClass.isAssignableFrom(currentElement.getClass())) {
                return (T) currentElement;
            }

            currentElement = currentElement.getParent();
        }

        return null;
    }

    private static <T extends AbstractTreeNode> boolean checkElementHierarchyUp(@NotNull AbstractTreeNode element, @NotNull Class<T> nodeClass, @NotNull Predicate<T> elementChecker) {
        AbstractTreeNode currentElement = element;
        while (currentElement != null) {
            // The cast is unchecked but only reached after isInstance confirms the node's class.
            if (nodeClass.isInstance(currentElement) && elementChecker.test((T) currentElement)) {
                return true;
            }

            currentElement = currentElement.getParent();
        }

        return false;
    }

    private static <Node extends AbstractTreeNode, Value>
    boolean checkElementHierarchyUpBy(@NotNull AbstractTreeNode element,
                                      @NotNull Class<Node> nodeClass,
                                      @NotNull Function<Node, Value> predicate,
                                      @Nullable Value expectedValue) {
        AbstractTreeNode currentElement = element;
        while (currentElement != null) {
            // Same walk as checkElementHierarchyUp, but the node's derived value is compared with
            // Objects.equals, so null expected values match null results.
            if (nodeClass.isInstance(currentElement)
                    && Objects.equals(predicate.apply((Node) currentElement), expectedValue)) {
                return true;
            }

            currentElement = currentElement.getParent();
        }

        return false;
    }

    /**
     * Non-empty presentation texts are gathered from all events and the first event that has a
     * project supplies it; when no event has a project no notification is shown.
     */
    public static void showDumbModeWarning(AnActionEvent @NotNull ... events) {
        Project project = null;
        List<String> actionNames = new ArrayList<>();
        for (AnActionEvent event : events) {
            String text = event.getPresentation().getText();
            if (!StringUtil.isEmpty(text)) {
                actionNames.add(text);
            }
            Project eventProject = event.getProject();
            if (eventProject != null && project == null) {
                project = eventProject;
            }
        }
        if (project == null) {
            return;
        }
        CubaNotificationsManager.showNotification(getActionUnavailableMessage(actionNames), project);
    }

    @NotNull
    private static @NlsContexts.PopupContent String getActionUnavailableMessage(@NotNull List<String> actionNames) {
        // Wording follows the count: no names gives a generic singular message, one name is
        // quoted, and several use the plural form followed by the names, for example actions A and
        // B give the message then ": A, B".
        if (actionNames.isEmpty()) {
            return ActionUtil.getUnavailableMessage("This action", false);
        } else if (actionNames.size() == 1) {
            return ActionUtil.getUnavailableMessage("'%s'".formatted(actionNames.get(0)), false);
        } else {
            return ActionUtil.getUnavailableMessage("None of the following actions", true) +
                    ": " + StringUtil.join(actionNames, ", ");
        }
    }
}
