/*
 * Empty package-private class holding only a no-argument constructor.
 */
package com.telsaria.studio.intellij.ui.pm.moduledependencies;

class ModuleDependenciesTable$1
{

    ModuleDependenciesTable$1()
    {
    }
}
