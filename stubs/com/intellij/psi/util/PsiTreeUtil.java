// Stand-in for the IntelliJ Platform's PsiTreeUtil: finds the elements of a type below an element.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PsiTreeUtil {
    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> aClass) {
        List<T> found = new ArrayList<>();
        for (PsiElement child : element.getChildren()) {
            if (aClass.isInstance(child)) found.add(aClass.cast(child));
            found.addAll(findChildrenOfType(child, aClass));
        }
        return found;
    }
}
