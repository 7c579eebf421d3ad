package unnamed;

/**
 * An unseen box that runs its event when the player walks in: class 28 each time (doors), the
 * others once. Classes 52 and 201 are never updated; they only carry the event animation.
 */
public class TriggerActor extends Actor {
	private boolean inside;

	public boolean setup(int slot, int id, boolean inactive) {
		if (!super.setup(slot, id, inactive)) {
			return false;
		}
		flags &= ~VISIBLE;
		inside = touches(MainCanvas.player);
		return true;
	}

	public void think() {
		boolean now = touches(MainCanvas.player);
		if (now && !inside) {
			if (GameData.classIds[typeIndex] != 28) {
				setActive(false);
			}
			Scene.runEvent(eventId);
		}
		inside = now;
	}
}
