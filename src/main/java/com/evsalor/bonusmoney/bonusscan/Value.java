/*
 * Boxes one value so anonymous classes, which capture only effectively final locals, can still
 * replace it.
 */
package com.evsalor.bonusmoney.bonusscan;

/**
 * Изменяемое значение, которое можно менять из анонимных классов
 */
public class Value<T> {
    private T value;

    public Value(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
