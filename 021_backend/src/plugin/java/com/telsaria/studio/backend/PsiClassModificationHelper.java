/*
 * Adds or removes an interface in a Java class's implements list by editing the PSI tree, matching
 * entries by fully qualified name. The element factory is taken from the project once, in the
 * constructor, and instances are looked up per project through the service manager.
 */
package com.telsaria.studio.backend;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiReferenceList;

import java.util.Objects;

public class PsiClassModificationHelper {
    private PsiElementFactory elementFactory;

    public PsiClassModificationHelper(Project project) {
        elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
    }

    public static PsiClassModificationHelper getInstance(Project project) {
        return ServiceManager.getService(project, PsiClassModificationHelper.class);
    }

    /**
     * Returns false only when the class has no implements list. It returns true even if no entry
     * matched, so true does not mean something was removed. Only the first matching entry is
     * deleted.
     */
    public boolean removeInterface(PsiClass psiClass, String interfaceName) {
        PsiReferenceList implementsList = psiClass.getImplementsList();
        if (implementsList == null) {
            return false;
        }
        PsiJavaCodeReferenceElement[] referenceElements = implementsList.getReferenceElements();
        for (PsiJavaCodeReferenceElement referenceElement : referenceElements) {
            if (Objects.equals(interfaceName, referenceElement.getQualifiedName())) {
                referenceElement.delete();
                break;
            }
        }
        return true;
    }

    /**
     * Returns false when there is no implements list or the name is already listed, so a duplicate
     * is never added. Otherwise it builds a reference resolved in the class's scope and appends
     * it.
     */
    public boolean addInterface(PsiClass psiClass, String interfaceName) {
        PsiReferenceList implementsList = psiClass.getImplementsList();
        if (implementsList == null) {
            return false;
        }
        PsiJavaCodeReferenceElement[] referenceElements = implementsList.getReferenceElements();
        for (PsiJavaCodeReferenceElement referenceElement : referenceElements) {
            if (Objects.equals(interfaceName, referenceElement.getQualifiedName())) {
                return false;
            }
        }
        implementsList.add(elementFactory.createReferenceElementByFQClassName(interfaceName, psiClass.getResolveScope()));
        return true;
    }
}
