package pl.bramevex.myconf.model;

/**
 * Posted on the bus when a congress was downloaded or removed: the congress lists load again.
 */
public class RefreshEvent {
}
