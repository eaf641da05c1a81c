package com.yy.aomi.sdk.core;

public class TraceTree {

    /**
     * Never assigned by the SDK itself, so it stays 0 unless setTreeId is called.
     */
    private long treeId;
    private Trace rootTrace;

    public long getTreeId() {
        return treeId;
    }

    public void setTreeId(long treeId) {
        this.treeId = treeId;
    }

    public Trace getRootTrace() {
        return rootTrace;
    }

    public void setRootTrace(Trace rootTrace) {
        this.rootTrace = rootTrace;
    }
}
