/*
 * i0.p_2 node that implements G0.m_2 and holds two replaceable Function1 callbacks.
 */
package app.listeners;

import G0.m_2;

import i0.p_2;

import kotlin.jvm.functions.Function1;

public final class ListenerHolder extends p_2 implements m_2 {
    public Function1 primaryCallback;
    public Function1 secondaryCallback;
}
