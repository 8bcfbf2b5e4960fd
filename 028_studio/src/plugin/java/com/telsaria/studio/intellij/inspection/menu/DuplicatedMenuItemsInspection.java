/*
 * Inspection that flags menu items appearing more than once across the menu configs merged for a
 * module. For each XML document whose root maps to a SubMenuConfigItem, the visitor collects the
 * config files to merge and walks each config's item tree. It groups non-separator items by
 * identifier and reports every copy of a duplicate that is declared in the inspected file.
 * getProblemElement chooses which attribute or token to highlight.
 */
package com.telsaria.studio.intellij.inspection.menu;

import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DuplicatedMenuItemsInspection extends LocalInspectionTool {
    /**
     * The attributes are checked in this order when choosing what to highlight, and the first one
     * present on the item's tag wins.
     */
    static final List<String> PROBLEM_ATTRIBUTES = Arrays.asList("id", "screen", "bean", "beanMethod", "class");

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new Visitor(holder);
    }

    /**
     * A new visitor is built on each buildVisitor call; the DOM manager, search helper and config
     * loader all come from the holder's project.
     */
    class Visitor extends XmlElementVisitor {
        private ProblemsHolder holder;
        private DomManager domManager;
        private SearchHelper searchHelper;
        private MenuConfigLoader menuConfigLoader;

        Visitor(ProblemsHolder holder) {
            this.holder = holder;
            domManager = DomManager.getDomManager(holder.getProject());
            searchHelper = SearchHelper.getInstance(holder.getProject());
            menuConfigLoader = MenuConfigLoader.getInstance(holder.getProject());
        }

        @Override
        public void visitXmlDocument(XmlDocument document) {
            DomElement rootElement = domManager.getDomElement(document.getRootTag());
            // Only documents whose root tag maps to a SubMenuConfigItem are inspected; any other
            // XML file yields no problems.
            if (!(rootElement instanceof SubMenuConfigItem)) {
                return;
            }

            XmlFile file = (XmlFile) document.getContainingFile();

            List<XmlFile> files = getMergedConfigsList(file);

            // root is only null-checked, as a test that the current file yields a menu tree; the
            // grouped items come from the configs loaded below.
            PsiMenuItem root = PsiMenuItem.create((SubMenuConfigItem) rootElement);

            if (root != null) {
                // FactoryMap creates an empty list the first time an identifier is looked up, so
                // the traversal can append without checking for the key.
                final Map<String, List<PsiMenuItem>> identifiersMap = FactoryMap.create(key -> new ArrayList<>());

                for (XmlFile xmlFile : files) {
                    MenuConfig menuConfig = menuConfigLoader.createConfig(xmlFile);
                    if (menuConfig != null) {
                        // Each file is loaded on its own, and files that give no config or no root
                        // are skipped.
                        PsiMenuItem configRoot = menuConfig.getRoot() != null ? PsiMenuItem.create(menuConfig.getRoot().getConfigItem()) : null;
                        if (configRoot != null) {
                            configRoot.traverse(item -> {
                                // The tree's own root and separators are left out; two items with
                                // the same identifier, in one file or in two merged files, give a
                                // list of size 2.
                                if (item != configRoot && !item.isSeparator() && item instanceof PsiMenuItem)
                                    identifiersMap.get(item.getItemIdentifier()).add((PsiMenuItem) item);
                                return true;
                            });
                        }
                    }
                }

                for (Map.Entry<String, List<PsiMenuItem>> entry : identifiersMap.entrySet()) {
                    // A list with more than one item marks a duplicate, and each copy in the
                    // current file is reported, so two copies in this file give two problems.
                    if (entry.getValue().size() > 1) {

                        for (PsiMenuItem menuItem : entry.getValue()) {
                            //report only items declared in the current file
                            if (menuItem.getTag() != null && file.equals(menuItem.getTag().getContainingFile())) {
                                PsiElement element = getProblemElement(menuItem);
                                holder.registerProblem(element,
                                        String.format("Menu already contains menu item %s", menuItem.getItemIdentifier()));
                            }
                        }

                    }
                }
            }
        }

        @NotNull
        private List<XmlFile> getMergedConfigsList(XmlFile file) {
            // Collects the menu config files that the search helper finds for the module that owns
            // the file.
            Module module = FileIndexFacade.getInstance(file.getProject()).getModuleForFile(file.getVirtualFile());
            List<XmlFile> files = new ArrayList<>(searchHelper.findXmlConfigFiles(module, "cuba.menuConfig", true));

            // If the inspected file is not among the module's menu configs, only that file is
            // checked, so duplicates are sought within it alone.
            if (!files.contains(file)) {
                files.clear();
                files.add(file);
            }
            return files;
        }

        private PsiElement getProblemElement(PsiMenuItem menuItem) {
            XmlTag tag = menuItem.getTag();
            assert tag != null;
            // The tag is non-null here because the caller only passes items whose tag was checked.
            for (String attributeName : DuplicatedMenuItemsInspection.PROBLEM_ATTRIBUTES) {
                XmlAttribute attribute = tag.getAttribute(attributeName);
                if (attribute != null) {
                    return attribute;
                }
            }
            // With none of the listed attributes present, the highlight falls on the tag's second
            // child, which for a tag such as <item> is its name token.
            return tag.getFirstChild().getNextSibling();
        }

    }
}
