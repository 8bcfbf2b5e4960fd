/*
 * Quick fix for an attribute value in a screen or fragment descriptor that names a data container.
 * It asks the user for an entity through a dialog, then adds a container with that id under the
 * descriptor's data section. applyFix validates the element and the file, shows the dialog outside
 * any write action, and picks a collection or instance container from the owning attribute. It
 * then makes every XML edit in one undoable write command. For JPA entities, a collection
 * container also gets a loader with a unique id and a select query.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.data.DcCreationDialog;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.DataLoaderNameGenerator;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateDataContainerFix implements LocalQuickFix {

    /**
     * Suffixes that convertDcToDlName swaps to turn a container id into a loader id.
     */
    private static final String DC = "Dc";
    private static final String DL = "Dl";
    /**
     * A component class that declares or inherits a method with this name gets a collection
     * container.
     */
    private static final String METHOD_NAME = "setItems";

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.createDataContainer");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @NotNull
    private String getDcType(XmlAttribute problemAttribute, Project project) {
        if (problemAttribute.getName().equals("optionsContainer")) {
            return "collection";
        } else {
            XmlTag parent = problemAttribute.getParent();
            String className = Objects.requireNonNull(ComponentLibrary.getInstance(project).getComponentClass(parent.getName()));
            PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(className,
                    GlobalSearchScope.allScope(project));
            return Objects.requireNonNull(psiClass).findMethodsByName(METHOD_NAME, true).length > 0 ? "collection" : "instance";
        }
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        PsiElement problemElement = problemDescriptor.getPsiElement();

        if (!(problemElement instanceof XmlAttributeValue)) {
            return;
        }

        final XmlFile xmlFile = (XmlFile) problemElement.getContainingFile();
        // Null unless the file is a window descriptor whose root tag is window or fragment, and a
        // null ends the fix.
        final XmlDocument document = getChildDocument(xmlFile);
        if (document == null) return;

        final String name = ((XmlAttributeValue) problemElement).getValue();
        if (StringUtils.isBlank(name)) return;

        DcCreationDialog dcCreationDialog = new DcCreationDialog(project, xmlFile.getContainingDirectory(), xmlFile);

        String entityClass = dcCreationDialog.loadData().showAndGetResult();
        // A blank result from the dialog ends the fix before anything is written.
        if (StringUtils.isBlank(entityClass)) return;

        PsiClass entity = MetadataUtil.getPsiClass(entityClass, project);
        if (entity == null) return;

        // The value's parent is the attribute itself, and its name and owning tag choose the
        // container kind.
        final String dcType = getDcType((XmlAttribute) problemElement.getParent(), project);

        WriteCommandAction.writeCommandAction(project)
                .withName(CubaResourceBundle.message("cuba.fixes.createDataContainer")).run(() -> {
            XmlTag dataTag = getDataXmlTag(document, xmlFile, project);

            //add dc to data tag
            XmlTag dcTag = CubaXmlUtil.addSubTag(dataTag, dcType);
            // The container takes the id the XML already refers to, so that reference resolves
            // after the fix.
            CubaXmlUtil.setAttribute(dcTag, "id", name, true);
            CubaXmlUtil.setAttribute(dcTag, "class", entity.getQualifiedName(), false);
            CubaXmlUtil.setAttribute(dcTag, "view", "_local", false);

            if (dcType.equals("collection")) {
                // Only classes annotated with javax.persistence.Entity get a loader. Other classes
                // get a bare collection container.
                if (MetadataUtil.hasAnnotation(entity, "javax.persistence.Entity")) {
                    XmlTag loaderTag = CubaXmlUtil.addSubTag(dcTag, "loader");
                    CubaXmlUtil.setAttribute(loaderTag, "id", convertDcToDlName(name, dataTag), true);

                    XmlTag queryTag = CubaXmlUtil.addSubTag(loaderTag, "query");
                    // For example, an entity whose name is Order yields the query select e from
                    // Order e, wrapped in CDATA.
                    queryTag.getValue().setEscapedText("<![CDATA[select e from " + EntityPsi.getInstance(entity).getName() + " e]]>");
                }
            }
        });
    }

    @NotNull
    private XmlTag getDataXmlTag(XmlDocument document, XmlFile xmlFile, Project project) {
        XmlTag rootTag = document.getRootTag();
        XmlTag dataTag = Objects.requireNonNull(rootTag).findFirstSubTag("data");

        if (dataTag == null) {
            dataTag = rootTag.createChildTag("data", null, null, false);
            dataTag = rootTag.addSubTag(dataTag, true);

            if (isReadData(project, xmlFile))
                CubaXmlUtil.setAttribute(dataTag, "readOnly", Boolean.TRUE.toString(), false);

        }
        return dataTag;
    }

    @NotNull
    private String convertDcToDlName(String dcName, XmlTag data) {
        // For example, "ordersDc" becomes "ordersDl" and "orders" becomes "ordersDl". Only the
        // trailing "Dc" is swapped.
        String dlName = dcName.endsWith(DC) ? dcName.substring(0, dcName.length() - DC.length()) + DL : dcName + DL;
        DataLoaderNameGenerator nameGenerator = new DataLoaderNameGenerator(dlName);
        // The recursive finder visits every descendant of the data tag before a unique loader name
        // is generated from dlName.
        data.acceptChildren(nameGenerator.createNameXmlRecursiveFinder());
        return nameGenerator.generateUniqueLoaderName();
    }

    @Nullable
    private XmlDocument getChildDocument(@Nullable PsiFile file) {
        if (file != null && CubaWindows.isWindowDescriptor(file)) {
            XmlFile xmlFile = (XmlFile) file;
            XmlTag rootTag = xmlFile.getRootTag();
            if (rootTag != null && ("window".equals(rootTag.getName()) || "fragment".equals(rootTag.getName()))) {
                return xmlFile.getDocument();
            }
        }

        return null;
    }

    private boolean isReadData(@NotNull Project project, @NotNull XmlFile file) {
        return WindowDescriptorService.getInstance(project).getAllControllers(file).stream()
                .anyMatch(pc -> MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.screen.StandardLookup", true));
    }
}
