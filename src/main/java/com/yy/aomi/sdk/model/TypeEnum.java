/*
 * Numeric model type codes returned by getType; RPCModel reports 2.
 */
package com.yy.aomi.sdk.model;

public enum TypeEnum {

    HANDLE_MODEL_TYPE(1),

    RPC_MODEL_TYPE(2),

    DEFAULT_HANDLE_MODEL_TYPE(4);

    private int value;
    TypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
