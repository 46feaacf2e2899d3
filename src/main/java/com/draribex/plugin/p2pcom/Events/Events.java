/*
 * Holds one P2P loader event dispatcher, built from the factory in the constructor and handed out
 * by its getter.
 */
package com.draribex.plugin.p2pcom.Events;

import com.draribex.plugin.utils.P2PFactory;

public class Events {
    public P2PFactory factory;
    public final EventsP2PLoader p2pLoader;

    public Events(P2PFactory factory) {
        this.factory = factory;
        this.p2pLoader = new EventsP2PLoader(factory);
    }

    public EventsP2PLoader getEventsP2PLoader() {
        return this.p2pLoader;
    }
}
