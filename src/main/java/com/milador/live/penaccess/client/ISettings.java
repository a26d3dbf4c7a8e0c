package com.milador.live.penaccess.client;

/**
 * What the pen manager does when it starts: discover pens on its own, scan for a new pen, and
 * whether the pen is a DP-201.
 */
public interface ISettings {

    boolean autoDiscover();

    boolean scanForNewPen();

    boolean enableDP201();
}
