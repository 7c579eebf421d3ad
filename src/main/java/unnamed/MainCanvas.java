/*
 * Runs the whole game on one full-screen canvas as a state machine. A thread asks for a repaint
 * about every 60 ms, and paint calls the update and then the draw method of the current `state`.
 * setState runs the leave handler of the state being left and then the enter handler of the new
 * one. The level world lives in static fields: a pool of 120 actor shells kept in an active list
 * and a free list, and actorSlots, which maps each level actor id to its slot. updateActors
 * switches actors on and off against the camera bounds. Level data is loaded by a separate thread
 * stepping loadStep to 100, and finishLoading then rebuilds the world according to loadMode.
 */
package unnamed;

import aol.TrialOnLaunches;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * As a PlayerListener it rewinds media players that reach their end. As a Runnable it drives the
 * frame loop, which init starts in a new thread.
 */
public class MainCanvas extends Canvas implements PlayerListener, Runnable{
	
	private static boolean isTrialStarted = false;
	
	/**
	 * Resource read by loadHelpAbout: an int count followed by that many UTF strings for
	 * helpLines, then a second count and its strings for helpNotes.
	 */
	private final String helpAboutPath = "/bin/help_about.bin";
	private static String[] helpNotes;
	private static String[] helpLines;

	/**
	 * Kills counted in the current level; releaseWorld zeroes it and updateScene turns it into
	 * killCount * 100 score points.
	 */
	public static short killCount;
	/**
	 * While true, renderFrame skips effects, updateScene stops calling Scene.update, and
	 * drawConclusionScored shows the kill tally.
	 */
	public static boolean stageCleared;
	public static EventActor eventActor;
	public static boolean storyPageDone;
	public static short storyPage;
	/**
	 * Reveal cursor for drawStoryText: textPage is the three-line page, textRow the row on that
	 * page and textColumn the number of characters of that row already shown.
	 */
	public static int textPage;
	public static int textRow;
	public static int textPageCount;
	public static int textLineCount;
	public static int textColumn;
	private static int creditLineCount;
	/**
	 * Y of the first credit line; drawCredits lowers it by 4 px a frame, or 8 px while a speed key
	 * is held.
	 */
	private static int creditScrollY;
	private static String[] creditLines;
	private static String creditText;
	public static boolean rankingEntry;
	public static TextInputBox nameInput;
	public static String[] rankNames;
	/**
	 * Six scores in descending order; insertScore keeps that order and rankNames shifts with it.
	 */
	public static int[] rankScores;
	public static int rankOffset;
	public static int rankStep;
	public static int[] rankBuffer;
	public static int panelWidth;
	public static int panelHeight;
	/**
	 * hideNotify and enterPause stamp pauseStart; showNotify and leavePause add the paused span to
	 * playStartTime, so time measured from it leaves pauses out.
	 */
	public static long pauseStart;
	public static long playStartTime;
	/**
	 * Set by hideNotify; while true, paint only shows a resume prompt and runs no game state.
	 */
	public static boolean resumePending;
	/**
	 * When 1, choosing resume in the pause menu goes to state 16 instead of play, and the flag is
	 * cleared.
	 */
	public static int pendingStageEnd;
	private static int pausedTrack;
	private static int tipIndex;
	/**
	 * Four values handed to TextScroller.drawScrolling for the status tip; the fourth also serves
	 * as the start offset of the scroll.
	 */
	public static final int[] tipArea;
	public static int tipScrollX;
	public static Image statusImage;
	public static Image[] numberImages;
	public static Image[] arrowImages;
	public static Image[] topEdgeImages;
	public static Image[] leftEdgeImages;
	public static Image[] borderImages;
	public static Image[] hudImages;
	/**
	 * Per-level saved values keyed by the decimal string of stateKey. Kind 0 holds actor values in
	 * getSaveLayout order and kind 1 holds a tile change.
	 */
	private static Hashtable savedStates;
	private static boolean dialogAfterLoad;
	private static int startDirection;
	private static int startY;
	private static int startX;
	/**
	 * Actor that drives the running stage script; updateStage follows it with the camera and
	 * endStage clears it.
	 */
	public static Actor stageActor;
	public static int stageActorId;
	/**
	 * stageTicks and stageStep are -1 when no stage runs; a negative stageStep with currentStage
	 * set makes updateStage call startStage.
	 */
	public static int stageTicks;
	public static int stageStep;
	public static int currentStage;
	public static boolean mapDirty;
	/**
	 * Class id used by createActorShell when the actor id is negative; it is read once and reset
	 * to -1 after the shell is built.
	 */
	public static int nextActorClass;
	/**
	 * The 120 shells. createActors puts the player in slot 0.
	 */
	public static Actor[] actors;
	/**
	 * Per actor id, a bit mask of the 256-pixel map cells its bounds cover, filled by
	 * resetGameWorld.
	 */
	public static long[] actorCells;
	/**
	 * Per actor id, the slot of its active shell, or -1 when it has none.
	 */
	public static short[] actorSlots;
	/**
	 * Slot to visit next in a list walk. It is read before the current actor runs, so an actor
	 * that deactivates itself does not break the walk.
	 */
	public static int nextActor;
	/**
	 * Next links of the depth-sorted list that drawActors builds each frame.
	 */
	public static int[] drawOrder;
	/**
	 * Heads of the free list and the active list. Both lists are doubly linked through nextLinks
	 * and prevLinks, and -1 marks an empty list or an end.
	 */
	public static int freeHead;
	public static int activeHead;
	public static int[] prevLinks;
	public static int[] nextLinks;
	public static int currentLevel;
	public static int previousLevel;
	private static int[] levelAnimations;
	private static int[] mapAnimations;
	private static boolean running;
	private static long frameStart;
	public static int lastKeyCode;
	public static boolean inputLocked;
	public static int displayedKills;
	public static FaceAnimation faceAnimation;
	/**
	 * menuTop is the first visible item, menuCount the number of items and menuVisible the number
	 * shown at once.
	 */
	private static byte menuTop;
	private static byte menuCount;
	private static byte menuVisible;
	private static short[] choiceSigns;
	public static byte choiceId;
	private static String choicePrompt;
	private static short[][] choiceData;
	private static String[] menuItems;
	private static int menuIndex;
	private static int[] dialogExtras;
	public static int spareSelection;
	/**
	 * Frames counted in dialog mode 2; past 18, updateDialog sets the fire bit so the page turns
	 * by itself.
	 */
	private static int autoAdvanceTimer;
	private static int[] menuArea;
	private static int[] dialogArea;
	private static int[][] dialogLayout;
	/**
	 * textStart and textEnd bound the characters drawn this page. The text drawers lower textEnd
	 * to the first character that does not fit.
	 */
	private static int savedTextStart;
	private static int textEnd;
	private static int textStart;
	/**
	 * Color in effect after the last drawn character; updateDialog copies it into startColor so
	 * the next page starts in the same color.
	 */
	private static int textColor;
	private static int startColor;
	/**
	 * Triples of (character index, kind, argument). Kind 0 breaks the line, kind 1 plays speaker
	 * action argument - 1, kind 2 selects a text style and kind 3 goes back to style 0.
	 */
	private static short[] dialogSigns;
	private static int dialogSignCount;
	public static String dialogText;
	public static Actor dialogSpeaker;
	public static short dialogId;
	public static short dialogFace;
	public static short faceSide;
	public static short speakerId;
	/**
	 * Modes 0, 2 and 3 use a bottom window with a face, mode 1 a centered window without one, and
	 * mode 2 also turns pages by itself.
	 */
	public static short dialogMode;
	private static final int[] alignModes;
	private static final int[] fontModes;
	private static final int[] colorModes;
	private static final Font[] fonts;
	private static final int[] textColors;
	public static int dangerBlink;
	public static Image dangerImage;
	public static Image largeNumbersImage;
	public static Image bulletCountImage;
	public static Image selectedWeaponsImage;
	public static Image weaponsImage;
	public static Image selectBoxImage;
	public static Image weaponBarImage;
	/**
	 * Index 0 to 2 of the weapon shown selected in drawPlay; at 0 no bullet count is drawn.
	 */
	public static int selectedWeapon;
	public static int helpPage;
	private static int helpPageCount;
	public static String[] textLines;
	private static int hintIndex;
	private static int loadingFrame;
	private static Image progressBackImage;
	private static Image progressBarImage;
	private static Image[] hintImages;
	private static Image loadingIconB;
	private static Image loadingIconA;
	private static int rankTimer;
	private static int rankMode;
	private static int rankFlash;
	private static int loadCounter;
	private static int playerActorId;
	/**
	 * How finishLoading rebuilds the world: 0 after the story of a new game, 1 when continuing, 2
	 * after changeLevel with a given position.
	 */
	public static byte loadMode;
	/**
	 * Pan values are fixed point with 8 fraction bits, so the default panSpeed of 1280 moves 5
	 * pixels per step.
	 */
	public static int panSteps;
	public static int panY;
	public static int panX;
	public static int panTargetY;
	public static int panTargetX;
	public static int panStepY;
	public static int panStepX;
	public static int panSpeed;
	/**
	 * loadingPercent is the bar shown on screen and advances one per frame; loadStep is the loader
	 * thread's real progress. Loading ends only when both reach 100.
	 */
	private static int loadingPercent;
	private static int loadStep;
	public static String overwriteWarning;
	public static boolean confirmingNewGame;
	public static String noSaveMessage;
	public static boolean showingNoSave;
	public static int pauseIndex;
	public static final String[] pauseMenu;
	public static final String[] mainMenu;
	private static String pressAnyKey;
	/**
	 * Rises 3 per frame during the title slide and 1 per frame afterwards, where its value mod 3
	 * shakes the menu arrows.
	 */
	private static short titleOffset;
	private static Image mainMenuExtra;
	private static Image mainMenuIcon;
	private static Image titleBlock;
	private static Image menuArrow;
	private static int menuTimer;
	private static int menuPhase;
	private static int menuScroll;
	private static int menuDelay;
	private static boolean titleSliding;
	public static Image logo3;
	public static Image logo2;
	public static Image logo1;
	private static Image loadingImage;
	private static Image backgroundImage;
	/**
	 * Frames the death message stays before the continue prompt; enterContinue sets it to 30.
	 */
	public static short deathDelay;
	/**
	 * Animation of the shared event actor, or -1 when the level has none.
	 */
	public static short eventActorAnim;
	public static EffectLayer effects;
	public static GameMap map;
	public static GameData gameData;
	public static DeviceService deviceService;
	/**
	 * Cleared by every setState, so it counts frames spent in the current state.
	 */
	public static int stateTimer;
	public static boolean spareSwitch = false;
	public static boolean spareOption;
	public static DirectGraphics directGraphics;
	public static Graphics screenGraphics;
	public static int previousState;
	public static int state;
	public static Player player;

	static {
		// Runs once when the class loads. All four actor arrays get 120 entries here, matching the
		// fixed 120 in resetActorLinks.
		deviceService = DeviceServiceFactory.create();
		gameData = GameData.getInstance();
		effects = new EffectLayer();
		eventActorAnim = -1;
		deathDelay = 0;
		titleSliding = true;
		menuDelay = 0;
		menuScroll = 0;
		menuPhase = 0;
		menuTimer = 0;
		menuArrow = null;
		titleBlock = null;
		mainMenuIcon = null;
		mainMenuExtra = null;
		titleOffset = 0;
		pressAnyKey = "按任意键开始游戏！";
		mainMenu = new String[]{"新游戏", "继续游戏", "分数榜", "帮助", "关于", "设置", "退出"};
		pauseMenu = new String[]{"继续游戏", "帮助", "设置", "返回主菜单", "退出"};
		noSaveMessage = "没 有 存 档。";
		overwriteWarning = "新游戏将删除存档!";
		panSpeed = 1280;
		playerActorId = 0;
		loadCounter = 0;
		rankFlash = 0;
		rankMode = 0;
		rankTimer = 0;
		loadingIconA = null;
		loadingIconB = null;
		hintImages = new Image[]{null, null, null};
		progressBarImage = null;
		progressBackImage = null;
		loadingFrame = 0;
		hintIndex = 0;
		helpPage = 0;
		selectedWeapon = 0;
		weaponBarImage = null;
		selectBoxImage = null;
		weaponsImage = null;
		selectedWeaponsImage = null;
		bulletCountImage = null;
		largeNumbersImage = null;
		dangerImage = null;
		dangerBlink = 0;
		textColors = new int[]{255, 255, 65280, 16711680, 16777215};
		fonts = new Font[]{Screen.defaultFont, Screen.mediumFont, Screen.largeFont};
		colorModes = new int[]{0, 1, 2};
		fontModes = new int[]{0, 1, 2};
		alignModes = new int[]{0, 1, 2};
		displayedKills = 0;
		running = true;
		previousLevel = -1;
		currentLevel = 0;
		actors = new Actor[120];
		nextLinks = new int[120];
		prevLinks = new int[120];
		drawOrder = new int[120];
		GameMap.init();
		nextActorClass = -1;
		mapDirty = true;
		savedStates = new Hashtable();
		tipScrollX = 0;
		tipArea = new int[]{29, 213, 176, 76};
		pausedTrack = 0;
		pendingStageEnd = 0;
		resumePending = false;
		panelHeight = 40;
		panelWidth = 120;
		rankBuffer = new int[6];
		rankStep = 1;
		rankOffset = 0;
		rankScores = new int[6];
		rankNames = new String[6];
		nameInput = new TextInputBox();
		rankingEntry = false;
		// Credit lines, each ending in '|'; splitCreditLines cuts them into creditLines, which has
		// room for 50.
		creditText = "随着巨大的爆炸声，|恐怖组织的基地|顿时化为乌有，|麦克成功完成任务，|给予恐怖组织|一沉重打击，|阻止了世界陷入核危机。|后来H国元首|授予麦克|特级荣誉勋章，|麦克成为了|人们心中的传奇。|";
		creditLines = new String[50];
		creditScrollY = 300;
		creditLineCount = 0;
		eventActor = new EventActor();
		stageCleared = false;
		killCount = 0;
		helpLines = null;
		helpNotes = null;
	}
	
	/**
	 * The loader thread calls this over and over; each call performs a single load step.
	 */
	public static int advanceLoading() {
		return runLoadStep();
	}
	public static int getLoadProgress() {
		return loadStep;
	}

	/**
	 * Any exception is printed and swallowed, and arrays already created keep whatever entries
	 * were read before it.
	 */
	private void loadHelpAbout() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(helpAboutPath));
		try{
			int count1 = dis.readInt();
			helpLines = new String[count1];
			for (int i = 0; i < count1; i++) {
				helpLines[i] = dis.readUTF();
			}
			int count2 = dis.readInt();
			helpNotes = new String[count2];
			for (int i = 0; i < count2; i++) {
				helpNotes[i] = dis.readUTF();
			}
			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public MainCanvas() {
		super();
		init();
	}
	
	/**
	 * The frame thread starts last, so the first paint finds config, dialogs, sounds and images
	 * already loaded. setState(0) comes early only to load the logos.
	 */
	private void init() {
		setFullScreenMode(true);
		gameData.loadConfig();
		loadHelpAbout();
		
		setState(0);
		
		Scene.init();
		gameData.loadDialogs();
		gameData.loadDefaults();
		Sound.enabled = false;
		Sound.load("/bin/s.bin", (byte) 0x04);
		loadImages();
		
		// Blank names and zero scores fill the six ranking rows so drawRanking can measure each of
		// them.
		for (int i = 0; i < rankNames.length; i++) {
			if (rankNames[i] == null) {
				rankNames[i] = "";
				rankScores[i] = 0;
			}
		}
		
		Storage.load("CS_GAME", 1);
		
		new Thread(this).start();
	}

	/** 把事件角色与关卡中的触发角色关联起来 */
	public static void attachEventActors() {
		// needReload becomes true once the event actor's animation is set. Trigger actors of class
		// 52 or 201 are attached only after that.
		boolean needReload = false;
		if(eventActorAnim != -1) {
			needReload = true;
			eventActor.setAnimation(eventActorAnim);
			eventActor.repeat = -1;
			eventActor.frameCount = eventActor.getProperty(5);
			eventActor.start();
		}
		for (int id=GameData.actorCount-1; id >=0; id--) {
			short classId = GameData.classIds[GameData.actorData[0 + GameData.actorOffsets[id]]];
			// The first class-200 actor found sets the animation. id is then reset to actorCount,
			// so the loop scans every id again and also attaches triggers seen before this actor.
			if (classId == 200 && !needReload) {
				eventActorAnim = GameData.actorData[15 + GameData.actorOffsets[id]];
				eventActor.setAnimation(eventActorAnim);
				eventActor.repeat = -1;
				eventActor.frameCount = eventActor.getProperty(5);
				eventActor.start();
				// 重新从头扫描
				id=GameData.actorCount;
				needReload = true;
			}
			else if ((classId == 52 || classId == 201 ) && needReload ) {
				// slot is read before getActor, which activates into the slot at freeHead. When the
				// trigger was inactive, slot therefore ends up naming the slot just filled.
				int slot=freeHead;
				Actor t;
				if (actorSlots[id] >=0) {
					slot = actorSlots[id];
					t = actors[slot];
				}
				else {
					t=getActor(id);
				}
				// Only a trigger whose linkedActorId matches the event actor is attached, by slot.
				if(t.linkedActorId == eventActor.actorId){
					eventActor.attach(slot);
				}
			}
		}
	}
	
	/**
	 * True when any bit of n is also set in GameData.flags.
	 */
	public static boolean hasFlag(byte n) {
		return (GameData.flags & n) != 0;
	}
	
	/** 逐字显示剧情文字，每页三行；整段显示完毕返回 true */
	public static boolean drawStoryText(Graphics g, String string, int position[], int spaceY) {
		if(string == null) {
			System.out.println("m_showString is null");
			return false;
		}
		// Callers pass {0, 0, image height, image width - 20, 0}, so text starts 44 px in, 4 px
		// below the picture, and wraps at 20 px narrower than it.
		int pLeft   = position[1] + 44;
		int pTop    = position[2] + 4;
		int pWidth  = position[3];
		textLines = Util.wrapText(string, Screen.defaultFont, pWidth);
		textLineCount = textLines.length;
		// Ceiling division into three-line pages: 7 lines give 3 pages, 6 lines give 2.
		textPageCount = textLineCount % 3 == 0 ? textLineCount / 3 : textLineCount / 3 +1;
		// Only the first textColumn characters of the current row are drawn; the rows above it on
		// the page are drawn whole.
		Util.drawText(g,textLines[textRow + textPage * 3].substring(0, textColumn), pLeft, pTop + textRow * Screen.lineHeight, 20, 0xffffff, 0x808080);
		if (textRow >0) {
			for (int i=0; i<textRow; i++) {
				Util.drawText(g,textLines[i + textPage * 3], pLeft, pTop + i * Screen.lineHeight, 20, 0xffffff, 0x808080);
			}
		}
		int currentRowLen = textLines[textRow + textPage * 3].length();
		int limit;
		// Rows on this page: 3 unless it is a short last page. Example: 7 lines on page 2 give 7 %
		// 3 = 1. When the line count divides by 3, every page is full.
		if(textLineCount >= (textPage + 1) * 3) { 
			limit = 3;
		}else {
			limit = textLineCount % 3;
		}
		// Pressing fire mid-line jumps to the end of the page's last line. The key state is
		// cleared so the same press does not also turn the page.
		if(textColumn != currentRowLen && Input.isPressed(Input.FIRE)) {
			textRow = limit-1;
			textColumn = textLines[textRow + textPage * 3].length();
			Input.clear();
			return false;
		}
		// One more character shows each frame. Passing the row's length moves to the next row at
		// column 0.
		if ( textColumn <= currentRowLen )
			textColumn++;
		if ( textColumn > currentRowLen ){
			textRow++;
			if (textRow < limit) textColumn=0;
			// At the end of a page, the text waits for fire. Turning past the last page clamps
			// back to it, sets storyPageDone, and returns true.
			if  (textRow == limit && textPage < textPageCount) {
				textRow = limit -1;
				textColumn = currentRowLen ;
				if(Input.isPressed(Input.FIRE)){
					textRow=0;
					textPage++;
					textColumn=0;
					if (textPage == textPageCount){
						textPage = textPageCount -1;
						textRow = limit -1;
						textColumn = currentRowLen ;
						storyPageDone = true;
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}	

	/**
	 * When page 2 is done it loads the second picture and moves to page 1. When page 1 is done the
	 * saved state is wiped and level 0 is loaded as a new game.
	 */
	public static void updateStory(){
		if(storyPage == 2 && storyPageDone) {	
			backgroundImage = Util.loadImage("story2");
			storyPageDone = false;
			resetTextState();
			storyPage --;
		}
		
		if(storyPage == 1 && storyPageDone) {	
			clearSavedStates();
			loadMode = 0;
			startLoading(0);
		}
	}
	
	public static void resetTextState() {
		textPage = 0;
		textRow = 0;
		textPageCount = 0;
		textLineCount = 0;
		textColumn = 0;
		textLines = null;
	}
	
	private static void drawStory(Graphics g) {
		clearScreen(g, 0x000000);
		if(backgroundImage != null) g.drawImage(backgroundImage, 40, 0, 20);
		
		if(storyPage == 2){
			drawStoryText(g,"现在世界范围内频频受到各种恐怖袭击，使一些国家蒙受巨大的损失。不久前一起重大恐怖犯罪事件发生在H国境内的跨国大桥，造成重大的人员伤亡。据悉，该恐怖组织已经在研制杀伤力巨大的小型核武器，H国派出大量部队前往恐怖组织根据地，却受到恐怖分子顽强的抵抗，伤亡惨重。",
					new int []{0,0,backgroundImage.getHeight(),backgroundImage.getWidth()-20,0},0);
		}
		else{
			drawStoryText(g,"国际特级反恐小队队长麦克接受任务，孤身前往恐怖组织所在地,阻止恐怖分子使用核弹的邪恶计划。",new int[]{0,0,backgroundImage.getHeight(),backgroundImage.getWidth()-20,0},0);
		}
		Ui.drawTransition(g);
	}
	
	private static void updateStoryState(){
		updateStory();
	}
	
	/**
	 * Goes back to page 2 so the next story entry starts from the first page.
	 */
	private static void leaveStory(){
		storyPageDone = false;
		storyPage = 2;
		backgroundImage=null;
		resetTextState();
	}
	
	/**
	 * The fade area is as tall as the picture; if the picture fails to load, no fade starts.
	 */
	private static void enterStory(){
		backgroundImage = Util.loadImage("story");
		storyPage = 2;
	    if(backgroundImage != null){
	        Ui.setArea(0,0, Screen.width, backgroundImage.getHeight(), 0x10, false);
	        Ui.startFade((byte)0);
        }
	}
	
	/**
	 * Credits advance inside drawCredits, which also reads the speed keys and leaves the state.
	 */
	private static void updateCredits(){
	}
	
	private static void drawCredits(Graphics g){
		clearScreen(g, 0x000000);
		for(int i=0 ; i < creditLineCount ; i ++){
			g.setColor(0xffffff);
			g.setFont(Screen.defaultFont);
			g.drawString(creditLines[i],Screen.centerX, creditScrollY + 25 * i, 1 | 16);
		}
		// Seven bands darken the screen, fully at the top and bottom and not at all between y 120
		// and 200, so lines fade in and out as they scroll.
		Util.fillAlpha(g,0,0,240,40,0xff000000);
		Util.fillAlpha(g,0,40,240,40,0xa0000000);
		Util.fillAlpha(g,0,80,240,40,0x80000000);
		Util.fillAlpha(g,0,120,240,80,0x00000000);
		Util.fillAlpha(g,0,200,240,40,0x80000000);
		Util.fillAlpha(g,0,240,240,40,0xa0000000);
		Util.fillAlpha(g,0,280,240,40,0xff000000);
		
		if(Input.isHeld(Input.LEFT_SOFT | Input.FIRE)){
			creditScrollY -= 8;
		}
		else{
			creditScrollY -= 4;
		}
		// After scrolling past 16 px per line above the top, the score screen follows.
		if(creditScrollY < -16*creditLineCount){
			setState(26);
			System.out.println("终结");
		}
	}
	
	private static void leaveCredits(){
	}
	
	/** 按 '|' 把结尾字幕拆成多行 */
	private static void splitCreditLines(){
		if(Sound.enabled){
			Music.play(5);
		}
		creditLineCount = 0;
		// Each '|' closes a line: the text from start up to it becomes the next entry and start
		// moves past it. Text after the last '|' is dropped. The scroll then starts at y 320.
		creditScrollY = 240;
		int start = 0;
		for(int k = 1; k < creditText.length(); k ++){
			if(creditText.charAt(k) == '|'){
				creditLines[creditLineCount] = creditText.substring(start,k);
				start = k + 1;
				k = start + 1;
				creditLineCount ++;
			}
		}
		creditScrollY = 320;
	}

	public static void drawScore(Graphics g){
		clearScreen(g, 0);
		if(backgroundImage != null) g.drawImage(backgroundImage, 0, 0, 20);
		Ui.drawWindows(g);
		Ui.drawTransition(g);
		Util.drawText(g,"你的当前分数是："+Player.score,5,5,20,0xffffff,0xffffffff);
	    // The name box shows only when enterScore found that the score makes the ranking.
	    if(rankingEntry){
			nameInput.draw(g);
		}
	}
	
	/**
	 * Without a ranking entry either soft key returns to the main menu. With one, left soft stores
	 * the score under the typed name, or a default name if it is empty, and opens the ranking.
	 * Right soft leaves name mode 1 for mode 0, and in mode 0 with no text returns to the menu.
	 */
	public static void updateScore(){
		if(!rankingEntry){
			if(Input.isPressed(Input.LEFT_SOFT)){
				setState(2);
			}
			if(Input.isPressed(Input.RIGHT_SOFT)){
				setState(2);
			}
		}
		else {
			if(Input.isPressed(Input.LEFT_SOFT)){	
				if(nameInput.text.length() == 0) nameInput.text = "无名";						
				insertScore(Player.score,nameInput.text);
				setState(25);
			}	
			if(Input.isPressed(Input.RIGHT_SOFT)){	
				if(nameInput.mode == 0 ){
					if(nameInput.text == null || nameInput.text.length() <= 0){
						setState(2);					
					}
				}
				else if(nameInput.mode == 1){
					nameInput.mode = 0;
				}
			}
			nameInput.update();
		}
	}
	
	public static void leaveScore(){
		textLines = null;
		helpPage = 0;
		Ui.reset();
	}
	
	/**
	 * rankingEntry is set when findRankIndex finds a row that the score beats.
	 */
	public static void enterScore(){
		int dialogWidth = 300;
		int dialogHeight = 120;
		int dialogX = 10;
		int dialogY = (Screen.height - dialogHeight) / 2;	
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte)0,0, 1000);
		nameInput.configure(20,50, 100, 30, 0xff0000, 0, 16777215);
		rankingEntry = false;
		if(findRankIndex(Player.score) != -1){
			rankingEntry = true;
		}
	}
	
	public static void drawRanking(Graphics g){
		clearScreen(g, 0);
		Ui.drawWindows(g);
		int dialogX = Screen.centerX;
		int dialogY = Ui.windowRects[Ui.currentWindow][2] + 10 ;			
		Font f = Screen.defaultFont;	
		int textWidth = f.stringWidth(mainMenu[2]);	
		Util.drawText(g, mainMenu[2]+":",(Screen.width - textWidth)/2, dialogY, 0, 0x808080, 0xffffff);
		g.setColor(0x808080);
		g.drawLine(dialogX/2,dialogY + 20, dialogX/2 + dialogX,dialogY + 20);
		Ui.drawTransition(g);
		g.setColor(0xffffff);
		for(int i = 0 ; i < 6 ; i ++){
			// Each row is centered on the width of the score text plus the name; the score is
			// drawn 3 px past the name's width. Rows are 20 px apart.
			textWidth = f.stringWidth(rankScores[i] +": ") + f.stringWidth(rankNames[i]);
			g.drawString( rankNames[i]+": ",(Screen.width - textWidth)/2 , dialogY + 20 + i*20, 0);
			g.drawString( rankScores[i] +"",(Screen.width - textWidth)/2 + f.stringWidth(rankNames[i]) + 3, dialogY + 20 + i*20, 0);
		}
		Util.drawText(g, Screen.softKeyLabels[1], 305, 215, 40, 0x808080, 0xffffff);
	}

	/**
	 * Requires a score that beats some entry. Entries from the insert point down shift one row and
	 * the last is dropped. Example: {900, 500, 300, 0, 0, 0} plus 600 gives {900, 600, 500, 300,
	 * 0, 0}.
	 */
	public static void insertScore(int score ,String name) {
		int insertIndex = findRankIndex(score);
		for (int i=5; i>insertIndex; i--) {
			rankScores[i] = rankScores[i-1];
			rankNames[i] = rankNames[i-1];
		}
		rankScores[insertIndex] = score;
		rankNames[insertIndex] = name;
	}
	
	/**
	 * Returns the first row with a strictly lower score, so a tie stays below the older entry.
	 * Returns -1 when the score does not beat any of the six.
	 */
	public static int findRankIndex(int score) {
		int insertion = -1;
		for (int i=0; i<6; i++) {
			if (score > rankScores[i]) {
				insertion = i;
				break;
			}
		}
		return insertion;
	}
	
	/**
	 * Both soft keys save and return to the pause menu if the ranking was opened from it, and to
	 * the main menu otherwise, including after the score screen.
	 */
	public static void updateRanking(){
		if(Input.isPressed(Input.LEFT_SOFT)){	
			Storage.save("CS_GAME" , 1);
			if(previousState == 7)
				setState(7);
			else 
				setState(2);
		}
		if(Input.isPressed(Input.RIGHT_SOFT)){		
			Storage.save("CS_GAME" , 1);
			if(previousState == 7)
				setState(7);	
			else 
				setState(2);
		}		
	}
	
	public static void leaveRanking(){
		textLines = null;
		helpPage = 0;
		Ui.reset();	
	}
	
	public static void enterRanking(){
		int dialogWidth = 300;
		int dialogHeight = 216;
		int dialogX = 10;
		int dialogY = (Screen.height - dialogHeight) / 2;	
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);	
		Ui.startTransition((byte)0,0, 1000);
	}

	/**
	 * At end of media the player is rewound to time 0; a failure to seek is ignored.
	 */
	public void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			try {
				player.setMediaTime(0);
			} catch (Exception ex) {
			}
		}
	}	

	/**
	 * The time spent hidden is added to playStartTime, and keys held while hidden are cleared.
	 */
	public void showNotify() {
		playStartTime += System.currentTimeMillis() - pauseStart;
		Input.clear();	
	}

	/**
	 * Stores the playing track for paint to restart after a key. A game in play state is switched
	 * to the pause menu.
	 */
	public void hideNotify() {
		pausedTrack = Music.current;
		resumePending = true;
		Music.stop();
		pauseStart = System.currentTimeMillis();
		if (state == 4) {
			setState(7);
		}
	}

	/**
	 * The status image loads once. A tip is picked and its scroll starts at tipArea[3].
	 */
	private static void loadMenuImages() {
		if (statusImage==null) statusImage = Util.loadImage("UIshuxing");
		tipIndex = Scene.pickTip();
		tipScrollX = tipArea[3];
	}

	private static void drawStatus(Graphics g) {
		g.drawImage(statusImage, 0, 0, 0);
		g.setColor(0);
		g.drawString(player.attributes[19] + "", 141, 36, 0);
		g.drawString(player.attributes[7] + "/" + player.attributes[15], 141, 59, 0);
		g.drawString(player.attributes[1] + "/" + player.attributes[2], 76, 92, 0);
		g.drawString(player.attributes[3] + "/" + player.attributes[4], 76, 112, 0);
		g.drawString(player.attributes[5] + "", 76, 134, 0);
		g.drawString(player.attributes[6] + "", 76, 155, 0);
		if (tipIndex >= 0) {
			// The tip moves 2 px left each frame and starts over once it has scrolled past the
			// width that drawScrolling returns.
			int width = TextScroller.drawScrolling(g, Scene.tips[2 * tipIndex + 1], tipScrollX -= 2, tipArea[0], tipArea[1], tipArea[2], tipArea[3], 20);
			if (-tipScrollX > width) {
				tipScrollX = tipArea[3];
			}
		}
	}

	private static void updateStatus() {
		if (Input.isPressed(Input.RIGHT_SOFT)) {
			setState(4);
		}
	}

	/**
	 * Wipes item counts, item flags and the saved state of every level, as a new game needs.
	 */
	public static void clearSavedStates() {
		for (int i = 0; i < Scene.itemCounts.length; i++) {
			Scene.itemCounts[i] = 0;
		}
		for (int i = 0; i < Scene.itemFlags.length; i++) {
			Scene.itemFlags[i] = 0;
		}
		savedStates.clear();
	}
	
	public static void drawHud(Graphics g) {
		int hp_x = 54, power_x = 55;
		int height = 6, powerHeight = 4;
		if(hudImages[0] != null) {
			int hp_y = 6, power_y = 25;
			int width = 75, powerWidth = 62;
			// When property 16402 is 1, two bars are drawn: 75 px scaled by extraStats[3] /
			// attributes[2] and 62 px scaled by attributes[1] / attributes[2]. Otherwise only the
			// first bar is drawn, scaled by attributes[1]. Example: 50 of 100 gives 37 px.
			if(player.getProperty(16402)==1){
				g.setColor(16466191);
				g.fillRect(hp_x, hp_y, width * player.extraStats[3] / player.attributes[2], height);
				g.setColor(58879);
				g.fillRect(power_x, power_y, powerWidth * player.attributes[1] / player.attributes[2], powerHeight);
			}else {
				g.setColor(16466191);
				if(player.attributes[1] > 0) {
					g.fillRect(hp_x, hp_y, width * player.attributes[1] / player.attributes[2], height);
				}
			}
			g.drawImage(hudImages[0], 0, 0, 20);
			g.drawImage(hudImages[6], 150, 0, 20);
			// The digit strip holds ten glyphs, so one digit is a tenth of its width.
			int w = hudImages[3].getWidth() / 10;	
			int h = hudImages[3].getHeight();
			// The shift right and back left gives a box exactly as wide as the digits: 3 digits of
			// 8 px give 24.
			int sw = String.valueOf(player.attributes[37]).length() * w >> 1;
			Util.drawNumber(g, hudImages[3], String.valueOf(player.attributes[37]),new int[]{0, 150 + hudImages[6].getWidth() + 5, 7, sw << 1, h});
			g.drawImage(hudImages[7], 150, 20, 20);
			sw = String.valueOf(Player.score).length() * w >> 1;
			Util.drawNumber(g, hudImages[3], String.valueOf(Player.score),new int[]{0, 150 + hudImages[6].getWidth() + 15, 25, sw << 1, h});
		}
	}

	/**
	 * Each image loads only while its slot is null, so repeated calls reuse what is already
	 * loaded. Variants are cut from the first image with Sprite transforms instead of being
	 * loaded.
	 */
	public static void loadImages() {
		if( hudImages  == null)
		{
			 hudImages  = new Image[8] ;
		}
		if(hudImages[0] == null){
			hudImages[0] = Util.loadImage("face");
		}
		if( hudImages [1] == null){
			 hudImages [1] = Util.loadImage("money");
		}
		if( hudImages [2] == null){
			 hudImages [2] = Util.loadImage("hp");
		}
		if( hudImages [3] == null){
			 hudImages [3] = Util.loadImage("suzi");
		}
		if( hudImages [4] == null){
			 hudImages [4] = Util.loadImage("shop");
		}
		if( hudImages [5] == null){
			 hudImages [5] = Util.loadImage("menu");
		}
		if( hudImages [6] == null){
			 hudImages [6] = Util.loadImage("shoulei");   
		}
		if( hudImages [7] == null){
			 hudImages [7] = Util.loadImage("fengshu");
		}
		if( borderImages  == null)
		{
			 borderImages  = new Image[4] ;
		}
		if( borderImages [0] == null){
			 borderImages [0] = Util.loadImage("border");
			final int width = borderImages [0].getWidth();
			final int height = borderImages [0].getHeight();
			 borderImages [1] = Image.createImage( borderImages [0], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180);
			 borderImages [2] = Image.createImage( borderImages [0], 0, 0, width, height, Sprite.TRANS_MIRROR);
			 borderImages [3] = Image.createImage( borderImages [0], 0, 0, width, height, Sprite.TRANS_ROT180);
		}
		if(leftEdgeImages  == null)
		{
			leftEdgeImages  = new Image[2] ;
		}
		if(leftEdgeImages [0] == null){
			leftEdgeImages [0] = Util.loadImage("L_edge");
			final int width = leftEdgeImages [0].getWidth();
			final int height = leftEdgeImages [0].getHeight();
			leftEdgeImages [1] = Image.createImage(leftEdgeImages [0], 0, 0, width, height, Sprite.TRANS_ROT180);
		}
		if(topEdgeImages  == null)
		{
			topEdgeImages  = new Image[2] ;
		}
		if(topEdgeImages [0] == null){
			topEdgeImages [0] = Util.loadImage("T_edge");
			final int width = topEdgeImages [0].getWidth();
			final int height = topEdgeImages [0].getHeight();
			topEdgeImages [1] = Image.createImage(topEdgeImages [0], 0, 0, width, height, Sprite.TRANS_ROT180);
		}
		if(arrowImages  == null)
		{
			arrowImages  = new Image[2] ;
		}
		if(arrowImages [0] == null){
			 arrowImages [0] = Util.loadImage("arrow");
			final int width = arrowImages [0].getWidth();
			final int height = arrowImages [0].getHeight();
			 arrowImages [1] = Image.createImage( arrowImages [0], 0, 0, width, height, Sprite.TRANS_MIRROR);
		}
		if(numberImages == null) {
			numberImages = new Image[2] ;
		}
		if(numberImages [0] == null){
			 numberImages [0] = Util.loadImage("num1");
		}
		if(numberImages [1] == null){
			 numberImages [1] = Util.loadImage("num2");
		}
	}

	/** 恢复指定关卡保存的角色与地图状态 */
	private static final void restoreStates(int level) {
		Enumeration enumeration = savedStates.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			// Decodes the key that stateKey built: kind in the top 2 bits, level in the next 6, id
			// in the low 24.
			int keyValue = Integer.parseInt(key);
			if (level == (keyValue >> 24 & 0x3f)) {
				int kind = keyValue >> 30 & 3;
				int id = keyValue & 0xffffff;
				short[] values = (short[]) savedStates.get(key);
				switch (kind) {
					case 0: {
						// Only actors with a shell receive values; finishLoading runs updateActors
						// first so actors in view have one.
						if (actorSlots[id] < 0) {
							break;
						}
						Actor actor = actors[actorSlots[id]];
						if (actor != null && actor.hasFlags(-2147483628)) {
							byte[][] layout = actor.getSaveLayout();
							if (layout != null) {
								// pos walks values in the order storeStates wrote them: the
								// layout[0] properties first, then the layout[1] attributes.
								int pos = 0;
								if (layout[0] != null) {
									int length = layout[0].length;
									for (int i = 0; i < length; i++) {
										short value = values[pos++];
										Actor.setInitValue(actor.actorId, layout[0][i], value);
										// Property 2 sets status, 8 and 9 set the position in
										// pixels (kept with 8 fraction bits), 7 the facing and 3
										// the action, the same ids syncActorStates writes.
										if (layout[0][i] == 2) {
											actor.status = value;
										} else if (layout[0][i] == 8) {
											actor.posX = value << 8;
										} else if (layout[0][i] == 9) {
											actor.posY = value << 8;
										} else if (layout[0][i] == 7) {
											actor.facing = value;
											actor.setFacing(actor.facing);
										} else if (layout[0][i] == 3) {
											actor.action = value;
											actor.setAction(actor.action);
										}
									}
								}
								// Attributes are restored only when the actor lacks the flag bits
								// -2147483520.
								if (!actor.hasFlags(-2147483520) && layout[1] != null) {
									int length = layout[1].length;
									for (int i = 0; i < length; i++) {
										actor.attributes[layout[1][i]] = values[pos++];
									}
								}
							}
						}
						break;
					}
					case 1:
						// A tile key's id holds two 12-bit numbers: id 0x003005 passes 3 and 5 to
						// setTile, along with values[0] and values[1].
						map.layer.setTile(values[0], id >> 12 & 0xfff, id & 0xfff, values[1]);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * A later put with the same kind, level and id replaces the earlier values.
	 */
	public static final void putState(int kind, int level, int id, short[] values) {
		savedStates.put(String.valueOf(stateKey(kind, level, id)), values);
	}

	/** 键值: 类型(2位) | 关卡(6位) | 编号(24位) */
	public static final int stateKey(int kind, int level, int id) {
		// Example: kind 1, level 2, id 0x003005 gives 0x42003005. Kinds 2 and 3 give negative
		// ints, which String.valueOf and Integer.parseInt carry over with their sign.
		return (kind & 3) << 30 | (level & 0x3f) << 24 | id & 0xffffff;
	}

	/**
	 * Saves only actors on the active list, so entries stored earlier for actors now without a
	 * shell stay as they were.
	 */
	private static final void storeStates(int level) {
		int slot = activeHead;
		while (slot >= 0) {
			Actor actor = actors[slot];
			if (actor != null && actor.hasFlags(-2147483628)) {
				byte[][] layout = actor.getSaveLayout();
				if (layout != null) {
					// A layout that is not two rows is reported and that actor is skipped.
					if (layout.length != 2) {
						System.out.println("ERROR: " + actor + ", 获得保存信息出错！约定返回为2维数组");
						slot = nextLinks[slot];
						continue;
					}
					int count0 = layout[0] == null ? 0 : layout[0].length;
					int count1 = layout[1] == null ? 0 : layout[1].length;
					short[] values = new short[count0 + count1];
					int pos = 0;
					if (layout[0] != null) {
						for (int i = 0; i < count0; i++) {
							values[pos++] = actor.getProperty(layout[0][i]);
						}
					}
					if (layout[1] != null) {
						for (int i = 0; i < count1; i++) {
							values[pos++] = actor.attributes[layout[1][i]];
						}
					}
					putState(0, level, actor.actorId, values);
				}
			}
			slot = nextLinks[slot];
		}
	}

	/**
	 * Copies each active actor's status, pixel position, facing and action into its initial
	 * values, so a shell built for it later starts where it was.
	 */
	private static void syncActorStates(){
		for (int slot = activeHead; slot >= 0; slot = nextLinks[slot]) {
			Actor actor = actors[slot];
			if (actor != null && actor.hasFlags(-2147483628)) {
				Actor.setInitValue(actor.actorId, (short) 2, actor.status);
				Actor.setInitValue(actor.actorId, (short) 8, actor.posX >> 8);
				Actor.setInitValue(actor.actorId, (short) 9, actor.posY >> 8);
				Actor.setInitValue(actor.actorId, (short) 7, actor.facing);
				Actor.setInitValue(actor.actorId, (short) 3, actor.action);
			}
		}
	}

	/**
	 * Keeps the old level in previousLevel for the loader; setState(3) starts the loader thread.
	 */
	private static void startLoading(int level) {
		previousLevel = currentLevel;
		currentLevel = level;
		setState(3);
	}

	public static void changeLevel(int level, int x, int y, int direction, boolean dialog) {	
		startX = x;
		startY = y;
		startDirection = direction;
		dialogAfterLoad = dialog;
		// Both calls run before startLoading changes currentLevel, because storeStates keys the
		// saved values by the level being left.
		syncActorStates();
		storeStates(currentLevel);
		loadMode = 2;
		startLoading(level);
	}

	public static void updateStage(){
		// A negative stageStep means the stage has not started yet.
		if(stageStep < 0){
			startStage();
		}
		else{
			// In slow motion stageTicks rises 1 per frame and stageStep every third frame;
			// otherwise ticks rise 3 and the step 1. Either way a step is three ticks: 9 slow
			// frames give ticks 9 and step 3.
			if(Ui.slowMotion){
				stageTicks++;
				if(stageTicks % 3 == 0) stageStep++;
			}
			else{
				stageTicks += 3;
				stageStep++;
			}
			// The stage ends at its length from GameData.stageLengths, and a cutscene state goes
			// back to the state before it.
			if(stageStep >= GameData.stageLengths[currentStage]){
				endStage();
				if(state == 19){
					setState(previousState);
				}
			} else if (stageActor.getProperty(16399) != 2 && stageActor.getProperty(16399) != 1) {
				Camera.targetX = stageActor.posX >> 8;
				Camera.targetY = stageActor.posY >> 8;
				if(stageActor.scriptStep ==0 ){
					Camera.follow(true);
				}else {
					Camera.follow(false);
				}
			} else {
				Camera.follow(true);
				if(stageActor.getProperty(16399) == 1){
					player.focusCamera();
				}
			}
		}
	}	
	
	public static void skipStage(boolean normalState){
		// Skips only stages with property 16399 of 0, and only when a stage was already running at
		// the start of the frame.
		if(stageActor != null
				&& stageActor.getProperty(16399) == 0
				&& normalState
				&& Input.isPressed(Input.LEFT_SOFT)) {
			runUntilStageEnd();
		}
	}

	public static void runUntilStageEnd() {
		// Runs whole frames at once, with no drawing, until endStage sets currentStage and
		// stageStep to -1.
		while (currentStage >= 0 && stageStep >= 0) {
			updateFrame();
		}
	}

	public static void endStage() {
		currentStage = -1;
		stageStep = -1;
		stageTicks = -1;
		// The slot is read before stageActorId is cleared. The shell is only marked inactive
		// through setActive and stays on the active list.
		short idx = actorSlots[stageActorId];
		if(idx >= 0){
			actors[idx].setActive(false);
		}
		stageActorId = -1;
		stageActor = null;
		Ui.setMode(3);
		if(player.stageIndex >= 0){
			player.leaveStage();
			player.setBehavior(0, -1, true);
			player.status &= 0x300000ff;
			player.setHeading(1077936128);
		}		
	}

	public static void startStage(){
		// Clears stageIndex on every active actor, so only actors listed for this stage take part.
		// getActor gives each listed actor a shell if it lacks one.
		for(int i = activeHead; i >= 0;i = nextLinks[i]){
			actors[i].stageIndex = -1;
		}
		stageStep = 0;
		stageTicks = 0;
		for(int i = 0; i < GameData.stageActorCounts[currentStage]; i++){
			Actor a = getActor(GameData.stageActors[currentStage][i]);
			a.stageIndex = i;
			a.scriptStep = 0;
			a.stageUpdate();
		}
		if(stageActor.getProperty(16399) == 0 || stageActor.getProperty(16399) == 1) {
			Ui.setMode(0);
		}
	}

	public static int findStageOfActor(int actorId){
		// Returns the first stage that lists the id, or -1.
		for(int i = 0 ; i < GameData.stageCount; i ++){
			for(int j = 0 ;j < GameData.stageActorCounts[i];j++){
				if(GameData.stageActors[i][j] == actorId){
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 取得 actor 对象的实体区域
	 * @param actorId 角色标识
	 * @param bounding 接收实体区域的数组
	 */
	public static short [] getActorBounds(int actorId, short[] bounding ){
		// Copies the four bound values stored at word 10 of the actor record into bounding and
		// returns that same array. Callers pass the shared Actor.boundsBuffer.
		System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, bounding, 0, 4);
		return bounding ;
	}

	/** 计算矩形覆盖的地图格子位掩码 */
	public static long computeCellMask(short [] colliderBox){
		// A cell is 256 px square and the box is {left, top, right, bottom}. Bits go row by row,
		// cellsPerRow to a row. Example: a 512 x 512 map with box (100, 300, 400, 400) covers row
		// 1, columns 0 and 1, giving bits 2 and 3, mask 0xC.
		long dynamicCell = 0;
		final int maxCellX = (map.layer.width - 1) >> 8;
		final int maxCellY = (map.layer.height - 1) >> 8;
		int right = colliderBox[2] >> 8;
		if(right > maxCellX) right = maxCellX;
		int bottom = colliderBox[3] >> 8;
		if(bottom > maxCellY) bottom = maxCellY;
		int top = colliderBox[1] >> 8;
		if(top < 0) top = 0;
		int left = colliderBox[0] >> 8;
		if(left < 0) left = 0;
		final int cellsPerRow = maxCellX + 1;
		// rowBit holds bit 0 of the first covered row. Each pass over a row ORs in its columns, then
		// moves rowBit one row down by shifting it by the row width.
		long rowBit = 1L << (top * cellsPerRow);
		for(; top <= bottom; top ++){
			for(int column = left; column <= right; column ++){
	    		dynamicCell |= rowBit << column;
	    	}
	    	rowBit = rowBit << cellsPerRow;
	    }
		return dynamicCell;
	}

	/** 根据镜头范围激活/关闭角色，并更新所有活动角色 */
	private static void updateActors() {
		// The camera's cell mask gives a cheap test first; the exact rectangle test decides only
		// when the masks share a cell.
		long cell  = computeCellMask(Camera.bounds);
		for (int id=GameData.actorCount-1; id >=0; id--) {
			short actorFlags = GameData.actorData[2 + GameData.actorOffsets[id]];
			boolean alwaysActive = (actorFlags & 4) == 4;
			boolean canCollide = (actorCells[id] & cell) != 0L;
			boolean contact = Util.intersects(Camera.bounds, getActorBounds(id, Actor.boundsBuffer));
			// Flag bit 4 in the record keeps an actor active wherever the camera is.
			boolean active = alwaysActive || (canCollide && contact);
			short slot = actorSlots[id];
			short classId = GameData.classIds[GameData.actorData[0 + GameData.actorOffsets[id]]];
			// Trigger classes 52 and 201 are never switched here; attachEventActors and getActor
			// give them shells.
			if (classId != 52 && classId != 201) {
				if (active) {
					Actor t;
					if (slot < 0 && (t = activateActor(id, false)) != null) {
						try {
							t.activate();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					Actor t;
					if (slot >= 0 && (t = deactivateActor(slot)) != null) {
						t.onDeactivated();
					}
					// When the record flags include both 0x40 and 0x02, the flags minus bit 2
					// become the actor's initial value for property 2.
					if ((actorFlags & 0x42) == 0x42) {
						Actor.setInitValue(id, (short) 2, actorFlags & ~2);
					}
				}
			}
		}
		// Each active actor takes one path: stage script, skill, special, or the normal think and
		// move. Reaching state 16 ends the pass at once.
		boolean staging = stageStep >= 0 && currentStage >= 0;
		int i = activeHead;
		while (i >= 0) {
			nextActor = nextLinks[i];
			Actor actor = actors[i];
			if (GameData.classIds[actor.typeIndex] != 52 && GameData.classIds[actor.typeIndex] != 201) {
				if (staging && actor.stageIndex >= 0) {
					actor.tick();
					actor.stageUpdate();
				} else if (Scene.skillTimer > 0 && actor.skillActive && state != 19) {
					actor.tick();
					actor.runSkill();
					if (!Scene.updateSkill() && Scene.target != null && Scene.target.finished) {
						setState(16);
						return;
					}
				} else if (Scene.specialTimer > 0 && actor.specialActive && state != 19) {
					actor.runSpecial();
					if (!Scene.updateSpecial() && Scene.target != null && Scene.target.finished) {
						setState(16);
						return;
					}
				} else {
					actor.tick();
					if (state == 17) {
						if (actor != player) {
							actor.think();
							actor.move();
						}
					} else {
						// While a skill or special timer runs, reaching the player ends the pass,
						// so actors after it in the list and the event actor are not updated this
						// frame.
						if ((Scene.specialTimer > 0 || Scene.skillTimer > 0) && actor == player) {
							return;
						}
						actor.think();
						actor.move();
						if (state == 16) {
							return;
						}
						if (Camera.focus != null) {
							Camera.focus.focusCamera();
						} else if (player == actor) {
							player.focusCamera();
						}
					}
				}
			}
			i = nextActor;
		}
		if (eventActorAnim != -1) {
			eventActor.update();
		}
	}

	private static void resetActorLinks(){	
		// Chains all 120 slots into the free list 0, 1, ..., 119 and empties the active list.
		// Every slot must already hold an object, as createActors ensures.
		if(Debug.enabled) Debug.activeCount = 0;
		for(int k=0;k< 120;k++){
			nextLinks[k] = k+1;
			prevLinks[k] = k-1;
			actors[k].listIndex = -1;
		}
		prevLinks[0] = -1;
		nextLinks[119] = -1;
		activeHead = -1;
		freeHead = 0;
	}
	
	private static void createActors(){
		// Every slot gets a fresh Actor, then slot 0 gets the player, which is built only once and
		// kept between levels.
		for(int k = 0; k < actors.length; k++){
			actors[k] = new Actor();
			if(actors[k].animation !=null) {
				actors[k].animation.release();
				actors[k].animation = null;
			}
		}
		if(player == null) {
			player = new Player();
		}
		player.animation = null;
		actors[0] = player;
	}

	/**
	 * 更新场景，由MIDP程序流程调用。
	 */
	public static void updateFrame() {
		updateActors();
		EffectLayer.updateAll();
		// A running stage steers the camera. Otherwise a pan state uses follow(false) and every
		// other state follow(true).
		if(currentStage >= 0){
			updateStage();
		}
		else if(state == 17){
			Camera.follow(false);
		}else {
			Camera.follow(true);
		}
		// mapDirty is handed to the map once and then cleared.
		map.update(Camera.x, Camera.y, mapDirty);
		mapDirty = false;
	}

	/**
	 * 按深度排序后绘制角色。
	 * @param g 绘图区
	 */
	public static void drawActors(Graphics g){
		// Builds a singly linked draw list through drawOrder, in ascending depth, starting at
		// head. A new actor goes before the first entry of equal or greater depth. Example:
		// depths 5, 2, 7 are drawn as 2, 5, 7. Actors with negative depth or without these flags
		// are not drawn.
		int head = -1;
		// Equal depths put the newer entry first, so among ties the actor nearer the active head
		// is drawn first.
		for(int i = activeHead; i >= 0; i = nextLinks[i]){
			int depth = actors[i].depth;
			if(depth >= 0 && actors[i].hasFlags(-2147483640)){
				int j = head;
				int prev = -1;
				for(;j>=0 && actors[j].depth < depth;j = drawOrder[j]){
					prev = j;
				}					
				if(prev <0){
					head = i;
				}
				else drawOrder[prev] = i;
				drawOrder[i] = j;				
			}
		}		
		nextActor = head;
		while(nextActor >= 0){
			short classId = GameData.classIds[actors[nextActor].typeIndex];
			// Trigger classes 52 and 201 are sorted but never drawn.
			if(classId != 52 && classId != 201){
				actors[nextActor].draw(g);
			}
			nextActor = drawOrder[nextActor];
		}
	}
	
	public static void renderFrame(Graphics g) {
		// While the UI covers the map, the map, the event actor and effects are skipped and only
		// actors and the HUD are drawn.
		if(Ui.isCoveringMap()){
			drawActors(g);
			drawHud(g);
		}
		else{
			map.draw(g, Camera.x, Camera.y);
			drawActors(g);
			if(eventActorAnim != -1)eventActor.draw(g);
			if(!stageCleared){
				effects.draw(g);
				effects.drawOverlay(g);
				Ui.drawEffects(g);
			}
			drawHud(g);
		}			
	}

	/**
	 * 取得标识的角色对象，如尚未激活，自动激活之。
	 * @param actorID 角色标识
	 * @return 该标识的角色对象
	 */
	public static Actor getActor(int actorID) {
		// A missing shell is built with inactive set to true and then activated.
		if (actorSlots[actorID] < 0) {
			activateActor(actorID,true).activate();
		}
		return actors[actorSlots[actorID]];
	}

	/**
	 * 暂时关闭一个总角色对象。如要修改角色内容，需经由此函数将其移出被绘制队列。
	 * @param slot 该角色对象的序号
	 * @return 该角色对象，如本方法未执行成功返回 null
	 */
	public static Actor deactivateActor(int slot) {
		// Unlinks the slot from the active list and pushes it on the head of the free list.
		// actorSlots for its id becomes -1, so the next getActor builds a fresh shell. A refusal
		// from canDeactivate leaves all links untouched and returns null.
		int actorId = actors[slot].actorId;
		// The check is skipped for actors with a negative id.
		Debug.check(actorId < 0 ||actorSlots[actorId] >=0, "actor "+actorId+" has not been activated yet.");
		if (actors[slot].canDeactivate()) {
			if(actorId >=0)actorSlots[actorId] = -1;
			if(prevLinks[slot] >= 0)nextLinks[prevLinks[slot]] = nextLinks[slot];
			else activeHead = nextLinks[slot];
			if(nextLinks[slot] >= 0)prevLinks[nextLinks[slot]] = prevLinks[slot];
			prevLinks[slot] = -1;
			nextLinks[slot] = freeHead;
			if(freeHead>=0)prevLinks[freeHead] = slot;
			freeHead = slot;
			// The count drops even when Debug is off; only the log depends on Debug.enabled.
			Debug.activeCount --;
			if(Debug.enabled)Debug.log(" -- _active_actors_count "+ Debug.activeCount);
			return actors[slot];
		}
		return null;
	}

	/** 按角色类型在指定槽位上创建角色对象 */
	public static final void createActorShell(int actorId, int slot, boolean inactive) {
		// No shell is built for a negative id or a record with flag bit 2 unless inactive is set;
		// the slot then keeps its old object.
		if (actorId < 0 && !inactive) {
			return;
		}
		int classId;
		if (actorId >= 0) {
			if ((GameData.actorData[2 + GameData.actorOffsets[actorId]] & 2) != 0 && !inactive) {
				return;
			}
			classId = GameData.classIds[GameData.actorData[0 + GameData.actorOffsets[actorId]]];
		} else {
			classId = nextActorClass;
		}
		if (classId < 0) {
			Debug.log("ClassID 不存在 ");
			return;
		}
		switch (classId) {
			case 2:
				actors[slot] = new PropActor();
				break;
			case 3:
				actors[slot] = new EventActor();
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 68:
				actors[slot] = new EnemyActor();
				break;
			case 27:
			case 28:
			case 52:
			case 53:
			case 54:
			case 55:
			case 201:
				actors[slot] = new TriggerActor();
				break;
			// Any other class gets a plain Actor, except that the player object stays in its slot.
			default:
				if (actors[slot] != player) {
					actors[slot] = new Actor();
				}
				break;
		}
		actors[slot].listIndex = -1;
		// A negative actor id uses nextActorClass up here, so the class is cleared after it is
		// used.
		if (nextActorClass >= 0) {
			nextActorClass = -1;
		}
	}

	/**
	 * 启动一个新的角色对象。此角色对象可以处于 inactive 的状态。角色相关数据会自动初始化。
	 * @param actorId 角色标识
	 * @param inactive 角色对象是否处于 inactive 的状态
	 * @return 该角色对象，如本方法未执行成功返回 null
	 */
	public static Actor activateActor(int actorId, boolean inactive) {
		Debug.check(freeHead >= 0, "No available actor shells!");
		Debug.check(actorId < 0 || actorSlots[actorId] < 0, "actor #" + actorId + " has been already activated.");
		// The shell comes from the head of the free list.
		short slot = (short) freeHead;
		createActorShell(actorId, slot, inactive);
		if(slot < 0) {
            return null;
        }
		// Only when setup accepts does the slot move to the head of the active list and get
		// recorded in actorSlots; otherwise it stays free and null is returned.
		if (actors[slot].setup(slot, actorId, inactive)) {
			if(actorId >= 0)actorSlots[actorId] = slot;
			freeHead = nextLinks[slot];
			if(freeHead >= 0)prevLinks[freeHead] = -1;
			nextLinks[slot] = activeHead;
			if(activeHead >= 0)prevLinks[activeHead] = slot;
			activeHead = slot;
			Debug.onActivated();
			return actors[slot];
		}
		return null;
	}

	/**
	 * 设置角色类型数据
	 * @param typeId 角色标识
	 */
	public static void setActorType(int typeId) {
		// The next shell built for a negative actor id takes the class of this actor's type.
		nextActorClass = GameData.classIds[getActorTypeId(typeId)] ;
	}

	public static short getActorTypeId(int actorID) {
		// Negative ids give -1; otherwise word 0 of the actor record.
		if(actorID < 0) {
            return -1;
        }
		return GameData.actorData[0 + GameData.actorOffsets[actorID]];
	}

	/**
	 * 释放动画资源。
	 * @param withAnimations 是否释放动画资源
	 */
	public static void releaseAnimations(boolean withAnimations){
		// With the flag false nothing is freed.
		if(withAnimations){
			for (int k = 0; k < GameData.animationCount; k++) {
				if (GameData.animations[k] !=null){ 
					GameData.animations[k].release();
					GameData.animations[k]= null;
					System.out.println("DEBUG >>\u3000realse animation["+k+"].");
				}
			}
			for (int k = 0; k < GameData.animationImages.length; k++) {
				if (GameData.animationImages[k] !=null){ 
					GameData.animationImages[k].release();
					GameData.animationImages[k]= null;
				}
			}
			MapLoader.cache = null;
		}			
	}

	/**
	 * 释放世界数据。
	 * @param withAnimations 是否也要一并释放掉动画资源
	 */
	public static void releaseWorld(boolean withAnimations){
		// After this, actorSlots and actorCells are null, so nothing that indexes them may run
		// before a level is loaded again.
		GameData.actorData = null;
		GameData.actorOffsets = null;
		actorSlots = null;
		actorCells = null;
		if (map != null) {
			map.layer.release(withAnimations);
		}
		releaseAnimations(withAnimations);
		GameData.stageLengths = null;
		GameData.stageActorCounts = null;
		GameData.stageActors = null;
		GameData.layerData = null;
		currentStage = -1;
		stageStep = -1;
		stageActorId = -1;
		Scene.levelData = null;
		Scene.levelEvents = null;
		Scene.dialogTexts = null;
		EffectLayer.clear();
		EffectLayer.effects = null;
		killCount = 0;
		stageCleared = false;
		System.gc();
	}

	/** 分步加载关卡资源，返回下一步的序号 */
	private static int runLoadStep(){
		// Only steps 1, 15, 25, 59 and 80 do work; the rest just count. The map loads before its
		// animation list and data, and level scripts load last.
		if(loadStep == 1){
			releaseWorld(false);
			// When a level was loaded before, the animations listed for previousLevel are loaded
			// again.
			if(previousLevel != -1){
				levelAnimations = Animation.listForLevel(previousLevel);
				Animation.load(levelAnimations, GameData.animations, GameData.animationImages);
			}
		} else if(loadStep == 15){
			MapLoader loader = MapLoader.getInstance();
			loader.load(currentLevel, "/bin/map.bin");
			map = new GameMap(loader);
		} 
		else if(loadStep ==25 ){
			mapAnimations = Animation.listForMap(currentLevel);
		}
		else if(loadStep == 59){
			Animation.loadFrom("/bin/animation.bin", mapAnimations, GameData.animations, GameData.animationImages);
			Animation.prepare(GameData.animationImages);
		}
		else if(loadStep == 80 ){
			Scene.loadLevel(currentLevel);
			gameData.loadLevel(currentLevel);
			GameMap.loadLevel(currentLevel);
		}
		loadStep++;
		return loadStep;
	}

	private static void clearScreen(Graphics g, int fillColor){
		g.setColor(fillColor);
		// The clip is reset to the full screen so later drawing is not cut off by an earlier clip.
		g.setClip(0,0,Screen.width,Screen.height);
		g.fillRect(0,0,Screen.width,Screen.height);
	}

	public static void exitGame() {
		CMIDlet.instance.destroyApp(true);
		TrialOnLaunches.clearIsCheckedExpiration();
		CMIDlet.instance.notifyDestroyed();
	}

	public void run() {
		while (running) {
			// Each frame gets a 60 ms budget. serviceRepaints makes paint, and with it all game
			// logic, run before the wait, so input and updates stay in step.
			long frameEnd = System.currentTimeMillis() + 60L;
			frameStart = System.currentTimeMillis();
			Input.update();
			repaint();
			serviceRepaints();
			while(frameEnd>System.currentTimeMillis()){
            	Thread.yield();
            }
		}
		// The loop ends only when running becomes false, and the game then shuts down.
		if(!running) {
			exitGame();
		}
	}

	public static void releaseKeys(int mask) {
		// Clears the released bits from the key state and hands the new state to Input.
		Input.keyState &= ~mask;
		if(Debug.keyLog)System.out.print("release <----- ");	
		Input.setKeys(Input.keyState);
	}	

	public void keyReleased(int keyCode) {
		if(inputLocked){
			return;
		}
		int mapped = Input.mapKey(keyCode);
		// lastKeyCode is zeroed on any release.
		lastKeyCode=0;
		releaseKeys(mapped);
	}

	public static void pressKeys(int mask) {
		Input.keyState |= mask;
		if(Debug.keyLog)System.out.print("press -----> ");	
		Input.setKeys(Input.keyState);
	}

	public void keyPressed(int keyCode) {	
		if(inputLocked){
			return;
		}
		int mapped = Input.mapKey(keyCode);
		lastKeyCode = keyCode;
		pressKeys(mapped);
	}

	public void paint(Graphics g) {
		// While resuming, paint only shows the prompt; a key clears it and restarts the stored
		// track if sound is on.
		if (resumePending) {
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.setColor(16777215);
			g.drawString("按任意键继续", Screen.centerX, Screen.centerY, 17);
			if (Input.anyKeyPressed()) {
				resumePending = false;
				if (Sound.enabled) {
					Music.play(pausedTrack);
				}
			}
			return;
		}
		// Stored for helpers such as drawHelp that draw through the static field.
		screenGraphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		Ui.flags = Ui.getFlags();
		// update may call setState; draw runs only if the state did not change, so a state is
		// never drawn after its leave handler ran. States not listed draw nothing.
		switch (state) {
			case 0:
				updateLogo();
				if (state == 0) {
					drawLogo(g);
				}
				break;
			case 2:
				updateMainMenu();
				if (state == 2) {
					drawMainMenu(g);
				}
				break;
			case 3:
				updateLoading();
				if (state == 3) {
					drawLoading(g);
				}
				break;
			case 4:
				updatePlay();
				if (state == 4) {
					drawPlay(g);
				}
				break;
			case 7:
				updatePause();
				if (state == 7) {
					drawPause(g);
				}
				break;
			case 8:
				updateExitPrompt();
				if (state == 8) {
					drawExitPrompt(g);
				}
				break;
			case 9:
				updateHelp();
				if (state == 9) {
					drawHelp(g);
				}
				break;
			case 10:
				updateAbout();
				if (state == 10) {
					drawAbout(g);
				}
				break;
			case 15:
				updateDialog();
				if (state == 15) {
					drawDialog(g);
				}
				break;
			case 16:
				updateScene();
				if (state == 16) {
					drawConclusionScored(g);
				}
				break;
			case 17:
				updatePan();
				if (state == 17) {
					drawPan(g);
				}
				break;
			case 18:
				updateChoice();
				if (state == 18) {
					drawChoice(g);
				}
				break;
			case 19:
				updateCutscene();
				if (state == 19) {
					drawCutscene(g);
				}
				break;
			case 20:
				updateStatus();
				if (state == 20) {
					drawStatus(g);
				}
				break;
			case 21:
				updateMusicSettings();
				if (state == 21) {
					drawMusicSettings(g);
				}
				break;
			case 22:
				updateMusicPrompt();
				if (state == 22) {
					drawMusicPrompt(g);
				}
				break;
			case 23:
				updateContinue();
				if (state == 23) {
					drawContinue(g);
				}
				break;
			case 25:
				updateRanking();
				if (state == 25) {
					drawRanking(g);
				}
				break;
			case 26:
				updateScore();
				if (state == 26) {
					drawScore(g);
				}
				break;
			case 27:
				updateStoryState();
				if (state == 27) {
					drawStory(g);
				}
				break;
			case 28:
				updateCredits();
				if (state == 28) {
					drawCredits(g);
				}
				break;
			default:
				break;
		}
	}
	
	private static void drawConclusionScored(Graphics g) {
		drawGame(g);
		// Besides drawing, this ticks actors every frame while the scene state lasts.
		tickActors();
		if(eventActor != null && stageCleared){
			String temp = "消灭恐怖分子: " + displayedKills;
			temp += " X 100 |";
			temp += "本关积分 : ";
			temp += displayedKills *100;
			// The tally rises by one per frame until it reaches killCount. Example: 12 kills show
			// 12 X 100 and 1200 after 12 frames.
			displayedKills ++;
			if(displayedKills > killCount){
				displayedKills = killCount ;
			}
			Ui.drawPanel(g, 0, 100, Screen.width, 50, 0xffffffff, 0);
			textLines = Util.wrapText(temp, Screen.defaultFont, 290);
			Util.drawLines(textLines, 10, 100, 65310, 0, 20);
		}
	}

	private static void updateScene(){
		if (!stageCleared) Scene.update();
		
		// The first key during the count jumps to the final number. The next key adds killCount *
		// 100 to the score and clears stageCleared, so Scene.update runs again.
		if(eventActor != null  && stageCleared && Input.anyKeyPressed() ){
			if(displayedKills < killCount) {
				displayedKills = killCount ;	
				return ;
			}
		    stageCleared = false;	
		    Player.score  += killCount *100;
		    displayedKills = 0;
		}
	}

	private static void leaveScene() {
		Scene.paused = false;
		Input.clear();
	}

	private static void enterScene() {
	}

	public static void drawFace(Graphics g, FaceAnimation face) {
		// Draws, then advances the face; drawFaceOnce advances first and returns true once the
		// face reports state bit 0x0004.
		if (face == null) return;
		face.draw(g);
		face.update();
	}
	
	public static boolean drawFaceOnce(Graphics g, FaceAnimation face) {
		if (face == null) return false;
		face.update();
		face.draw(g, null);
		if (face.hasState(0x0004)) {
			return true;
		}
		return false;
	}
	
	public static int getTextColor(int textColourId) {
		// Style 0 is white; any other style is looked up in Screen.colors.
		short type = GameData.textStyles[textColourId][0];
		switch(type) {
			case 0 :
				return 0xffffff;
			default :
				return Screen.colors[type];
		}
	}
	
	public static Font getTextFont(int textFontId) {
		switch(GameData.textStyles[textFontId][1]) {
			case 0 :
				return Screen.defaultFont;
			case 1 :
				return Screen.mediumFont;
			case 2 :
				return Screen.largeFont;
			default : 
				return Screen.defaultFont;
		}
	}

	/** 按文字标记逐字绘制对话文本，最多 cycle 行 */
	public static void drawDialogText(Graphics g, int cycle, int time, int []dialogArea , int color){
		int tempX = dialogArea[1] + 4;
		int tempY = dialogArea[2] + 4;
		int lines = 0;
		// A positive time fills a red bar behind row time; the callers shown pass -1.
		if(time > 0){
			g.setColor(0xff0000);
			g.fillRect(tempX, tempY +time*Screen.lineHeight, dialogArea[3], Screen.lineHeight);
		}
		g.setColor(startColor);
		g.setFont(Screen.defaultFont);
		for(int i = textStart ;i < textEnd;++i ) {
			int flag = 0;
			int pos = 0;
			int cnt = 0;
			// Each character scans every sign triple and applies only the first one with its
			// index.
			while(cnt < dialogSigns.length/3){
				if(i != dialogSigns[pos+0]){
					pos += 3;
					cnt++;
					continue;
				}
				switch(dialogSigns[pos+1]){
				case 0:
					flag = 1;
					break;
				case 1:
					if(dialogSpeaker != null){
						dialogSpeaker.playAction(dialogSigns[pos+2]-1);
					}
					break;
				case 2: {
					short colorLevel = dialogSigns[pos+2];
					g.setColor(getTextColor(colorLevel));
					g.setFont(getTextFont(colorLevel));
					break;
				}
				case 3:
					g.setColor(getTextColor(0));
					g.setFont(getTextFont(0));
					break;
				default:
					System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[pos+1]);
					break;
				}
				break;
			}
			char ch =dialogText.charAt(i);	
			// A line breaks on a break sign or when the character would pass the right edge. At
			// the cycle limit, textEnd becomes i, which also ends the loop, so this character
			// opens the next page.
			if(flag == 1||( tempX + g.getFont().charWidth(ch)) > dialogArea[1]+dialogArea[3]){
				lines++;
				tempX  = dialogArea[1] + 4;
				tempY += Screen.lineHeight;
				if(lines >= cycle) {
					textEnd= i;
					continue;
				}
			}
			textColor = g.getColor();
			// A non-negative color draws four offset copies first, as an outline behind the
			// character.
			if(color >= 0){
				g.setColor(color);
				g.drawChar(ch, tempX +1, tempY, 20);
				g.drawChar(ch, tempX -1, tempY, 20);
				g.drawChar(ch, tempX, tempY+1, 20);
				g.drawChar(ch, tempX, tempY-1, 20);
			}
			g.setColor(textColor);
			g.drawChar(ch, tempX , tempY, 20);		
			tempX += g.getFont().charWidth(ch);
			// Reaching the last character sets textEnd to the full length, which updateDialog
			// reads as the last page.
			if(i == dialogText.length()-1){
				textEnd = dialogText.length();
			}
		}
		textColor = g.getColor();
	}

	private static void drawDialog(Graphics g){
		drawGame(g);
		switch (dialogMode) {
		case 0:
		case 2:
		case 3:
			// With faceSide 0 the face is drawn as is; any other side mirrors it with
			// setTransform(-1).
			if(faceSide == 0){
				if(Ui.ready){
					drawFace(g,faceAnimation);
					drawDialogText(g ,2, -1, dialogArea, 0x808080);
				}
				break;
			}
			if(Ui.ready){
				faceAnimation.setTransform(-1);
				drawFace(g, faceAnimation);
				drawDialogText(g ,2, -1, dialogArea, 0x808080);
			}
			break;
		case 1:
			if(Ui.ready){
				drawDialogText(g ,2, -1, dialogArea, 0x808080);
			}
			break;
		default:
			break;
		}
	}

	private static void updateDialog(){
		tickActors();
		if ( !Ui.ready) return;
		switch (dialogMode) {
		// In mode 2 fire resets the counter; 18 frames without it set the fire bit in
		// Input.keyState.
		case 2:
			if(Input.isPressed(Input.FIRE)){
				autoAdvanceTimer = 0;
				break;
			}
			autoAdvanceTimer ++;
			// 一段时间后自动翻页
			if(autoAdvanceTimer > 18){
				autoAdvanceTimer = 0;
				Input.keyState |= Input.FIRE;
			}
			break;
		default:
			break;
		}

		// Fire on the last page closes the window and returns to state 16; otherwise the next page
		// starts where this one stopped, in the color it ended with.
		if(Input.isPressed(Input.FIRE)){
			if(textEnd == dialogText.length()){
				Ui.closeWindow(Ui.currentWindow);
				setState(16);
			}
			else{
				textStart = textEnd ;
				textEnd = dialogText.length();
				startColor=textColor;
			}
			Input.clear();
		}
	}
	
	public static void tickActors(){
		// Walks the active list through nextActor so an actor can leave the list while it ticks.
		for(int i=activeHead;i>=0;i=nextActor) {
			nextActor=nextLinks[i];
			actors[i].tick();
		}		
	}

	private static void leaveDialog(){
		dialogSpeaker =null;
		dialogText=null;
		dialogSignCount=0;
		dialogSigns=null;
		dialogLayout=null;
		dialogArea=null;
		dialogExtras=null;
		// The face is released here, so the next dialog builds a new one.
		if(faceAnimation!=null){
			faceAnimation.release();
			faceAnimation=null;
		}
	}	
	
	private static void enterDialog(){
		dialogSpeaker = Scene.findActor(speakerId);
		dialogText = Scene.dialogTexts[dialogId];
		dialogSigns = Scene.dialogSigns[dialogId];
		dialogSignCount = dialogSigns.length /3;
		createFace(dialogFace);
		textStart = 0;
		textEnd = dialogText.length();
		startColor=16777215;
		// Modes 0, 2 and 3 place a 300 x 48 window 14 px above the bottom edge; mode 1 centers a
		// 280 x 40 window.
		switch(dialogMode){
		case 0:
		case 2:
		case 3: {
				int dialogWidth = 300;
				int dialogHeight = 48;
				int dialogX = 10;
				int dialogY = Screen.height - dialogHeight - 10 - 4;
				Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 6,Ui.windowStyle , 0x02|0x01);
				dialogArea = new int[] {0, dialogX, dialogY, dialogWidth, dialogHeight};
				break;
			}
		case 1: {
				int dialogWidth = 280;
				int dialogHeight = 40;
				int dialogX = 20;
				int dialogY = Screen.centerY - dialogHeight/2;
				Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 6,Ui.windowStyle , 0x02|0x01);
				dialogArea = new int[] {0, dialogX, dialogY, dialogWidth, dialogHeight};
				break;
			}
		default:
			break;
		}
	}
	
	public static void createFace(int faceId){
		// -1 means no face. The face sits at (30, 178), or at (280, 178) when faceSide is 1. An
		// existing face is kept.
		if(faceId == -1){
			return ;
		}
		short faceIndex = GameData.faceAnimationIndex;
		int iconX =30, iconY = 178;
		if (faceSide == 1){
			iconX= 280;
		}
		if(faceAnimation == null){
			faceAnimation = new FaceAnimation(GameData.animations[faceIndex], iconX, iconY, faceId);
		}
	}

	/**
	 * Works like drawDialogText, except that kind 1 signs are ignored, lines start at the window's
	 * left edge and time is the line limit.
	 */
	private static void drawChoiceText(Graphics g, String text, short [] textSign, int time, int [] dialogArea, int color){
		int tempX = dialogArea[1], tempY = dialogArea[2] + 3;	
		int cycle = 0 ;
		g.setColor(startColor);
		g.setFont(Screen.defaultFont);
		for(int i = textStart ; i < textEnd ;++ i ) {
			int flag = 0;
			int pos = 0;
			int cnt = 0;
			while(cnt < textSign.length/3) {
				if(i != textSign[pos + 0]){
					pos += 3;
					cnt++;
					continue;
				}
				switch(textSign[pos+1]) {
					case 0:
						flag = 1; 
						break;
					case 1:
						break;
					case 2: {
						short colorLevel = textSign[pos+2];
						g.setColor(getTextColor(colorLevel));
						g.setFont(getTextFont(colorLevel));
				    	break;
					}
				    case 3:
				    	g.setColor(getTextColor(0));
				    	g.setFont(getTextFont(0));
				    	break;
					default:
						System.out.println("matchDialogSign():no match the dialog text sign = " + textSign[pos+1]);
						break;
				}
				break;
			}
			char ch = text.charAt(i);	
			if(flag == 1 ||( tempX + g.getFont().charWidth(ch)) > dialogArea[1]+dialogArea[3]) {
				cycle++;
				tempX = dialogArea[1];
				tempY += Screen.lineHeight;
				if(cycle >= time) {
					textEnd = i;
					continue;
				}
		    }
		    textColor = g.getColor();
		    if(color >= 0){
		    	g.setColor(color);
		    	g.drawChar(ch, tempX +1  , tempY ,20);
		    	g.drawChar(ch, tempX -1  , tempY ,20);
		    	g.drawChar(ch, tempX , tempY+1 ,20);
		    	g.drawChar(ch, tempX , tempY-1 ,20);
		    }
		    g.setColor(textColor);
		    g.drawChar(ch, tempX , tempY , 20);		
		    tempX += g.getFont().charWidth(ch) ;
			if(i == text.length()-1)
			{
				textEnd = text.length();
			}
		}
	}
	
	private static void drawMenuBoxes(Graphics g, int dialogArea[], int boxColor ,int color) {	
		int x = dialogArea[1];
		int y = dialogArea[2] + 3;	
		int w = dialogArea[3];
		int space = Screen.lineHeight;
		// Draws menuVisible rows starting at menuTop; the selected row uses fill 126.
		for (int index = menuTop ; index < menuVisible + menuTop; ++ index ) {
		   if (menuIndex == index ) {
			   Util.drawTextBox(g, menuItems[index] ,x ,y + space * (index - menuTop ), w , Screen.lineHeight , 126,  color);
		   }
		   else {
		       Util.drawTextBox(g, menuItems[index] , x , y + space * (index - menuTop ), w ,Screen.lineHeight, boxColor, color);
		   }
		}
	}

	private static void drawMenuArrows(Graphics g, int dialogArea[], int textColour, int outline, int anchor) {
		int x = dialogArea[1];
		int y = dialogArea[2] + 3;
		int w = dialogArea[3];
		int space = Screen.lineHeight;
		for (int index = menuTop; index < menuVisible + menuTop; index++) {
			if (menuIndex == index) {
				// Arrows sit at the text position, shifted out by their own width plus a third of
				// an estimated text width of length * charWidth.
				int textWidth = menuItems[index].length() * Screen.charWidth;
				g.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - textWidth / 3, y + space * (index - menuTop), anchor);
				g.drawImage(arrowImages[1], x + arrowImages[1].getWidth() + textWidth / 3, y + space * (index - menuTop), anchor);
			}
			Util.drawText(g, menuItems[index], x, y + space * (index - menuTop), anchor, textColour, outline);
		}
	}

	private static void drawChoice(Graphics g) {
		drawGame(g);
		if (Ui.ready) {
			drawChoiceText(g, choicePrompt, choiceSigns, 4, dialogArea, 65535);
			drawMenuBoxes(g, menuArea, 65535, 11010048);
		}
	}

	private static void updateChoice(){
		tickActors();			
		if ( !Ui.ready) return;
		if(!Input.isPressed(Input.UP) && !Input.isHeld(Input.UP)){
			if(Input.isPressed(Input.DOWN) || Input.isHeld(Input.DOWN)){
				menuIndex++;
				// The list scrolls once the cursor passes the visible rows and wraps after the
				// last item. Example: 5 items, 3 shown: index 3 gives top 1, index 4 top 2, and a
				// further step goes back to 0 with top 0.
				if(menuIndex >= menuVisible && menuIndex <= menuCount && menuTop + menuVisible < menuCount ) menuTop++;
				if(menuIndex == menuItems.length)
				{
					menuIndex = 0 ;
					menuTop =0;
				}
				Input.clear();
			}
		}
		else {
			menuIndex--;
			if(menuIndex < menuTop){
				menuTop--;
			}
			// Moving up from the first item jumps to the last and scrolls to the final window.
			if(menuIndex == -1){
				menuIndex = menuItems.length-1;
				menuTop = (byte)(menuCount - menuVisible );
			}
			Input.clear();
		}
		if(Input.isPressed(Input.RIGHT))
		{
			// Right turns the prompt page; on the last page it goes back to the first.
			if(textEnd == choicePrompt.length())
			{
				textStart = 0;
				textEnd = choicePrompt.length();
			}
			else{
				savedTextStart = textStart ;
				textStart = textEnd ;					
				textEnd = choicePrompt.length();
			}
			Input.clear();
		}
		if(Input.isPressed(Input.FIRE)){
			// The chosen index is stored for the script under choiceId before returning to state
			// 16.
			GameData.choiceResults[choiceId] = menuIndex;
			setState(16);
			Input.clear();
		}
	}

	public static void updateMenuCursor()
	{
		// Up and left move the cursor up; down and right move it down. Up wins when both are
		// present.
		if(!Input.isPressed(Input.LEFT) && !Input.isHeld(Input.LEFT) && !Input.isPressed(Input.UP) && !Input.isHeld(Input.UP)){
			if(Input.isPressed(Input.RIGHT) || Input.isHeld(Input.RIGHT) || Input.isPressed(Input.DOWN) || Input.isHeld(Input.DOWN)){
				menuIndex++;
				if(menuIndex >= menuVisible && menuIndex <= menuCount && menuTop + menuVisible < menuCount) menuTop++; 
				if(menuIndex == menuItems.length){
					menuIndex = 0;
					menuTop = 0;
				}
				Input.clear();
			}
		}
		else {
			menuIndex--;
			// Moving up scrolls only inside the final window of items.
			if(menuIndex < menuCount-menuVisible && menuTop >= menuCount-menuVisible){
				menuTop--;
			}
			if(menuIndex == -1){
				menuIndex = menuItems.length - 1;
				menuTop = (byte)(menuCount-menuVisible);
			}
			Input.clear();
		}
	}
	
	private static void setMenuRange(byte range, byte interval){
		// The cursor and the scroll go back to the top.
		menuVisible = range;			//渲染项数
		menuCount = interval;			//菜单总项数
		menuIndex = 0;
		menuTop = 0;
	}

	private static void leaveChoice(){
		Input.clear();
		// Both the prompt window and the menu window are removed.
		Ui.removeWindow(Ui.currentWindow);
		Ui.removeWindow(Ui.menuWindow);
	}
	
	private static void enterChoice(){
		choicePrompt = GameData.choicePrompts[choiceId];
		choiceSigns = GameData.choiceSigns[choiceId];
		menuItems = GameData.choiceOptions[choiceId];
		choiceData  = GameData.choiceData[choiceId];
		textStart = 0;
		textEnd = choicePrompt.length();
		// Three rows are shown when there are at least three options, two otherwise.
		if(menuItems.length >= 3)
			setMenuRange((byte)3,(byte)menuItems.length);
		else
			setMenuRange((byte)2,(byte)menuItems.length);	
		int dialogWidth = 300;
		int dialogHeight = 60;
		int dialogX = 10;
		int dialogY = Screen.height - dialogHeight - 10;
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 6,Ui.windowStyle , 0x02|0x01);
		dialogArea = new int[] {0, dialogX, dialogY, dialogWidth, dialogHeight};
		int menuWidth = 220;
		int menuHeight = 48;
		int menuX = 50;
		int menuY = Screen.centerY - menuHeight/2;
		Ui.menuWindow = Ui.addWindow(menuX, menuY, menuWidth,menuHeight, 6,Ui.windowStyle , 0x02|0x01);
		menuArea = new int[] {0, menuX, menuY, menuWidth, menuHeight};
		Input.clear();
	}

	private void drawCutscene(Graphics g) {
		drawGame(g);
	}

	private void updateCutscene(){
		// Unlike updateFrame this skips effects and camera following, and updateStage may return
		// to the previous state when the stage ends.
		updateActors();
		updateStage();		
		map.update(Camera.x, Camera.y,mapDirty);
		mapDirty = false;
	}

	public static final void drawGame(Graphics g) {
		// Order: clear, UI step, world, effects, transition, then windows on top.
		clearScreen(g, 0);
		Ui.update();
		renderFrame(g);
		Ui.drawEffects(g);
		Ui.drawTransition(g);
		Ui.drawWindows(g);
	}

	private static void drawPlay(Graphics g) {
		int weaponX = 7;
		drawGame(g);
		// HUD images load on first draw and stay loaded.
		if (weaponBarImage == null) {
			weaponBarImage = Util.loadImage("UI1");
		}
		if (selectBoxImage == null) {
			selectBoxImage = Util.loadImage("SelectBox");
		}
		if (weaponsImage == null) {
			weaponsImage = Util.loadImage("Weapons1");
		}
		if (selectedWeaponsImage == null) {
			selectedWeaponsImage = Util.loadImage("Weapons2");
		}
		if (bulletCountImage == null) {
			bulletCountImage = Util.loadImage("BulletCount");
		}
		if (largeNumbersImage == null) {
			largeNumbersImage = Util.loadImage("LNumbers");
		}
		if (dangerImage == null) {
			dangerImage = Util.loadImage("danger");
		}
		g.drawImage(weaponBarImage, 0, Screen.height, 36);
		for (int i = 0; i < 3; i++) {
			// Icons are 25 px apart in the source and 26 px apart on screen from x 7; the box for
			// weapon 2 lands at x 58.
			g.drawRegion(weaponsImage, i * 25, 0, 22, 20, 0, weaponX + i * 26, 213, 0);
		}
		g.drawImage(selectBoxImage, weaponX - 1 + selectedWeapon * 26, 212, 0);
		g.drawRegion(selectedWeaponsImage, selectedWeapon * 25, 0, 24, 21, 0, weaponX - 1 + selectedWeapon * 26, 212, 0);
		// The fourth icon at x 172 always shows ammo[3].
		g.drawRegion(selectedWeaponsImage, 75, 0, 24, 21, 0, 172, 212, 0);
		Util.drawNumber(g, hudImages[3], String.valueOf(Player.ammo[3]), new int[]{0, 172, 225, 100, hudImages[3].getHeight()});
		if (selectedWeapon != 0) {
			g.drawImage(bulletCountImage, 98, 216, 0);
			Util.drawNumber(g, hudImages[3], String.valueOf(Player.ammo[selectedWeapon]), new int[]{0, 133, 218, 100, hudImages[3].getHeight()});
		}
		// 血量低于三分之一时闪烁警告
		if (player.attributes[1] < player.attributes[2] / 3) {
			// dangerBlink % 2 switches between source rows 0 and 30 every frame.
			g.drawRegion(dangerImage, 0, dangerBlink % 2 * 30, 84, 30, 0, 0, 46, 0);
		}
		dangerBlink++;
	}

	private static void updatePlay() {
		// After switching to pause the frame still steps once, but paint will not draw play.
		if (Input.isPressed(Input.RIGHT_SOFT)) {
			setState(7);
		}
		stepPlay();
	}

	private static void stepPlay() {
		// Read before updateFrame, so a skip applies only to a stage running at the start of the
		// frame.
		boolean staging = currentStage >= 0;
		updateFrame();
		skipStage(staging);
	}

	private static void leavePlay() {}

	private static void enterPlay() {
		Animation.prepare(GameData.animationImages);
	}

	private static void drawMusicPrompt(Graphics g){
		clearScreen(g, 0);
		Ui.drawWindows(g);
		int textX = Screen.centerX;
		int textY = Screen.centerY - Screen.defaultFont.getHeight();
		// Shown once after the logos; the choice sets Sound.enabled and opens the main menu.
		Util.drawText(g, "是否开启音乐?", textX,textY, 33, 0xffffff, 0xFFFFFFFF);	
		g.setColor(0x808080);
		g.drawLine(textX/2, textY, textX/2 + textX,textY);
		drawMenuArrows(g,new int[]{0, textX, textY, 60, 60}, 0xffffff, -1, 17);
		Ui.drawTransition(g);
	}
	
	private static void updateMusicPrompt(){
		updateMenuCursor();
		if(Input.isPressed(Input.LEFT_SOFT | Input.FIRE)){
			if(menuIndex == 0){
				Sound.enabled=true;
			}
			else{
				Sound.enabled=false;
			}	
			Ui.reset();
			setState(2);	
		}
	}
	
	private static void enterMusicPrompt(){
		int dialogWidth = 300, dialogHeight = 80;
		int dialogX = 10;
		int dialogY = (Screen.height - dialogHeight ) /2;
		menuItems = new String[]{"是", "否" };
		setMenuRange((byte)2 ,(byte)menuItems.length); 
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte)0,0, 1000);
		// The cursor starts on the second item, so confirming at once leaves sound off.
		menuIndex = 1;
	}	

	private static void drawMusicSettings(Graphics g){
		clearScreen(g, 0);
		if(backgroundImage != null) g.drawImage(backgroundImage, 0, 0, 20);
		Ui.drawWindows(g);
		int textX = Screen.centerX;
		int textY = Screen.centerY - Screen.defaultFont.getHeight();
		Util.drawText(g, "是否开启音乐?", textX,textY, 33, 0xffffff, 0xFFFFFFFF);	
		g.setColor(0x808080);
		g.drawLine(textX/2, textY, textX/2 + textX,textY);
		drawMenuArrows(g,new int[]{0, textX, textY, 60, 60}, 0xffffff, -1, 17);
		Ui.drawTransition(g);
	}
	
	private static void updateMusicSettings(){
		updateMenuCursor();
		if(Input.isPressed(Input.LEFT_SOFT | Input.FIRE)){
			// Yes turns sound on and starts the level's track at once; no stops music; right soft
			// leaves the setting unchanged.
			if(menuIndex == 0){
				Sound.enabled=true;
				playLevelMusic();
			}	
			else{
				Sound.enabled=false;
				Music.stop();
			}
			setState(previousState);			
		}
		else if(Input.isPressed(Input.RIGHT_SOFT)){
			setState(previousState);
		}
	}

	private static void leaveMusicSettings(){
		Ui.reset();
	}
	
	/**	
	 * 设置是否开启音乐
	 */
	private static void enterMusicSettings(){
		int dialogWidth = 300 ,dialogHeight = 80;
		int dialogX = 10 ; int dialogY = (Screen.height - dialogHeight ) /2;
		menuItems = new String[]{"是", "否" };
		setMenuRange((byte)2 ,(byte)menuItems.length);
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte)0,0, 1000);
		// The cursor starts on the current setting.
		if(Sound.enabled){
			menuIndex = 0;
		}
		else {
			menuIndex = 1;
		}
	}
	
	private static void drawContinue(Graphics g){
		clearScreen(g, 0);
		if(deathDelay > 0){
			Util.drawText(g, "你已经死亡。", Screen.centerX, Screen.centerY, 33, 0xffffff, 0x808080);
		}
		else{
			Util.drawConfirm(g, "是否继续游戏?", "是", "否", 0xffffff, 0x808080);
		}
	}
	
	private static void updateContinue(){
		// The death message shows for up to 30 frames; a key cuts it short and frees the world,
		// animations included.
		if(deathDelay > 0){
			deathDelay --;
			if(Input.anyKeyPressed()){
				deathDelay = 0;
				releaseWorld(true);
			}
		}
		else{
			// Left soft reloads the level as a continue with loadMode 1; right soft goes to the
			// main menu.
			if(Input.isPressed(Input.LEFT_SOFT)){
				if(eventActor != null) eventActor.reset();
				dialogAfterLoad = false ;
				loadMode = 1;
				setState(3);			
			}
			if(Input.isPressed(Input.RIGHT_SOFT)){
				setState(2);
			}
		}
	}

	public static void drawPause(Graphics g){
		renderFrame(g);
		Util.fillAlpha(g , 0 ,0 ,Screen.width ,Screen.height , 0x60404040);
		for(int i = 0; i < pauseMenu.length ; i ++){
			Util.drawText(g, pauseMenu[i], Screen.centerX, 80+(Screen.lineHeight+5)*i,17, 0x808080, 0xffffff);
		}
	    Util.drawText(g, pauseMenu[pauseIndex], Screen.centerX, 80+(Screen.lineHeight+5)*pauseIndex,17, 0x00ff00, 0xffffff);
	}

	public static void updatePause(){
		movePauseCursor(pauseMenu.length);
		if(Input.isPressed(Input.LEFT_SOFT | Input.FIRE)){
			switch(pauseIndex){ //0 继续游戏  1 帮助  2 设置  3 返回主菜单  4 退出
			case 0:
				// A stage end queued before the pause goes to state 16 instead of play.
				if (pendingStageEnd == 1) {
					pendingStageEnd = 0;
					setState(16);
					break;
				}
				setState(4);
				break;
			case 1:
				setState(9);
				break;
			case 2:
				setState(21);
				break;
			case 3:
				releaseWorld(true);
				setState(2);
				break;
			case 4:				
				setState(8);
				break;
			default:
				break;
			}
		}
	}
	
	public static void leavePause(){
		// The pause span is added to playStartTime, matching the stamp taken in enterPause.
		playStartTime += System.currentTimeMillis() - pauseStart;
	}
	
	public static void enterPause(){
		pauseStart = System.currentTimeMillis();
		// The current volume is applied again on entering pause.
		Sound.setVolume(Sound.getVolume());
	}
	
	public static void drawAbout(Graphics g){
		if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, 20);
		Ui.drawWindows(g);
		int textX = Screen.centerX;
		int textY = Ui.windowRects[Ui.currentWindow][2] ;
		g.setColor(0x808080);
		g.drawLine(textX/2,textY+20, textX/2 + textX,textY+20);
		if(textLines!=null){
			Util.drawLines(textLines,Screen.centerX, textY+20 ,0xffffff,0xffffffff, 33);
		}
		Ui.drawTransition(g);
        Util.drawText(g, Screen.softKeyLabels[1], 310, 200, 40, 0x808080, 0xffffff);
	}
	
	public static void updateAbout(){
		// Rises 2 per frame; right soft returns to the state that opened this screen.
		stateTimer += 2;
		if(Input.isPressed(Input.RIGHT_SOFT))
			setState(previousState);
	}
	
	public static void leaveAbout(){
		textLines = null;
		Ui.reset();
	}

	public static void enterAbout(){		
		// The first note is wrapped at 310 px.
		textLines = Util.wrapText(helpNotes[0], Screen.defaultFont, 310);
		int dialogWidth = 300;
		int dialogHeight = 200;
		int dialogX = 10;
		int dialogY = (Screen.height - dialogHeight ) /2;	
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte)0,0, 1000);
	}
	
	/** 每页显示五行帮助文字 */
	private static void drawHelpPage(Graphics g, int x, int y){
		// Pages of five lines, rounded up: 12 lines give 3 pages. An index out of range wraps, so
		// -1 becomes the last page.
		helpPageCount = (textLines.length-1)/5 +1;
		if(helpPage >= helpPageCount || helpPage < 0){
			helpPage = (helpPage+helpPageCount)%helpPageCount;
		}
		int first = helpPage*5;
		for(int i = 0; i < 5 && first+i < textLines.length; i++){
			Util.drawText(g, textLines[first+i], x, y+(Screen.lineHeight+3)*i, 0x21, 0xffffff, 0xffffffff);
		}
		// Arrows show only on the sides where another page exists.
		if(helpPage!=0){
			Util.drawText(g, "<<", Screen.centerX - Screen.charWidth, 200, 40, 0x808080, 0xffffff);
		}
		if(helpPage!=helpPageCount-1){
			Util.drawText(g, ">>", Screen.centerX + Screen.charWidth, 200, 36, 0x808080, 0xffffff);
		}
	}

	public static void drawHelp(Graphics g){
		clearScreen(g, 0);
		if(backgroundImage != null) g.drawImage(backgroundImage, 0, 0, 20);
		Ui.drawWindows(g);
		int textX = Screen.centerX;
		int textY = Ui.windowRects[Ui.currentWindow][2] + 10 ;
		Util.drawText(screenGraphics, "帮助", textX, textY,17, 0xffffff, 0xffffffff);
		g.setColor(0x808080);
		g.drawLine(textX/2,textY + 20, textX/2 + textX,textY + 20);
		drawHelpPage(g,textX,textY + 40);			
		Ui.drawTransition(g);
        Util.drawText(g, Screen.softKeyLabels[1], 310, 200, 40, 0x808080, 0xffffff);
	}
	
	public static void updateHelp(){
		if(Input.isPressed(Input.RIGHT_SOFT))
			setState(previousState);
		// Right and left turn pages within the bounds set by drawHelpPage.
		if(Input.isPressed(Input.RIGHT)){
			if(helpPage < helpPageCount-1)++helpPage;
		} 
		else if(Input.isPressed(Input.LEFT) && helpPage > 0){
			-- helpPage;
		}
	}
	
	public static void leaveHelp(){
		textLines = null;
		helpPage = 0;
		Ui.reset();
	}

	public  static void enterHelp(){
		// The first help text is wrapped at 290 px.
		textLines = Util.wrapText(helpLines[0], Screen.defaultFont, 290);
		int dialogWidth = 300;
		int dialogHeight = 200;
		int dialogX = 10;
		int dialogY = (Screen.height - dialogHeight ) /2;	
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte)0,0, 1000);
	}
	
	private static void drawLoading(Graphics g){
		clearScreen(g, 0);
		g.setColor(0xffff00);
		// Loading images load on first draw; leaveLoading drops them again.
		if(loadingIconA ==null){
			loadingIconA = Util.loadImage("li0");
		}
		if(loadingIconB ==null){
			loadingIconB = Util.loadImage("li1");
		}
		if(hintImages[0] ==null){
			hintImages[0] = Util.loadImage("hint1");
		}
		if(hintImages[1] ==null){
			hintImages[1] = Util.loadImage("hint2");
		}
		if(hintImages[2] == null){
			hintImages[2] = Util.loadImage("hint3");
		}
		if(progressBarImage == null){
			progressBarImage = Util.loadImage("PB1");
		}
		if(progressBackImage == null){
		    progressBackImage = Util.loadImage("PB2");
		}
		g.drawImage(loadingFrame%2 ==0 ? loadingIconA :loadingIconB, Screen.centerX, 70,3);
		g.drawImage(hintImages[hintIndex], Screen.centerX, 190, 3);
		g.drawImage(progressBackImage, Screen.centerX, 220, 17);
		// The bar is cut to loadingPercent of its width: 50 % of a 200 px bar shows 100 px.
		g.drawRegion(progressBarImage, 0, 0,progressBarImage.getWidth()*loadingPercent/100,progressBarImage.getHeight(), 0, Screen.centerX-progressBarImage.getWidth()/2, 220, 20);
		loadingFrame ++;
	}

	private static void updateLoading(){
		// The bar climbs one percent per frame whatever the loader does, so loading lasts at least
		// 100 frames, about 6 s at 60 ms a frame.
		loadingPercent++;	
		if(loadingPercent>=100 && loadStep >=100){
			loadingPercent = 0;
			finishLoading();
		}
	}	
	
	/**
	 * 加载完成之后的 处理
	 */
	private static void leaveLoading(){
		Ui.reset();
		backgroundImage = null;
		loadingImage = null;
		loadingIconA =null ;
		loadingIconB =null  ;
		hintImages[0] = null;
		hintImages[1] = null;
		hintImages[2] = null;
		progressBarImage = null;
		progressBackImage = null;
	}

	private static void enterLoading(){
		// loadStep is zeroed before the loader thread starts, so it begins at step 0.
		loadStep = 0; //加载进度
		loadingPercent = 0;
		loadingFrame = 0;	
		hintIndex = Util.random(0,2);
		loadingImage = Util.loadImage("loading");
		loadCounter = 0;
		startLoaderThread();
	}
	
	private static void playLevelMusic(){
		// Levels 0, 7 and 8 play track 3, levels 1, 4 and 6 track 5, levels 2 and 5 track 4; other
		// levels start no track.
		if(currentLevel ==0 || currentLevel == 7 || currentLevel == 8){
			Music.play(3);
		}
		if(currentLevel == 1 || currentLevel == 4 || currentLevel == 6){
			Music.play(5);
		}
		if(currentLevel == 2 || currentLevel == 5){
			Music.play(4);
		}
	}
	
	public static void finishLoading(){		
		for(int i=0;i<Scene.itemCounts.length;i++){	
			// Counts of items with type 2 are cleared on every load.
			if(Scene.itemTypes[i] == 2){
				Scene.itemCounts[i] = 0;				
			}
		}
		stageActor = null;
		selectedWeapon=0;
		switch(loadMode){
		case 0:
			resetGameWorld();
			player.restoreStats();
			setState(4);
			Storage.save("CS_GAME" , 1);				
			break;
		case 1:
			resetGameWorld();
			player.restoreStats();
			player.focusCamera();
			Camera.follow(false);
			setState(4);
			break;
		case 2:
			// For a level change, updateActors runs before restoreStates so the actors in view
			// have shells to take their saved values.
			resetGameWorld();
			player.setPosition(startX, startY);
			player.setDirection(player.toDirection(startDirection));
			player.setBehavior(0, -1, true);
			updateActors();
			restoreStates(currentLevel);
			player.focusCamera();
			Camera.follow(false);
			if(dialogAfterLoad){
				setState(16);
				break;
			}
			setState(4);
			break;
		default:
			break;
		}
		// Ui flag 6 is set only in level 0.
		if(currentLevel ==  0){
			Ui.flags[6] = 1;
		}
		else{
			Ui.flags[6] = 0;
		}	
		Input.clear();
		Camera.follow(false);
		Storage.save("CS_GAME" , 1);
		playLevelMusic();
	}

	public static  void resetGameWorld() {
		// Order matters: shells first, then the lists, then empty slots and cell masks for every
		// actor id, then the player. With the free list at slot 0, the player takes slot 0 if
		// actor 0's class falls to the default case.
		createActors();
		resetActorLinks();
		for(int k=0 ; k < GameData.actorCount ; k ++) {
			actorSlots[k] = -1;
			getActorBounds(k, Actor.boundsBuffer);
			actorCells[k] = computeCellMask(Actor.boundsBuffer);
		}
		Camera.locked = false;
		Ui.init();
		activateActor(playerActorId , true);
		player.activate();
		Actor.sharedCounter = 0;
		Scene.paused = false;
		player.focusCamera();
		Camera.follow(false);
		Scene.specialTimer = 0;
		Scene.skillTimer = 0;
		mapDirty = true;
		Ui.timer = 0;
		Ui.offset = 0;
		Input.clear();
		map.update(Camera.x, Camera.y, mapDirty);
		playStartTime = System.currentTimeMillis();
		// The event actor is cleared before attachEventActors, so it relinks from this level's
		// data.
		eventActorAnim = -1;
		eventActor.reset();
		attachEventActors();
		Storage.save("CS_GAME" , 1);
		System.gc();
	}	

	private void drawPan(Graphics g) {
		drawGame(g);
	}

	private void updatePan() {
		// Each frame moves the pan point one step, puts the camera at its pixel position and runs
		// a world frame; after the last step state 16 follows.
		if (panSteps == 0) {
			setState(16);
			return;
		}
		panSteps--;
		panX += panStepX;
		panY += panStepY;
		Camera.moveTo(panX >> 8, panY >> 8);
		updateFrame();
	}

	private static void leavePan() {}

	/** 计算镜头平移到目标点所需的步长与步数 */
	private static void enterPan() {
		// The shift binds after the addition, so the screen center is converted to fixed point.
		// panSpeed below 256 is reset to 1280 because panSpeed >> 8 would be 0 as a divisor.
		// Example: 100 px at speed 1280, 5 px a step, gives 20 steps.
		panX = Camera.x + Screen.width / 2 << 8;
		panY = Camera.y + Screen.height / 2 << 8;
		if (panSpeed < 256) {
			panSpeed = 1280;
		}
		int angle = Util.angle(panTargetX - panX, panTargetY - panY);
		panStepX = Util.xComponent(panSpeed, angle);
		panStepY = Util.yComponent(panSpeed, angle);
		panSteps = Util.distance(Math.abs(panX - panTargetX) >> 8, Math.abs(panY - panTargetY) >> 8) / (panSpeed >> 8);
	}

	private static void startLoaderThread() {
		// Runs every load step back to back, apart from the frame thread, until progress reaches
		// 100; an exception ends it.
		new Thread() {
			public void run() {
				try {
					while (MainCanvas.getLoadProgress() < 100) {
						MainCanvas.advanceLoading();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void drawExitPrompt(Graphics g) {
		clearScreen(g, 0);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 20);
		}
		Ui.drawWindows(g);
		int textX = Screen.centerX;
		int textY = Screen.centerY - Screen.defaultFont.getHeight();
		Util.drawText(g, "是否退出游戏?", textX, textY, 33, 16777215, -1);
		g.setColor(8421504);
		g.drawLine(textX / 2, textY, textX / 2 + textX, textY);
		drawMenuArrows(g, new int[]{0, textX, textY, 60, 60}, 16777215, -1, 17);
		Ui.drawTransition(g);
	}

	private static void updateExitPrompt() {
		updateMenuCursor();
		if (Input.isPressed(Input.FIRE)) {
			// Yes saves and exits, freeing the world first when the prompt came from pause; no
			// returns to the state before.
			if (menuIndex == 0) {
				Storage.save("CS_GAME", 1);
				if (previousState == 7) {
					releaseWorld(true);
				}
				exitGame();
			} else {
				setState(previousState);
			}
		}
	}

	private static void leaveExitPrompt(){
		Ui.reset();
	}
	
	private static void enterExitPrompt(){
		int dialogWidth = 300, dialogHeight = 80;
		int dialogX = 10;
		int dialogY = (Screen.height - dialogHeight ) /2;	
		menuItems = new String[]{"是", "否" };
		setMenuRange((byte)2 ,(byte)menuItems.length);
		// The cursor starts on no.
		menuIndex = 1;
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth,dialogHeight, 0x01,Ui.windowStyle , 0x02|0x01);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte)0,0, 1000);
	}

	public static void handleMainMenu(int item) {
		// While the no-save notice shows, the only input handled is any key, which closes it.
		if (showingNoSave) {
			if (Input.anyKeyPressed()) {
				showingNoSave = false;
			}
			return;
		}
		// During the overwrite question, yes starts the story and no rebuilds the main menu.
		if (confirmingNewGame) {
			// Either confirm key accepts.
			if (Input.isPressed(Input.LEFT_SOFT | Input.FIRE)) {
				if (menuIndex == 0) {
					setState(27);
				} else {
					Ui.reset();
					enterMainMenu();
					confirmingNewGame = false;
				}
			}
			return;
		}
		if (Input.isPressed(Input.LEFT_SOFT | Input.FIRE)) {
			switch (item) {
				case 0:
					// A new game zeroes the score and asks before overwriting an existing save.
					Player.score = 0;
					if (Storage.hasSave()) {
						// 已有存档时先确认是否覆盖
						confirmingNewGame = true;
						Ui.reset();
						int dialogWidth = 300;
						int dialogHeight = 80;
						int dialogX = 10;
						int dialogY = (Screen.height - dialogHeight) / 2;
						menuItems = new String[]{"是", "否"};
						setMenuRange((byte) 2, (byte) menuItems.length);
						Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth, dialogHeight, 1, Ui.windowStyle, 3);
						Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
						Ui.startTransition((byte) 0, 0, 1000);
						menuIndex = 1;
					} else {
						setState(27);
					}
					return;
				case 1:
					// Continue reloads currentLevel with loadMode 1 when a save loads; otherwise
					// the notice shows.
					if (Storage.load("CS_GAME", 1)) {
						loadMode = 1;
						startLoading(currentLevel);
						break;
					}
					showingNoSave = true;
					return;
				case 2:
					setState(25);
					break;
				case 3:
					setState(9);
					break;
				case 4:
					setState(10);
					break;
				case 5:
					setState(21);
					break;
				case 6:
					setState(8);
					break;
				default:
					break;
			}
		}
	}

	public static boolean movePauseCursor(int length){
		// Up or left moves up, and down or right moves down. Both wrap around. The result
		// is true only for an up move.
		if(Input.isPressed(Input.UP | Input.LEFT)){
			pauseIndex = ( pauseIndex == 0 ? length -1 : pauseIndex - 1);
			return true;
		}
		if(Input.isPressed(Input.DOWN | Input.RIGHT)){
			pauseIndex = ( pauseIndex == length -1 ? 0 : pauseIndex + 1);
		}
		return false;
	}

	private static void drawMainMenu(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 20);
		}
		g.setColor(16777215);
		// 标题栏从底部滑入
		if (titleSliding) {
			// The title rises 3 px per frame and stops after 22 frames at 66. titleSliding is
			// never set back to true, so the slide plays once per run.
			g.drawImage(titleBlock, Screen.centerX, Screen.height - titleOffset, 17);
			titleOffset += 3;
			if (titleOffset == 66) {
				titleSliding = false;
			}
		}
		if (!titleSliding) {
			if (showingNoSave) {
				Util.drawConfirm(g, noSaveMessage, null, null, 16711680, 0);
			} else if (confirmingNewGame) {
				Ui.drawWindows(g);
				int textX = Screen.centerX;
				int textY = Screen.centerY - Screen.defaultFont.getHeight();
				Util.drawText(g, overwriteWarning, textX, textY, 33, 16711680, -1);
				g.setColor(8421504);
				g.drawLine(textX / 2, textY, textX / 2 + textX, textY);
				drawMenuArrows(g, new int[]{0, textX, textY, 60, 60}, 16711680, -1, 17);
			} else {
				g.drawImage(titleBlock, Screen.centerX, 174, 17);
				g.setColor(16776960);
				g.setFont(Screen.defaultFont);
				g.drawString(mainMenu[menuIndex], Screen.centerX, 186, 17);
				// titleOffset % 3 shakes both arrows by 0 to 2 px; the second arrow is drawn with
				// transform 3.
				g.drawRegion(menuArrow, 0, 0, menuArrow.getWidth(), menuArrow.getHeight(), 0, 200 + titleOffset % 3, 187, 0);
				g.drawRegion(menuArrow, 0, 0, menuArrow.getWidth(), menuArrow.getHeight(), 3, 120 - menuArrow.getWidth() - titleOffset % 3, 187, 0);
				titleOffset++;
			}
		}
	}

	private static void updateMainMenu() {
		// The menu acts on the item shown before the cursor moves, so the item confirmed is the
		// one on screen.
		handleMainMenu(menuIndex);
		updateMenuCursor();
	}

	private static void leaveMainMenu() {
		backgroundImage = null;
		mainMenuExtra = null;
		Ui.reset();
	}

	private static void enterMainMenu() {
		menuDelay = 0;
		menuScroll = 0;
		menuPhase = 0;
		menuTimer = 0;
		textLines = null;
		Music.play(0);
		confirmingNewGame = false;
		pauseIndex = 1;
		backgroundImage = Util.loadImage("BackGround");
		menuArrow = Util.loadImage("Marrow");
		titleBlock = Util.loadImage("BGBlock");
		int dialogWidth = 300;
		int dialogHeight = 110;
		int dialogX = 10;
		int dialogY = 120;
		menuItems = mainMenu;
		// Five of the seven items count as visible for scrolling.
		setMenuRange((byte) 5, (byte) menuItems.length);
		Ui.currentWindow = Ui.addWindow(dialogX, dialogY, dialogWidth, dialogHeight, 1, Ui.windowStyle, 3);
		Ui.setMask(dialogX, dialogY, dialogWidth, dialogHeight);
		Ui.startTransition((byte) 0, 0, 1000);
	}

	private static void drawLogo(Graphics g) {
		clearScreen(g, 16777215);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, Screen.centerX, Screen.centerY, 3);
		}
	}

	private static void updateLogo() {
		// Each logo shows for 20 frames and missing logos are skipped; after 60 frames the music
		// prompt follows. Example: without logo2, logo1 shows for frames 1 to 19 and logo3 for 20
		// to 59.
		stateTimer++;
		if (stateTimer < 20 && logo1 != null) {
			backgroundImage = logo1;
		} else if (stateTimer < 40 && logo2 != null) {
			backgroundImage = logo2;
			logo1 = null;
		} else if (stateTimer < 60 && logo3 != null) {
			backgroundImage = logo3;
			logo2 = null;
		} else {
			logo3 = null;
			setState(22);
		}
	}

	private static void leaveLogo() {
		backgroundImage = null;
	}

	private static void enterLogo() {
		logo1 = Util.loadImage("logo_1");
		logo2 = Util.loadImage("logo_2");
		logo3 = Util.loadImage("logo_3");
	}

	private static void enterContinue() {
		deathDelay = 30;
	}

	/** 切换状态：先执行旧状态的退出处理，再执行新状态的进入处理 */
	public static void setState(int newState) {
		// Setting the current state again still runs its leave and enter handlers. States with no
		// case here have no leave or enter handler.
		previousState = state;
		stateTimer = 0;
		switch (previousState) {
			case 0:
				leaveLogo();
				break;
			case 2:
				leaveMainMenu();
				break;
			case 3:
				leaveLoading();
				break;
			case 4:
				leavePlay();
				break;
			case 7:
				leavePause();
				break;
			case 8:
				leaveExitPrompt();
				break;
			case 9:
				leaveHelp();
				break;
			case 10:
				leaveAbout();
				break;
			case 15:
				leaveDialog();
				break;
			case 16:
				leaveScene();
				break;
			case 17:
				leavePan();
				break;
			case 18:
				leaveChoice();
				break;
			case 21:
				leaveMusicSettings();
				break;
			case 25:
				leaveRanking();
				break;
			case 26:
				leaveScore();
				break;
			case 27:
				leaveStory();
				break;
			case 28:
				leaveCredits();
				break;
			default:
				break;
		}
		state = newState;
		switch (newState) {
			case 0:
				enterLogo();
				break;
			case 2:
				enterMainMenu();
				break;
			case 3:
				enterLoading();
				break;
			case 4:
				enterPlay();
				break;
			case 7:
				enterPause();
				break;
			case 8:
				enterExitPrompt();
				break;
			case 9:
				enterHelp();
				break;
			case 10:
				enterAbout();
				break;
			case 15:
				enterDialog();
				break;
			case 16:
				enterScene();
				break;
			case 17:
				enterPan();
				break;
			case 18:
				enterChoice();
				break;
			case 20:
				loadMenuImages();
				break;
			case 21:
				enterMusicSettings();
				break;
			case 22:
				enterMusicPrompt();
				break;
			case 23:
				enterContinue();
				break;
			case 25:
				enterRanking();
				break;
			case 26:
				enterScore();
				break;
			case 27:
				enterStory();
				break;
			case 28:
				// Entering the credits splits the text into lines and starts their music if sound
				// is on.
				splitCreditLines();
				break;
			default:
				break;
		}
	}
}
