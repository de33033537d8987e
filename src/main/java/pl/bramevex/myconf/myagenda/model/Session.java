/*
 * Holds one session's fixed fields, set once in the constructor, and its track and chair lists,
 * which stay null until setTracks or setChairs is called. Presentation and B2MatchEntry reuse
 * these fields for their own titles, times and places.
 */
package pl.bramevex.myconf.myagenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibition.data.StandPerson;
import pl.bramevex.myconf.tracks.model.Track;

/**
 * A session of the programme as the agenda and its detail screen show it. Times are
 * "yyyy-MM-dd HH:mm:ss".
 */
public class Session {

	/**
	 * A Presentation stores its owning session's id here, and a B2MatchEntry stores 0.
	 */
	private final int sessionId;
	private final String title;
	private final String subject;
	private final String description;
	private final String startTime;
	private final String endTime;
	private final String location;
	/**
	 * The getters return the stored lists themselves, so a caller's changes to them show in the
	 * session.
	 */
	private ArrayList<Track> tracks;
	private ArrayList<StandPerson> chairs;

	public Session(int sessionId, String title, String subject, String description, String startTime, String endTime,
			String location) {
		this.sessionId = sessionId;
		this.title = title;
		this.subject = subject;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
		this.location = location;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getLocation() {
		return location;
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<Track> tracks) {
		this.tracks = tracks;
	}

	public ArrayList<StandPerson> getChairs() {
		return chairs;
	}

	public void setChairs(ArrayList<StandPerson> chairs) {
		this.chairs = chairs;
	}
}
