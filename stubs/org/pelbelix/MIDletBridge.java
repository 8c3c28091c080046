/*
 * Stand-in for the phone wrapper's resource loader (outside code no registry serves). It opens a
 * resource of the game's own classpath; the class handed in is ignored, since the game passes
 * String.class, whose loader cannot see the game's jar.
 */
package org.pelbelix;

import java.io.InputStream;

public final class MIDletBridge {
	private MIDletBridge() {}

	public static InputStream getResourceAsStream(Class unused, String name) {
		return MIDletBridge.class.getResourceAsStream(name);
	}
}
