// Stand-in for the maker's device check that the code calls as com.htc.b.a_2.b() (its name is
// shortened in the tree), which is not served. It answers as a stock device of another maker,
// where the maker's framework callbacks don't exist.
package com.htc.b;

public final class a_2 {

    private a_2() {
    }

    /**
     * Whether this is the maker's own device.
     */
    public static boolean b() {
        return false;
    }
}
