/*
 * Wraps an explicit Path as one InstallationPathResult variant.
 */
package com.telsaria.studio.intellij.ui.appcomponents

import java.nio.file.Path

class CustomPath(val path: Path) : InstallationPathResult()
