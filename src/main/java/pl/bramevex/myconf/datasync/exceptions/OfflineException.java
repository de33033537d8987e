package pl.bramevex.myconf.datasync.exceptions;

/**
 * A sync was asked for while the device is offline.
 */
public class OfflineException extends Exception {

	public OfflineException(String message) {
		super(message);
	}
}
