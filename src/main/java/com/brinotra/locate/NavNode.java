/*
 * A named route node whose equality, static or instance, compares only locations through
 * IndoorLocation.equals; name and alias are ignored, and two null locations match.
 */
package com.brinotra.locate;

public class NavNode {
	public String alias;

	public IndoorLocation location;

	public String name;

	public static boolean equals(NavNode a, NavNode b) {
		return (null == a) ? (null == b) : (null == b) ? false : IndoorLocation.equals(a.location, b.location);
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (getClass() != obj.getClass())
			return false;
		return equals(this, (NavNode) obj);
	}
}
