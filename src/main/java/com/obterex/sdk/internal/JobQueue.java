package com.obterex.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Calls that wait, in order, until what they need is ready. */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    /** The oldest job, removed; null when none waits. */
    public Job poll() {
        return jobs.poll();
    }

    public void clear() {
        jobs.clear();
    }
}
