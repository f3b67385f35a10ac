/*
 * Stand-in for the JCom bridge's JComException: what the Excel and Microsoft Project stand-ins
 * throw when a call fails. Unchecked, as the callers call Text(), Item(), Count() and Name()
 * without a throws clause.
 */
package jp.ne.so_net.ga2.no_ji.jcom;

public class JComException extends RuntimeException {

	public JComException(String message) {
		super(message);
	}
}
