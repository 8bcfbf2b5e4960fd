/*
 * A table row for one install point of the selected component, named by the install subject. It
 * finds an existing controller method with an Install annotation whose subject and "to" values
 * match the point. On request it creates that method: first it gives the component, or its loader
 * sub-tag, an id when one is required, then it either adapts an existing method through the
 * matching generator or generates a new one in the controller's editor.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.intellij.action.handler.GenerateHandlerActionHandler;
import com.telsaria.studio.intellij.action.handler.HandlerGenerator;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.Target;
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

    public SdInstallItem(Project project, @NotNull PsiClass controllerClass, Component component, InstallPoint installPoint) {
        super(project, controllerClass, component);

        this.installPoint = installPoint;
    }

    @Override
    @NotNull
    public String getName() {
        return installPoint.getSubject();
    }

    /**
     * Scans the controller's methods, including inherited ones, and returns the first one whose
     * annotation matches on both subject and component id. An empty attribute and a missing one
     * count as equal, so a point with a null subject matches an annotation with subject "".
     */
    @Override
    @Nullable
    protected PsiMethod findHandledMethod() {
        for (PsiMethod method : getControllerClass().getAllMethods()) {
            if (InstalledMethodsUtils.isInstalledMethod(method)) {
                PsiAnnotation installAnnotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Install");

                if (installAnnotation != null) {
                    String annotationTo = CubaAnnotationUtil.getStringAttributeValue(installAnnotation, "to");
                    String annotationSubject = CubaAnnotationUtil.getStringAttributeValue(installAnnotation, "subject");

                    boolean subjectEquals = trimToNullEquals(installPoint.getSubject(), annotationSubject);
                    boolean toEquals = trimToNullEquals(installPoint.getComponentId(), annotationTo);

                    if (subjectEquals && toEquals) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void createHandlerMethod(String methodName) {
        // The field is copied into a local so that the rebuilt point with its new id never
        // replaces the stored one.
        InstallPoint installPoint = this.installPoint;
        XmlTag tag = null;
        if (component instanceof XmlTagOwner) {
            tag = ((XmlTagOwner) component).getWritableTag();
        }

        // Data-loader install points live on the nested loader tag; if that tag is missing, tag
        // becomes null and the id branch below gives up.
        if (tag != null && this.installPoint.getTarget() == Target.DATA_LOADER) {
            tag = tag.findFirstSubTag("loader");
        }

        if (isComponentRequiresId()) {
            // Creation is abandoned when there is no writable tag or when the id can't be set.
            if (tag == null || !HandlersUtil.setComponentIdIfEmpty(tag)) {
                return;
            }
            // Every field is copied unchanged except the component id, which is read from the tag
            // now that it has an id.
            installPoint = new InstallPoint(
                    this.installPoint.getInstallSiteName(),
                    this.installPoint.getSubject(),
                    this.installPoint.getOwnerType(),
                    this.installPoint.getType(),
                    this.installPoint.getTarget(),
                    this.installPoint.isImplicitSubject(),
                    this.installPoint.isRepeatable(),
                    getComponentId(tag));
        }

        Editor classEditor = getClassEditor(project, getControllerClass());
        if (classEditor == null) {
            return;
        }

        // IDE-wide option read from PropertiesComponent and passed unchanged to the generator.
        boolean createProtected = PropertiesComponent.getInstance().isTrueValue("InjectObjectChooser.createProtectedFields");

        // If the chosen generator can reuse an existing method under this name, nothing new is
        // generated.
        if (HandlerGenerator.getAcceptableGenerator(getControllerClass(), installPoint).adaptExistingMethod(installPoint, getControllerClass(), methodName)) {
            return;
        }

        GenerateHandlerActionHandler handler = GenerateHandlerActionHandler.getInstance(getControllerClass());
        if (handler != null) {
            handler.generate(project, classEditor, getControllerClass(), Collections.singletonList(installPoint),
                    methodName, createProtected, true);
        }
    }

    /**
     * A column inside a "columns" tag gets the id of the tag above "columns" joined with its own
     * id, for example "ordersTable" and "amount" give "ordersTable.amount". Every other tag falls
     * back to the component path.
     */
    private String getComponentId(XmlTag tag) {
        if (tag.getName().equals("column")) {
            XmlTag columnsTag = tag.getParentTag();
            while (columnsTag != null && !columnsTag.getName().equals("columns")) {
                columnsTag = columnsTag.getParentTag();
            }

            if (columnsTag != null) {
                XmlTag dataGridTag = columnsTag.getParentTag();

                if (dataGridTag != null) {
                    return dataGridTag.getAttributeValue("id") + "." + tag.getAttributeValue("id");
                }
            }
        }

        return HandlersUtil.getComponentPath(tag);
    }

    @Override
    public void setValue(@Nullable Object value) {
        //not implemented
    }

    /**
     * nullize turns an empty string into null, so "" and null compare equal, while a blank " "
     * still differs from null.
     */
    private boolean trimToNullEquals(@Nullable String str1, @Nullable String str2) {
        str1 = StringUtil.nullize(str1);
        str2 = StringUtil.nullize(str2);
        return Objects.equals(str1, str2);
    }
}
