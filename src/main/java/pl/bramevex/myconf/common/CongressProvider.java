package pl.bramevex.myconf.common;

import pl.bramevex.myconf.congress.session.CongressSession;

/**
 * An activity that gives its fragments the session of the current congress.
 */
public interface CongressProvider {

	CongressSession getCongressSession();
}
