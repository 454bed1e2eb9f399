-- Schema of an event database (one SQLite file per event, served by the hub and downloaded by the
-- app; the app only patches it). Every table and column that the model classes
-- (com.pelnenix.bearing.client.model) and the app's SQL read. Each record table starts with the
-- sync columns pk, oid, created_at, updated_at, updated_by ('C' client / 'S' server), last_sync.
-- Values as the app writes them: booleans 1/0, dates as text "yyyy-MM-dd HH:mm:ss.SSS" (session
-- times in the event's time zone, bookkeeping dates in UTC), lists as "[a, b]".
-- The hub stand-in builds the databases it serves from this script; the tests do the same.
-- Statements end with ";" at a line end (DbUtils.executeSqlScript splits them there).

-- Activity
CREATE TABLE activities (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  activity_description varchar(255),
  activity_code varchar(255),
  start_datetime datetime,
  end_datetime datetime,
  is_all_day boolean,
  location_oid varchar(255),
  location_name varchar(255),
  track_oid varchar(255),
  parent_activity_oid varchar(255)
);

-- Asset
CREATE TABLE assets (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  asset_type varchar(255),
  asset_path varchar(255),
  asset_url varchar(255),
  thumbnail_path varchar(255),
  thumbnail_url varchar(255),
  caption varchar(255),
  original_asset_size integer
);

-- AttendeeRole
CREATE TABLE attendee_roles (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  role_oid varchar(255),
  attendee_oid varchar(255)
);

-- Attendee
CREATE TABLE attendees (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  display_name varchar(255),
  is_public boolean,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  account_email varchar(255),
  display_email varchar(255),
  bio varchar(255),
  compass_url varchar(255),
  organization_name varchar(255),
  job_title varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  avatar_url varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  visible_on_attendee_list boolean,
  sort_index varchar(255),
  ident varchar(255),
  contact_id varchar(255),
  messaging_id varchar(255),
  generation varchar(255),
  is_confirmed varchar(255),
  messaging_activated varchar(255),
  organization_oid varchar(255),
  sort_key varchar(255),
  is_linkedin_connection boolean
);

-- Banner
CREATE TABLE banners (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  name varchar(255),
  caption varchar(255),
  asset_url varchar(255),
  asset_path varchar(255),
  asset_tablet_path varchar(255),
  asset_tablet_url varchar(255),
  url varchar(255)
);

-- BeaconTrigger
CREATE TABLE beacon_triggers (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  proximity varchar(255),
  beacon_id_uuid varchar(255),
  beacon_id_major integer,
  beacon_id_minor integer,
  start_at datetime,
  end_at datetime,
  url varchar(255),
  notify_when varchar(255)
);

-- Bookmark
CREATE TABLE bookmarks (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

-- CompassItem
CREATE TABLE compass_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  share_type varchar(255),
  status varchar(255),
  message varchar(255),
  text varchar(255),
  tag varchar(255),
  attachment_path varchar(255),
  attachment_url varchar(255),
  attachment_status varchar(255)
);

-- Contact
CREATE TABLE contacts (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  display_name varchar(255),
  is_public boolean,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  account_email varchar(255),
  display_email varchar(255),
  bio varchar(255),
  compass_url varchar(255),
  organization_name varchar(255),
  job_title varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  avatar_url varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  is_linkedin_connection boolean,
  status varchar(255),
  shared_or_received varchar(255),
  source varchar(255)
);

-- CustomListItem
CREATE TABLE custom_list_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  url varchar(255),
  list_name varchar(255),
  list_item_name varchar(255),
  sort_index integer,
  platform varchar(255)
);

-- DeletedItem
CREATE TABLE deleted_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

-- EventSetting
CREATE TABLE event_settings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  attribute_name varchar(255),
  attribute_value varchar(255),
  user_setting boolean
);

-- FeedItem
CREATE TABLE feed_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  verb varchar(255),
  published varchar(255),
  actor varchar(255),
  object varchar(255),
  target varchar(255)
);

-- GroupRestriction
CREATE TABLE group_restrictions (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  group_oid varchar(255)
);

-- LaunchItem
CREATE TABLE launch_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  display_name varchar(255),
  icon_name varchar(255),
  url varchar(255),
  sort_index integer,
  requires_login boolean,
  requires_attendee boolean
);

-- ListTemplate
CREATE TABLE list_templates (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  list_name varchar(255),
  list_level integer,
  entity_table_name varchar(255),
  title varchar(255),
  query text
);

-- Location
CREATE TABLE locations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  location_description varchar(255),
  map_oid varchar(255),
  latitude float,
  longitude float,
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  email varchar(255),
  email_2 varchar(255),
  website varchar(255),
  website_2 varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  coordinates varchar(255),
  is_persisted boolean
);

-- MapSetting
CREATE TABLE map_settings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  map_oid varchar(255),
  name varchar(255),
  value varchar(255)
);

-- Map
CREATE TABLE maps (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  map_type varchar(255),
  asset_path varchar(255),
  sequence_number integer
);

-- MdEntityRelationship
CREATE TABLE md_entity_relationships (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  parent_entity_name varchar(255),
  child_entity_name varchar(255),
  child_column_name varchar(255)
);

-- MdJoinTable
CREATE TABLE md_join_tables (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  join_table_name varchar(255),
  table_one_name varchar(255),
  table_two_name varchar(255),
  table_one_key_column_name varchar(255),
  table_one_join_column_name varchar(255),
  table_two_key_column_name varchar(255),
  table_two_join_column_name varchar(255),
  join_attribute_column_names varchar(255)
);

-- Notification
CREATE TABLE notifications (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  event_oid varchar(255),
  message varchar(255),
  nx_url varchar(255),
  published_at datetime,
  state varchar(255)
);

-- Organization
CREATE TABLE organizations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  organization_name varchar(255),
  organization_description varchar(255),
  booth varchar(255),
  email varchar(255),
  website varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  lead_retrieval_survey_oid varchar(255)
);

-- Page
CREATE TABLE pages (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  page_content varchar(255)
);

-- Person
CREATE TABLE people (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  display_name varchar(255),
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  job_title varchar(255),
  organization_name varchar(255),
  bio varchar(255),
  account_email varchar(255),
  is_public boolean
);

-- Presenter
CREATE TABLE presenters (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  activity_oid varchar(255),
  person_oid varchar(255),
  role varchar(255),
  sequence_number integer
);

-- Reminder
CREATE TABLE reminders (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  event_oid varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  fire_date datetime,
  start_datetime datetime,
  reminder_title varchar(255),
  reminder_text varchar(255)
);

-- Role
CREATE TABLE roles (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  display_name varchar(255),
  role_description varchar(255)
);

-- ScheduleItemInvitee
CREATE TABLE schedule_item_invitees (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  schedule_item_oid varchar(255),
  ident varchar(255),
  state varchar(255)
);

-- ScheduleItem
CREATE TABLE schedule_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  start_datetime datetime,
  end_datetime datetime,
  latitude varchar(255),
  location varchar(255),
  longitude varchar(255),
  note varchar(255),
  is_user_updated boolean,
  is_all_day boolean,
  is_editable boolean,
  organizer varchar(255),
  status varchar(255)
);

-- SocialConnection
CREATE TABLE social_connections (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  contact_oid varchar(255),
  service varchar(255),
  status varchar(255),
  connect_url varchar(255),
  link_url varchar(255),
  default_subject varchar(255),
  default_message varchar(255)
);

-- Survey
CREATE TABLE surveys (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  survey_caption varchar(255),
  zenlavo_survey_id integer,
  survey_type varchar(255),
  published boolean,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  tag_name varchar(255)
);

-- Tagging
CREATE TABLE taggings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  tag_oid varchar(255)
);

-- Tag
CREATE TABLE tags (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  tag_type varchar(255)
);

-- Theme
CREATE TABLE themes (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  theme_json varchar(255)
);

-- Track
CREATE TABLE tracks (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  track_description varchar(255),
  color integer,
  sequence_number integer
);

-- Translation
CREATE TABLE translations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  locale varchar(255),
  translations varchar(255)
);

-- UserGroup
CREATE TABLE user_groups (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime
);

-- the unfiltered social wall (same columns as feed_items)
CREATE TABLE unfiltered_feed_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  verb varchar(255),
  published varchar(255),
  actor varchar(255),
  object varchar(255),
  target varchar(255)
);

-- the user's ratings of records
CREATE TABLE ratings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255),
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  rating integer
);

-- tables with display names, a base table, or a model class of another name (EntityMetadata)
CREATE TABLE md_entities (
  table_name varchar(255),
  model_class_name varchar(255),
  base_table_name varchar(255),
  singular_display_name varchar(255),
  plural_display_name varchar(255)
);

-- the schema version of this database; the app runs its migration scripts (assets/migrations,
-- named by a 10-digit version) above it (EventDatabaseMigrationUtility)
CREATE TABLE schema_migrations (
  version varchar(255)
);
INSERT INTO schema_migrations (version) VALUES ('0000000001');

-- sessions, with their location and main image (the "what's happening" slider)
CREATE VIEW v_all_activities AS
  SELECT a.pk AS pk, a.oid AS oid, COALESCE(l.name, a.location_name) AS location_name, a.name AS activity_name,
         a.activity_code AS activity_code, a.start_datetime AS start_datetime, a.end_datetime AS end_datetime,
         assets.asset_path AS asset_path, assets.asset_url AS asset_url
  FROM activities a
  LEFT OUTER JOIN locations l ON a.location_oid = l.oid
  LEFT OUTER JOIN assets ON assets.entity_table_name = 'activities' AND assets.entity_record_oid = a.oid
    AND assets.asset_type = 'IMAGE_MAIN';

-- what is shown on the maps: the locations, and the sessions at them
CREATE VIEW v_map_locations AS
  SELECT l.map_oid AS map_oid, 'locations' AS entity_table_name, l.oid AS entity_record_oid, l.name AS entity_name,
         l.oid AS location_oid, l.name AS location_name, NULL AS start_datetime, NULL AS end_datetime,
         l.coordinates AS coordinates, l.latitude AS latitude, l.longitude AS longitude,
         l.is_persisted AS is_persisted
  FROM locations l
  UNION ALL
  SELECT l.map_oid, 'activities', a.oid, a.name, l.oid, l.name, a.start_datetime, a.end_datetime,
         l.coordinates, l.latitude, l.longitude, 0
  FROM activities a JOIN locations l ON a.location_oid = l.oid;

-- the metadata of the tables above
INSERT INTO md_entities (table_name, model_class_name, base_table_name, singular_display_name, plural_display_name) VALUES
  ('activities', 'Activity', 'activities', 'session', 'Sessions'),
  ('people', 'Person', 'people', 'speaker', 'Speakers'),
  ('organizations', 'Organization', 'organizations', 'exhibitor', 'Exhibitors'),
  ('locations', 'Location', 'locations', 'location', 'Locations'),
  ('pages', 'Page', 'pages', 'page', 'Pages'),
  ('attendees', 'Attendee', 'attendees', 'attendee', 'Attendees'),
  ('contacts', 'Contact', 'contacts', 'contact', 'Contacts'),
  ('tracks', 'Track', 'tracks', 'track', 'Tracks'),
  ('maps', 'Map', 'maps', 'map', 'Maps'),
  ('notes', 'CompassItem', 'compass_items', 'note', 'Notes'),
  ('photos', 'CompassItem', 'compass_items', 'photo', 'Photos'),
  ('checkins', 'CompassItem', 'compass_items', 'check-in', 'Check-ins'),
  ('schedule_items', 'ScheduleItem', 'schedule_items', 'schedule entry', 'Schedule entries');

INSERT INTO md_entity_relationships (oid, parent_entity_name, child_entity_name, child_column_name) VALUES
  ('md-rel-1', 'activities', 'presenters', 'activity_oid'),
  ('md-rel-2', 'people', 'presenters', 'person_oid'),
  ('md-rel-3', 'locations', 'activities', 'location_oid'),
  ('md-rel-4', 'tracks', 'activities', 'track_oid'),
  ('md-rel-5', 'activities', 'activities', 'parent_activity_oid');

INSERT INTO md_join_tables (oid, join_table_name, table_one_name, table_two_name, table_one_key_column_name,
    table_one_join_column_name, table_two_key_column_name, table_two_join_column_name, join_attribute_column_names) VALUES
  ('md-join-1', 'presenters', 'activities', 'people', 'oid', 'activity_oid', 'oid', 'person_oid', 'presenters.role'),
  ('md-join-2', 'presenters', 'people', 'activities', 'oid', 'person_oid', 'oid', 'activity_oid', 'presenters.role'),
  ('md-join-3', 'taggings', 'activities', 'tags', 'oid', 'entity_record_oid', 'oid', 'tag_oid', ''),
  ('md-join-4', 'taggings', 'people', 'tags', 'oid', 'entity_record_oid', 'oid', 'tag_oid', ''),
  ('md-join-5', 'taggings', 'organizations', 'tags', 'oid', 'entity_record_oid', 'oid', 'tag_oid', '');
