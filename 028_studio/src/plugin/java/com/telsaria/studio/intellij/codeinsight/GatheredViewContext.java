/*
 * Answers whether one view XML root tag comes before another in the project's file chain for
 * views. The chain is gathered from FileChainService on first use and reused after that.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.metadata.context.FileChainContext;
import com.telsaria.studio.backend.metadata.context.FileChainService;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

public class GatheredViewContext {
    private final FileChainService fileChainService;
    private FileChainContext viewFileRelations;

    public GatheredViewContext(Project project) {
        // The service is looked up once per project when the instance is built.
        this.fileChainService = FileChainService.getInstance(project);
    }

    private FileChainContext getViewFileRelations() {
        // Null means the chain has not been gathered yet; later calls on the same instance reuse
        // the first result.
        if(viewFileRelations == null) {
            viewFileRelations = fileChainService.gatherChainContext(CubaViews.KIND);
        }
        return viewFileRelations;
    }

    public boolean isBeforeInChain(XmlTag field1RootTag, XmlTag field2RootTag) {
        return getViewFileRelations().isBeforeInChain(field1RootTag, field2RootTag);
    }
}
