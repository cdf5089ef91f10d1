package com.htc.pitroad;

/**
 * The styleable arrays that the app's own views read, over the attributes declared in
 * res/values, each in the index order that its view reads.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }
    }
}
