// Stand-in for the syntax trees of the IntelliJ Platform's Java and the Kotlin plugin's PSI: a plain scan of a file's
// text for classes, functions, calls and type references, each with its text range; names resolve to the
// declarations of the same name in the file, then in the project's other files.
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtSimpleNameExpression;
import org.jetbrains.kotlin.psi.KtUserType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Elements come from regular-expression matches on masked text, so they form a flat list with no
 * parent, unlike the platform's PSI tree, where every element sits under a parent.
 */
public final class PsiScan {
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "when", "switch", "catch", "synchronized",
        "return", "new", "throw", "else", "case", "yield", "assert", "do", "try", "fun", "super", "this");
    private static final Pattern JAVA_CLASS = Pattern.compile("\\b(?:class|interface|enum|record)\\s+([A-Za-z_]\\w*)");
    private static final Pattern JAVA_METHOD = Pattern.compile("(?m)^[ \\t]*((?:[\\w.<>\\[\\]?,@]+[ \\t]+)+)([A-Za-z_]\\w*)[ \\t]*\\(");
    private static final Pattern KT_CLASS = Pattern.compile("(?<![:.])\\b(?:class|interface)\\s+([A-Za-z_]\\w*)");
    private static final Pattern KT_FUNCTION = Pattern.compile("\\bfun\\s+(?:<[^>]*>\\s*)?(?:[\\w.<>?]*\\.)?([A-Za-z_]\\w*)\\s*\\(");
    private static final Pattern CALL = Pattern.compile("(?<![\\w@])([A-Za-z_]\\w*)(?:<[\\w\\s,.?<>]*>)?\\(");
    /**
     * Any capitalised word not followed by a dot counts as a type reference, constants included,
     * where the platform's PSI tells types and constants apart.
     */
    private static final Pattern TYPE = Pattern.compile("(?<![\\w.@])[A-Z]\\w*\\b(?!\\s*\\.)");

    /** An element the scan found: its name and its place in its file. */
    public static class Element implements PsiElement {
        final PsiFileImpl file;
        final String name;
        final String text;
        final int start;
        final int end;

        Element(PsiFileImpl file, String text, String name, int start, int end) {
            this.file = file;
            this.name = name;
            this.text = text.substring(start, end);
            this.start = start;
            this.end = end;
        }

        Element(PsiFileImpl file, String name, int start) {
            this.file = file;
            this.name = this.text = name;
            this.start = start;
            this.end = start + name.length();
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public TextRange getTextRange() {
            return new TextRange(start, end);
        }

        @Override
        public PsiFile getContainingFile() {
            return file;
        }
    }

    static final class JavaClass extends Element implements PsiClass {
        JavaClass(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }
    }

    static final class JavaMethod extends Element implements PsiMethod {
        JavaMethod(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }
    }

    static final class JavaCall extends Element implements PsiMethodCallExpression {
        JavaCall(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }

        @Override
        public PsiMethod resolveMethod() {
            // Ignores the call's qualifier and argument types, which the platform uses to pick
            // among overloads, so the first method of that name wins.
            return (PsiMethod) resolve(file, name, JavaMethod.class);
        }
    }

    static final class KotlinClass extends Element implements KtClass {
        KotlinClass(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }
    }

    static final class KotlinFunction extends Element implements KtNamedFunction {
        KotlinFunction(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }
    }

    /** A Kotlin name, referring to the first declaration of that name and of one of kinds. */
    static final class KotlinName extends Element implements KtSimpleNameExpression, PsiReference {
        private final Class<?>[] kinds;

        KotlinName(PsiFileImpl f, String n, int s, Class<?>... kinds) {
            super(f, n, s);
            this.kinds = kinds;
        }

        @Override
        public PsiReference getReference() {
            return this;
        }

        @Override
        public PsiElement resolve() {
            return PsiScan.resolve(file, name, kinds);
        }
    }

    static final class KotlinCall extends Element implements KtCallExpression {
        KotlinCall(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }

        @Override
        public KtExpression getCalleeExpression() {
            return new KotlinName(file, name, start, KotlinFunction.class, KotlinClass.class);
        }
    }

    static final class KotlinType extends Element implements KtUserType {
        KotlinType(PsiFileImpl f, String t, String n, int s, int e) { super(f, t, n, s, e); }

        @Override
        public KtSimpleNameExpression getReferenceExpression() {
            return new KotlinName(file, name, start, KotlinClass.class);
        }
    }

    /** The elements of a Java or Kotlin file's text, in the order of their kinds; none for other files. */
    static List<PsiElement> scan(PsiFileImpl file, String text, boolean kotlin) {
        String code = mask(text);
        List<PsiElement> found = new ArrayList<>();
        Set<Integer> declared = new HashSet<>();
        Matcher m = (kotlin ? KT_CLASS : JAVA_CLASS).matcher(code);
        while (m.find()) {
            declared.add(m.start(1));
            int end = end(code, m.end(1), kotlin);
            // The range begins at the first text on the name's line, so annotations or doc
            // comments on earlier lines fall outside it, though the platform's class range
            // includes them.
            found.add(kotlin ? new KotlinClass(file, text, m.group(1), lineStart(code, m.start(1)), end)
                : new JavaClass(file, text, m.group(1), lineStart(code, m.start(1)), end));
        }
        m = (kotlin ? KT_FUNCTION : JAVA_METHOD).matcher(code);
        while (m.find()) {
            int name = kotlin ? 1 : 2;
            if (!kotlin && (KEYWORDS.contains(m.group(2)) || m.group(1).matches("(?s).*\\b(return|new|throw|else|case|yield|assert)\\s.*"))) continue;
            declared.add(m.start(name));
            int end = end(code, close(code, m.end() - 1), kotlin);
            found.add(kotlin ? new KotlinFunction(file, text, m.group(name), lineStart(code, m.start(name)), end)
                : new JavaMethod(file, text, m.group(name), lineStart(code, m.start(name)), end));
        }
        Set<Integer> called = new HashSet<>();
        m = CALL.matcher(code);
        while (m.find()) {
            String name = m.group(1);
            if (declared.contains(m.start()) || KEYWORDS.contains(name) || code.substring(Math.max(0, m.start() - 20), m.start()).matches("(?s).*\\bnew\\s+")) continue;
            called.add(m.start());
            int end = close(code, m.end() - 1);
            found.add(kotlin ? new KotlinCall(file, text, name, m.start(), end) : new JavaCall(file, text, name, m.start(), end));
        }
        m = TYPE.matcher(code);
        while (m.find()) {
            if (declared.contains(m.start()) || called.contains(m.start())) continue;
            found.add(kotlin ? new KotlinType(file, text, m.group(), m.start(), m.end())
                : new PsiJavaCodeReferenceElementImpl(file, text, m.group(), m.start(), m.end()));
        }
        return found;
    }

    /** The first declaration named name of one of kinds: in from, then in the project's other files. */
    static PsiElement resolve(PsiFileImpl from, String name, Class<?>... kinds) {
        // Only names count here: this file and then each Java or Kotlin file under the base
        // directory are searched in turn, and the first match of any kind wins, while the
        // platform's resolution follows imports, packages and scope.
        List<PsiFile> files = new ArrayList<>(List.of(from));
        Project project = from.getProject();
        if (project != null && project.getBaseDir() != null) sources(project, project.getBaseDir(), files);
        for (PsiFile file : files) {
            for (PsiElement element : file.getChildren()) {
                for (Class<?> kind : kinds) {
                    if (kind.isInstance(element) && ((Element) element).name.equals(name)) return element;
                }
            }
        }
        return null;
    }

    private static void sources(Project project, VirtualFile dir, List<PsiFile> files) {
        for (VirtualFile child : dir.getChildren()) {
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) sources(project, child, files);
            else if (child.getName().matches(".*\\.(java|kt|kts)")) files.add(PsiManager.getInstance(project).findFile(child));
        }
    }

    /** The text with comments and the insides of string and character literals blanked, offsets kept. */
    static String mask(String text) {
        // Whole literals are blanked, so calls inside Kotlin string templates are not found,
        // though the Kotlin PSI parses template expressions.
        StringBuilder out = new StringBuilder(text);
        int i = 0;
        while (i < text.length()) {
            int end;
            if (text.startsWith("//", i)) end = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
            else if (text.startsWith("/*", i)) end = text.indexOf("*/", i + 2) < 0 ? text.length() : text.indexOf("*/", i + 2) + 2;
            else if (text.startsWith("\"\"\"", i)) end = text.indexOf("\"\"\"", i + 3) < 0 ? text.length() : text.indexOf("\"\"\"", i + 3) + 3;
            else if (text.charAt(i) == '"' || text.charAt(i) == '\'') {
                end = i + 1;
                while (end < text.length() && text.charAt(end) != text.charAt(i) && text.charAt(end) != '\n') end += text.charAt(end) == '\\' ? 2 : 1;
                end = Math.min(end + 1, text.length());
                for (int j = i + 1; j < end - 1; j++) out.setCharAt(j, ' ');
                i = end;
                continue;
            } else {
                i++;
                continue;
            }
            for (int j = i; j < end; j++) if (text.charAt(j) != '\n') out.setCharAt(j, ' ');
            i = end;
        }
        return out.toString();
    }

    /** Where the line holding offset starts its text. */
    private static int lineStart(String code, int offset) {
        int start = code.lastIndexOf('\n', offset - 1) + 1;
        while (start < offset && Character.isWhitespace(code.charAt(start))) start++;
        return start;
    }

    /** The offset after the bracket that closes the one at open (the text's end when none does). */
    private static int close(String code, int open) {
        int depth = 0;
        for (int i = open; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '(' || c == '[' || c == '{') depth++;
            else if ((c == ')' || c == ']' || c == '}') && --depth == 0) return i + 1;
        }
        return code.length();
    }

    /**
     * Where a declaration whose header goes on at from ends: after its braced body, after a Kotlin expression body,
     * at a Java ';', or at the end of the line its header ends on.
     */
    private static int end(String code, int from, boolean kotlin) {
        int i = from;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '{') return close(code, i);
            if (c == '(' || c == '[') {
                i = close(code, i);
                continue;
            }
            if (c == ';' && !kotlin) return i + 1;
            if (c == '\n' && !kotlin && i + 1 < code.length()) {
                i++;
                continue;
            }
            if (c == '}' || c == ';' || c == '\n') return i;
            if (c == '=' && kotlin && !code.startsWith("==", i)) {
                i++;
                while (i < code.length() && Character.isWhitespace(code.charAt(i))) i++;
                while (i < code.length() && code.charAt(i) != '\n' && code.charAt(i) != '}') i = "([{".indexOf(code.charAt(i)) >= 0 ? close(code, i) : i + 1;
                return i;
            }
            i++;
        }
        return code.length();
    }
}
