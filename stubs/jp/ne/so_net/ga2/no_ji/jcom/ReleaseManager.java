/*
 * Stand-in for the JCom bridge's ReleaseManager (Java-to-COM bridge to Microsoft Excel and
 * Microsoft Project, which no registry serves and which can't run here). The stand-ins hold no
 * COM references, so there is nothing to release.
 */
package jp.ne.so_net.ga2.no_ji.jcom;

public class ReleaseManager {

	public void release() {
	}
}
