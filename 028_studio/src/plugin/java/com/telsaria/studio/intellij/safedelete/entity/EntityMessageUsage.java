/*
 * Safe-delete usage for a message property tied to a deleted entity: deleting it removes the
 * property and then removes its properties file once no properties remain in it.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;

public class EntityMessageUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {

    EntityMessageUsage(IProperty property, PsiElement declaration) {
        super(property.getPsiElement(), declaration, true);
    }

    @Override
    public void deleteElement() {
        PsiElement property = getElement();
        if(property != null) {
            // The file is taken before the delete because it is needed afterwards to check whether
            // the removed property was its last one.
            PsiFile file = property.getContainingFile();
            property.delete();
            if(file instanceof PropertiesFile) {
                PropertiesFile propertiesFile = (PropertiesFile) file;
                if(propertiesFile.getProperties().isEmpty()) {
                    file.delete();
                }
            }
        }
    }
}
