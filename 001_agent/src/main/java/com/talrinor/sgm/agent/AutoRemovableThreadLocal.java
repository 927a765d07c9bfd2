package com.talrinor.sgm.agent;

/**
 * A thread local whose value a thread started inside a traced call inherits, as the copy made by
 * {@link #copy(Object)}.
 */
public class AutoRemovableThreadLocal<T> extends InheritableThreadLocal<T> {

    @Override
    protected T childValue(T parentValue) {
        return copy(parentValue);
    }

    protected T copy(T value) {
        return value;
    }

    /**
     * True keeps the value when the invocation stack empties.
     */
    public boolean enhanced() {
        return !InvocationContext.REMOVE_CHAIN_IF_STACK_EMPTY;
    }
}
