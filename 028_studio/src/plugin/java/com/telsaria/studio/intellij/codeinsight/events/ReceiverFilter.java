/*
 * Decides whether a usage of an event class is a class reference tied to an event receiver. It
 * matches either the type of a parameter of a method for which EventsPsiUtils.isEventsReceiver
 * returns true, or a class literal in an attribute of Spring's EventListener annotation. It walks
 * up the PSI tree from the usage element, checking the kind of each ancestor in turn, and returns
 * false at the first mismatch.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiTypeElement;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;

import java.util.function.Predicate;

/*
    Predicate to filter event classes' usages by class references for receiver methods
 */
public class ReceiverFilter implements Predicate<Usage> {
    @Override
    public boolean test(Usage usage) {
        // Every usage passed in must be a UsageInfo2UsageAdapter; any other Usage implementation
        // makes this cast throw ClassCastException.
        PsiElement element = ((UsageInfo2UsageAdapter) usage).getElement();
        if (element instanceof PsiJavaCodeReferenceElement) {
            PsiElement typeElement = element.getParent();
            // For example, MyEvent in void on(MyEvent e), or in MyEvent.class.
            if (typeElement instanceof PsiTypeElement) {
                // class reference in method signature or annotation parameter
                PsiElement typeOwner = typeElement.getParent();
                if (typeOwner instanceof PsiParameter) {
                    PsiElement parameterList;
                    PsiElement method;
                    // check for a potential receiver method
                    if ((parameterList = typeOwner.getParent()) instanceof PsiParameterList
                            && (method = parameterList.getParent()) instanceof PsiMethod) {
                        // The parameter's position in the list is not checked, so any parameter of
                        // a receiver method counts.
                        return EventsPsiUtils.isEventsReceiver((PsiMethod) method);
                    }
                } else {
                    PsiElement nameValuePair;
                    PsiElement annotationParameters;
                    PsiElement annotation;
                    // Matches the chain class literal, name-value pair, parameter list,
                    // annotation, as in @EventListener(classes = MyEvent.class).
                    if (typeOwner instanceof PsiClassObjectAccessExpression
                            && (nameValuePair = typeOwner.getParent()) instanceof PsiNameValuePair
                            && (annotationParameters = nameValuePair.getParent()) instanceof PsiAnnotationParameterList
                            && (annotation = annotationParameters.getParent()) instanceof PsiAnnotation) {
                        // The attribute name is not checked; only the annotation's fully qualified
                        // name decides.
                        return "org.springframework.context.event.EventListener".equals(((PsiAnnotation) annotation).getQualifiedName());
                    }
                }
            }
        }
        // not the method parameter or annotation attribute
        return false;
    }
}
