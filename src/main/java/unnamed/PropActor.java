package unnamed;

/** A pick-up; its parameter is its kind: 0 hit points, 1 ammo, 2 a grenade, 3 a special. */
public class PropActor extends Actor {
	public void think() {
		Player player = MainCanvas.player;
		if (!touches(player)) {
			return;
		}
		int kind = attributes[15];
		switch (kind) {
			case 0:
				player.attributes[1] = (short) Math.min(player.attributes[2], player.attributes[1] + 30);
				break;
			case 1:
				Player.ammo[1] += 20;
				Player.ammo[2] += 10;
				break;
			case 2:
				player.attributes[37]++;
				break;
			default:
				Player.ammo[3]++;
				break;
		}
		Scene.itemCounts[kind]++;
		Scene.itemFlags[kind] = 1;
		setActive(false);
	}
}
