package util.snapshot;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * A list whose enumeration works on a copy of the current internal list, so
 * changes made to the list later do not affect enumerations that are already
 * in use.
 * 
 */
public final class SnapshotList
		implements Serializable {

	private Vector items = new Vector();

	public final synchronized Enumeration enumerate() {
		// Cloning under the lock gives each caller its own copy, so later changes to items never
		// disturb an enumeration already handed out.
		return ((Vector) items.clone()).elements();
	}

	public final int count() {
		return items.size();
	}
}
