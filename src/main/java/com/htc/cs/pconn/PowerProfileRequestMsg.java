package com.htc.cs.pconn;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class represents power profile request data that are going to query.
 * <p>
 * The {@code pkgs} is required.
 * The {@code ver} is required.
 * The {@code plt} can be {@code null}.
 */
public final class PowerProfileRequestMsg {
    // This class should be thread-safe.
    public final List<String> pkgs;
    public final String plt;
    public final String ver;

    /**
     * Constructs an instance with the specified values.
     * @param pkgs a list of package names.
     * @param plt the {@code plt} value.
     * @param ver the {@code ver} value.
     * @throws IllegalArgumentException if any of the given required parameters ({@code pkgs} or {@code ver}) is null or empty.
     */
    public PowerProfileRequestMsg(List<String> pkgs, String plt, String ver) {
        // Only a null pkgs is rejected; an empty list passes. plt is not checked and may be null.
        if (pkgs == null || TextUtils.isEmpty(ver)) {
            throw new IllegalArgumentException("pkgs or ver can't be null or empty");
        }

        // Make sure pkgs don't be changed outside this class
        this.pkgs = Collections.unmodifiableList(new ArrayList<String>(pkgs));

        this.plt = plt;
        this.ver = ver;
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("pkgs = ").append(this.pkgs);
        tmp.append(", plt = ").append(this.plt);
        tmp.append(", ver = ").append(this.ver);

        return tmp.toString();
    }
}
