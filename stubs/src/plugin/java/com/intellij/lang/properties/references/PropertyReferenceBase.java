// Stand-in for IntelliJ's com.intellij.lang.properties.references.PropertyReferenceBase (Properties
// plug-in, not in kotlin-compiler): a reference from a text range to the properties of a key in the
// files that the subclass names (getPropertiesFiles).
package com.intellij.lang.properties.references;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.ResolveResult;

import java.util.ArrayList;
import java.util.List;

public abstract class PropertyReferenceBase extends PsiReferenceBase<PsiElement> implements PsiPolyVariantReference {

    protected final String myKey;

    public PropertyReferenceBase(String key, boolean soft, PsiElement element, TextRange range) {
        super(element, range, soft);
        myKey = key;
    }

    /** The files to look the key up in; null for none. */
    protected abstract List<PropertiesFile> getPropertiesFiles();

    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        List<ResolveResult> results = new ArrayList<>();
        List<PropertiesFile> files = getPropertiesFiles();
        if (files != null) {
            for (PropertiesFile file : files) {
                for (IProperty property : file.findPropertiesByKey(myKey)) {
                    PsiElement psi = property.getPsiElement();
                    if (psi != null) {
                        results.add(new PsiElementResolveResult(psi));
                    }
                }
            }
        }
        return results.toArray(ResolveResult.EMPTY_ARRAY);
    }

    @Override
    public PsiElement resolve() {
        ResolveResult[] results = multiResolve(false);
        return results.length == 1 ? results[0].getElement() : null;
    }

    @Override
    public Object[] getVariants() {
        return new Object[0];
    }
}
