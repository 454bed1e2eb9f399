package com.pelnenix.bearing.client.model;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A survey or poll of the event, run by the survey service under zenlavo_survey_id. A survey is
 * about one record (entity_table_name / entity_record_oid) or about every record with a tag
 * (tag_name); only published ones are offered.
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {

    /** Stored as "standard" or "polling". */
    public enum SurveyType {
        STANDARD,
        POLLING;

        public String value() {
            return name().toLowerCase(Locale.US);
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("survey_caption", String.class);
        toReturn.put("zenlavo_survey_id", Long.class);
        toReturn.put("survey_type", String.class);
        toReturn.put("published", Boolean.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("tag_name", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getName() { return getAsString("name"); }

    public String getSurveyCaption() { return getAsString("survey_caption"); }

    public Long getZenlavoSurveyId() { return getAsLong("zenlavo_survey_id"); }

    /** STANDARD unless stored as a poll. */
    public SurveyType getSurveyTypeEnum() {
        return SurveyType.POLLING.value().equalsIgnoreCase(getAsString("survey_type")) ? SurveyType.POLLING : SurveyType.STANDARD;
    }

    /**
     * The published surveys about the record or about one of the tags, by name; a null type
     * takes both kinds.
     */
    public static List<Survey> getRelatedSurveys(SyncObject record, Set<String> tagNames, SurveyType type) {
        if (record == null) {
            return new ArrayList<Survey>();
        }
        List<String> args = new ArrayList<String>();
        StringBuilder criteria = new StringBuilder("published = '1' AND ((entity_table_name = ? AND entity_record_oid = ?)");
        args.add(String.valueOf(EntityMetadata.tableNameForClass(record.getClass())));
        args.add(String.valueOf(record.getOid()));
        if (tagNames != null && !tagNames.isEmpty()) {
            criteria.append(" OR tag_name IN (");
            boolean first = true;
            for (String tagName : tagNames) {
                criteria.append(first ? "?" : ",?");
                args.add(tagName);
                first = false;
            }
            criteria.append(')');
        }
        criteria.append(')');
        if (type != null) {
            criteria.append(" AND survey_type = ?");
            args.add(type.value());
        }
        return SyncObject.findByCriteria(Survey.class, criteria.toString(), args.toArray(new String[args.size()]), "name");
    }

    /**
     * The id under which the survey service keeps the answers of one survey about one record of
     * one event: the same three values always give the same id.
     */
    public static UUID generateSurveyContext(String eventOid, String surveyId, String entityOid) {
        String key = eventOid + "/" + surveyId + "/" + entityOid;
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public String toString() {
        return "Survey " + getFormattedValues("oid", "name", "zenlavo_survey_id", "survey_type");
    }
}
