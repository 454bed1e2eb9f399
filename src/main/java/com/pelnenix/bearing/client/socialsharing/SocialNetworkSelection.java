package com.pelnenix.bearing.client.socialsharing;

import java.util.HashMap;
import java.util.Map;

/**
 * The networks the user chose to post a share to, keyed by the network's upper-case name
 * ("COMPASS", "TWITTER", ...).
 */
public class SocialNetworkSelection {

    private final Map<String, Boolean> selections = new HashMap<String, Boolean>();

    public void postTo(String networkName, boolean selected) {
        selections.put(networkName, selected);
    }

    public boolean isSocialNetworkEnabled(String networkName) {
        Boolean selected = selections.get(networkName);
        return selected != null && selected;
    }

    /** True when at least one network is chosen. */
    public boolean hasNetworkSelections() {
        return selections.containsValue(Boolean.TRUE);
    }
}
