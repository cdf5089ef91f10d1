/*
 * Hands out view ids. On API 17 and up it uses View.generateViewId. Below that it counts up from a
 * shared atomic counter that starts at 1.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class ViewIdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    //We can use View.generateViewId() on API 17 and higher.
    public static int generateId() {
        if (Build.VERSION.SDK_INT < 17) {
            // This is a compare-and-set retry loop. If another thread moved the counter between
            // get and set, it rereads and tries again. It returns the value from before the
            // increment and wraps to 1 past 0x00FFFFFF, so it never returns 0.
            for (;;) {
                final int result = nextId.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (nextId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }else {
            return View.generateViewId();
        }
    }
}
