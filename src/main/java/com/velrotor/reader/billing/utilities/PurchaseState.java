package com.velrotor.reader.billing.utilities;

public enum PurchaseState {

    /**
     * Indices follow declaration order (0 PURCHASED, 1 CANCELED, 2 REFUNDED), so reordering the
     * constants changes what stored indices mean.
     */
    PURCHASED("PURCHASED"), CANCELED("CANCELED"), REFUNDED("REFUNDED");

    private String name;

    private PurchaseState(String name) {
        this.name = name;
    }

    /**
     * Converts from an ordinal value to the PurchaseState enumeration, falling back to CANCELED.
     */
    public static PurchaseState fromIndex(int index) {
        PurchaseState[] states = PurchaseState.values();
        // Negative and too-large indices both fall back, e.g. fromIndex(3) and fromIndex(-1) both
        // give CANCELED.
        if (index < 0 || index >= states.length) {
            return CANCELED;
        }

        return states[index];
    }

    public String getName() {
        return name;
    }
}
