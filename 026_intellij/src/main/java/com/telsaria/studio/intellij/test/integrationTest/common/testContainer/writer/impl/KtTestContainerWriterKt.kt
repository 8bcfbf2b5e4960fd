package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.impl
