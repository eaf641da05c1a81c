/*
 * A model that can render its current state as a key-value map.
 */
package com.yy.aomi.sdk.model;

import java.util.Map;

public interface Monitorable {
    Map<String, Object> toMap();
}
