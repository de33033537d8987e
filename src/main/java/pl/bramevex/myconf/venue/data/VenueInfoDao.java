/*
 * Turns rows of the venue tables into model objects. Each method runs its own rawQuery with ids
 * bound as string arguments and closes its cursor before it returns. getVenue yields the venue id
 * that getVenueMaps takes, and getInfoTypes yields the type ids that getExtraInfos takes;
 * getHotels needs no id.
 */
package pl.bramevex.myconf.venue.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.data.venue.VenueInfoItem;
import pl.bramevex.myconf.data.venue.VenueOtherItem;
import pl.bramevex.myconf.venuedata.VenueData;

/**
 * Queries on the venue tables: the venue, its plans with their hotspots, the other information
 * and the hotels. Callers hold the database's read lock.
 */
public class VenueInfoDao {

	/** The congress's venue, or null when it has none. */
	public static VenueData getVenue(Context context, int congressId, SQLiteDatabase db) {
		// ORDER BY id LIMIT 1 picks the lowest-id venue when a congress has several, so repeated
		// calls return the same one.
		Cursor cursor = db.rawQuery("SELECT id, title, description, maps_url FROM venue WHERE congress_id = ? ORDER BY id LIMIT 1",
				new String[] {String.valueOf(congressId)});
		VenueData venue = cursor.moveToFirst()
				? new VenueData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)) : null;
		cursor.close();
		return venue;
	}

	/** The venue's plans, each with its hotspots. */
	public static ArrayList<VenueMap> getVenueMaps(Context context, int venueId, SQLiteDatabase db) {
		ArrayList<VenueMap> maps = new ArrayList<VenueMap>();
		Cursor cursor = db.rawQuery("SELECT id, name, image FROM venue_map WHERE venue_id = ? ORDER BY id",
				new String[] {String.valueOf(venueId)});
		while (cursor.moveToNext()) {
			ArrayList<VenueHotspot> hotspots = new ArrayList<VenueHotspot>();
			// A second query reads each plan's hotspots while the outer cursor stays open. The map
			// id is bound from column 0 read as text.
			Cursor spots = db.rawQuery("SELECT stand_id, exhibition_id, stand_name, area FROM venue_hotspot WHERE map_id = ?",
					new String[] {cursor.getString(0)});
			while (spots.moveToNext()) {
				// An area such as "10,10 50,10 50,40" becomes a three-point Polygon. A null area
				// gives a hotspot without one, and text that is not comma-separated integer pairs
				// makes the Polygon constructor throw.
				hotspots.add(new VenueHotspot(spots.getInt(0), spots.getInt(1), spots.getString(2),
						spots.isNull(3) ? null : new Polygon(spots.getString(3))));
			}
			spots.close();
			maps.add(new VenueMap(cursor.getInt(0), cursor.getString(1), cursor.getString(2), hotspots));
		}
		cursor.close();
		return maps;
	}

	/** The congress's types of other information. */
	public static ArrayList<VenueOtherItem> getInfoTypes(Context context, int congressId, SQLiteDatabase db) {
		ArrayList<VenueOtherItem> types = new ArrayList<VenueOtherItem>();
		Cursor cursor = db.rawQuery("SELECT id, description FROM venue_info_type WHERE congress_id = ? ORDER BY id",
				new String[] {String.valueOf(congressId)});
		while (cursor.moveToNext()) {
			types.add(new VenueOtherItem(cursor.getInt(0), cursor.getString(1)));
		}
		cursor.close();
		return types;
	}

	/** The entries of one type of other information. */
	public static ArrayList<VenueInfoItem> getExtraInfos(Context context, int infoTypeId, int congressId, SQLiteDatabase db) {
		ArrayList<VenueInfoItem> items = new ArrayList<VenueInfoItem>();
		// An entry matches only when both its type and its congress match. Entries come in id
		// order.
		Cursor cursor = db.rawQuery("SELECT name, description, link, map_link FROM venue_info_item"
				+ " WHERE info_type_id = ? AND congress_id = ? ORDER BY id",
				new String[] {String.valueOf(infoTypeId), String.valueOf(congressId)});
		while (cursor.moveToNext()) {
			items.add(new VenueInfoItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
		}
		cursor.close();
		return items;
	}

	/** The hotels: name, address, phone and link of each. */
	public static ArrayList<String[]> getHotels(SQLiteDatabase db) {
		ArrayList<String[]> hotels = new ArrayList<String[]>();
		// The query has no placeholders, hence null arguments. Each array's indexes 0 to 3 follow
		// the SELECT's column order, so reordering the columns changes what every reader gets at
		// each index.
		Cursor cursor = db.rawQuery("SELECT name, address, phone, link FROM hotel ORDER BY name", null);
		while (cursor.moveToNext()) {
			hotels.add(new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
		}
		cursor.close();
		return hotels;
	}
}
