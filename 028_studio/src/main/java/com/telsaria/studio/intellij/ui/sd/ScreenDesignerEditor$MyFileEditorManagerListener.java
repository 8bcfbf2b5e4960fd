package com.telsaria.studio.intellij.ui.sd;
