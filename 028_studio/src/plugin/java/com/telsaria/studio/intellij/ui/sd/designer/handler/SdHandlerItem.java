/*
 * Backs a property-table row that links a designer component to a handler method in a screen
 * controller class, and can find that method, create it or open it. getValue shows the handler's
 * name through getHandlerMethod. That method caches the result of the subclass's findHandledMethod
 * behind a smart pointer and searches again whenever the controller file's modification stamp
 * changes. createHandlerMethodOrNavigate handles edits: it compares the requested name with the
 * current handler, strips the Subscribe or Install annotation from a replaced handler, and hands
 * creation to the subclass's createHandlerMethod.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.PsiNavigateUtil;
import com.vaadin.ui.Component;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SdHandlerItem extends PTableItem {

    /**
     * Smart pointers keep the class and method reachable after the file is reparsed, so PSI
     * elements do not have to be held directly.
     */
    protected SmartPsiElementPointer<PsiClass> controllerClassPointer;
    /**
     * The file stamp seen at the last search; -1 also stands for an invalid class or a class
     * without a file.
     */
    protected long controllerModificationStamp = -1L;
    /**
     * While false, the next getHandlerMethod call searches the controller again, whatever the
     * stamp is.
     */
    protected boolean isInitHandlerMethod = false;
    protected SmartPsiElementPointer<PsiMethod> handlerMethodPointer;

    protected Component component;
    protected Project project;

    public SdHandlerItem(Project project, PsiClass controllerClass, Component component) {
        this.project = project;
        this.component = component;
        this.controllerClassPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(controllerClass);
    }

    @NotNull
    protected PsiClass getControllerClass() {
        PsiClass psiClass = controllerClassPointer.getElement();

        // Callers depend on the controller class still existing; this check runs only when
        // assertions are enabled.
        assert psiClass != null;

        return psiClass;
    }

    @Nullable
    public PsiMethod getHandlerMethod() {
        PsiClass psiClass = getControllerClass();
        // This stays -1 when the class is invalid or has no containing file.
        long stamp = -1L;
        if (psiClass.isValid()) {
            PsiFile containingFile = psiClass.getContainingFile();
            if (containingFile != null) {
                stamp = containingFile.getModificationStamp();
            }
        }

        // Example: the first call searches because the flag is false; later, an edit moves the
        // stamp from 5 to 6 and forces a new search. A null result is cached too, so a missing
        // handler is not searched for again until the file changes.
        if (!isInitHandlerMethod ||
                controllerModificationStamp != stamp) {
            PsiMethod handlerMethod = findHandledMethod();
            this.handlerMethodPointer = handlerMethod != null ?
                    SmartPointerManager.getInstance(project).createSmartPsiElementPointer(handlerMethod) : null;
            this.isInitHandlerMethod = true;
            this.controllerModificationStamp = stamp;
        }

        // The pointer can still yield null if the method was deleted after the search.
        return handlerMethodPointer == null ? null : handlerMethodPointer.getElement();
    }

    @Nullable
    @Override
    public Object getValue() {
        PsiMethod method = getHandlerMethod();
        return method == null ? null : method.getName();
    }

    @Nullable
    protected abstract PsiMethod findHandledMethod();

    @Override
    public boolean isEditable(int col) {
        // Only the column with index 1 accepts edits.
        return col == 1;
    }

    /**
     * There are four cases: with no handler, one is created under the given name; with an empty
     * name, the existing handler loses its annotation and is opened; with a different name, the
     * old one is detached and a new one is created; with the same name, the handler is opened.
     */
    public void createHandlerMethodOrNavigate(@Nullable String name) {
        PsiMethod handlerMethod = getHandlerMethod();
        if (handlerMethod == null) {
            createHandlerMethod(name);
        } else if (StringUtil.isEmpty(name)) {
            removeHandlerAnnotation(handlerMethod);
            PsiNavigateUtil.navigate(handlerMethod);
        } else {
            boolean equals = Objects.equals(name, handlerMethod.getName());
            if (!equals) {
                removeHandlerAnnotation(handlerMethod);
                createHandlerMethod(name);

                //re-init handlerMethod
                isInitHandlerMethod = false;
            } else {
                PsiNavigateUtil.navigate(handlerMethod);
            }
        }
    }

    private void removeHandlerAnnotation(PsiMethod handlerMethod) {
        // This returns whichever of the two annotations the method carries; the method itself
        // stays in the class.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(
                handlerMethod,
                "com.telsaria.cuba.gui.screen.Subscribe",
                "com.telsaria.cuba.gui.screen.Install"
        );

        if (annotation != null) {
            // The deletion must run inside a write command because it modifies PSI.
            WriteCommandAction.runWriteCommandAction(project, annotation::delete);
        }
    }

    protected abstract void createHandlerMethod(String name);

    @Nullable
    protected Editor getClassEditor(@NotNull Project project, PsiClass location) {
        // Opens the controller's file and focuses its editor. The result is null when no text
        // editor can be opened, and the generators then do nothing.
        return FileEditorManager.getInstance(project).openTextEditor(
                new OpenFileDescriptor(project, location.getContainingFile().getVirtualFile()),
                true
        );
    }

    protected boolean isComponentRequiresId() {
        // Root windows and Data components can take handlers without an id; every other component
        // needs one before a handler can target it.
        return !(component instanceof RootWindow
                || component instanceof Data);
    }
}
