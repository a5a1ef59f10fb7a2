/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, coreSize, maxSize);
    }
}
