package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** The speaker's portrait beside a dialog: one action of the face animation, played at a point. */
public class FaceAnimation {
	private Animation animation;
	private final int x;
	private final int y;
	private int transform;

	public FaceAnimation(Animation faces, int x, int y, int face) {
		if (faces != null) {
			animation = new Animation(faces);
			animation.setAction(face);
		}
		this.x = x;
		this.y = y;
	}

	public void update() {
		if (animation != null) {
			animation.next(true);
		}
	}

	public void draw(Graphics g) {
		draw(g, null);
	}

	/** Draws the face, inside clip {x, y, w, h} when one is given. */
	public void draw(Graphics g, int[] clip) {
		if (animation == null) {
			return;
		}
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
		animation.draw(g, x, y, transform);
		g.setClip(0, 0, Screen.width, Screen.height);
	}

	/** State bit 4: the face has played through once. */
	public boolean hasState(int state) {
		int states = animation != null && animation.done ? 4 : 0;
		return (states & state) != 0;
	}

	/** -1 mirrors the face, for a speaker on the right. */
	public void setTransform(int t) {
		transform = t == -1 ? Sprite.TRANS_MIRROR : t;
	}

	public void release() {
		animation = null;
	}
}
