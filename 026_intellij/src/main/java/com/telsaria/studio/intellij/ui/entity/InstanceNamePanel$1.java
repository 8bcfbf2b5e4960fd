package com.telsaria.studio.intellij.ui.entity;
