package com.telsaria.studio.intellij.action.themes;
