// Stand-in for JCEF's StringRef: a string a callee sets.
package org.cef.misc;

public class StringRef {
    private String value;

    public String get() { return value; }

    public void set(String value) { this.value = value; }
}
