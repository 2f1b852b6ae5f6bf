/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.selleto.mercedes;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.selleto.mercedes.permission.C2D_MESSAGE";
	}
}
