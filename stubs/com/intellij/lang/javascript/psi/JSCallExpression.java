// Stand-in for the JavaScript plugin's JSCallExpression: a call, with the expression it calls.
package com.intellij.lang.javascript.psi;

public interface JSCallExpression extends JSExpression {
    JSExpression getMethodExpression();
}
