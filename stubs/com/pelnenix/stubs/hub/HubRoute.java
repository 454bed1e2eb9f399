/*
 * Stand-in for the app's back end (the "hub"): one group of endpoints of the hub stand-in server.
 * Each group is one HubRoute, listed by one line in HubRoutes.ALL; HubServer calls register() once
 * when it is built.
 */
package com.pelnenix.stubs.hub;

public interface HubRoute {

    /** Adds this group's handlers to the hub (hub.route(method, pattern, handler)). */
    void register(HubServer hub);
}
