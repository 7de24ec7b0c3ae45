package me.weltevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.match.MacroRepository;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;

@RunWith(RobolectricTestRunner.class)
public class AlertCheckerTest {

    static final MacroRepository NO_MACROS = new MacroRepository() {
        public void deleteMacros(int id) {
        }

        public int getMacroCount(int id) {
            return 0;
        }

        public List<MacroAction> loadMacros(int id) {
            return Collections.emptyList();
        }

        public boolean saveMacros(int id, List<MacroAction> macros) {
            return false;
        }
    };

    final ConcurrentHashMap<String, AtomicInteger> runningPerHost = new ConcurrentHashMap<>();
    final AtomicInteger running = new AtomicInteger();
    final AtomicInteger mostPerHost = new AtomicInteger();
    final AtomicInteger mostAtOnce = new AtomicInteger();
    final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());

    AlertChecker.AlertTask task(int id, String host, int priority) {
        final Job job = new Job(id, "http://" + host + "/page" + id, null);
        job.setRealWebBrowser(false);
        return new AlertChecker.AlertTask(job, priority) {
            @Override
            public void execute() {
                AtomicInteger perHost = runningPerHost.computeIfAbsent(host, h -> new AtomicInteger());
                mostPerHost.accumulateAndGet(perHost.incrementAndGet(), Math::max);
                mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
                order.add(job.getId());
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                running.decrementAndGet();
                perHost.decrementAndGet();
            }
        };
    }

    @Test
    public void oneCheckPerHostAtATimeButHostsInParallel() throws Exception {
        AlertChecker checker = new AlertChecker(NO_MACROS, RuntimeEnvironment.getApplication());
        checker.pool.setConcurrency(2);

        checker.runChecks(Arrays.asList(task(1, "a.test", 0), task(2, "a.test", 0)));
        assertEquals(2, order.size());
        assertEquals(1, mostPerHost.get());
        assertEquals(1, mostAtOnce.get());

        checker.runChecks(Arrays.asList(task(3, "a.test", 0), task(4, "b.test", 0)));
        assertEquals(1, mostPerHost.get());
        assertEquals(2, mostAtOnce.get());
        checker.pool.shutdown();
    }

    @Test
    public void higherPriorityRunsFirst() throws Exception {
        AlertChecker checker = new AlertChecker(NO_MACROS, RuntimeEnvironment.getApplication());

        checker.runChecks(Arrays.asList(task(1, "a.test", 0), task(2, "b.test", 5), task(3, "c.test", 3)));
        assertEquals(Arrays.asList(2, 3, 1), order);
        checker.pool.shutdown();
    }
}
