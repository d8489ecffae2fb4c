/*
 * Exposes the package's custom permission name as a string constant.
 */
package com.velsatia.app2000ad;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.velsatia.app2000ad.permission.C2D_MESSAGE";
	}
}
