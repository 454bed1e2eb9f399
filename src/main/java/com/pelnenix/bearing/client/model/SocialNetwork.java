package com.pelnenix.bearing.client.model;

import java.util.Locale;

/**
 * The social networks the app links to, by the service name the hub uses.
 */
public enum SocialNetwork {
    COMPASS("compass"),
    FACEBOOK("facebook"),
    LINKEDIN("linkedin"),
    TWITTER("twitter"),
    UNSUPPORTED("unsupported");

    private final String name;

    SocialNetwork(String name) {
        this.name = name;
    }

    /** The service name, as in "linkedin". */
    public String getName() {
        return name;
    }

    /** The service name starting upper case, as in "Linkedin", for messages. */
    public String getCapitalizedName() {
        return name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
    }

    /** The network with that service name (any case); UNSUPPORTED for any other. */
    public static SocialNetwork networkFor(String service) {
        for (SocialNetwork network : values()) {
            if (network != UNSUPPORTED && network.name.equalsIgnoreCase(service)) {
                return network;
            }
        }
        return UNSUPPORTED;
    }
}
