package pl.bramevex.myconf.gson.model.notes;

/**
 * A user's note on a session ("session") or a presentation ("event"): its text, the time it was
 * last saved and the label (the item's title) shown with it. Notes sort newest first.
 */
public class Note implements Comparable<Note> {

	private final String type;
	private final int id;
	private String content;
	private long timestamp;
	private String label;

	public Note(String type, int id, String content) {
		this.type = type;
		this.id = id;
		this.content = content;
	}

	public String getType() {
		return type;
	}

	/** The id of the session or presentation the note is for. */
	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** When the note was last saved, in milliseconds. */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int compareTo(Note other) {
		return Long.compare(other.timestamp, timestamp);
	}
}
