package unnamed;

import javax.microedition.lcdui.Font;

/** The phone's landscape screen: its size, fonts and text colours. */
public class Screen {
	public static final int width = 320;
	public static final int height = 240;
	public static final int centerX = width / 2;
	public static final int centerY = height / 2;
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final int lineHeight = defaultFont.getHeight();
	public static final int charWidth = defaultFont.charWidth('中');
	/** Text colours by style type; type 0 is white. */
	public static final int[] colors = {0xffffff, 0xff4040, 0x40ff40, 0xffff00, 0x40c0ff};
	public static final String[] softKeyLabels = {"确定", "返回"};
}
