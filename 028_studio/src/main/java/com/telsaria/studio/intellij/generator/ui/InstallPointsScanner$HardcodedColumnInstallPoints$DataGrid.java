package com.telsaria.studio.intellij.generator.ui;
