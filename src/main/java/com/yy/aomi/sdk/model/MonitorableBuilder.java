/*
 * Creates and type-checks monitorable models. ModelDataManager uses it to build an entry on first
 * use and to check an existing entry's type before casting. The interface holds four ready
 * builders, one each for RPC, thread pool, default handle and machine info models.
 */
package com.yy.aomi.sdk.model;

public interface MonitorableBuilder<T extends Monitorable> {

    /**
     * Each constant builds a fresh instance per call and checks with Class.isInstance, so
     * subclasses pass and null never does.
     */
    MonitorableBuilder<RPCModel> RPC_MODEL_BUILDER = new MonitorableBuilder<RPCModel>() {
        @Override
        public RPCModel newModel() {
            return new RPCModel();
        }

        @Override
        public boolean isInstance(Monitorable monitorable) {
            return RPCModel.class.isInstance(monitorable);
        }

        @Override
        public Class<RPCModel> getModelClass() {
            return RPCModel.class;
        }
    };

    MonitorableBuilder<ThreadpoolModel> THREADPOOL_MODEL_BUILDER = new MonitorableBuilder<ThreadpoolModel>() {
        @Override
        public ThreadpoolModel newModel() {
            return new ThreadpoolModel();
        }

        @Override
        public boolean isInstance(Monitorable monitorable) {
            return ThreadpoolModel.class.isInstance(monitorable);
        }

        @Override
        public Class<ThreadpoolModel> getModelClass() {
            return ThreadpoolModel.class;
        }
    };

    MonitorableBuilder<DefaultHandleModel> DEFAULT_HANDLE_MODEL_BUILDER = new MonitorableBuilder<DefaultHandleModel>() {
        @Override
        public DefaultHandleModel newModel() {
            return new DefaultHandleModel();
        }

        @Override
        public boolean isInstance(Monitorable monitorable) {
            return DefaultHandleModel.class.isInstance(monitorable);
        }

        @Override
        public Class<DefaultHandleModel> getModelClass() {
            return DefaultHandleModel.class;
        }
    };

    MonitorableBuilder<MachineInfoMonitorable> MACHINE_INFO_BUILDER = new MonitorableBuilder<MachineInfoMonitorable>() {
        @Override
        public MachineInfoMonitorable newModel() {
            return new MachineInfoMonitorable();
        }

        @Override
        public boolean isInstance(Monitorable monitorable) {
            return MachineInfoMonitorable.class.isInstance(monitorable);
        }

        @Override
        public Class<MachineInfoMonitorable> getModelClass() {
            return MachineInfoMonitorable.class;
        }
    };

    /**
     * ModelDataManager calls this when its map has no entry for the id, then checks the stored
     * value with isInstance.
     */
    T newModel();

    boolean isInstance(Monitorable monitorable);

    /**
     * ModelDataManager puts this class in its error log when a type check fails.
     */
    Class<T> getModelClass();
}
