package com.yy.aomi.sdk.context;

/**
 * Global context
 */
public interface GlobalContext {
}
