/*
 * Base IntelliJ action that works on one or more selected Java classes. Each update call reads the
 * selected PSI element or element array, stores the classes found and the first class's directory
 * in two fields, and shows and enables the action only for a class or an all-class selection.
 * Running the action hands those stored fields to the subclass's invoke method, then selects each
 * returned element in the IDE view. Because the fields are shared state, running relies on update
 * having filled them for the current selection.
 */
package com.telsaria.studio.intellij.action;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMultipleClassAction extends AnAction {
    /**
     * Directory of the first selected class's file, or null when no class was found; kept until
     * the next update.
     */
    private PsiDirectory directory;
    /**
     * Holds only PsiClass entries in selection order, or null when the selection had no usable
     * element.
     */
    private List<PsiClass> classes;

    @Override
    public void actionPerformed(AnActionEvent e) {
        DataContext context = e.getDataContext();
        IdeView view = LangDataKeys.IDE_VIEW.getData(context);
        // Without an IDE view there is nowhere to show results, so nothing runs and no hint
        // appears.
        if (view == null) {
            return;
        }
        Project project = PlatformDataKeys.PROJECT.getData(context);

        // An empty result array selects nothing.
        PsiElement[] elements = invokeDialog(project);
        for (PsiElement element : elements) {
            view.selectElement(element);
        }
    }

    @NotNull
    protected PsiElement[] invokeDialog(Project project) {
        // A null field means the last update found no class, so an info hint asks the user to pick
        // an entity class or package and no elements are returned.
        if (directory == null || classes == null) {
            Messages.showInfoMessage("Сначала выберите класс сущности или пакет с классами, для которых создать скрипты",
                    "Подсказка");
            return PsiElement.EMPTY_ARRAY;
        }

        return invoke(project, directory, classes);
    }

    /**
     * The class list is non-empty here, because an empty list leaves the directory null and stops
     * at the hint above.
     */
    protected abstract PsiElement[] invoke(Project project, PsiDirectory directory, List<PsiClass> classes);

    @Override
    public void update(AnActionEvent e) {
        super.update(e);
        DataContext dataContext = e.getDataContext();
        PsiElement element = LangDataKeys.PSI_ELEMENT.getData(dataContext);
        PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext);
        // Non-class elements are skipped, so two classes plus a package give a two-class list.
        if (element == null && elements != null) {
            this.classes = new ArrayList();
            PsiElement[] candidates = elements;
            int count = elements.length;

            for (int i = 0; i < count; ++i) {
                PsiElement el = candidates[i];
                if (el instanceof PsiClass) {
                    this.classes.add((PsiClass) el);
                }
            }

            if (this.classes.size() > 0) {
                // Only the first class decides the directory, even if later classes live
                // elsewhere.
                this.directory = this.classes.get(0).getContainingFile().getContainingDirectory();
            } else {
                this.directory = null;
            }
        } else if (element instanceof PsiClass) {
            this.classes = new ArrayList();
            PsiClass psiClass = (PsiClass) element;
            this.classes.add(psiClass);
            this.directory = psiClass.getContainingFile().getContainingDirectory();
        } else {
            // Clearing both fields keeps a previous selection from being used by the next run.
            this.directory = null;
            this.classes = null;
        }

        Presentation presentation = e.getPresentation();
        // Availability is checked from the data context again rather than from the fields just
        // set.
        boolean available = isAvailable(dataContext);
        presentation.setVisible(available);
        presentation.setEnabled(available);
    }

    protected boolean isAvailable(DataContext dataContext) {
        PsiElement element = LangDataKeys.PSI_ELEMENT.getData(dataContext);
        if (element != null && element instanceof PsiClass) {
            return true;
        } else {
            PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext);
            if (elements == null) {
                return false;
            } else {
                PsiElement[] candidates = elements;
                int count = elements.length;

                for (int i = 0; i < count; ++i) {
                    PsiElement el = candidates[i];
                    // A single non-class element hides the action for the whole selection, while
                    // an empty array passes the loop and counts as available.
                    if (!(el instanceof PsiClass)) {
                        return false;
                    }
                }

                return true;
            }
        }
    }


    public AbstractMultipleClassAction() {
    }

    public AbstractMultipleClassAction(@Nullable String text, @Nullable String description, Icon icon) {
        super(text, description, icon);
    }

    /**
     * Takes the text starting four characters past "src" and turns slashes into dots, e.g.
     * "/p/src/com/a" gives "com.a"; a null or empty path gives an empty string.
     */
    private String extractPackageName(String directoryPath) {
        return directoryPath != null && !"".equals(directoryPath) && directoryPath.indexOf("src") + 4 <= directoryPath.length() ?
                directoryPath.substring(directoryPath.indexOf("src") + 4).replaceAll("/", "\\.") : "";
    }
}
