/*
 * An immutable group of three values of possibly different types.
 */
package com.bridenia.Utility;

public class Tuple3<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Tuple3(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
