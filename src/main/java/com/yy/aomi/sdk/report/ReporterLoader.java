/*
 * Runs the periodic report cycle. A timer fires every 20 seconds and hands a task to a bounded
 * thread pool. That task takes a process snapshot, reads all model data from the shared default
 * manager, resets it, and passes both to each configured reporter. Callers either set the
 * collector and reporter list through the setters and then call init, or call primitiveTypeInit,
 * which builds reporters from class names and calls init itself. The static lastReportTimestamp
 * records when the latest cycle ended.
 */
package com.yy.aomi.sdk.report;

import com.yy.aomi.sdk.infra.ScalableThreadPoolExecutor;
import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.Monitorable;
import com.yy.aomi.sdk.process.ProcessInfo;
import com.yy.aomi.sdk.process.ProcessInfoCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReporterLoader {
    private static final Logger logger = LoggerFactory.getLogger(ReporterLoader.class);

    private static final ModelDataManager defaultModelDataManager = ModelDataManager.getDefaultModelDataManager();

    /**
     * Used as both the timer's initial delay and its period, so the first report runs 20 seconds
     * after init.
     */
    public final static long REPORT_PERIOD_MILLIS = 20 * 1000;//20s

    /**
     * Holds System.nanoTime, not wall-clock time, so it is only meaningful as a difference from
     * another nanoTime reading. It is volatile because a pool thread writes it and other threads
     * read it through getLastReportTimestamp.
     */
    private static volatile long lastReportTimestamp = System.nanoTime();

    protected int maxThreads;

    protected int queueSize;

    protected List<Reporter> reporterList;

    protected ProcessInfoCollector processInfoCollector;

    private ScalableThreadPoolExecutor threadPoolExecutor;

    public List<Reporter> getReporterList() {
        return reporterList;
    }

    public void setReporterList(List<Reporter> reporterList) {
        this.reporterList = reporterList;
    }

    public ProcessInfoCollector getProcessInfoCollector() {
        return processInfoCollector;
    }

    public void setProcessInfoCollector(ProcessInfoCollector processInfoCollector) {
        this.processInfoCollector = processInfoCollector;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public static long getLastReportTimestamp() {
        return lastReportTimestamp;
    }

    /**
     * A value that is not positive falls back to a default: maxThreads becomes the processor count
     * and queueSize becomes 100. queueSize has no setter in this class.
     */
    public void init() {
        if (maxThreads <= 0) {
            maxThreads = Runtime.getRuntime().availableProcessors();
        }
        if (queueSize <= 0) {
            queueSize = 100;
        }
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(queueSize);
        // Starts from one core thread and may use up to maxThreads; the bounded queue limits how
        // many report tasks can wait.
        threadPoolExecutor = new ScalableThreadPoolExecutor(1, maxThreads, 0L, TimeUnit.SECONDS, workQueue);
        // Each init call creates a new Timer and a new pool; the Timer is not kept in a field.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only submits the task, so the report itself runs on a pool
                // thread and does not block the timer.
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProcessInfo processInfo = processInfoCollector.getInfo();
                            Map<String, Monitorable> map = defaultModelDataManager.getAllData();
                            // The data is read first and then reset, so the next cycle starts from
                            // data recorded after this point.
                            defaultModelDataManager.resetData();
                            if (reporterList != null) {
                                for (Reporter reporter : reporterList) {
                                    // The try around each reporter keeps one failing reporter from
                                    // stopping the rest of the list.
                                    try {
                                        reporter.report(processInfo, map);
                                    } catch (Exception e) {
                                        logger.error(reporter.getClass().getName() + " report error", e);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("report error", e);
                        } finally {
                            // This is set in finally, so the timestamp advances even when
                            // collection or reporting throws.
                            lastReportTimestamp = System.nanoTime();
                        }
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(timerTask, REPORT_PERIOD_MILLIS, REPORT_PERIOD_MILLIS);
        // Gives the timestamp a fresh value at init, before the first tick 20 seconds later.
        lastReportTimestamp = System.nanoTime();
    }

    /**
     * strReporterList is a comma-separated list of fully qualified Reporter class names; for
     * example, "a.B, c.D" gives two trimmed names, and each is created through its no-arg
     * constructor. A name that fails to load, instantiate or cast is logged and skipped. A null
     * string throws before init runs.
     */
    public void primitiveTypeInit(ProcessInfoCollector processInfoCollector, String strReporterList) {
        this.processInfoCollector = processInfoCollector;
        this.reporterList = new ArrayList<Reporter>();
        String[] reporterArray = strReporterList.split(",");
        if (reporterArray != null) {
            for (String strReporter : reporterArray) {
                try {
                    Class clazz = Class.forName(strReporter.trim());
                    reporterList.add((Reporter) clazz.newInstance());
                } catch (Exception e) {
                    logger.error("primitiveTypeInit error", e);
                }
            }
        }
        init();
    }
}
