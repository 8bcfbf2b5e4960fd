// Stand-in for IntelliJ's com.intellij.ide.util.treeView.AbstractTreeNode (not in kotlin-compiler): a tree node that holds its project, value and parent; its children and presentation come from the code's getChildren() and update(). It is Navigatable, as the IDE's node is (a NavigationItem), so a selection handed on as Navigatables still holds the nodes.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;

import java.util.Collection;

public abstract class AbstractTreeNode<T> extends NodeDescriptor<AbstractTreeNode<?>> implements Navigatable {
    protected final Project myProject;
    private T value;
    private AbstractTreeNode<?> parent;
    private final PresentationData templatePresentation = new PresentationData();

    protected AbstractTreeNode(Project project, T value) {
        this.myProject = project;
        this.value = value;
    }

    public abstract Collection<? extends AbstractTreeNode> getChildren();

    protected abstract void update(PresentationData presentation);

    /** The presentation as the code's update() fills it, starting from the template. */
    public PresentationData getPresentation() {
        PresentationData presentation = new PresentationData();
        presentation.setPresentableText(templatePresentation.getPresentableText());
        presentation.setLocationString(templatePresentation.getLocationString());
        presentation.setIcon(templatePresentation.getIcon());
        update(presentation);
        return presentation;
    }

    public PresentationData getTemplatePresentation() {
        return templatePresentation;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Project getProject() {
        return myProject;
    }

    public AbstractTreeNode<?> getParent() {
        return parent;
    }

    public void setParent(AbstractTreeNode<?> parent) {
        this.parent = parent;
    }

    public String getName() {
        return myName;
    }

    public boolean canRepresent(Object element) {
        return value != null && value.equals(element);
    }

    public boolean canNavigate() {
        return false;
    }

    public boolean canNavigateToSource() {
        return false;
    }

    public void navigate(boolean requestFocus) {
    }

    public boolean expandOnDoubleClick() {
        return true;
    }

    public int getWeight() {
        return 0;
    }

    /** Where the node sorts among its siblings by kind; all kinds alike here. */
    public int getTypeSortWeight(boolean sortByType) {
        return 0;
    }
}
