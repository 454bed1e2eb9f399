package com.pelnenix.util;

/**
 * The back-end environment the app was built for (the name held in the string resource
 * cc_environment). ApplicationDelegate hands it out; it is only reported, for example in logs.
 */
public final class Environment {

    private final String name;

    public Environment(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Environment && ((Environment) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
