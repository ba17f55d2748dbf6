package com.selbelix.engine.helpers;

/**
 * A value that a call hands back beside its result.
 */
public class ValueHolder<T> {

    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
