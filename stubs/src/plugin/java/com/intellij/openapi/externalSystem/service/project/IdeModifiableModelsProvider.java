// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
// (not in kotlin-compiler): the IDE project's models an import may change, here a module's facets.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;

public interface IdeModifiableModelsProvider extends IdeModelsProvider {
    @NotNull
    ModifiableFacetModel getModifiableFacetModel(Module module);
}
