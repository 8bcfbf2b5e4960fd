/*
 * Links a value to a data loader tag in a screen descriptor file and offers the descriptor's
 * loaders for completion. Lookup and listing both go through the WindowDescriptorService of the
 * descriptor file's project. The reference is not soft, so a name that does not resolve is
 * reported with the fixed message from getUnresolvedMessagePattern.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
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

public class DataLoaderReference extends PsiReferenceBase<PsiElement> implements EmptyResolveMessageProvider {

    private XmlFile descriptorFile;
    private String name;

    public DataLoaderReference(XmlFile descriptorFile, String name, @NotNull PsiElement srcElement) {
        // The range covers only the value text, and false makes the reference hard, so an unknown
        // name is reported.
        super(srcElement, ElementManipulators.getValueTextRange(srcElement), false);
        this.descriptorFile = descriptorFile;
        this.name = name;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty name resolves to nothing without asking the service.
        if (StringUtils.isEmpty(name)) {
            return null;
        }

        // The service finds the loader by name within this one descriptor file.
        XmlTag tag = WindowDescriptorService.getInstance(descriptorFile.getProject()).findDataLoader(descriptorFile, name);
        if (tag == null)
            return null;

        return tag;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        WindowDescriptorService service = WindowDescriptorService.getInstance(descriptorFile.getProject());
        List<InjectableObject> injectables = service.gatherDataLoaders(descriptorFile);

        // One lookup element per gathered loader, built from its path and short class name, in the
        // order the service returns them.
        Object[] vars = new LookupElement[injectables.size()];
        for (int i = 0; i < injectables.size(); i++) {
            InjectableObject injectable = injectables.get(i);
            vars[i] = CubaLookupElements.element(injectable.getPath(), injectable.getShortClassName());
        }

        return vars;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return "Data loader not found";
    }
}
