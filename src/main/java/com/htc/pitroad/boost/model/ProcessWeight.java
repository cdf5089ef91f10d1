package com.htc.pitroad.boost.model;

/**
 * The running process information.
 */
public class ProcessWeight {
    /**
     * The process weight.
     */
    public float score;

    /**
     * The process name.
     */
    public String name;
}
