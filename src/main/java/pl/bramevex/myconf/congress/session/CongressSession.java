package pl.bramevex.myconf.congress.session;

import android.content.Context;

import pl.bramevex.myconf.model.Congress;

/**
 * The session of the current congress, as screens see it: the congress, the user and the keys
 * under which the congress's data is kept.
 */
public class CongressSession {

	private Context context;
	private Congress congress;
	private int congressId = -1;

	public CongressSession() {
	}

	public CongressSession(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Loads the current congress from the registry when the session has none yet. */
	public void load() {
		if (congress == null) {
			if (congressId < 0) {
				congressId = CongressRegistry.getCurrentCongressId(context);
			}
			congress = CongressRegistry.loadCongresses(context).get(congressId);
		}
	}

	public Congress getCongress() {
		return congress;
	}

	public int getCongressId() {
		return congressId;
	}

	public void setCongress(Congress congress) {
		this.congress = congress;
	}

	public void setCongressId(int congressId) {
		this.congressId = congressId;
	}

	public boolean isCustomApp() {
		return congress != null && congress.isCustomApp();
	}

	public int getUserId() {
		return CongressRegistry.getUserId(context);
	}

	public int getLocaleId() {
		return congress.getLocaleId();
	}

	public String getEventsKey() {
		return CongressRegistry.getEventsKey(congressId);
	}
}
