/*
 * Links a value to either a datasource tag or a data container tag in a screen descriptor,
 * depending on the type, and offers those objects for completion. DATASOURCE picks the datasource
 * lookups of WindowDescriptorService; any other type, null included, picks the data container
 * ones. onlyCollection is passed only to the completion gathering, so resolve ignores it. The
 * reference is soft, so a name that does not resolve is not reported as an error.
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
    private boolean onlyCollection;
    private DataObjectReferenceProvider.DataObjectType type;

    public DataObjectReference(XmlFile descriptorFile, String name, @NotNull PsiElement srcElement,
                               boolean onlyCollection, DataObjectReferenceProvider.DataObjectType type) {
        // The range covers only the value text of the source element.
        super(srcElement, ElementManipulators.getValueTextRange(srcElement));

        this.descriptorFile = descriptorFile;
        this.name = name;
        this.onlyCollection = onlyCollection;
        this.type = type;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (StringUtils.isEmpty(name)) {
            return null;
        }

        WindowDescriptorService service = WindowDescriptorService.getInstance(descriptorFile.getProject());
        XmlTag tag;
        // Only DATASOURCE searches datasources; every other type value searches data containers.
        if (type == DataObjectReferenceProvider.DataObjectType.DATASOURCE) {
            tag = service.findDatasource(descriptorFile, name);
        } else {
            tag = service.findDataContainer(descriptorFile, name);
        }
        // A null tag means no datasource or container with that name exists in this descriptor
        // file.
        if (tag == null)
            return null;

        return tag;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        WindowDescriptorService service = WindowDescriptorService.getInstance(descriptorFile.getProject());

        List<InjectableObject> injectables;
        if (type == DataObjectReferenceProvider.DataObjectType.DATASOURCE) {
            // onlyCollection is handed to the service, which applies it when gathering the
            // candidates.
            injectables = service.gatherDatasources(descriptorFile, onlyCollection);
        } else {
            injectables = service.gatherDataContainers(descriptorFile, onlyCollection);
        }

        // One lookup element per gathered object, built from its path and short class name.
        Object[] vars = new LookupElement[injectables.size()];
        for (int i = 0; i < injectables.size(); i++) {
            InjectableObject injectable = injectables.get(i);
            vars[i] = CubaLookupElements.element(injectable.getPath(), injectable.getShortClassName());
        }

        return vars;
    }

    @Override
    public boolean isSoft() {
        // As a soft reference, an unresolved name is left unhighlighted.
        return true;
    }

}
