/*
 * Holds an exhibitor or sponsor record from the "organizations" table. It declares its columns by
 * adding them to the base class's property map, and each getter reads one column by name. The
 * IContact address getters and the IPhoneable phone getters map straight onto those columns.
 * Profile visibility is fixed, since an organization never has an account, and toString names the
 * record by oid and organization name.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An exhibitor or sponsor. Exhibitors gathering leads may ask a survey about each lead
 * (lead_retrieval_survey_oid). An organization has no account of its own.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject implements IContact, IPhoneable {

    /**
     * Appends the organization's columns after the base class's. The map keeps insertion order, so
     * the keys come out as the base columns first and then these, in exactly this order.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("organization_name", String.class);
        toReturn.put("organization_description", String.class);
        toReturn.put("booth", String.class);
        toReturn.put("email", String.class);
        toReturn.put("website", String.class);
        toReturn.put("phone_work", String.class);
        toReturn.put("phone_mobile", String.class);
        toReturn.put("phone_other", String.class);
        toReturn.put("phone_other_type", String.class);
        toReturn.put("lead_retrieval_survey_oid", String.class);
        toReturn.put("address", String.class);
        toReturn.put("address_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("country", String.class);
        toReturn.put("zipcode", String.class);
        return toReturn;
    }

    /**
     * Builds the full map again on every call and returns its key view, so the names keep the same
     * order as propertyNamesAndTypes.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getOrganizationName() { return getAsString("organization_name"); }

    public String getOrganizationDescription() { return getAsString("organization_description"); }

    public String getLeadRetrievalSurveyOid() { return getAsString("lead_retrieval_survey_oid"); }

    @Override
    public String getAddress() { return getAsString("address"); }

    @Override
    public String getAddress2() { return getAsString("address_2"); }

    @Override
    public String getCity() { return getAsString("city"); }

    @Override
    public String getState() { return getAsString("state"); }

    @Override
    public String getCountry() { return getAsString("country"); }

    @Override
    public String getZipcode() { return getAsString("zipcode"); }

    @Override
    public String getPhoneWork() { return getAsString("phone_work"); }

    @Override
    public String getPhoneMobile() { return getAsString("phone_mobile"); }

    @Override
    public String getPhoneOther() { return getAsString("phone_other"); }

    @Override
    public String getPhoneOtherType() { return getAsString("phone_other_type"); }

    /**
     * Returns NO_ACCOUNT for every organization without reading any column, so no stored value can
     * make one public or private.
     */
    @Override
    public ProfileVisibility getProfileVisibility() {
        return ProfileVisibility.NO_ACCOUNT;
    }

    @Override
    public String toString() {
        // The oid is not added in this class, so its value comes from the base class's columns.
        return "Organization " + getFormattedValues("oid", "organization_name");
    }
}
