/*
 * Represents one install point of a component and connects it to a controller method annotated
 * with Install whose subject and to attributes match that point. The row is named after the
 * point's subject. findHandledMethod scans the controller's methods for the match.
 * createHandlerMethod first makes sure the component has an id, then opens the controller editor
 * and passes the point to JavaGenerateInstallDelegateHandler. setValue ignores values, so edits
 * take effect only through createHandlerMethodOrNavigate.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.action.install.JavaGenerateInstallDelegateHandler;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdInstallItem extends SdHandlerItem {

    private InstallPoint installPoint;

    public SdInstallItem(Project project, @NotNull PsiClass controllerClass, Component component,
                         InstallPoint installPoint) {
        super(project, controllerClass, component);
        this.installPoint = installPoint;
    }

    @NotNull
    @Override
    public String getName() {
        return installPoint.getSubject();
    }

    @Nullable
    @Override
    protected PsiMethod findHandledMethod() {
        PsiClass controllerClass = getControllerClass();

        // getAllMethods also includes inherited methods, so a matching method in a superclass
        // counts as the handler.
        PsiMethod[] allMethods = controllerClass.getAllMethods();
        for (PsiMethod method : allMethods) {
            if (InstalledMethodsUtils.isInstalledMethod(method)) {
                PsiAnnotation annotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");
                if (annotation != null) {
                    String to = CubaAnnotationUtil.getStringAttributeValue(annotation, "to");
                    String subject = CubaAnnotationUtil.getStringAttributeValue(annotation, "subject");
                    // Both attributes must match. An empty subject or id on the point matches an
                    // empty or missing attribute, for example a point with id "" against an
                    // annotation without to.
                    if (trimToNullEquals(installPoint.getSubject(), subject)
                            && trimToNullEquals(installPoint.getComponentId(), to)) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void createHandlerMethod(String name) {
        // Works on a local copy so that a freshly assigned id can be applied to this call alone.
        InstallPoint installPoint = this.installPoint;

        if (this.isComponentRequiresId()) {
            if (StringUtil.isEmpty(this.installPoint.getComponentId())) {
                // If the component is not an XmlTagOwner, generation continues with the point's
                // empty id.
                if (component instanceof XmlTagOwner) {
                    XmlTag tag = ((XmlTagOwner) component).getTag();
                    if (tag != null) {
                        // If no id could be set on the tag, the method returns without generating
                        // anything.
                        boolean set = HandlersUtil.setComponentIdIfEmpty(tag);
                        if (set) {
                            // Copies every property of the point and replaces only the component
                            // id with the id now on the tag.
                            installPoint = new InstallPoint(
                                    this.installPoint.getInstallSiteName(),
                                    this.installPoint.getSubject(),
                                    this.installPoint.getOwnerType(),
                                    this.installPoint.getType(),
                                    this.installPoint.getTarget(),
                                    this.installPoint.isImplicitSubject(),
                                    this.installPoint.isRepeatable(),
                                    tag.getAttributeValue("id")
                            );
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }

        PsiClass controllerClass = getControllerClass();

        Editor editor = getClassEditor(project, controllerClass);
        if (editor == null) {
            return;
        }

        PropertiesComponent properties = PropertiesComponent.getInstance();
        // Reads the IDE-wide setting stored under the injection chooser key and passes it to the
        // generator as createProtected.
        boolean createProtected = properties.isTrueValue("InjectObjectChooser.createProtectedFields");

        JavaGenerateInstallDelegateHandler installGenerator = new JavaGenerateInstallDelegateHandler();
        installGenerator.generate(
                project,
                editor,
                controllerClass,
                Collections.singletonList(installPoint),
                name,
                createProtected,
                true
        );
    }

    private boolean trimToNullEquals(@Nullable String s1, @Nullable String s2) {
        // Treats null and empty as equal: ("", null) gives true, ("a", "a") gives true and ("a",
        // null) gives false.
        return Objects.equals(StringUtil.nullize(s1), StringUtil.nullize(s2));
    }

    @Override
    public void setValue(@Nullable Object value) {
        // nothing
    }
}
