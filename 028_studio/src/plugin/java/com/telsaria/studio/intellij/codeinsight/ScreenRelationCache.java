package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.metadata.context.FileChainContext;
import com.telsaria.studio.backend.metadata.context.FileChainService;
import com.telsaria.studio.intellij.metadata.screen.CubaScreens;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

/**
 * Gathers the screen config chain context on the first query only and reuses it afterwards; create
 * a new instance to see a freshly gathered chain.
 */
public class ScreenRelationCache {
    private final FileChainService fileChainService;
    private FileChainContext screenFileRelations;

    public ScreenRelationCache(Project project) {
        this.fileChainService = FileChainService.getInstance(project);
    }

    private FileChainContext getScreenFileRelations() {
        if (screenFileRelations == null) {
            screenFileRelations = fileChainService.gatherChainContext(CubaScreens.KIND);
        }
        return screenFileRelations;
    }

    public boolean isBeforeInChain(XmlTag beforeTag, XmlTag afterTag) {
        return getScreenFileRelations().isBeforeInChain(beforeTag, afterTag);
    }
}
