/*
 * Three SIM choices; the tests pass SIM2 to DialogSimNum.NewCall.
 */
package com.garvabex.DualSimSelector;

public enum SIM_VARIANT {
    SIM1, SIM2, SIM3
}
