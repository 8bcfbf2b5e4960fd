/*
 * Answers menu lookups in two ways, both inside a read action: findById scans the menu config XML
 * files of the web module's main module, while processMenuItems walks every file listed in
 * MenuIndex for the given scope. Both end in processMenuFile, which walks the tag tree depth first
 * and wraps each menu, item and separator tag in a MenuItem. The caller's processor controls the
 * walk: a false result stops it at once, and the stop is passed up through every level.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.metadata.menu.CubaMenus;
import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * @see MenuSearch
 */
public class MenuSearchImpl extends MenuSearch {

    private final Project project;

    private final FileBasedIndex fileBasedIndex;

    public MenuSearchImpl(Project project, FileBasedIndex fileBasedIndex) {
        this.project = project;
        this.fileBasedIndex = fileBasedIndex;
    }

    @Override
    public void findById(String menuId, Processor<MenuItem> processor) {
        // A null or empty id does nothing and never calls the processor.
        if (StringUtils.isNotEmpty(menuId)) {
            // Reading PSI and XML tags requires a read action.
            // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
            ApplicationManager.getApplication().runReadAction(() -> doFindMenuItems(menuId, processor));
        }
    }

    @Override
    public void processMenuItems(GlobalSearchScope scope, Processor<MenuItem> processor) {
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ApplicationManager.getApplication().runReadAction(() -> doProcessMenuItems(scope, processor));
    }

    void doFindMenuItems(String menuId, Processor<MenuItem> processor) {
        // An item matches on its own id or on its screen attribute, so findById("orders-browse")
        // finds an item whose screen is orders-browse even if its id differs.
        final Processor<MenuItem> visitor = mi -> {
            if (menuId.equals(mi.id)
                    || menuId.equals(mi.tag.getAttributeValue("screen"))) {
                return processor.process(mi);
            }
            return true;
        };

        // Files come from the "cuba.menuConfig" property of the main module of CubaModule.WEB, not
        // from MenuIndex.
        final List<XmlFile> xmlFiles = SearchHelper.getInstance(project)
                .findXmlConfigFiles(CubaModule.WEB.getMain(project), "cuba.menuConfig",
                        true);
        for (XmlFile f : xmlFiles) {
            if (!f.isValid())
                continue;

            // Invalid and non-menu files are skipped; the method returns early only when
            // processMenuFile reports that the processor asked to stop.
            if (!CubaMenus.isMenuFile(f)
                    || processMenuFile(f, visitor)) {
                continue;
            }
            return;
        }
    }

    void doProcessMenuItems(GlobalSearchScope scope, Processor<MenuItem> processor) {
        final PsiManager psiManager = PsiManager.getInstance(project);

        // An anonymous class holds visitedUrls because a file is listed once for each key it
        // contains; a file with ids a and b is returned for key a and again for key b, and the
        // second visit is skipped.
        final Processor<VirtualFile> visitor = new Processor<VirtualFile>() {

            private Set<String> visitedUrls = new HashSet<>();

            @Override
            public boolean process(VirtualFile f) {
                if (!f.isValid())
                    return true;
                if (!visitedUrls.add(f.getUrl()))
                    return true;

                final PsiFile psiFile = psiManager.findFile(f);
                if (!(psiFile instanceof XmlFile))
                    return true;

                final XmlFile xmlFile = (XmlFile) psiFile;
                if (!CubaMenus.isMenuFile(xmlFile))
                    return true;

                return processMenuFile(xmlFile, processor);
            }
        };

        // getAllKeys is project-wide; the scope filter is applied per key by getContainingFiles.
        final Collection<String> allKeys = fileBasedIndex.getAllKeys(MenuIndex.NAME, project);
        for (String key : allKeys) {
            final Collection<VirtualFile> fs = fileBasedIndex.getContainingFiles(MenuIndex.NAME, key, scope);
            for (VirtualFile f : fs) {
                if (!visitor.process(f)) {
                    return;
                }
            }
        }
    }

    final boolean processMenuFile(XmlFile xmlFile, Processor<MenuItem> processor) {
        final XmlTag rootTag = xmlFile.getRootTag();
        // A file without a root tag, such as an empty one, counts as processed and the search
        // continues.
        if (rootTag == null)
            return true;

        return visitTagChildren(xmlFile, rootTag, processor);
    }

    private boolean visitTagChildren(XmlFile xmlFile,
                                     XmlTag parent,
                                     Processor<MenuItem> processor) {

        // Only menu tags are descended into; item tags and other tags are not, and unknown tags
        // produce no MenuItem.
        for (XmlTag tag : parent.getSubTags()) {
            String tagName = tag.getName();
            String menuId = tag.getAttributeValue("id");
            MenuItem.Type type = null;
            if ("menu".equals(tagName)) {
                type = MenuItem.Type.MENU;
            } else if ("item".equals(tagName)) {
                // Unlike MenuIndex, separators reach the processor here, typed SEPARATOR, and an
                // item without an id gets a null id.
                if ("-".equals(menuId)) {
                    type = MenuItem.Type.SEPARATOR;
                } else
                    type = MenuItem.Type.ITEM;
            }
            if (type != null && !processor.process(new MenuItem(type, menuId, xmlFile, tag)))
                return false;

            // A false from a nested menu is returned at once, so its later siblings and outer
            // levels are not visited.
            if (type == MenuItem.Type.MENU && !visitTagChildren(xmlFile, tag, processor))
                return false;
        }
        return true;
    }
}
