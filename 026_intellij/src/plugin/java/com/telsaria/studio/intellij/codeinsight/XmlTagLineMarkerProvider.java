/*
 * Runs the slow line-marker pass over XML one tag at a time. For each XML name token in the batch
 * it finds the enclosing tag and passes that tag once to the subclass hook, which adds markers to
 * the shared result collection.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class XmlTagLineMarkerProvider extends CubaLineMarkerProvider {
  @Override
  protected void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
    // Records the tags already handled in this batch. Several XML_NAME tokens can lead to the same
    // tag, such as the name in its opening and closing parts.
    Set<XmlTag> tagSet = new HashSet<>();

    for (PsiElement element : elements) {
      if (PsiUtilCore.getElementType(element) == XmlTokenType.XML_NAME) {
        XmlTag xmlTag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
        if (xmlTag == null) {
          continue;
        }
        // add returns false for a tag already seen, so the hook runs only for its first token.
        if (tagSet.add(xmlTag)) {
          doCollectSlowLineMarker(xmlTag, result);
        }
      }
    }
  }

  /**
   * Called at most once per distinct tag in each batch. Implementations add any markers for that
   * tag to result.
   */
  protected abstract void doCollectSlowLineMarker(@NotNull XmlTag xmlTag, Collection<? super LineMarkerInfo<PsiElement>> result);
}
