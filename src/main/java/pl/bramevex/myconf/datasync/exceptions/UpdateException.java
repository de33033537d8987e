package pl.bramevex.myconf.datasync.exceptions;

/**
 * An update check could not be started.
 */
public class UpdateException extends Exception {

	public UpdateException(String message) {
		super(message);
	}
}
