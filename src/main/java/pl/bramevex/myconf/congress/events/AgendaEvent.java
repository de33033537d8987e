package pl.bramevex.myconf.congress.events;

/**
 * One event (a part of the congress's programme) from the congress's event table.
 */
public class AgendaEvent {

	private int id;
	private String name;

	public AgendaEvent(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
