package pl.bramevex.myconf.common;

import com.squareup.otto.Bus;

/**
 * The app's one event bus (Otto): screens post and receive their events on the main thread.
 */
public class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}
}
