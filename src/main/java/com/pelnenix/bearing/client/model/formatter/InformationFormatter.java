/*
 * Builds detail-page text by joining the non-blank parts, trimmed, with separators. Each address
 * overload reads six fields from its record and passes them to the private formatter, which nests
 * joins: state and zipcode by a space, city and that by a comma, then the lines by newlines.
 */
package com.pelnenix.bearing.client.model.formatter;

import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;

/**
 * Text for the detail pages. An address is written on lines: street, second street line,
 * "city, state zipcode", country; empty parts are left out. Never null.
 */
public class InformationFormatter {

    public static String formatAddress(ContactablePerson person) {
        return person == null ? "" : formatAddress(person.getAddress(), person.getAddress2(), person.getCity(), person.getState(), person.getZipcode(), person.getCountry());
    }

    public static String formatAddress(Location location) {
        return location == null ? "" : formatAddress(location.getAddress(), location.getAddress2(), location.getCity(), location.getState(), location.getZipcode(), location.getCountry());
    }

    public static String formatAddress(Organization organization) {
        return organization == null ? "" : formatAddress(organization.getAddress(), organization.getAddress2(), organization.getCity(), organization.getState(), organization.getZipcode(), organization.getCountry());
    }

    /** "job title, organization", either alone when the other is missing. */
    public static String formatSubtitle(Person person) {
        if (person == null) {
            return "";
        }
        return join(", ", person.getJobTitle(), person.getOrganizationName());
    }

    /**
     * The nested joins mean a missing part costs no stray separator. Example: city "Paris", state
     * null, zipcode " 75001 " gives stateZip "75001" and cityLine "Paris, 75001". With every part
     * blank the result is "".
     */
    private static String formatAddress(String address, String address2, String city, String state, String zipcode, String country) {
        String stateZip = join(" ", state, zipcode);
        String cityLine = join(", ", city, stateZip);
        return join("\n", address, address2, cityLine, country);
    }

    /**
     * A separator is added only before a kept part that follows another, so join(", ", null,
     * "Acme") gives "Acme" and blank parts are skipped.
     */
    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.trim().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }
}
