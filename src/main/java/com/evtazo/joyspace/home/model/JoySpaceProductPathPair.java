/*
 * An immutable generic pair whose two final values are set by the constructor; with no equals or
 * hashCode, two pairs compare by identity.
 */
package com.evtazo.joyspace.home.model;

/**
 * A pair of values, e.g. a product id and the path of its file.
 */
public class JoySpaceProductPathPair<K, V> {
    private final K first;
    private final V second;

    public JoySpaceProductPathPair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }
}
