/*
 * Carries a named capacity with a core size and a maximum size. It counts as valid only when the
 * name is non-blank and both sizes are above zero.
 */
package com.talrinor.sgm.agent.event;

import com.talrinor.sgm.agent.util.StringUtils;

/**
 * 容量存储事件
 */
public class CapacityStorageEvent implements Event {
    String name;
    int coreSize;
    int maxSize;

    /**
     * Uses the maximum for both sizes, so ("q", 100) has core 100 and max 100.
     */
    public CapacityStorageEvent(String name, int maxSize) {
        this(name, maxSize, maxSize);
    }

    public CapacityStorageEvent(String name, int coreSize, int maxSize) {
        this.name = name;
        this.coreSize = coreSize;
        this.maxSize = maxSize;
    }

    @Override
    public boolean isValid() {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        if (this.coreSize <= 0) {
            return false;
        }
        if (this.maxSize <= 0) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public int getCoreSize() {
        return coreSize;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
