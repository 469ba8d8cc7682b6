/*
 * Stand-in for the dual-SIM account helper that phone firmware older than Android 5.0 gave apps;
 * no machine here has it. It plays a phone with two SIM accounts, slots 0 and 1, and keeps the
 * active account and the active flag in memory.
 */
package test;

public final class SimAccountHelper {

    private static final long[] ACCOUNT_IDS = {1L, 2L};
    private static long activeAccount = -1L;
    private static boolean active = true;

    private SimAccountHelper() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static long[] getAccountIds() {
        return ACCOUNT_IDS.clone();
    }

    /**
     * The slot of an account, or -1 for an id the phone doesn't have.
     */
    public static int getSimIndex(long accountId) {
        for (int slot = 0; slot < ACCOUNT_IDS.length; slot++) {
            if (ACCOUNT_IDS[slot] == accountId)
                return slot;
        }
        return -1;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static long getActiveAccount() {
        return activeAccount;
    }

    public static void setActiveAccount(long accountId) {
        activeAccount = accountId;
    }
}
