package com.garvabex.DualSimSelector;

/**
 * A number (or number prefix) and the SIM index, "0" or "1", it is called on.
 */
public class ItemAutoSim {

    private String number;
    private String sim;

    public ItemAutoSim(String number, String sim) {
        this.number = number;
        this.sim = sim;
    }

    public String getNumber() {
        return number;
    }

    public int getSim() {
        return Integer.parseInt(sim);
    }
}
