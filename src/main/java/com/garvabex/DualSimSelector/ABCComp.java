/*
 * Sorts fast-call items by name using the default locale's collator at primary strength, which
 * ignores case and accent differences.
 */
package com.garvabex.DualSimSelector;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class ABCComp implements Comparator<ItemFastCall> {
    @Override
    public int compare(ItemFastCall first, ItemFastCall second) {
        Collator instance = Collator.getInstance(Locale.getDefault());
        instance.setStrength(Collator.PRIMARY);
        return instance.compare(first.getName(), second.getName());
    }
}
