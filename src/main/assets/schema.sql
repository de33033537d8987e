-- The tables of one congress's database. Server tables first: a sync
-- replaces their rows. Then the local tables, which a sync leaves alone.
CREATE TABLE IF NOT EXISTS event (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS session (id INTEGER PRIMARY KEY, event_id INTEGER, title TEXT, subject TEXT, description TEXT, start_time TEXT, end_time TEXT, location TEXT, locale_id INTEGER);
CREATE TABLE IF NOT EXISTS session_chair (session_id INTEGER, person_id INTEGER);
CREATE TABLE IF NOT EXISTS session_stream (session_id INTEGER, uri TEXT);
CREATE TABLE IF NOT EXISTS track (id INTEGER PRIMARY KEY, name TEXT, color TEXT, color_index INTEGER);
CREATE TABLE IF NOT EXISTS session_track (session_id INTEGER, track_id INTEGER);
CREATE TABLE IF NOT EXISTS presentation (id INTEGER PRIMARY KEY, session_id INTEGER, title TEXT, subject TEXT, description TEXT, start_time TEXT, end_time TEXT, location TEXT);
CREATE TABLE IF NOT EXISTS presentation_track (presentation_id INTEGER, track_id INTEGER);
CREATE TABLE IF NOT EXISTS presentation_person (presentation_id INTEGER, person_id INTEGER, role TEXT);
CREATE TABLE IF NOT EXISTS person (id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT, affiliation TEXT, link TEXT, photo_url TEXT, photo TEXT, unique_id TEXT);
CREATE TABLE IF NOT EXISTS exhibition (id INTEGER PRIMARY KEY, title TEXT, description TEXT, voting INTEGER);
CREATE TABLE IF NOT EXISTS stand (id INTEGER PRIMARY KEY, exhibition_id INTEGER, name TEXT, number TEXT, type TEXT, category TEXT, description TEXT, logo TEXT, contact_first_name TEXT, contact_last_name TEXT, contact_address TEXT, contact_phone TEXT, contact_email TEXT);
CREATE TABLE IF NOT EXISTS stand_person (stand_id INTEGER, first_name TEXT, last_name TEXT);
CREATE TABLE IF NOT EXISTS stand_info (stand_id INTEGER, name TEXT, value TEXT, description TEXT);
CREATE TABLE IF NOT EXISTS venue (id INTEGER PRIMARY KEY, congress_id INTEGER, title TEXT, description TEXT, maps_url TEXT);
CREATE TABLE IF NOT EXISTS venue_map (id INTEGER PRIMARY KEY, venue_id INTEGER, name TEXT, image TEXT);
CREATE TABLE IF NOT EXISTS venue_hotspot (map_id INTEGER, stand_id INTEGER, exhibition_id INTEGER, stand_name TEXT, area TEXT);
CREATE TABLE IF NOT EXISTS hotel (id INTEGER PRIMARY KEY, name TEXT, address TEXT, phone TEXT, link TEXT);
CREATE TABLE IF NOT EXISTS venue_info_type (id INTEGER PRIMARY KEY, congress_id INTEGER, description TEXT);
CREATE TABLE IF NOT EXISTS venue_info_item (id INTEGER PRIMARY KEY, info_type_id INTEGER, congress_id INTEGER, name TEXT, description TEXT, link TEXT, map_link TEXT);
CREATE TABLE IF NOT EXISTS congress_description (id INTEGER PRIMARY KEY, title TEXT, content TEXT);
CREATE TABLE IF NOT EXISTS twitter_metadata (type TEXT, value TEXT);
CREATE TABLE IF NOT EXISTS profile (id INTEGER PRIMARY KEY, screen_name TEXT, avatar TEXT);
CREATE TABLE IF NOT EXISTS voucher (id INTEGER PRIMARY KEY, user_id INTEGER, date TEXT, title TEXT);

CREATE TABLE IF NOT EXISTS my_agenda (user_id INTEGER, session_id INTEGER, UNIQUE (user_id, session_id));
CREATE TABLE IF NOT EXISTS b2match_meeting (title TEXT, begin TEXT, end TEXT, table_name TEXT, location TEXT, type TEXT, partner_name TEXT, partner_org TEXT);
CREATE TABLE IF NOT EXISTS note (type TEXT, item_id INTEGER, content TEXT, timestamp INTEGER, UNIQUE (type, item_id));
CREATE TABLE IF NOT EXISTS tweet (id TEXT, kind TEXT, json TEXT, created_at INTEGER);
CREATE TABLE IF NOT EXISTS visited_stand (stand_id INTEGER PRIMARY KEY);
CREATE TABLE IF NOT EXISTS removed_item (type TEXT, item_id INTEGER);
