/*
 * Declares one public integer constant, _all, set to 0, and no other members.
 */
package com.garvabex.DualSimSelector;

public class BR {
    public static final int _all = 0;
}
