package pl.bramevex.myconf.fragments;

/**
 * Marks the detail fragments that are opened inside a tab.
 */
public interface ChildFragment {
}
