// Stand-in for the Egret native runtime's player interface (outside library, not in this tree).
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
	interface INativeInterface {
		void callback(String message);
	}
}
