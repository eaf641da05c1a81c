package com.yy.aomi.sdk;

import com.yy.aomi.sdk.context.GlobalContext;

/**
 * Global context that carries the id it is registered under in GlobalContextManager.
 */
public abstract class AbstractGlobalContext implements GlobalContext {

    protected String id;

    public void setId(String id) {
        this.id = id;
    }
}
