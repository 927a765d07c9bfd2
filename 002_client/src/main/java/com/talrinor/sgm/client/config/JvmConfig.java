package com.talrinor.sgm.client.config;

/**
 * The sections of the JVM record the console switches on.
 */
public class JvmConfig {
    public boolean info;
    public boolean os;
    public boolean runtime;
    public boolean thread;
    public boolean garbageCollector;
    public boolean memory;
    public boolean memoryManager;
    public boolean memoryPool;
    public boolean connection;
    public boolean connections;
    public boolean load;
    public boolean shell;

    public boolean isInfo() {
        return info;
    }

    public boolean isOs() {
        return os;
    }

    public boolean isRuntime() {
        return runtime;
    }

    public boolean isThread() {
        return thread;
    }

    public boolean isGarbageCollector() {
        return garbageCollector;
    }

    public boolean isMemory() {
        return memory;
    }

    public boolean isMemoryManager() {
        return memoryManager;
    }

    public boolean isMemoryPool() {
        return memoryPool;
    }

    public boolean isConnection() {
        return connection;
    }

    public boolean isConnections() {
        return connections;
    }

    public boolean isLoad() {
        return load;
    }

    public boolean isShell() {
        return shell;
    }
}
