/*
 * Stand-in for the app's back end (the "hub"): the one registration list of the hub stand-in's
 * endpoint groups. Add one line per HubRoute class.
 */
package com.pelnenix.stubs.hub;

import java.util.Arrays;
import java.util.List;

final class HubRoutes {

    private HubRoutes() {}

    static List<HubRoute> all() {
        return Arrays.<HubRoute>asList(
                new EventRoutes(),
                new SyncRoutes(),
                new MessagingRoutes(),
                new AccountRoutes(),
                new LeadRoutes(),
                new PhotoRoutes()
        );
    }
}
