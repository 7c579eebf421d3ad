/*
 * A failed check only prints its message to standard output and lets the game go on.
 */
package unnamed;

/** Development checks and the count of active actors. */
public class Debug {
	public static boolean enabled = false;
	public static boolean keyLog = false;
	public static int activeCount;

	public static void check(boolean condition, String message) {
		if (!condition) {
			System.out.println("CHECK FAILED: " + message);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}

	public static void onActivated() {
		// The count only goes up here, and is logged only when enabled is set.
		activeCount++;
		if (enabled) log(" ++ _active_actors_count " + activeCount);
	}
}
