/*
 * Routes each trace into aggregate models held by the shared default ModelDataManager. A trace
 * with a non-blank rpc.dst value is recorded into the RPC model for that name. Separately, the
 * trace is recorded into exactly one handle model: the one named by the handle id on its root
 * current trace when that is a HandleModel, or else the default handle model. TraceSamplerUtil
 * supplies the tree walks: parent links lead to the closest current trace, and thread-parent links
 * lead up to the root current trace.
 */
package com.yy.aomi.sdk.sample;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.TraceSampler;
import com.yy.aomi.sdk.model.DefaultHandleModel;
import com.yy.aomi.sdk.model.HandleModel;
import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.Monitorable;
import com.yy.aomi.sdk.model.MonitorableBuilder;
import com.yy.aomi.sdk.model.RPCModel;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcDstTraceContext;

import java.util.Set;

public class AomiTraceSampler implements TraceSampler {
    private static final ModelDataManager defaultModelDataManager = ModelDataManager.getDefaultModelDataManager();

    @Override
    public void sample(Trace trace) {
        // Null and abandoned traces are dropped before any model is touched.
        if (trace == null || trace.isAbandoned()) {
            return;
        }
        //记录RPC Model
        String servicename = (String) trace.getContextValue(RpcDstTraceContext.RPC_DST_KEY);
        if (servicename != null && !"".equals(servicename.trim())) {
            RPCModel rpcModel = defaultModelDataManager.getOrAddMonitorable(servicename, MonitorableBuilder.RPC_MODEL_BUILDER);
            if (rpcModel != null) {
                rpcModel.record(trace);
            }
        }

        // 寻找 root TraceCurrent
        Trace rootCurrentTrace = TraceSamplerUtil.findTraceCurrentRoot(TraceSamplerUtil.findClosestTraceCurrent(trace));
        if (rootCurrentTrace == null) {
            // 若不存在root的current,则以当前自身的trace作为TraceCurrent
            rootCurrentTrace = trace;
        }

        // 记录 handle Model
        servicename = (String) rootCurrentTrace.getContextValue(HandleTraceContext.HANDLE_MODEL_KEY);
        if (servicename != null && !"".equals(servicename.trim())) {
            Monitorable handleModel = defaultModelDataManager.getOrAddMonitorable(servicename, MonitorableBuilder.THREADPOOL_MODEL_BUILDER);
            // If the name maps to something other than a HandleModel, control falls through to the
            // default model.
            if (handleModel != null && handleModel instanceof HandleModel) {
                HandleModel threadpoolModel = (HandleModel) handleModel;
                threadpoolModel.record(trace);
                // Returning here keeps the trace from also being counted in the default model.
                return;
            }
        }

        // 记录 default Model
        servicename = DefaultHandleModel.DEFAULT_HANDLE_KEY;
        DefaultHandleModel defaultModel = defaultModelDataManager.getOrAddMonitorable(servicename, MonitorableBuilder.DEFAULT_HANDLE_MODEL_BUILDER);
        defaultModel.record(trace);
    }

    public static class TraceSamplerUtil {

        /**
         * 沿threadParent一级一级向上找,返回第一个root TraceCurrent
         */
        public static Trace findTraceCurrentRoot(Trace trace) {
            // Recursion depth equals the length of the thread-parent chain; the method returns
            // null if the chain ends before a root current.
            if (trace == null) {
                return null;
            }
            if (trace.isRootTraceCurrent()) {
                return trace;
            } else {
                return findTraceCurrentRoot(trace.getThreadParentTrace());
            }
        }

        /**
         * 收集当前Trace中,threadparent为current的Trace集合
         */
        public static void getTraceSetFromRoot(Set<Trace> set, Trace trace) {
            if (trace == null) {
                return;
            }
            // A trace that is not current ends the walk without being added, so the set gets only
            // the unbroken run of current traces from the start up to and including the first root
            // current.
            if (trace.isTraceCurrent()) {
                if (trace.isRootTraceCurrent()) {
                    set.add(trace);
                    return;
                } else {
                    set.add(trace);
                    getTraceSetFromRoot(set, trace.getThreadParentTrace());
                }
            }
        }

        /**
         * Follows getParentTrace, not getThreadParentTrace. It returns the trace itself if that
         * trace is current, or null when no ancestor is current.
         */
        public static Trace findClosestTraceCurrent(Trace trace) {
            if (trace != null) {
                if (trace.isTraceCurrent()) {
                    return trace;
                } else {
                    return findClosestTraceCurrent(trace.getParentTrace());
                }
            }
            return null;
        }

        /**
         * Builds a path of names joined by '+', from rootTrace down to trace. For example, root R,
         * child A and grandchild B give "R+A+B". If rootTrace is not an ancestor, the path runs to
         * the top of the parent chain instead. A null trace gives "".
         */
        public static String parseTraceChainKey(Trace trace,Trace rootTrace){
            if(trace==null){
                return "";
            }else {
                StringBuilder sb=new StringBuilder();
                sb.append(trace.getName());
                if(trace==rootTrace){
                    return sb.toString();
                }else{
                    return parseTraceChainKey0(trace.getParentTrace(),rootTrace,sb);
                }
            }
        }

        public static String parseTraceChainKey0(Trace trace,Trace rootTrace,StringBuilder sb){
            if(trace!=null){
                // Prepending puts ancestors first, and the root's name is inserted before the
                // equality check so that the root is included.
                sb.insert(0,trace.getName()+"+");
                Trace pTrace=trace.getParentTrace();
                if(trace==rootTrace){
                    return sb.toString();
                }else{
                    return parseTraceChainKey0(pTrace,rootTrace,sb);
                }
            }else{
                return sb.toString();
            }
        }
    }
}
