/*
 * Flags duplicate menu items when a menu config XML document is visited. All menu configs merged
 * for the file's module are loaded, and every non-separator item except each config's root is
 * grouped by its item identifier. Any group with more than one item counts as duplicated. Only
 * items whose tags lie in the visited file are highlighted, so a duplicate spread across two files
 * is reported in each file that holds one.
 */
package com.telsaria.studio.intellij.inspection.menu;

import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class DuplicatedMenuItemsInspectionVisitor extends XmlElementVisitor {

    private ProblemsHolder holder;
    private DomManager domManager;
    private SearchHelper searchHelper;
    private MenuConfigLoader menuConfigLoader;

    DuplicatedMenuItemsInspectionVisitor(ProblemsHolder holder) {
        this.holder = holder;
        domManager = DomManager.getDomManager(holder.getProject());
        searchHelper = SearchHelper.getInstance(holder.getProject());
        menuConfigLoader = MenuConfigLoader.getInstance(holder.getProject());
    }

    @Override
    public void visitXmlDocument(XmlDocument document) {
        DomElement rootElement = domManager.getDomElement(document.getRootTag());
        if (!(rootElement instanceof SubMenuConfigItem)) {
            return;
        }
        XmlFile selectedFile = (XmlFile) document.getContainingFile();
        List<XmlFile> mergedConfigsList = getMergedConfigsList(selectedFile);

        // This root is used only to confirm that the visited document forms a menu; the items
        // themselves come from the loaded configs.
        PsiMenuItem root = PsiMenuItem.create((SubMenuConfigItem) rootElement);
        if (root != null) {
            // FactoryMap creates an empty list on the first get of a key, so items can be appended
            // without a presence check.
            Map<String, List<PsiMenuItem>> map = FactoryMap.create(key -> new ArrayList<>());
            for (XmlFile file : mergedConfigsList) {
                MenuConfig config = menuConfigLoader.createConfig(file);
                if (config != null) {
                    PsiMenuItem rootPsi = config.getRoot();
                    if (rootPsi != null) {
                        rootPsi.traverse(o -> {
                            MenuItem menuItem = (MenuItem) o;
                            if (menuItem != rootPsi && !menuItem.isSeparator() && menuItem instanceof PsiMenuItem) {
                                map.get(menuItem.getItemIdentifier()).add((PsiMenuItem) menuItem);
                            }
                            return true;
                        });
                    }
                }
            }
            for (Map.Entry<String, List<PsiMenuItem>> entry : map.entrySet()) {
                if (entry.getValue().size() > 1) {
                    for (PsiMenuItem item : entry.getValue()) {
                        // Items in the other merged files still count toward the group size but
                        // are not highlighted here.
                        if (item.getTag() != null && selectedFile.equals(item.getTag().getContainingFile())) {
                            PsiElement problemElement = getProblemElement(item);
                            holder.registerProblem(problemElement, String.format("Menu already contains menu item %s", item.getItemIdentifier()));
                        }
                    }
                }
            }
        }
    }

    @NotNull
    private List<XmlFile> getMergedConfigsList(XmlFile file) {
        Module module = FileIndexFacade.getInstance(file.getProject()).getModuleForFile(file.getVirtualFile());
        List<XmlFile> configs = new ArrayList<>(searchHelper.findXmlConfigFiles(module, "cuba.menuConfig", true));
        // If the module's merged configs do not include this file, the file is checked alone, so
        // duplicates are looked for only within it.
        if (!configs.contains(file)) {
            configs.clear();
            configs.add(file);
        }
        return configs;
    }

    private PsiElement getProblemElement(PsiMenuItem root) {
        XmlTag tag = root.getTag();
        // Holds here because the caller passes only items whose tag was found in the selected
        // file.
        assert tag != null;
        // The first attribute present in PROBLEM_ATTRIBUTES order is used, e.g. an item with both
        // id and screen highlights id.
        for (String attrName : DuplicatedMenuItemsInspection.PROBLEM_ATTRIBUTES) {
            XmlAttribute attribute = tag.getAttribute(attrName);
            if (attribute != null) {
                return attribute;
            }
        }
        // When none of those attributes is present, the sibling after the tag's first child is
        // highlighted.
        return tag.getFirstChild().getNextSibling();
    }
}
