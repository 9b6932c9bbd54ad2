/*
 * Wraps a ThreadPoolType: getters read it on each call and setters write into it, so any holder of
 * the same type sees the change. The stuck-thread settings get their own descriptor, built once
 * here.
 */
package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.ThreadPoolType;
import jeus.xml.binding.jeusDD.ThreadStateNotifyType;

/** A worker pool's settings; the setters change the configuration the pool was built from. */
public class ThreadPoolDescriptor {
    private final ThreadPoolType type;
    private final ThreadStateNotifyDescriptor threadStateNotifyDescriptor;

    public ThreadPoolDescriptor(ThreadPoolType type) {
        this.type = type;
        // A pool without a thread-state-notify element gets a default ThreadStateNotifyType, so
        // getThreadStateNotifyDescriptor never returns null.
        threadStateNotifyDescriptor = new ThreadStateNotifyDescriptor(
                type.isSetThreadStateNotify() ? type.getThreadStateNotify() : new ThreadStateNotifyType());
    }

    public ThreadStateNotifyDescriptor getThreadStateNotifyDescriptor() {
        return threadStateNotifyDescriptor;
    }

    public int getMinThreadNum() {
        return type.getMin();
    }

    public void setMinThreadNum(int min) {
        type.setMin(min);
    }

    public int getMaxThreadNum() {
        return type.getMax();
    }

    public void setMaxThreadNum(int max) {
        type.setMax(max);
    }

    public long getMaxIdleTime() {
        return type.getMaxIdleTime();
    }

    public void setMaxIdleTime(long maxIdleTime) {
        type.setMaxIdleTime(maxIdleTime);
    }

    public int getMaxQueue() {
        return type.getMaxQueue();
    }

    public boolean getUseAutoTuning() {
        return type.getUseAutoTuning();
    }

    public int getLimit() {
        return type.getAutoTuningLimit();
    }
}
