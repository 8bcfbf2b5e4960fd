package com.telsaria.studio.intellij.welcome;
