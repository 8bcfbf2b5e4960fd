/*
 * Binds XML files whose root tag is "views" to the Views DOM model, accepting a file only when
 * CubaViews.isViewFile approves it; the module argument is not consulted.
 */
package com.telsaria.studio.backend.dom.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewsXmlFileDescription extends DomFileDescription<Views> {

    public ViewsXmlFileDescription() {
        // The two trailing strings are the namespace URIs the root tag may carry.
        super(Views.class, "views", "http://www.telsaria.com/schema/cuba/view.xsd",
                "http://schemas.telsaria.com/cuba/view.xsd");
    }

    @Override
    public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
        return CubaViews.isViewFile(file);
    }

}
