/*
 * Handle model reporting the default handle type code, stored by ModelDataManager under
 * DEFAULT_HANDLE_KEY.
 */
package com.yy.aomi.sdk.model;

public class DefaultHandleModel extends HandleModel {
    public final static String DEFAULT_HANDLE_KEY = "aomi_default_handle_model";

    @Override
    public int getType() {
        return TypeEnum.DEFAULT_HANDLE_MODEL_TYPE.getValue();
    }
}
