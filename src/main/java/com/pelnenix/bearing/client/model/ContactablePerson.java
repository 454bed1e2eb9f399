/*
 * Models a person who can be contacted, storing each field as a named value through the inherited
 * put and getAs* accessors, so each getter and setter pair reads and writes one key such as
 * "first_name". propertyNamesAndTypes declares those keys with their Java types in insertion
 * order, and propertyNames takes its key set from it. Static helpers build a display name from
 * first, last and provided names, in first-last or last-first order. toJSON nests the detailed
 * fields under "public_attributes" only for public profiles. jsonToContentValues and
 * savePublicAttributesContentValues flatten that same nested shape, including the inner "address"
 * object, back into one ContentValues row.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.NullableJSONObject;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for people that can be contacted.
 * 
 * "Properties" defined in this class get backed by values you can set via the "put" methods.  Also a "public_attributes" hash
 * that contains additional standardized properties.
 */
public abstract class ContactablePerson extends SyncObject implements IContact, IPhoneable {
    /**
     * Log tag passed to CCLogger by toJSON and jsonToContentValues.
     */
    private static final String TAG = ContactablePerson.class.getSimpleName();

    public ContactablePerson() {
        super();
    }
    
    public ContactablePerson(Parcel in) {
        // The Parcel constructor leaves all reading of the parcel to SyncObject.
        super(in);
    }


    public String getDisplayName() {
        // Returns the raw stored value; displayName() computes the name actually shown, which can
        // differ from this one.
        return getAsString("display_name");
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    /**
     * A null from getIsPublic() is treated as false.
     * getProfileVisibility() and toJSON() call this too.
     */
    public boolean isPublic() {
        return Boolean.TRUE.equals(getIsPublic());
    }

    public Boolean getIsPublic() {
        // Returns null when "is_public" was never set, unlike isPublic(), which folds null into
        // false; toJSON writes this raw value.
        return getAsBoolean("is_public");
    }

    public void setIsPublic(Boolean isPublic) {
        put("is_public", isPublic);
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getSuffix() {
        return getAsString("suffix");
    }

    public void setSuffix(String suffix) {
        put("suffix", suffix);
    }
    
    public String getJobTitle() {
        return getAsString("job_title");
    }

    public void setJobTitle(String title) {
        put("job_title", title);
    }
    
    public String getDisplayEmail() {
        return getAsString("display_email");
    }

    public void setDisplayEmail(String emailOne) {
        put("display_email", emailOne);
    }

    public String getAccountEmail() {
        return getAsString("account_email");
    }

    public void setAccountEmail(String accountEmail) {
        put("account_email", accountEmail);
    }
    
    public String getBio() {
        return getAsString("bio");
    }

    public void setBio(String bio) {
        put("bio", bio);
    }
    
    public String getCompassUrl() {
        return getAsString("compass_url");
    }

    public void setCompassUrl(String compassUrl) {
        put("compass_url", compassUrl);
    }
    
    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("organization_name", organizationName);
    }
    
    @Override
    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phoneWork) {
        put("phone_work", phoneWork);
    }
    
    @Override
    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phoneMobile) {
        put("phone_mobile", phoneMobile);
    }
    
    @Override
    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phoneOther) {
        put("phone_other", phoneOther);
    }
    
    @Override
    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String phoneOtherType) {
        put("phone_other_type", phoneOtherType);
    }
    
    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    public void setAvatarUrl(String avatarUrl) {
        put("avatar_url", avatarUrl);
    }
    
    @Override
    public String getAddress() {
        return getAsString("address");
    }

    public void setAddress(String streetOne) {
        put("address", streetOne);
    }
    
    @Override
    public String getAddress2() {
        return getAsString("address_2");
    }

    public void setAddress2(String streetTwo) {
        put("address_2", streetTwo);
    }
    
    @Override
    public String getCity() {
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }
    
    public String getWebsite() {
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }
    
    public String getWebsite2() {
        return getAsString("website_2");
    }

    public void setWebsite2(String website) {
        put("website_2", website);
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public void setTwitterUrl(String twitterName) {
        put("twitter_url", twitterName);
    }
    
    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public void setFacebookUrl(String facebookUrl) {
        put("facebook_url", facebookUrl);
    }
    
    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    public void setLinkedinUrl(String linkedinUrl) {
        put("linkedin_url", linkedinUrl);
    }
    
    /**
     * A null from getAsBoolean is treated as false.
     */
    public boolean isLinkedInConnection() {
        return Boolean.TRUE.equals(getAsBoolean("is_linkedin_connection"));
    }
    
    public ILoadable getIcon() {
        // Only the avatar URL feeds the icon: a null or empty URL makes this method return null,
        // so callers must check the result before loading it.
        String remote = getAvatarUrl();

        ListLoadable loadable = null;
        if(!TextUtils.isEmpty(remote)) {
            loadable = new ListLoadable(remote);
            // The file checked on disk is the one this ListLoadable reports as its asset path for
            // the URL.
            File assetFile = new File(loadable.getAssetPath());

            // Invalidate the cached avatar if the record changed after it was stored
            if(assetFile.exists()) {
                Date updatedAt = getUpdatedAt();
                // Example: a record updated at 2000 ms against a file modified at 1500 ms
                // invalidates the cache; with no updatedAt the cached file is kept as it is.
                if(updatedAt != null && updatedAt.getTime() > assetFile.lastModified()) {
                    loadable.invalidate();
                }
            }
        }

        return loadable;
    }

    @Override
    public ProfileVisibility getProfileVisibility() {
        // Visibility comes from the boolean alone, so an unset "is_public" reports PRIVATE.
        return isPublic() ? ProfileVisibility.PUBLIC : ProfileVisibility.PRIVATE;
    }

    
    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Class<? extends Object>> toReturn = (LinkedHashMap<String, Class<?>>) super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        
        toReturn.put("is_public", Boolean.class);

        // "updated_at" and "updated_by" are declared here although their getters are not defined
        // in this class.
        toReturn.put("updated_at", Date.class);        
        toReturn.put("updated_by", String.class);       
        
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        
        toReturn.put("account_email", String.class);
        toReturn.put("display_email", String.class);
        toReturn.put("bio", String.class);
        toReturn.put("compass_url", String.class);
        
        toReturn.put("organization_name", String.class);
        toReturn.put("job_title", String.class);
        
        toReturn.put("phone_work", String.class);
        toReturn.put("phone_mobile", String.class);
        toReturn.put("phone_other", String.class);
        toReturn.put("phone_other_type", String.class);
        
        toReturn.put("avatar_url", String.class);
        toReturn.put("address", String.class);
        toReturn.put("address_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("country", String.class);
        toReturn.put("zipcode", String.class);
        
        toReturn.put("website", String.class);
        toReturn.put("website_2", String.class);
        toReturn.put("twitter_url", String.class);
        toReturn.put("facebook_url", String.class);
        toReturn.put("linkedin_url", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames(){
        // Rebuilds the whole map on every call and returns its key set, so iteration follows the
        // declaration order in propertyNamesAndTypes.
        return this.propertyNamesAndTypes().keySet();
    }

    
    /**
     * Generate display name in the order of `first_name last_names`
     */
    public static String generateDisplayName(String firstName, String lastName, String providedDisplay) {
        // Passes lastFirst as false, so the result is "first last" unless a distinct provided name
        // wins.
        return generateDisplayName(firstName, lastName, providedDisplay, false);
    }
    
    /**
     * Generate display name from first and last names, in first-last or last-first order.
     * A provided display name is used unless it is empty or matches "first last".
     */
    public static String generateDisplayName(String firstName, String lastName, String providedDisplay, boolean lastFirst) {
        String displayName = null;
        
        // Example with first "Ann" and last "Lee": provided "Ann Lee" gives "Ann Lee" here and
        // "Lee, Ann" in last-first order, while provided "Annie" gives "Annie" in both orders.
        if (!lastFirst) {
            // Default to first last
            displayName = generateFirstLastDisplayName(firstName, lastName, providedDisplay);
            
        } else {
            // We can only be sure provided last first names if both first and last are provided
            displayName = generateLastFirstDisplayName(firstName, lastName, providedDisplay);
            
        }

        return displayName;
    }


    /**
     * Figures out display name in first-last order, or falls back to a single available name.
     */
    private static String generateFirstLastDisplayName(String firstName, String lastName, String providedDisplay) {
        String displayName = null;
        
        // This is null unless both names are non-empty, and that null sends a missing-name case to
        // the fallback below.
        String firstLastName = getFirstLastName(firstName, lastName);

        if(useDisplayName(firstLastName, providedDisplay)) {
            displayName = providedDisplay;
            
        } else {
            if (firstLastName != null) {
                displayName = firstLastName;
                
            } else {
                // Reached when the provided name is empty or unused and a name is missing. For
                // example, first "Ann" with last and provided empty gives "Ann", and all three
                // empty gives null.
                displayName = generateFallback(firstName, lastName);
            }
            
        }
        
        return displayName;
    }
    

    /**
     * Figures out display name in last-first order, or falls back to a single available name.
     */
    private static String generateLastFirstDisplayName(String firstName, String lastName, String providedDisplay) {
        String displayName = null;
        
        // The provided name is still compared with the first-last form, not the last-first one. A
        // provided "Lee, Ann" therefore counts as distinct and is returned unchanged.
        String firstLastName = getFirstLastName(firstName, lastName);
        String lastFirstName = getLastFirstName(firstName, lastName);

        if(useDisplayName(firstLastName, providedDisplay)) {
            displayName = providedDisplay;
            
        } else {
            if (lastFirstName != null) {
                displayName = lastFirstName;
                
            } else {
                // Uses the same single-name fallback as the first-last path, so the order setting
                // has no effect once a name is missing.
                displayName = generateFallback(firstName, lastName);
            }
            
        }
        
        return displayName;
    }
    

    /**
     * Simple helper to generate firstname lastname display name
     */
    private static String getFirstLastName(String firstName, String lastName) {
        // Both names must be non-empty, so a single name never gets a stray space; for example,
        // ("Ann", "") gives null rather than "Ann ".
        String firstLastName = (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) 
                ? String.format("%s %s", firstName, lastName) 
                : null;
        return firstLastName;
    }
    
    
    /**
     * Simple helper to generate lastname, firstname display name
     */
    private static String getLastFirstName(String firstName, String lastName) {
        // For example, ("Ann", "Lee") gives "Lee, Ann", and either name empty gives null.
        String lastFirstName = (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) 
                ? String.format("%s, %s", lastName, firstName) 
                : null;
        return lastFirstName;
    }
    
    
    /**
     * If firstLastName is not null, that means the first and last name params provided are BOTH set.
     * We want to exclude displayName if it matches the firstLastName param.
     */
    protected static boolean useDisplayName(String firstLastName, String providedDisplayName) {
        boolean hasValidDisplayName = !TextUtils.isEmpty(providedDisplayName); 
        boolean providedMatchesFirstLast = hasValidDisplayName && !TextUtils.isEmpty(firstLastName) && providedDisplayName.equals(firstLastName);
        // Cases: an empty provided name gives false; an empty firstLastName gives true; "Ann Lee"
        // against "Ann Lee" gives false; "Annie" against "Ann Lee" gives true. The comparison is
        // case-sensitive, so "ann lee" counts as distinct.
        return hasValidDisplayName && (TextUtils.isEmpty(firstLastName) || !providedMatchesFirstLast);
    }
    
    
    /**
     * Final fallback for display name.
     */
    private static String generateFallback(String firstName, String lastName) {
        String displayName = null;
        
        // Callers reach this only when at least one name is empty; with both empty the result
        // stays null.
        if (!TextUtils.isEmpty(firstName)) {
            displayName = firstName;
            
        } else if (!TextUtils.isEmpty(lastName)) {
            displayName = lastName;
            
        }
        
        return displayName;
    }

    
    /**
     * Retrieves a display name for this contact.
     */
    public String displayName() {
        // Always uses first-last order. The stored display_name is passed as the provided name, so
        // it wins only when it differs from "first last".
        return generateDisplayName(getFirstName(), getLastName(), getDisplayName());
    }

    /**
     * Get display name with "{name}, suffix" 
     */
    public String displayNameWithSuffix() {
        StringBuilder builder = new StringBuilder();
        builder.append(displayName());

        String suffix = getSuffix();
        // The suffix is joined with a comma, so "Ann Lee" with "Jr." gives "Ann Lee, Jr."; an
        // empty suffix adds nothing.
        if (!TextUtils.isEmpty(suffix)) {
            builder.append(", ");
            builder.append(suffix);
        }
        
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder returnString = new StringBuilder();
        // Uses the stored display_name, not displayName(), so the name printed can be null even
        // when first and last names exist; the output starts with a space.
        returnString.append(" oid=").append(getOid());
        returnString.append(" displayName=").append(getDisplayName());
        return returnString.toString();
    }
    
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
            
        try {
            // org.json removes a key when it is given a null value, so an unset "is_public" or a
            // null display name is left out rather than written as null.
            object.put("pk", getId());
            object.put("oid", getOid());
            object.put("display_name", getDisplayName());
            object.put("is_public", getIsPublic());
            object.put("updated_at", getUpdatedAt());
            object.put("updated_by", getUpdatedBy());
            // Written as a plain boolean, so an unset flag appears as false.
            object.put("is_linkedin_connection", isLinkedInConnection());
            
            // Detailed fields and the nested address are written only for public profiles; a
            // private profile carries just the top-level keys.
            if (isPublic()) {
                JSONObject attrs = new JSONObject();
                attrs.put("first_name", getFirstName());
                attrs.put("last_name", getLastName());
                attrs.put("suffix", getSuffix());
                attrs.put("account_email", getAccountEmail());
                attrs.put("display_email", getDisplayEmail());
                attrs.put("bio", getBio());
                attrs.put("compass_url", getCompassUrl());
                attrs.put("organization_name", getOrganizationName());
                attrs.put("job_title", getJobTitle());
                attrs.put("phone_work", getPhoneWork());
                attrs.put("phone_mobile", getPhoneMobile());
                attrs.put("phone_other", getPhoneOther());
                attrs.put("phone_other_type", getPhoneOtherType());
                attrs.put("avatar_url", getAvatarUrl());
                attrs.put("website", getWebsite());
                attrs.put("website_2", getWebsite2());
                attrs.put("twitter_url", getTwitterUrl());
                attrs.put("facebook_url", getFacebookUrl());
                attrs.put("linkedin_url", getLinkedinUrl());

                // The address fields nest under "public_attributes" and then "address", the shape
                // that savePublicAttributesContentValues flattens back into columns.
                JSONObject address = new JSONObject();
                address.put("address", getAddress());
                address.put("address_2", getAddress2());
                address.put("city", getCity());
                address.put("state", getState());
                address.put("country", getCountry());
                address.put("zipcode", getZipcode());
                attrs.put("address", address);
                
                object.put("public_attributes", attrs);
            }
            
        } catch (JSONException e) {
            // After a JSON failure the partly filled object is still returned.
            CCLogger.error(TAG, "toJSON", "Invalid JSON stored in database for contact. Exception occurred : ", e);
        }

        return object;
    }
    
    private static void setContentValueStringFromJson(ContentValues values, JSONObject attrs, String attrName) {
        // Copies the value for attrName into values under the same key, and writes an explicit
        // null entry when the lookup yields null.
        String toReturn = attrs.optString(attrName);
        if(null == toReturn) {
            values.putNull(attrName);
        } else {
            values.put(attrName, toReturn);
        }
    }

    protected static ContentValues jsonToContentValues(JSONObject personJSON) {
        ContentValues values;
        
        // Null input or the JSON null sentinel gives an empty ContentValues, so callers always
        // receive a non-null result.
        if(personJSON == null || JSONObject.NULL.equals(personJSON)) {
            values = new ContentValues();
            return values;
        }
        // All reads below go through the NullableJSONObject wrapper rather than the raw object.
        personJSON = new NullableJSONObject(personJSON);
        values = new ContentValues();
        try {
            if (personJSON.has("pk")) {
                // "pk" is written only when present. "oid", "display_name" and "updated_at" below
                // are always written, with whatever optString returns for a missing key.
                values.put("pk", personJSON.optString("pk"));
            }
            
            values.put("oid", personJSON.optString("oid"));
            values.put("display_name", personJSON.optString("display_name"));
            values.put("updated_at", personJSON.optString("updated_at"));
            
            if (personJSON.has("is_public")) {
                // getBoolean throws JSONException when the value cannot be read as a boolean. The
                // catch then returns only the keys written before that point, so the later flag
                // and the public attributes are skipped.
                values.put("is_public", personJSON.getBoolean("is_public"));
            }
            
            if (personJSON.has("is_linkedin_connection")) {
                values.put("is_linkedin_connection", personJSON.getBoolean("is_linkedin_connection"));
            }
            
            if (personJSON.has("public_attributes")) {
                // Public attributes are flattened into the same row as the top-level keys.
                JSONObject attrs = personJSON.optJSONObject("public_attributes");
                savePublicAttributesContentValues(values, attrs);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "jsonToContentValues", "failed to parse object from JSON." + e.getMessage());
        }

        return values;
    }
    

    protected static void savePublicAttributesContentValues(ContentValues values, JSONObject attrs) {
        
        // Keys are written under the same names declared in propertyNamesAndTypes, so the row
        // lines up with the model's properties.
        values.put("first_name", attrs.optString("first_name"));
        values.put("last_name", attrs.optString("last_name"));
        values.put("suffix", attrs.optString("suffix"));
        values.put("display_email", attrs.optString("display_email"));
        setContentValueStringFromJson(values, attrs, "account_email");
        
        setContentValueStringFromJson(values, attrs, "compass_url");
        setContentValueStringFromJson(values, attrs, "bio");
        setContentValueStringFromJson(values, attrs, "job_title");
        setContentValueStringFromJson(values, attrs, "organization_name");
        setContentValueStringFromJson(values, attrs, "website");
        setContentValueStringFromJson(values, attrs, "website_2");
        values.put("avatar_url", attrs.optString("avatar_url"));
        setContentValueStringFromJson(values, attrs, "phone_work");
        setContentValueStringFromJson(values, attrs, "phone_mobile");
        setContentValueStringFromJson(values, attrs, "phone_other");
        setContentValueStringFromJson(values, attrs, "phone_other_type");
        setContentValueStringFromJson(values, attrs, "twitter_url");
        setContentValueStringFromJson(values, attrs, "linkedin_url");
        setContentValueStringFromJson(values, attrs, "facebook_url");
        
        // The nested "address" object becomes top-level columns only when the key exists;
        // otherwise no address columns are written.
        if (attrs.has("address")) {
            JSONObject address = attrs.optJSONObject("address");
            
            setContentValueStringFromJson(values, address, "address");
            setContentValueStringFromJson(values, address, "address_2");
            setContentValueStringFromJson(values, address, "city");
            setContentValueStringFromJson(values, address, "state");
            setContentValueStringFromJson(values, address, "country");
            setContentValueStringFromJson(values, address, "zipcode");
            
        }
    }
    

}
