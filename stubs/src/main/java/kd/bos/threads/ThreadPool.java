/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a pool
 * of daemon threads; each task runs under the request context it is given.
 */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        int size = Math.max(1, Math.max(coreSize, maxSize));
        executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task, RequestContext context) {
        executor.execute(() -> {
            RequestContext.set(context);
            task.run();
        });
    }
}
