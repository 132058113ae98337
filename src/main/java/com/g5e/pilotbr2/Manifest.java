/*
 * Holds the app's custom permission name as a constant for lookups.
 */
package com.g5e.pilotbr2;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.g5e.pilotbr2.permission.C2D_MESSAGE";
	}
}
