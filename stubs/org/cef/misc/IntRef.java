// Stand-in for JCEF's IntRef: an int a callee sets.
package org.cef.misc;

public class IntRef {
    private int value;

    public int get() { return value; }

    public void set(int value) { this.value = value; }
}
