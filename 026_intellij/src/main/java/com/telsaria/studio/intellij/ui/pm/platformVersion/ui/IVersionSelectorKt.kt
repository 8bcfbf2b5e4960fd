package com.telsaria.studio.intellij.ui.pm.platformVersion.ui
