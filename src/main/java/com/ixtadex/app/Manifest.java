/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.ixtadex.app;

public final class Manifest
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE = "com.ixtadex.app.permission.C2D_MESSAGE";
	}
}
