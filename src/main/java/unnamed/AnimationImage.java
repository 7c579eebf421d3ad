package unnamed;

import javax.microedition.lcdui.Image;

/** One sprite sheet that animations draw their frames from; its Image is made by Animation.prepare. */
public class AnimationImage {
	public final String name;
	public Image image;

	public AnimationImage(String name) {
		this.name = name;
	}

	public void release() {
		image = null;
	}
}
