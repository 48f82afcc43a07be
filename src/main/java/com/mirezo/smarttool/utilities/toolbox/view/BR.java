/*
 * Maps each property name to a distinct integer id, numbered consecutively from zero.
 */
package com.mirezo.smarttool.utilities.toolbox.view;

public class BR {
    public static final int _all = 0;
    public static final int beatsPerMinute = 1;
    public static final int heartPresenter = 2;
    public static final int history = 3;
    public static final int progress = 4;
}
