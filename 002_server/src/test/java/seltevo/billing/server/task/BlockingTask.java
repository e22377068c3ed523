package seltevo.billing.server.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import seltevo.billing.server.task.bean.RunTask;

/**
 * A task for the tests: counts its runs by key and, while a latch is set for its key, waits on it.
 */
public class BlockingTask extends RunTask {
    public static final Map<Integer, CountDownLatch> latches = new ConcurrentHashMap<Integer, CountDownLatch>();
    public static final Map<Integer, Integer> runs = new ConcurrentHashMap<Integer, Integer>();

    private final int key;

    public BlockingTask(int key) {
        this.key = key;
    }

    @Override
    public String getDescription() {
        return "blocking " + key;
    }

    @Override
    public void executeTask() {
        // merge is atomic on a ConcurrentHashMap, so overlapping runs of one key are all counted;
        // the first run stores 1.
        runs.merge(key, 1, Integer::sum);
        CountDownLatch latch = latches.get(key);
        try {
            if (latch != null) {
                // The wait stops after 20 seconds, so a test that never counts down its latch does
                // not hang.
                latch.await(20, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
