/*
 * A named navigation point. Equality ignores alias and name and compares only locations, through
 * IndoorLocation.equals, so two nodes whose locations are both null are equal.
 */
package com.brarebex.locate;

public class NavNode {
	public IndoorLocation location;
	public String alias;
	public String name;

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (getClass() == obj.getClass())
			return equals(this, (NavNode) obj);
		else return false;
	}

	public static boolean equals(NavNode n1, NavNode n2) {
		return n1 == null ? n2 == null : (n2 != null && IndoorLocation.equals(n1.location, n2.location));
	}
	
}
