package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;
