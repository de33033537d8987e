package pl.bramevex.myconf.myagenda.model;

import pl.bramevex.myconf.gson.model.b2match.Meeting;

/**
 * A B2Match meeting in my agenda: a session entry whose times are the meeting's, written
 * "yyyy-MM-dd HH:mm:ss" as the meeting gives them.
 */
public class B2MatchEntry extends Session {

	private final Meeting meeting;

	public B2MatchEntry(Meeting meeting) {
		super(0, meeting.getTitle(), null, null, time(meeting.getBegin()), time(meeting.getEnd()), meeting.getLocation());
		this.meeting = meeting;
	}

	/** "2020-05-04T09:30:00Z" as "2020-05-04 09:30:00". */
	private static String time(String meetingTime) {
		return meetingTime == null ? null : meetingTime.substring(0, 19).replace('T', ' ');
	}

	public String getMeetingTitle() {
		return meeting.getTitle();
	}

	public Meeting getMeeting() {
		return meeting;
	}
}
