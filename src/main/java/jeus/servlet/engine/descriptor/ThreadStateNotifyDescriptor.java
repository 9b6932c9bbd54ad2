/*
 * Reads a pool's stuck-thread settings from its ThreadStateNotifyType on each call and turns the
 * two threshold ratios into yes-or-no checks.
 */
package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.ThreadStateNotifyType;

/** Stuck-thread settings of a worker pool: when a thread is stuck, what to do, and whom to tell. */
public class ThreadStateNotifyDescriptor {
    private final ThreadStateNotifyType type;

    public ThreadStateNotifyDescriptor(ThreadStateNotifyType type) {
        this.type = type;
    }

    public long getMaxThreadActiveTime() {
        return type.getMaxThreadActiveTime();
    }

    public boolean getInterruptThread() {
        return type.getInterruptThread();
    }

    public boolean getEmailNotification() {
        return type.getEmailNotification();
    }

    public boolean needBlockedThreadsNotify(int stuckCount, int maxThreadNum) {
        // The threshold is a share of the pool's maximum: with 40 threads and ratio r it passes
        // from 40 × r stuck threads up, while zero stuck threads never pass, even with a ratio of
        // 0.
        return stuckCount > 0 && stuckCount >= maxThreadNum * type.getNotifyThresholdRatio();
    }

    public boolean needRestartReport(int stuckCount, int maxThreadNum) {
        // Same rule as needBlockedThreadsNotify, using the restart ratio.
        return stuckCount > 0 && stuckCount >= maxThreadNum * type.getRestartThresholdRatio();
    }

    public String getNotifySubject() {
        return type.getNotifySubject();
    }

    public String getRestartSubject() {
        return type.getRestartSubject();
    }
}
