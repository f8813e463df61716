/*
 * Runs the title sequence and the front-end menus as a byte state machine that renderFrame
 * advances once per frame. States 1, 2 and 3 slide banner halves and then the menu strip into
 * place. State 4 is a sliding six-entry menu, and handleInput turns its input into the settings
 * (11), credits (12), help (13) or hall of fame (14) screens, or ends the title loop or the
 * program. State 15 collects three initials for a new high score. timer, inputCooldown and
 * bannerOffset are scratch counters that each state reuses, and the static highlightIndex links
 * name entry to the hall of fame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen
{
	/**
	 * Scratch y position shared by the intro states; it holds banner offsets in states 1 and 2 and
	 * the rising menu strip's y in state 3.
	 */
	private int bannerOffset;
	private int menuOffset;
	public static final byte STATE_MAIN_MENU = 4;
	public static final byte STATE_LOGO_HOLD = 3;
	public static final byte STATE_START_GAME = 5;
	public static final byte STATE_INTRO = 1;
	public static final byte STATE_SETUP = 0;
	public static final byte STATE_CREDITS = 2;
	public boolean enabled = false;
	/**
	 * Cleared only when menu entry 0 is confirmed; renderFrame itself never reads it.
	 */
	public boolean running = true;
	public byte selection = 0;
	private Image buttonImage;
	private Image backgroundImage;
	private Image spriteSheet;
	private Image bannerImage;
	private Image labelImage;
	/**
	 * Starts at 1, or at 15 when a high score row is pending; values 11 to 15 have no named
	 * constants.
	 */
	private byte state;
	private int timer;
	private WrappedText helpPanel = null;
	private String[] creditLines = null;
	/**
	 * Row of the high score table that was just earned, or -1; states 14 and 15 index the score
	 * arrays with it, so it must stay within 0 to 7 while either runs.
	 */
	public static int highlightIndex = -1;
	private int cursor;
	private char[] nameChars;
	private int menuIndex;
	/**
	 * Zero while the menu is still; -1 starts a slide to the left and +1 a slide to the right, and
	 * each frame moves it 5 further until it reaches ±41.
	 */
	private byte slideOffset;
	private int animationCounter;
	public byte pendingKey;
	/**
	 * Decremented at the start of every frame; input is accepted only once it is negative, so a
	 * value of 2 ignores the next two frames.
	 */
	private byte inputCooldown;

	public TitleScreen() {
		this.pendingKey = 0;
		this.helpPanel = null;
		this.creditLines = null;
		this.running = true;
		this.timer = 0;
		this.menuIndex = 0;
		this.animationCounter = 0;
		this.inputCooldown = -1;
		this.slideOffset = 0;
		this.loadImages();
		this.state = STATE_INTRO;
		// a pending high score entry opens the name input screen first
		if (TitleScreen.highlightIndex >= 0) {
			this.state = 15;
		}
	}

	/**
	 * Fills a 176 by 104 block with a 4 by 2 grid of 44 by 52 tiles, then lays eight 22 by 10
	 * strips along its top edge.
	 */
	public static void drawBannerTop(final int y, final Graphics gr, final Image image) {
		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 4; ++i) {
				MainCanvas.drawImageClipped(gr, image, 44 * i, 52 * j + y, 0, 0, 44, 52);
			}
		}
		for (int i = 0; i < 8; ++i) {
			MainCanvas.drawImageClipped(gr, image, 22 * i, y, 44, 38, 22, 10);
		}
	}

	/**
	 * Same tile block as drawBannerTop, but the 10-pixel strip sits on the block's bottom rows, 94
	 * pixels below y.
	 */
	public static void drawBannerBottom(final int y, final Graphics gr, final Image image) {
		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 4; ++i) {
				MainCanvas.drawImageClipped(gr, image, 44 * i, 52 * j + y, 0, 0, 44, 52);
			}
		}
		for (int i = 0; i < 8; ++i) {
			MainCanvas.drawImageClipped(gr, image, 22 * i, y + 94, 44, 38, 22, 10);
		}
	}

	/**
	 * Builds a fresh 23-line array on each call; blank strings are empty rows in the scrolling
	 * credits.
	 */
	private String[] getCreditLines() {
                final String[] credits = { "赛拉的矩阵试玩版", "", "开 发 商", "示例游戏", "开发工作室", "", "正式版请访问", "移动百箱下载",
                 "", "获取游戏攻略", "查找更多信息", "请用手机访问", "http://www.games", ".example", "", "", "示例游戏", "荣誉出品", "", "", "", "", "" };
		return credits;
	}

	private String getHelpText() {
		// Returned as one string, which the help screen wraps into the 166 by 180 box set up when
		// menu entry 3 is confirmed.
		return "【描述】\n        以可爱的绒球作为游戏主角，拥有故事，竞速两种游戏模式，绝对让您觉得物有所值。\n【规则】\n        玩家只需拖动绒球，使三个同色绒球相连，则绒球会爆炸并增加积分。当爆炸绒球数目达到一定值时，即可过关。\n        故事模式中，玩家需要通过打败小怪来获得一系列道具，每打败三个小怪，玩家就将与一个大怪对战。当玩家最终打败赛拉王后，即可获得游戏胜利。游戏中有许多隐藏关卡，需要玩家自己探索。\n        竞速模式没有关卡限制，循环进行。玩家的目的就是抢夺更高的积分，进入名人堂。\n【操作】\n        数字键2/8/4/6为上/下/左/右方向键；数字键5确认抓取或放开球，使用道具时为确认使用；‘*’‘0’‘#’键为选择某种道具，‘7’键为取消使用道具。其中，按‘*’键可选择使用道具碧玉钥匙，该道具可以对被锁住的球使用，解开此锁，如果屏幕中没有被锁住的球，则无法呼出该道具；‘0’键可选择使用道具魔力药水，该道具可以对小球使用，使其变成爆炸球；‘#’键可选择使用道具神奇剪刀，该道具可将任意一个球的颜色改变成呼出剪刀时，焦点所在位置的球的颜色。游戏中按左软键可呼出菜单。\n【提示】\n        故事模式中，每隔一段时间会有小球跳动。此球起提示作用，观察这个球和它周围，玩家会有所收获。 故事模式与竞速模式中，每隔一段时间，都会出现锁，将球自动锁住。故事模式游戏失败后，玩家可在一定时间内，选择接关继续游戏。\n        获取游戏攻略,查找更多信息请用手机访问:http://wap.games.example\n【客服】\n        电话:000-00000000\n        E-Mail service@games.example\n";
	}

	// Confirms the centered menu entry or starts a left/right slide of the entries
	private void handleInput(final Graphics gr) {
		// menuIndex is the entry in the center slot. Entry 0 stops the title loop and drops the
		// images it no longer needs.
		if (MainCanvas.isActionHeld() || MainCanvas.isSoftLeftPressed()) {
			// Confirming during a slide still uses the entry centered before the slide, because
			// menuIndex changes only when the slide finishes.
			if (this.menuIndex == 0) {
				this.running = false;
				this.backgroundImage = null;
				this.spriteSheet = null;
				this.buttonImage = null;
				this.bannerImage = null;
			}
			else if (this.menuIndex == 5) {
				SyraMatrix.quit();
			}
			else if (this.menuIndex == 1) {
				this.state = 11;
				// Stops the same press from toggling sound on the settings screen's first frames.
				this.inputCooldown = 2;
			}
			else if (this.menuIndex == 2) {
				this.creditLines = this.getCreditLines();
				this.state = 12;
				this.timer = 0;
			}
			else if (this.menuIndex == 3) {
				this.helpPanel = new WrappedText(this.getHelpText(), 5, 30, 166, 180, 0, Font.getDefaultFont());
				this.state = 13;
			}
			else if (this.menuIndex == 4) {
				// The hall of fame list starts 188 pixels low and rises into place.
				this.timer = 188;
				this.state = 14;
			}
		}
		else if (MainCanvas.isLeftHeld()) {
			// A new slide starts only when the menu is still and the cooldown has run out, so
			// holding a direction steps one entry per slide.
			if (this.slideOffset == 0 && this.inputCooldown < 0) {
				this.inputCooldown = 2;
				this.slideOffset = -1;
			}
		}
		else if (MainCanvas.isRightHeld() && this.slideOffset == 0 && this.inputCooldown < 0) {
			this.inputCooldown = 2;
			this.slideOffset = 1;
		}
	}

	private void loadImages() {
		// Any exception is swallowed, so an image that fails to load, and every image after it,
		// stays null.
		try {
			this.backgroundImage = Image.createImage("/res/menu_1.png");
			this.spriteSheet = Image.createImage("/res/menu_2.png");
			this.bannerImage = Image.createImage("/res/r14.png");
			this.labelImage = Image.createImage("/res/menu_text.png");
			// the menu button is assembled from two halves of the sprite sheet
			this.buttonImage = Image.createImage(42, 19);
			// Each 21-pixel column comes from bannerImage at x 44, the second one 19 pixels lower.
			final Graphics gr = this.buttonImage.getGraphics();
			for (int i = 0; i < 2; ++i) {
				MainCanvas.drawImageClipped(gr, this.bannerImage, 21 * i, 0, 44, 19 * i, 21, 19);
			}
		}
		catch (Exception ex) {}
	}

	public void renderFrame(final Graphics gr) {
		if (this.inputCooldown >= 0) {
			--this.inputCooldown;
		}
		switch (this.state) {
		case STATE_INTRO: {
			// Eases the banners in quadratically, e.g. timer 9 gives 18 + 81 = 99 and timer 10
			// gives 120, clamped to 104. This closes the two halves from the screen edges to meet
			// at y 104 over 19 frames.
			this.bannerOffset = 2 * this.timer + this.timer * this.timer;
			if (this.bannerOffset > 104) {
				this.bannerOffset = 104;
			}
			drawBannerBottom(this.bannerOffset - 104, gr, this.bannerImage);
			drawBannerTop(208 - this.bannerOffset, gr, this.bannerImage);
			++this.timer;
			if (this.timer > 18) {
				this.timer = 0;
				this.state = 2;
				break;
			}
			break;
		}
		case 2: {
			gr.drawImage(this.backgroundImage, 0, 30, 20);
			++this.animationCounter;
			// Three 88-wide copies offset by the counter modulo 88 scroll one pixel per frame with
			// no gap across the 176-pixel width.
			for (int i = -1; i < 2; ++i) {
				this.bannerOffset = this.animationCounter % 88 + 88 * i;
				MainCanvas.drawImageClipped(gr, this.spriteSheet, this.bannerOffset, 89, 0, 0, 88, 38);
			}
			for (int k = -1; k < 4; ++k) {
				// The second strip repeats every 44 pixels and moves 3 pixels per frame, so five
				// copies from -44 cover the screen.
				MainCanvas.drawImageClipped(gr, this.spriteSheet, this.animationCounter * 3 % 44 + 44 * k, 102, 88, 0, 44, 28);
			}
			// The lower banner rises to -74 (timer 8 gives 80, clamped) while the upper one drops
			// by 4 per frame to 130, over 10 frames.
			this.bannerOffset = 2 * this.timer + this.timer * this.timer;
			if (this.bannerOffset > 74) {
				this.bannerOffset = 74;
			}
			this.menuOffset = 4 * this.timer;
			if (this.menuOffset > 26) {
				this.menuOffset = 26;
			}
			drawBannerBottom(-this.bannerOffset, gr, this.bannerImage);
			drawBannerTop(104 + this.menuOffset, gr, this.bannerImage);
			++this.timer;
			if (this.timer == 10) {
				this.timer = 0;
				this.state = 3;
				break;
			}
			break;
		}
		case 3: {
			gr.drawImage(this.backgroundImage, 0, 30, 20);
			++this.animationCounter;
			for (int i = -1; i < 2; ++i) {
				MainCanvas.drawImageClipped(gr, this.spriteSheet, this.animationCounter % 88 + 88 * i, 89, 0, 0, 88, 38);
			}
			for (int i = -1; i < 4; ++i) {
				MainCanvas.drawImageClipped(gr, this.spriteSheet, this.animationCounter * 3 % 44 + 44 * i, 102, 88, 0, 44, 28);
			}
			drawBannerBottom(-74, gr, this.bannerImage);
			drawBannerTop(130, gr, this.bannerImage);
			// Raises the menu strip from 208; timer 4 gives 168 and timer 5 gives 153, which is
			// clamped to 158 and enters the menu state.
			this.bannerOffset = 208 - (6 * this.timer + this.timer * this.timer);
			if (this.bannerOffset < 158) {
				this.bannerOffset = 158;
				this.timer = 0;
				this.state = STATE_MAIN_MENU;
			}
			for (int i = -1; i < 2; ++i) {
				MainCanvas.drawImageClipped(gr, this.buttonImage, 67 + i * 42, this.bannerOffset, 0, 0, 42, 19);
				MainCanvas.drawImageClipped(gr, this.labelImage, 67 + i * 42 + 8, this.bannerOffset + 3, (this.menuIndex + i + 6) % 6 * 26, 0, 26, 13);
			}
			// The side frame pieces are drawn after the entries, over the slots left and right of
			// the center slot at x 67 to 109.
			MainCanvas.drawImageClipped(gr, this.spriteSheet, 0, this.bannerOffset, 0, 38, 67, 19);
			MainCanvas.drawImageClipped(gr, this.spriteSheet, 109, this.bannerOffset, 67, 38, 67, 19);
			++this.timer;
			break;
		}
		case STATE_MAIN_MENU: {
			gr.drawImage(this.backgroundImage, 0, 30, 20);
			++this.animationCounter;
			for (int i = -1; i < 2; ++i) {
				MainCanvas.drawImageClipped(gr, this.spriteSheet, this.animationCounter % 88 + 88 * i, 89, 0, 0, 88, 38);
			}
			for (int i = -1; i < 4; ++i) {
				MainCanvas.drawImageClipped(gr, this.spriteSheet, this.animationCounter * 3 % 44 + 44 * i, 102, 88, 0, 44, 28);
			}
			drawBannerBottom(-74, gr, this.bannerImage);
			drawBannerTop(130, gr, this.bannerImage);
			gr.setClip(0, 0, 176, 208);
			// entries slide by 5 pixels per frame until a full button width (42) is covered
			if (this.slideOffset == 0) {
				for (int i = -2; i < 3; ++i) {
					MainCanvas.drawImageClipped(gr, this.buttonImage, 67 + i * 42, 158, 0, 0, 42, 19);
					// Adding 6 keeps the label index non-negative for i down to -6. Each of the
					// six labels is 26 pixels wide, e.g. menuIndex 0 and i = -2 give label 4 at x
					// 104.
					MainCanvas.drawImageClipped(gr, this.labelImage, 67 + i * 42 + 8, 161, (this.menuIndex + i + 6) % 6 * 26, 0, 26, 13);
				}
			}
			else if (this.slideOffset < 0) {
				// Sliding left draws one extra entry (i = 3) on the right so the strip stays
				// filled as it moves.
				for (int i = -2; i <= 3; ++i) {
					MainCanvas.drawImageClipped(gr, this.buttonImage, 67 + i * 42 + this.slideOffset + 1, 158, 0, 0, 42, 19);
					MainCanvas.drawImageClipped(gr, this.labelImage, 67 + i * 42 + 8 + this.slideOffset + 1, 161, (this.menuIndex + i + 6) % 6 * 26, 0, 26, 13);
				}
				// Drawn shifts run 0, -5, ... -35; after eight steps the offset hits -41, and the
				// next entry becomes the centered one, wrapping 5 to 0.
				this.slideOffset -= 5;
				if (this.slideOffset == -41) {
					this.slideOffset = 0;
					++this.menuIndex;
					if (this.menuIndex > 5) {
						this.menuIndex = 0;
					}
				}
			}
			else if (this.slideOffset > 0) {
				// The mirror case draws the extra entry at i = -3 on the left, and the finished
				// slide steps menuIndex back, wrapping 0 to 5.
				for (int i = -3; i < 3; ++i) {
					MainCanvas.drawImageClipped(gr, this.buttonImage, 67 + i * 42 + this.slideOffset - 1, 158, 0, 0, 42, 19);
					MainCanvas.drawImageClipped(gr, this.labelImage, 67 + i * 42 + 8 + this.slideOffset - 1, 161, (this.menuIndex + i + 6) % 6 * 26, 0, 26, 13);
				}
				this.slideOffset += 5;
				if (this.slideOffset == 41) {
					this.slideOffset = 0;
					--this.menuIndex;
					if (this.menuIndex < 0) {
						this.menuIndex = 5;
					}
				}
			}
			MainCanvas.drawImageClipped(gr, this.spriteSheet, 0, 158, 0, 38, 67, 19);
			MainCanvas.drawImageClipped(gr, this.spriteSheet, 109, 158, 67, 38, 67, 19);
			MainCanvas.drawConfirmButton(gr);
			// Input is read after drawing, so a slide started here first shows on the next frame.
			this.handleInput(gr);
			break;
		}
		case 11: {
			MainCanvas.clearScreen(gr);
			gr.setColor(4210752);
			gr.fillRect(0, 0, 176, 28);
			gr.fillRect(0, 190, 176, 18);
			gr.setColor(16776960);
			gr.drawString("设置", 88, 20, 65);
			MainCanvas.drawBackButton(gr);
			gr.setColor(16777215);
			gr.drawString("音效", 20, 35, 20);
			gr.setColor(16776960);
			MainCanvas.drawBackButton(gr);
			if (BallPuzzleCanvas.soundOff) {
				gr.drawString("关", 140, 35, 20);
			}
			else {
				gr.drawString("开", 140, 35, 20);
			}
			// Left, right and confirm all toggle the shared sound flag, and the cooldown spaces
			// repeated toggles three frames apart.
			if (this.inputCooldown < 0 && (MainCanvas.isLeftHeld() || MainCanvas.isRightHeld() || MainCanvas.isActionHeld())) {
				BallPuzzleCanvas.soundOff = !BallPuzzleCanvas.soundOff;
				this.inputCooldown = 2;
			}
			// Scores are saved on leaving settings, after the sound flag may have changed.
			if (MainCanvas.isSoftRightPressed()) {
				MainCanvas.saveScores();
				this.state = STATE_MAIN_MENU;
				break;
			}
			break;
		}
		case 12: {
			MainCanvas.clearScreen(gr);
			int i = this.creditLines.length;
			for (int k = 0; k < i; ++k) {
				// timer starts at 0 and falls by one per frame, so every line scrolls up one pixel
				// per frame from a start of 60 plus its row height.
				final int y = 60 + k * (MainCanvas.FONT_HEIGHT + 4) + this.timer;
				gr.setColor(16777215);
				gr.drawString(this.creditLines[k], 88, y, 17);
				// restart the scroll once the last line has left the top
				if (k == i - 1 && y == -MainCanvas.FONT_HEIGHT) {
					this.timer = 208;
				}
			}
			// The header and footer bars are painted after the text so lines scrolling past them
			// are hidden.
			gr.setColor(4210752);
			gr.fillRect(0, 0, 176, 28);
			gr.fillRect(0, 190, 176, 18);
			gr.setColor(16776960);
			gr.drawString("关于", 88, 20, 65);
			MainCanvas.drawBackButton(gr);
			--this.timer;
			if (MainCanvas.isSoftRightPressed()) {
				this.timer = 0;
				this.creditLines = null;
				this.state = STATE_MAIN_MENU;
				break;
			}
			break;
		}
		case 13: {
			MainCanvas.clearScreen(gr);
			gr.setColor(4210752);
			gr.fillRect(0, 0, 176, 28);
			gr.fillRect(0, 190, 176, 18);
			gr.setColor(16776960);
			gr.drawString("帮助", 88, 20, 65);
			MainCanvas.drawBackButton(gr);
			gr.setColor(16777215);
			this.helpPanel.draw(gr, 5, 30);
			if (MainCanvas.isSoftRightPressed()) {
				this.helpPanel = null;
				this.state = STATE_MAIN_MENU;
			}
			else if (MainCanvas.isUpHeld()) {
				if (this.helpPanel.canScrollUp()) {
					this.helpPanel.scrollUp();
				}
			}
			else if (MainCanvas.isDownHeld() && this.helpPanel.canScrollDown()) {
				this.helpPanel.scrollDown();
			}
			// The footer is repainted after the text so wrapped lines running past y 190 are
			// covered.
			gr.setColor(4210752);
			gr.fillRect(0, 190, 176, 18);
			MainCanvas.drawBackButton(gr);
			break;
		}
		case 14: {
			MainCanvas.clearScreen(gr);
			gr.setColor(4210752);
			gr.fillRect(0, 0, 176, 28);
			gr.setColor(16776960);
			gr.drawString("名人堂", 88, 20, 65);
			// h clamps the list offset at zero, so the rows rise 4 pixels per frame for 47 frames
			// and then stay while timer keeps falling.
			int h = this.timer;
			if (h < 0) {
				h = 0;
			}
			gr.setColor(16777215);
			for (int k = 0; k < 8; ++k) {
				// the new entry blinks
				if (k != TitleScreen.highlightIndex || this.timer / 4 % 2 == 0) {
					final int y = 35 + k * (MainCanvas.FONT_HEIGHT + 3) + h;
					gr.drawString(MainCanvas.highScoreNames[k], 15, y, 20);
					gr.drawString(Integer.toString(MainCanvas.highScoreStages[k]), 161, y, 24);
					gr.drawString(Integer.toString(MainCanvas.highScores[k]), 105, y, 24);
				}
			}
			this.timer -= 4;
			if (MainCanvas.isSoftRightPressed()) {
				this.state = STATE_MAIN_MENU;
				// Clearing the index stops the blinking and lets a later constructor skip name
				// entry.
				TitleScreen.highlightIndex = -1;
			}
			gr.setColor(4210752);
			gr.fillRect(0, 190, 176, 18);
			MainCanvas.drawBackButton(gr);
			break;
		}
		case 15: {
			// Initialized once, so the letters survive between frames of this state.
			if (this.nameChars == null) {
				this.cursor = 0;
				this.nameChars = new char[] { 'A', 'A', 'A' };
			}
			gr.setColor(0);
			gr.fillRect(0, 0, 176, 208);
			MainCanvas.drawConfirmButton(gr);
			gr.setColor(16777215);
			gr.drawString("恭喜进入", 88, 10, 17);
			gr.setColor(16776960);
			gr.drawString("名人堂", 88, 30, 17);
			gr.setColor(16777215);
			gr.drawString("得分：", 78, 60, 24);
			gr.drawString(Integer.toString(MainCanvas.highScores[TitleScreen.highlightIndex]), 94, 60, 20);
			gr.drawString("通关：", 78, 90, 24);
			gr.drawString(Integer.toString(MainCanvas.highScoreStages[TitleScreen.highlightIndex]), 94, 90, 20);
			gr.drawString("请输入您的姓名缩写: ", 88, 120, 17);
			gr.setColor(16777215);
			// The letter under the cursor is hidden while timer / 3 is even, e.g. timer 0 to 2
			// hidden and 3 to 5 shown.
			if (this.cursor != 0 || this.timer / 3 % 2 != 0) {
				// Left, center and right anchors place the three letters around x 88 with the
				// middle one centered.
				gr.drawChar(this.nameChars[0], 68, 150, 20);
			}
			if (this.cursor != 1 || this.timer / 3 % 2 != 0) {
				gr.drawChar(this.nameChars[1], 88, 150, 17);
			}
			if (this.cursor != 2 || this.timer / 3 % 2 != 0) {
				gr.drawChar(this.nameChars[2], 108, 150, 24);
			}
			if (this.inputCooldown < 0) {
				if (MainCanvas.isLeftHeld()) {
					// The cursor stops at positions 0 and 2 without wrapping, and the cooldown is
					// set only when it actually moves.
					if (this.cursor > 0) {
						--this.cursor;
						this.inputCooldown = 2;
					}
				}
				else if (MainCanvas.isRightHeld()) {
					if (this.cursor < 2) {
						++this.cursor;
						this.inputCooldown = 2;
					}
				}
				else if (MainCanvas.isDownHeld()) {
					// Down and up cycle the letter through A to Z and wrap at both ends.
					if (this.nameChars[this.cursor] == 'A') {
						this.nameChars[this.cursor] = 'Z';
					}
					else {
						--this.nameChars[this.cursor];
					}
					this.inputCooldown = 2;
				}
				else if (MainCanvas.isUpHeld()) {
					if (this.nameChars[this.cursor] == 'Z') {
						this.nameChars[this.cursor] = 'A';
					}
					else {
						++this.nameChars[this.cursor];
					}
					this.inputCooldown = 2;
				}
			}
			if (MainCanvas.isActionHeld() || MainCanvas.isSoftLeftPressed()) {
				// Goes straight to the hall of fame with highlightIndex kept, so the newly named
				// row blinks there.
				this.timer = 188;
				this.state = 14;
				MainCanvas.highScoreNames[TitleScreen.highlightIndex] = new String(this.nameChars);
				MainCanvas.saveScores();
			}
			++this.timer;
			break;
		}
		}
	}
}
