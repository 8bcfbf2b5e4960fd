/*
 * Quick fix that adds a property element to the view nested inside a data container tag, for one
 * attribute path of an entity. applyFix re-resolves the container through a smart pointer, takes
 * its first "view" child and looks up the attribute by path. It then builds the property tag text
 * and appends the tag inside a write command. If the container, the view or the attribute cannot
 * be found, it returns silently and changes nothing.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CreateInlineViewPropertyFix implements LocalQuickFix {

    private EntityPsi attrViewEntity;
    private String path;
    /**
     * Kept as a smart pointer so the tag can be found again after the file is reparsed; getElement
     * returns null once the tag no longer exists.
     */
    private SmartPsiElementPointer<XmlTag> dataContainerPointer;

    public CreateInlineViewPropertyFix(EntityPsi attrViewEntity, String path,
                                       SmartPsiElementPointer<XmlTag> dataContainerPointer) {
        this.attrViewEntity = attrViewEntity;
        this.path = path;
        this.dataContainerPointer = dataContainerPointer;
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.createInlineViewPropertyFix.title");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        XmlTag dataContainerTag = dataContainerPointer.getElement();
        if (dataContainerTag == null) {
            return;
        }

        // Only the first view child receives the property, and a container without one is left
        // unchanged.
        XmlTag viewTag = dataContainerTag.findFirstSubTag("view");
        if (viewTag == null) {
            return;
        }

        EntityAttribute attribute = attrViewEntity.getAttributeEx(path);
        if (attribute == null) {
            return;
        }

        XmlElementFactory elementFactory = XmlElementFactory.getInstance(project);
        // The PSI edit runs inside a write command so it holds the write lock and can be undone.
        WriteCommandAction.writeCommandAction(project).run(() -> {
            // For example, a path "customer" naming a class-typed attribute gives <property
            // name="customer" view="_minimal"/>, while a plain attribute "amount" gives <property
            // name="amount"/>.
            String tagText = "<property name=\"" + path + "\"";
            if (attribute.isClass()) {
                tagText += " view=\"_minimal\"";
            }
            tagText += "/>";

            XmlTag propertyTag = elementFactory.createTagFromText(tagText);

            // Passing false appends the property after the existing children rather than placing
            // it first.
            viewTag.addSubTag(propertyTag, false);
        });
    }
}
