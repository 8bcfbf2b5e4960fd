/*
 * Links a data loader name in a screen descriptor to the loader tag of the same name in that
 * descriptor file, and offers all of that file's loaders for completion. Both are done through
 * WindowDescriptorService, which is looked up again on each call from the file's project.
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
    /**
     * Descriptor searched for loaders; the source element only supplies the text range the
     * reference covers.
     */
    private XmlFile descriptorFile;
    private String name;

    public DataLoaderReference(XmlFile descriptorFile, String name, @NotNull PsiElement srcElement) {
        // The false soft flag makes this a hard reference, so an unresolved name is reported to
        // the user with the text from getUnresolvedMessagePattern.
        super(srcElement, ElementManipulators.getValueTextRange(srcElement), false);
        this.descriptorFile = descriptorFile;
        this.name = name;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // An empty or null name resolves to nothing without querying the service.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(descriptorFile.getProject());
        XmlTag dataLoaderTag = windowDescriptorService.findDataLoader(descriptorFile, name);

        if (dataLoaderTag == null) {
            return null;
        }

        return dataLoaderTag;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(descriptorFile.getProject());
        List<InjectableObject> dataLoaders = windowDescriptorService.gatherDataLoaders(descriptorFile);

        // One lookup element per gathered loader, built from its path and short class name, in the
        // order the service returns them.
        LookupElement[] results = new LookupElement[dataLoaders.size()];
        for (int i = 0; i < dataLoaders.size(); i++) {
            InjectableObject injectableObject = dataLoaders.get(i);
            results[i] = CubaLookupElements.element(injectableObject.getPath(), injectableObject.getShortClassName());
        }
        return results;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return "Data loader not found";
    }
}
