package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;
