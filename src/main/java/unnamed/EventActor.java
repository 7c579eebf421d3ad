package unnamed;

import javax.microedition.lcdui.Graphics;

/** An animation shown over the actor that it is attached to, such as the mark over a talk trigger. */
public class EventActor extends Actor {
	private int target = -1;

	/** Shows the animation over the actor in this slot. */
	public void attach(int slot) {
		target = slot;
	}

	public void update() {
		tick();
		if (target >= 0) {
			posX = MainCanvas.actors[target].posX;
			posY = MainCanvas.actors[target].posY - (24 << 8);
		}
	}

	public void reset() {
		target = -1;
		animation = null;
	}

	public void draw(Graphics g) {
		if (target >= 0 || actorId >= 0) {
			super.draw(g);
		}
	}
}
