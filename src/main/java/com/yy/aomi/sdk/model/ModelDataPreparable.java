/*
 * Hook run before each read of model data to create or refresh entries.
 */
package com.yy.aomi.sdk.model;

public interface ModelDataPreparable {
    void prepareData();
}
