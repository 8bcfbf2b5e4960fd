// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertiesFileImpl (Properties
// plug-in, not in kotlin-compiler): the PSI of a .properties file of the host's Properties language
// (PropertiesParserDefinition). Its properties are those of its properties list, in file order; a
// property added goes on a line of its own, written "key=value" with the value escaped.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.lang.properties.PropertiesLanguage;
import com.intellij.lang.properties.psi.PropertiesElementFactory;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.PropertiesList;
import com.intellij.lang.properties.psi.Property;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PropertiesFileImpl extends PsiFileBase implements PropertiesFile {

    public PropertiesFileImpl(FileViewProvider viewProvider) {
        super(viewProvider, PropertiesLanguage.INSTANCE);
    }

    @Override
    public FileType getFileType() {
        return PropertiesFileType.INSTANCE;
    }

    private ASTNode listNode() {
        return findChildByClass(PropertiesList.class).getNode();
    }

    @Override
    public List<IProperty> getProperties() {
        return new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(findChildByClass(PropertiesList.class), Property.class));
    }

    @Override
    public IProperty findPropertyByKey(String key) {
        return getProperties().stream().filter(p -> key.equals(p.getKey())).findFirst().orElse(null);
    }

    @Override
    public List<IProperty> findPropertiesByKey(String key) {
        return getProperties().stream().filter(p -> key.equals(p.getKey())).collect(Collectors.toList());
    }

    /** At the end of the file. */
    @Override
    public PsiElement addProperty(String key, String value) {
        return insert(PropertiesElementFactory.createProperty(getProject(), key, value, '='), null);
    }

    /** After the anchor, or first when the anchor is null. */
    @Override
    public PsiElement addPropertyAfter(IProperty property, IProperty anchor) {
        return insert(property, anchor == null ? listNode().getFirstChildNode() : anchor.getPsiElement().getNode().getTreeNext());
    }

    @Override
    public IProperty addPropertyAfter(String key, String value, IProperty anchor) {
        return (IProperty) addPropertyAfter(PropertiesElementFactory.createProperty(getProject(), key, value, '='), anchor);
    }

    private PsiElement insert(IProperty property, ASTNode before) {
        ASTNode list = listNode();
        ASTNode copy = property.getPsiElement().getNode().copyElement();
        list.addChild(copy, before);
        PsiElement prev = PsiTreeUtil.prevLeaf(copy.getPsi());
        if (prev != null && !prev.getText().endsWith("\n")) {
            list.addChild(ASTFactory.whitespace("\n"), copy);
        }
        PsiElement next = PsiTreeUtil.nextLeaf(copy.getPsi());
        if (next != null && !next.getText().startsWith("\n")) {
            list.addChild(ASTFactory.whitespace("\n"), copy.getTreeNext());
        }
        return copy.getPsi();
    }
}
