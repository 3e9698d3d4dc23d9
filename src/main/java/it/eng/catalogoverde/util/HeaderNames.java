/*
 * Holds four string name constants; the private constructor blocks creating any instance.
 */
package it.eng.catalogoverde.util;

public class HeaderNames {

	public static final String NUMERO_CELLULARE = "numeroCellulare";
	public static final String USR_MSG = "usrMsg";
	public static final String LOG_MSG = "logMsg";
	public static final String SESSION_TOKEN = "sessionToken";

	private HeaderNames() {
		// private to prevent instantiation
	}
}
