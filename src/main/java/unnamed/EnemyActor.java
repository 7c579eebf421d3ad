package unnamed;

/**
 * A foe: it sees the player within range, turns to face him, closes in and fires. Its parameter is
 * its speed in pixels a frame. Dead, it stays gone; the level's target then runs its event.
 */
public class EnemyActor extends Actor {
	private static final int sight = 160;
	private static final int closeRange = 48;
	/** Set when the level's target has died. */
	public boolean finished;

	public boolean setup(int slot, int id, boolean inactive) {
		if (!super.setup(slot, id, inactive)) {
			return false;
		}
		finished = false;
		if (Scene.levelData != null && Scene.levelData[0] == id) {
			Scene.target = this;
		}
		return true;
	}

	public void think() {
		speed = 0;
		// the world waits while the player's grenade or special runs
		if (Scene.skillTimer > 0 || Scene.specialTimer > 0) {
			return;
		}
		int dx = (MainCanvas.player.posX - posX) >> 8;
		int dy = (MainCanvas.player.posY - posY) >> 8;
		int distance = Util.distance(dx, dy);
		if (distance > sight) {
			return;
		}
		setFacing(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 2) : (dy > 0 ? 1 : 3));
		if (distance > closeRange) {
			speed = attributes[15] << 8;
		}
		int period = GameData.classIds[typeIndex] == 68 ? 12 : 25;
		if ((sharedCounter + actorId * 7) % period == 0) {
			EffectLayer.addBullet(this, Util.angle(dx, dy), 5);
		}
	}

	public void hurt(int damage) {
		super.hurt(damage);
		if (attributes[1] > 0 || (status & GONE) != 0) {
			return;
		}
		MainCanvas.killCount++;
		setActive(false);
		if (this == Scene.target) {
			finished = true;
			Scene.runEvent(eventId);
		}
	}
}
