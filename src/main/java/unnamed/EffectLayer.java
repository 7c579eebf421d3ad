package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bullets and blasts. Each is an int[] {kind, x, y, dx, dy, frames left, damage or radius, fired
 * by the player}; positions and steps are 8-bit fixed point map pixels.
 */
public class EffectLayer {
	private static final int BULLET = 0;
	private static final int BLAST = 1;
	public static Vector effects;

	public static void addBullet(Actor from, int angle, int damage) {
		add(new int[]{BULLET, from.posX, from.posY, Util.xComponent(6 << 8, angle), Util.yComponent(6 << 8, angle), 40, damage, from == MainCanvas.player ? 1 : 0});
	}

	public static void addBlast(int x, int y, int radius) {
		add(new int[]{BLAST, x << 8, y << 8, 0, 0, 6, radius, 0});
	}

	private static void add(int[] effect) {
		if (effects == null) {
			effects = new Vector();
		}
		effects.addElement(effect);
	}

	/** Moves the bullets; one that meets a wall or its foe is gone, and hurts the foe. */
	public static void updateAll() {
		if (effects == null) {
			return;
		}
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] e = (int[]) effects.elementAt(i);
			boolean over = --e[5] < 0;
			if (!over && e[0] == BULLET) {
				e[1] += e[3];
				e[2] += e[4];
				Actor hit = target(e[1] >> 8, e[2] >> 8, e[7] == 1);
				if (hit != null) {
					hit.hurt(e[6]);
				}
				over = hit != null || Actor.blocked(e[1] >> 8, e[2] >> 8);
			}
			if (over) {
				effects.removeElementAt(i);
			}
		}
	}

	/** The player's bullets hit enemies; the enemies' hit the player. */
	private static Actor target(int x, int y, boolean byPlayer) {
		if (!byPlayer) {
			return MainCanvas.player.contains(x, y) ? MainCanvas.player : null;
		}
		for (int i = MainCanvas.activeHead; i >= 0; i = MainCanvas.nextLinks[i]) {
			Actor a = MainCanvas.actors[i];
			if (a instanceof EnemyActor && a.contains(x, y)) {
				return a;
			}
		}
		return null;
	}

	public static void clear() {
		if (effects != null) {
			effects.removeAllElements();
		}
	}

	public void draw(Graphics g) {
		drawKind(g, BULLET, 0xffff40);
	}

	public void drawOverlay(Graphics g) {
		drawKind(g, BLAST, 0xff8000);
	}

	private static void drawKind(Graphics g, int kind, int color) {
		if (effects == null) {
			return;
		}
		g.setColor(color);
		for (int i = 0; i < effects.size(); i++) {
			int[] e = (int[]) effects.elementAt(i);
			int r = kind == BULLET ? 2 : e[6] * (7 - e[5]) / 6;
			if (e[0] == kind) {
				g.fillArc((e[1] >> 8) - Camera.x - r, (e[2] >> 8) - Camera.y - r, 2 * r, 2 * r, 0, 360);
			}
		}
	}
}
