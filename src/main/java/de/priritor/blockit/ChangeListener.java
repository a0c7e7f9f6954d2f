package de.priritor.blockit;

/**
 * Told when a list that the tunnel depends on has changed.
 */
public interface ChangeListener {
	void changed();
}
