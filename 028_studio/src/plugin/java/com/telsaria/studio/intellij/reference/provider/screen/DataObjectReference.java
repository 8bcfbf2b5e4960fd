/*
 * Links a name in a screen descriptor to either a datasource or a data container tag in the same
 * file, as chosen by the DataObjectType given at construction. It also offers the matching objects
 * for completion. Both resolve and getVariants branch on that type in the same way and query
 * WindowDescriptorService from the file's project.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataObjectReference extends PsiReferenceBase<PsiElement> {
    private XmlFile descriptorFile;
    private String name;
    /**
     * Chooses which kind of tag is searched: DATASOURCE searches datasources, and any other value
     * searches data containers.
     */
    private DataObjectReferenceProvider.DataObjectType type;

    public DataObjectReference(XmlFile descriptorFile, String name, @NotNull PsiElement srcElement,
                               DataObjectReferenceProvider.DataObjectType type) {
        // ElementManipulators gives the value's text range inside the element, so the reference
        // covers the value without its quotes.
        super(srcElement, ElementManipulators.getValueTextRange(srcElement));
        this.descriptorFile = descriptorFile;
        this.name = name;
        this.type = type;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // An empty or null name resolves to nothing without any lookup.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(descriptorFile.getProject());
        XmlTag xmlTag;
        if (type == DataObjectReferenceProvider.DataObjectType.DATASOURCE) {
            xmlTag = windowDescriptorService.findDatasource(descriptorFile, name);

        } else {
            xmlTag = windowDescriptorService.findDataContainer(descriptorFile, name);
        }
        if (xmlTag == null) {
            return null;
        }

        return xmlTag;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(descriptorFile.getProject());

        List<InjectableObject> dataObjects;
        if (type == DataObjectReferenceProvider.DataObjectType.DATASOURCE) {
            dataObjects = windowDescriptorService.gatherDatasources(descriptorFile, false);
        } else {
            dataObjects = windowDescriptorService.gatherDataContainers(descriptorFile, false);
        }

        // Builds one lookup element per gathered object from its path and short class name,
        // keeping the service's order.
        LookupElement[] results = new LookupElement[dataObjects.size()];
        for (int i = 0; i < dataObjects.size(); i++) {
            InjectableObject injectableObject = dataObjects.get(i);
            results[i] = CubaLookupElements.element(injectableObject.getPath(), injectableObject.getShortClassName());
        }
        return results;
    }

    @Override
    public boolean isSoft() {
        return true;
    }
}
