/*
 * Declares a single integer constant that the static initializer assigns once.
 */
package androidx.lifecycle.x;

public final class a_2 {

    public static final int a;

    static {
        a = 2131231484;
    }
}
