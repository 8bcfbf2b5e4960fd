/*
 * Turns a walk over virtual files into a walk over menu items. Each file is checked and looked up
 * through the PsiManager. If it is an XML menu file, it is handed to
 * MenuSearchImpl.processMenuFile together with the item processor.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.intellij.metadata.menu.CubaMenus;
import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Processor;

import java.util.HashSet;
import java.util.Set;

class MenuFileProcessor implements Processor<VirtualFile> {
    final PsiManager psiManager;
    final Processor<MenuItem> processor;
    /**
     * Holds the URLs this instance has already seen, so a file supplied twice is processed only
     * once.
     */
    private Set<String> visitedUrls;
    final MenuSearchImpl menuSearch;

    MenuFileProcessor(MenuSearchImpl menuSearchImpl, PsiManager psiManager, Processor<MenuItem> processor) {
        this.menuSearch = menuSearchImpl;
        this.psiManager = psiManager;
        this.processor = processor;
        this.visitedUrls = new HashSet<>();
    }

    public boolean process(VirtualFile file) {
        if (!file.isValid()) {
            return true;
        }
        // Set.add returns false for a repeated URL. Every skipped file returns true so the walk
        // continues.
        if (!this.visitedUrls.add(file.getUrl())) {
            return true;
        }
        PsiFile psiFile = this.psiManager.findFile(file);
        if (!(psiFile instanceof XmlFile)) {
            return true;
        }
        XmlFile xmlFile = (XmlFile) psiFile;
        if (!CubaMenus.isMenuFile(xmlFile)) {
            return true;
        }
        return this.menuSearch.processMenuFile(xmlFile, this.processor);
    }
}
