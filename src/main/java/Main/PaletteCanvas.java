/*
 * Runs the intro, menu and option screens of a light-painting app on a MIDP canvas, with the
 * static int state choosing what each method does. The tick method advances animations and timers,
 * and the three paint methods draw the current state. Taps arrive through handlePress and
 * handleDrag, which turn screen regions into the same action codes that handleAction takes from
 * keys. All of these share the state, menu, scroll and volume fields. Start-up runs state 21, then
 * 22 (two logos revealed by a random grid), then 23 (a sound prompt), then 20 (a loading bar).
 * State 20 loads the menu images partway through and finally sets game.state to 1.
 */
package Main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PaletteCanvas {
	
	Image backImage, buttonImage, softRightImage, softLeftImage, arrowImage;
	/**
	 * These images stay null until tick in state 20 reaches loadOffset 60, so the menu states must
	 * not be painted before then. The logo and sound images are set to null once their screens
	 * end.
	 */
	private Image selectImage, mainBackImage, frameImage, soundImage, directionImage, menuStrImage, //
			volumeImage, heartImage,logo1Image,logo2Image,loadingImage,loadingStrImage,exitImage;
	
    private String aboutText = "Light Palette v1.0.0\nMobile Application\nCopyright, 2010\nExample Studio\nwww.studio.example\nAll rights reserved.\nFor feedback:\nfeedback@studio.example \n";

    private String helpText = "With Light Palette, piece together colourful pellets of light to create lit symbols to flash at love ones or friends, wave at concerts or disco, or just to nurse that moment of creativity in you. For unlimited possibilities to express yourself with your phone. Get the Colour Pallets today!\n"
	    + "For touch phones, tab on each pellet to cycle through and select the different colours. "
    		+ "Press down and swipe up/dow/left/right to paint a continous row of pellets with the same colour. "
	    + " Press and hold down bottom left corner of the screen to call up the menu.\n";

	/**
	 * Wrapped lines of the about or help text, rebuilt by handleAction each time state 4 or 5 is
	 * entered.
	 */
	private Vector lines = new Vector();

	/**
	 * Pixel offset of the text, kept between 0 and the text height minus textAreaHeight. It is 0
	 * when the text fits.
	 */
	private int scrollY = 0;

	private int scrollStep = Layout.scrollStep; 

	private int textWidth = Layout.textWidth; 

	private int textAreaHeight = Layout.textAreaHeight; 

	private int screenWidth = Layout.screenWidth; 

	private int screenHeight = Layout.screenHeight; 

	/**
	 * When true, paintButtons swaps the left and right soft key positions.
	 */
	private static boolean mirrored = false; 


	private static Font font =Layout.font;

	/**
	 * Static, so the current screen is shared by every instance and by outside callers.
	 */
	static int state;
	private int gridWidth = Layout.gridWidth, gridHeight = Layout.gridHeight;
	/**
	 * Row-major grid of random values. A logo cell stays covered while its value is above pulse.
	 */
	private int[][] grid = new int[gridHeight][gridWidth];
	/**
	 * menuIndex runs from 1 to 6 and becomes the new state on select. menuOffset is a slide offset
	 * in pixels that tick moves toward 0 by menuSpeed. itemHeight is set at load time to one sixth
	 * of menuStrImage.
	 */
	private int menuIndex = 1, menuOffset = 0, menuSpeed = 10,menuY = Layout.menuY, itemHeight;
	static int volumeLevel = 0,volumeMax = 6;
	static Sound sound =null;
	/**
	 * Number of heart frames shown, cycling 0 to 3.
	 */
	private byte heartStep = 0;
	byte directionIndex=0;
	private byte directionMax=3;
	private Game game;
	
	/**
	 * Last pointer y, set on press in states 4 and 5 so handleDrag can scroll by the difference.
	 */
	private int dragY=-1;
	int loadOffset=0;
	private int loadingWidth;
	/**
	 * -1 means the heart timer is not running.
	 */
	private long heartTime = -1;
	/**
	 * Frame counter that paces game.revealCount in state 2.
	 */
	private int tick=0;
	
	/**
	 * pulse is the reveal threshold, moving between 0 and 15; rising gives its direction.
	 */
	private boolean rising=true;
	private int pulse=1;
	
	/**
	 * Only the images needed before the menu are loaded here. loadingWidth is cached because tick
	 * compares loadOffset with it every frame.
	 */
	PaletteCanvas(Game game) {
		this.game=game;
		for (int x = gridWidth - 1; x >= 0; x--) {
			for (int y = gridHeight - 1; y >= 0; y--) {
				grid[y][x] = GameUtil.nextRandom(0, 15);
			}
		}

		

		logo1Image = GameUtil.loadImage("/logo1.png");
		logo2Image = GameUtil.loadImage("/logo2.png");
		backImage = GameUtil.loadImage("/back.png");
		soundImage = GameUtil.loadImage("/Sound.png");
		loadingImage = GameUtil.loadImage("/loading.png"); 
		loadingStrImage = GameUtil.loadImage("/loadstr.png"); 
		
		frameImage = GameUtil.loadImage("/frame.png"); 
		softLeftImage = GameUtil.loadImage("/softL.png"); 
		softRightImage = GameUtil.loadImage("/softR.png"); 
		loadingWidth=loadingImage.getWidth();
	}

	final void paintBackground(Graphics g) {
		// The clip is reset to the whole screen because the other paint methods leave narrow clips
		// behind.
		g.setClip(0, 0, screenWidth, screenHeight);

		switch (state) {
		case 20:
			g.drawImage(backImage, 0, 0, 0);
			break;
		case 0:
			// mainBackImage only exists after the state 20 load.
			g.drawImage(mainBackImage, 0, 0, 0);
			break;

		case 23:
			g.drawImage(backImage, 0, 0, 0);
			break;
		default:
			g.drawImage(backImage, 0, 0, 0);
			g.drawImage(frameImage, (screenWidth - frameImage.getWidth()) / 2, (screenHeight - frameImage.getHeight()) / 2, 0);
			break;
		}
	}

	final void paintButtons(Graphics g) {
		int width, height;
		int x, y;
		switch (state) {
		case 2:
		case 3:
		case 4:
		case 5:
		// The button bar is shown only on the option screens, states 2 to 6.
		case 6:
			g.setClip(0, screenHeight - buttonImage.getHeight(), buttonImage.getWidth(), buttonImage.getHeight());
			g.drawImage(buttonImage, 0, screenHeight - buttonImage.getHeight(), 0);
			break;
		default:
			break;
		}

		// Both soft key images hold two frames stacked vertically. The half-height clip shows only
		// the top one, and the right key's width is used for both sides.
		width = softRightImage.getWidth();
		height = softRightImage.getHeight() / 2;
		x = (mirrored) ? (screenWidth - width) : 0;
		y = screenHeight - height;
		g.setClip(x, y, width, height);
		switch (state) {
		
		case 2:
		case 3:
		case 50:			
		case 6:
			g.drawImage(softLeftImage, x, y, 0);
			break;
		default:
			break;
		}

		x = (mirrored) ? 0 : (screenWidth - width);
		y = screenHeight - height;
		g.setClip(x, y, width, height);
		switch (state) {
		case 1:
		case 4:
		case 5:
		case 6:
		case 50:
			g.drawImage(softRightImage, x, y, 0);
			break;
		default:
			break;
		}
	}


	/**
	 * Each image here is a strip of frames, and the clip picks one frame by shifting where the
	 * whole strip is drawn.
	 */
	final void paintScreen(Graphics g) {
		int width, height;
		int x, y;
		switch (state) {
		case 0:
			width = selectImage.getWidth();
			height = selectImage.getHeight();
			x = (screenWidth - width) / 2;
			y = menuY;
			g.setClip(x, y, width, height);
			g.drawImage(selectImage, x, y, 0);

			// arrowImage holds two frames side by side. Drawing at x shows the left half, and
			// drawing at x - width shows the right half in the second clip.
			width = arrowImage.getWidth() / 2;
			height = arrowImage.getHeight();
			x -= width;
			y += height / 2;
			g.setClip(x, y, width, height);
			g.drawImage(arrowImage, x, y, 0);

			x += selectImage.getWidth() + width;
			g.setClip(x, y, width, height);
			g.drawImage(arrowImage, x - width, y, 0);

			// menuStrImage holds six rows, one per item, and item k sits at offset -height*(k-1).
			// The previous, current and next items are drawn side by side, all shifted by
			// menuOffset. For example, with menuIndex 1 the previous slot shows row 5 (item 6),
			// the centre shows row 0 and the next shows row 1. With menuIndex 6, the next slot
			// wraps to row 0.
			width = menuStrImage.getWidth();
			height = menuStrImage.getHeight()/6;
			x = (screenWidth - width) / 2;
			g.setClip(x, y, width, height);
			if (menuIndex - 2 >= 0) {
				g.drawImage(menuStrImage, x - width - menuOffset, y -height * (menuIndex - 2), 0);
			} else {
				g.drawImage(menuStrImage, x - width - menuOffset, y - height * 5, 0);
			}

			g.drawImage(menuStrImage, x - menuOffset, y - height * (menuIndex - 1), 0);
			if (menuIndex < 6) {
				g.drawImage(menuStrImage, x + width - menuOffset, y - height * (menuIndex), 0);
			} else {
				g.drawImage(menuStrImage, x + width - menuOffset, y, 0);
			}
			// heartImage is three frames wide. One clip cell shows frame 0, 1 or 2 as each later
			// draw is shifted one more frame left.
			width = heartImage.getWidth()/3;
			height = heartImage.getHeight();
			x = (screenWidth - width)/2;
			y = (screenHeight - height)/2;
			g.setClip(x, y, width, height);
			if(heartStep>0)
				g.drawImage(heartImage, x, y, 0);
			if(heartStep>1)
				g.drawImage(heartImage, x-width, y, 0);
			if(heartStep>2)
				g.drawImage(heartImage, x-width*2, y, 0);
			break;
		case 1:
			//游戏画面
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 50:
			// The title is menu row state-1, placed two row heights above a third of the screen
			// height.
			y = screenHeight / 3;
			width = menuStrImage.getWidth();
			height = menuStrImage.getHeight()/6;
			x = (screenWidth - width) / 2;
			y -= height << 1;
			g.setClip(x, y, width, height);
			g.drawImage(menuStrImage, x, y - height * (state - 1), 0);

			switch (state) {
			case 2:
				width = directionImage.getWidth();
				height = directionImage.getHeight();
				x = (screenWidth - width) / 2;
				y = (screenHeight<<1)/6;
				g.setClip(x, y, width, height);
				g.drawImage(directionImage, x, y, 0);
				
				//第几种颜色
				g.setColor(0xff0000);
				g.setClip(x,y,screenWidth,screenHeight);
				// Red box over the selected quarter of directionImage. The image holds four equal
				// cells, one per directionIndex 0 to 3.
				g.drawRect(x+directionIndex*width/4, y, width/4, height);
				
				if(directionIndex==0)
					game.drawDemoFromLeft(g, game.levels.demoLayer);
				if(directionIndex==1)
					game.drawDemoFromBottom(g, game.levels.demoLayer);
				if(directionIndex==2)
					game.drawDemoFromRight(g, game.levels.demoLayer);
				if(directionIndex==3)
					game.drawDemoFromTop(g, game.levels.demoLayer);
				break;

			case 3:
				width = arrowImage.getWidth() / 2;
				height = arrowImage.getHeight();
				// The left and right arrows take two half-widths each, with the six bars in
				// between taking 11 half-widths of volumeImage.
				x =  (screenWidth - (width*4+volumeImage.getWidth()*11/2))/2;
				y = (screenHeight - height)/2;
				g.setClip(x, y, width, height);
				g.drawImage(arrowImage, x, y, 0);

				// x first moves to the right arrow, then steps back so the bars start two arrow
				// half-widths after the left arrow.
				x += width * 2;
				x += width + volumeImage.getWidth()*11/2;
				g.setClip(x, y, width, height);
				g.drawImage(arrowImage, x - width, y, 0);
				x-=(width + volumeImage.getWidth()*11/2);
				y+=(height-volumeImage.getHeight())/2;
				// volumeImage holds a lit frame on the left and an unlit frame on the right. Each
				// bar advances two half-widths, so six bars span 11 half-widths. For example, a
				// 20-pixel image gives bars every 20 pixels across 110 pixels.
				width = volumeImage.getWidth()/2;
				height = volumeImage.getHeight();
				int i=0;
					for (;i <volumeLevel; i++) {
					g.setClip(x, y, width, height);
					g.drawImage(volumeImage, x, y, 0);
					x+=width*2;
				}
				for (;i <volumeMax; i++) {
					g.setClip(x, y, width, height);
					g.drawImage(volumeImage, x-width, y, 0);
					x+=width*2;
				}				
				break;
			case 4:
			case 5:
				x = (screenWidth - textWidth) / 2;				
				y = Layout.textTop;
				height = font.getHeight();
				g.setClip(0, y, screenWidth, textAreaHeight);
				g.setFont(font);
				y -= scrollY;
				// i is the variable declared under case 3. It shares the switch block's scope and
				// is assigned here before use.
				for (i = 0; i < lines.size(); i++) {
					GameUtil.drawOutlinedText((String) lines.elementAt(i), x, y, 0, g);
					y += height;
				}
				break;
			case 6:
				width = exitImage.getWidth();
				height = exitImage.getHeight();
				x = (screenWidth - width)/2;
				y = screenHeight/2-Layout.exitTextOffset;
				g.setClip(x, y, width, height);
				g.drawImage(exitImage, x, y, 0);
				break;
			default:
				break;
			}
			break;
		case 20:
			//游戏标题加载动画
			width = loadingImage.getWidth();
			height = loadingImage.getHeight();
			x = (screenWidth - width)/2;
			y = screenHeight/2;
			g.setColor(255, 255, 255);
			g.setClip(x,y,width, height);
			g.fillRect(x, y, width, height);
			// The bar is drawn from one width left, plus loadOffset, so it slides in from the
			// left. The clip hides whatever lies outside the white box.
			x -= width;
			g.drawImage(loadingImage, x+loadOffset, y, 0);
			
			width = loadingStrImage.getWidth();
			height = loadingStrImage.getHeight();
			// The caption sits just above the box, at the box's left edge.
			x += loadingImage.getWidth();
			y -= height;
			g.setClip(x,y,width,height);
			g.drawImage(loadingStrImage, x,y, 0);
			break;
		case 21:
			//CP logo

			g.setColor(255,255,255);
			g.fillRect(0, 0, screenWidth,screenHeight);

			x = (screenWidth-logo1Image.getWidth())/2;
			y = (screenHeight-logo1Image.getHeight())/2;
			g.drawImage(logo1Image, x, y, 0);
			
			// Cells whose grid value is above pulse are painted white over the logo, so it appears
			// as pulse rises. The +1 covers rounding gaps: a 100-pixel logo over 12 columns gives
			// cells at 0, 8, 16, 25, each 9 wide.
			for (int xi = gridWidth - 1; xi >= 0; xi--) {
				for (int yj = gridHeight - 1; yj >= 0; yj--) {
					if (grid[yj][xi] > pulse) {
						g.fillRect(x+xi * logo1Image.getWidth() / gridWidth, y+yj * logo1Image.getHeight() / gridHeight, logo1Image.getWidth() / gridWidth + 1, logo1Image.getHeight()  / gridHeight + 1);
					}
				}
			}
			
			break;
		case 22:
			g.setColor(255,255,255);
			g.fillRect(0, 0, screenWidth,screenHeight);
			x = (screenWidth-logo2Image.getWidth())/2;
			y = (screenHeight-logo2Image.getHeight())/2;
			g.drawImage(logo2Image, x, y, 0);
			for (int xi = gridWidth - 1; xi >= 0; xi--) {
				for (int yj = gridHeight - 1; yj >= 0; yj--) {
					if (grid[yj][xi] > pulse) {
						g.fillRect(x+xi * logo2Image.getWidth() / gridWidth, y+yj * logo2Image.getHeight() / gridHeight, logo2Image.getWidth() / gridWidth + 1, logo2Image.getHeight()  / gridHeight + 1);
					}
				}
			}
			
			break;
		case 23:
			width = soundImage.getWidth();
			height = soundImage.getHeight();
			x = (screenWidth - width)/2;
			y = (screenHeight - height)/2;
			g.setClip(x, y, width, height);
			g.drawImage(soundImage, x, y, 0);
			break;			
		default:
			break;
		}
	}

	/**
	 * Turns a tap into the action codes handleAction uses. The regions are recomputed from the
	 * same image sizes the paint methods use.
	 */
	protected final void handlePress(int x, int y) {
		if (state == 0) {
			int width = menuStrImage.getWidth();
			// The hit band is two item heights tall, starting half an item height above menuY.
			int height = itemHeight << 1;
			int leftX = (screenWidth - width) / 2;
			int topY = menuY - height / 4;
			if (x < leftX && y > topY && y < topY + height) {
				handleAction(-3);
			} else if (x > leftX + width && y > topY && y < topY + height) {
				handleAction(-4);
			} else if (x > leftX && x < leftX + width && y > topY && y < topY + height) {
				handleAction(-5);
			}
		} else if (state == 1) {
			// 游戏画面
		} else {
			int width, height;
			int leftX, topY;
			switch (state) {
			case 3:
				width = volumeImage.getWidth()>>1;
				height = volumeImage.getHeight();
				leftX =  ( screenWidth - width * 11) /2;
				topY = (screenHeight - height) / 2;
				if (x > leftX && x < leftX + width * 11 && y > topY && y < topY + height) {
					
						// Each pair of half-widths maps to one level from 1 to 6. Taps that land
						// exactly on a boundary match no branch and leave volumeLevel unchanged.
						if(x < leftX + (width<<1)){
							volumeLevel = 1;
						}
						if(x > leftX + (width<<1)&& x < leftX + (width<<2)){
							volumeLevel = 2;
						}
						if(x > leftX + (width<<2) && x < leftX + (width * 6)){
							volumeLevel = 3;
						}
						if(x > leftX + (width * 6) && x < leftX + (width << 3)){
							volumeLevel = 4;
						}
						if(x > leftX + (width << 3) && x < leftX + (width * 10)){
							volumeLevel = 5;
						}
						if(x > leftX + (width * 10) && x < leftX + (width * 11)){
							volumeLevel = 6;
						}
					
				} else if (x < leftX && y > topY && y < topY + height) {
					handleAction(-3);
				} else if (x > leftX + width*6 && y > topY && y < topY + height) {
					handleAction(-4);
				}
				// Bottom-left corner, as wide as the soft key image and as tall as the whole
				// image.
				width = softRightImage.getWidth();
				height = softRightImage.getHeight() / 2;
				leftX = 0;
				topY = screenHeight;
				if (x < leftX + width && y > topY - (height << 1)) {
					handleAction(-6);
				}
				break;
				
			case 2:
				width = directionImage.getWidth();
				height = directionImage.getHeight();
				leftX = (screenWidth - width) / 2;
				topY = (screenHeight<<1)/6;
				if (x > leftX && x < leftX + width && y > topY && y < topY + height) {
					if(x > leftX && x < leftX + width/4){
						directionIndex=0;
					}
					if(x > leftX+width/4 && x < leftX + width/2){
						directionIndex=1;
					}
					if(x > leftX+width/2 && x < leftX + width*3/4){
						directionIndex=2;
					}
					if(x > leftX+width*3/4 && x < leftX + width){
						directionIndex=3;
					}
				}
				width = softRightImage.getWidth();
				height = softRightImage.getHeight() / 2;
				leftX = 0;
				topY = screenHeight;
				if (x < leftX + width && y > topY - (height << 1)) {
					handleAction(-6);
				}
				break;
			case 4:
			case 5:
				// Recorded before the soft key check so a drag that starts anywhere scrolls from
				// this point.
				dragY=y;
				width = softRightImage.getWidth();
				height = softRightImage.getHeight() / 2;
				leftX = screenWidth;
				topY = screenHeight;
				if (x > leftX - width && y > topY - (height << 1)) {
					handleAction(-7);
				}
				break;
			case 23: // 声音
				width = soundImage.getWidth();
				height = soundImage.getHeight();
				leftX = (screenWidth - width)/2;
				topY = (screenHeight - height)/2;
				// Only the bottom third of the prompt image responds: the left quarter sends -6
				// and the right quarter sends -7.
				if (x > leftX && x < leftX + width/4 && y > topY + (height << 1) / 3 && y < topY + height) {
					handleAction(-6);
				}
				if (x > leftX + width*3/4 && x < leftX + width && y > topY + (height << 1) / 3 && y < topY + height) {
					handleAction(-7);
				}

				break;
				
			case 6:
				width = softRightImage.getWidth();
				height = softRightImage.getHeight() / 2;
				leftX = 0;
				topY = screenHeight;
				if (x < leftX + width && y > topY - (height << 1)) {
					handleAction(-6);
				}
				if (x > screenWidth-width && y > topY - (height << 1)) {
					handleAction(-7);
				}

				break;
			}
		}
	}

	/**
	 * Scrolls opposite to the finger. Moving from dragY 200 to y 180 adds 20 to scrollY. With 10
	 * lines of 16 pixels and textAreaHeight 100, scrollY is capped at 60.
	 */
	protected final void handleDrag(int y) {
		if (state == 4 || state == 5) {
			scrollY -= y - dragY;
			dragY=y;
			if (scrollY < 0)
				scrollY = 0;
			if (scrollY > lines.size() * font.getHeight() - textAreaHeight) {
				if(lines.size() * font.getHeight()>textAreaHeight)
					scrollY = lines.size() * font.getHeight() - textAreaHeight;
				else
					scrollY=0;
			}
		}
	}

	/**
	 * Codes -3 to -7 come from handlePress or key handling, and the Canvas number keys act as
	 * aliases. Each state ignores the codes it does not list.
	 */
	final void handleAction(int action) {
		switch (state) {
		case 1:
			//游戏画面
			return;
		case 0:
			switch (action) {
			case -7:
				if (state == 4 || state == 5 || state == 6) {
					state = 0;
				}
				return;
			case -6:
				if (state == 6) {
					GameMID.instance.notifyDestroyed();
				}
				return;
			case -1:
			case -2:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				
				return;
			case -3:
			case Canvas.KEY_NUM4:
				// Both directions wrap menuIndex within 1 to 6. menuOffset is set to a full strip
				// width so tick slides the strip back into place.
				menuIndex--;
				if (menuIndex == 0)
					menuIndex = 6;
				menuOffset = menuStrImage.getWidth();
				return;
			case -4:
			case Canvas.KEY_NUM6:
				menuIndex++;
				if (menuIndex == 7)
					menuIndex = 1;
				menuOffset = -menuStrImage.getWidth();
				return;
			case -5:
			case Canvas.KEY_NUM5:
				// Menu items double as state numbers, and item 1 also sets game.state to 1. Items
				// 4 and 5 rewrap their text, splitting at spaces, and start at the top.
				state = menuIndex;
				if (state == 1) {
					game.state=1;
				} 
				
				if (state == 4) {
					lines = GameUtil.wrapText(aboutText, font, textWidth, " ");
					scrollY = 0;
				} else if (state == 5) {
					lines = GameUtil.wrapText(helpText, font, textWidth, " ");
					scrollY = 0;
				}
				return;
			}
			return;
		
		case 2:
			switch (action) {
			case -3:
			case Canvas.KEY_NUM4:
				
				directionIndex--;
				// directionIndex is a byte and is kept within 0 to directionMax, with wrapping at
				// both ends.
				if (directionIndex <0)
					directionIndex = directionMax;
				return;
			case -4:
			case Canvas.KEY_NUM6:
				
				directionIndex++;
				if (directionIndex > directionMax)
					directionIndex = 0;
				return;
			case -5:
			case Canvas.KEY_NUM5:
			case -6:
				state = 0;
				return;
			}
			return;
			
		case 3:
			// 音乐开关：音量
			switch (action) {
			case -3:
			case Canvas.KEY_NUM4:
				// Volume is clamped to 0 to volumeMax rather than wrapped.
				volumeLevel--;
				if (volumeLevel < 0)
					volumeLevel = 0;
				return;
			case -4: 
			case Canvas.KEY_NUM6:
				volumeLevel++;
				if (volumeLevel > volumeMax)
					volumeLevel = volumeMax;
				return;
			case -5: 
			case Canvas.KEY_NUM5:
			case -6:
				state = 0;
				return;
			case -7:
				return;
			}
			return;

		case 6:
			//退出游戏
			if (action == -6) {
				// Record store errors are only printed, and the app still exits.
				try {
					game.storage.recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				GameMID.instance.notifyDestroyed();

			} else if (action == -7) {
				state = 0;
			}
			return;
		case 4:
			if (action == -7) {
				state = 0;
			}
			return;
		case 5:
			if (action == -7) {
				state = 0;
			}
			return;
		case 50:
			switch (action) {
			case -3:
			case Canvas.KEY_NUM4:
				return;
			case -7:
				state = 0;
				return;
			case -5:
			case Canvas.KEY_NUM5:
			case -6:
				return;
				
			}
			return;
		case 23: // 声音
			switch (action) {
			case -6:
				state = 20;
				// Music is created once for the whole run, because sound is static. Only the -6
				// choice sets the starting volume to half of volumeMax (3 of 6, which is 50).
				if(sound==null){
					sound=new Sound();
					sound.load("/DKending.mid");
					volumeLevel=3;
					sound.setVolume(volumeLevel*100/volumeMax);
				}			
				// The prompt is shown only once, so its image is released here.
				soundImage=null;
				return;
			// This choice creates the music but leaves volumeLevel and the sound volume as they
			// were.
			case -7:
				state = 20;
				if(sound==null){
					sound=new Sound();
					sound.load("/DKending.mid");
				}
				soundImage=null;
				return;
			}
			return;		

		} 
	}

	/**
	 * Advances the current state by one frame. input is a GameCanvas key bit mask and is read only
	 * in states 4 and 5.
	 */
	final void tick(int input) {
		switch (state) {
		case 0:
			// Eases menuOffset toward 0 by menuSpeed each frame, without overshooting. For
			// example, 25 becomes 15, then 5, then 0.
			if (menuOffset > 0) {
				menuOffset -= menuSpeed;
				if (menuOffset < 0)
					menuOffset = 0;
			} else if (menuOffset < 0) {
				menuOffset += menuSpeed;
				if (menuOffset > 0)
					menuOffset = 0;
			}
			// Heart animation: after each 300ms interval one more heart appears, from 0 to 3, and
			// then the cycle repeats. Because heartTime is reset, every timing window starts on a
			// fresh tick.
			if(heartTime==-1)
				heartTime = System.currentTimeMillis();
			else{
				if(System.currentTimeMillis()-heartTime>300){
					heartStep++;
					if(heartStep>3)
						heartStep = 0;
					heartTime = -1;
				}
			}
			return;
		case 1:
			// 游戏画面
			return;
		case 2:
			// Every fifth frame raises game.revealCount. When it passes 10 it returns to -1, so
			// the painted values cycle from -1 to 10.
			tick++;
			if(tick%5==0)
				game.revealCount++;
			if(game.revealCount>10){
				game.revealCount=-1;
				tick=0;
			}
			return;
		case 3:
			return;
		case 4:
			if ((input & GameCanvas.UP_PRESSED) != 0) {
				scrollY -= scrollStep;
				if (scrollY < 0)
					scrollY = 0;
			}
			if ((input & GameCanvas.DOWN_PRESSED) != 0) {
				scrollY += scrollStep;
				// Same bounds as handleDrag: the largest offset is the text height minus
				// textAreaHeight, or 0 when the text fits.
				if (scrollY > lines.size() * font.getHeight() - textAreaHeight) {
					if(lines.size() * font.getHeight()>textAreaHeight)
						scrollY = lines.size() * font.getHeight() - textAreaHeight;
					else
						scrollY=0;
				}
			}
			return;
		case 5:
			if ((input & GameCanvas.UP_PRESSED) != 0) {
				scrollY -= scrollStep;
				if (scrollY < 0) {
					scrollY = 0;
				}

			}
			if ((input & GameCanvas.DOWN_PRESSED) != 0 ) {
				scrollY += scrollStep;
				if (scrollY > lines.size() * font.getHeight() - textAreaHeight) {
					if(lines.size() * font.getHeight()>textAreaHeight)
						scrollY = lines.size() * font.getHeight() - textAreaHeight;
					else
						scrollY=0;
				}
			}
			return;
		case 20:
			if(loadOffset<loadingWidth){
				// loadOffset starts at 0 and steps by 4, so it hits 60 exactly on the fifteenth
				// frame. The load therefore runs only if loadingWidth is above 56, and the null
				// check stops it from running twice.
				loadOffset+=4;
				if(loadOffset==60){
					if (selectImage == null) {
						selectImage = GameUtil.loadImage("/select.png");
						buttonImage = GameUtil.loadImage("/button.png");
						mainBackImage = GameUtil.loadImage("/mainback.png");
						menuStrImage = GameUtil.loadImage("/menuStr.png");
						arrowImage = GameUtil.loadImage("/arrow.png");
						volumeImage = GameUtil.loadImage("/volume.png");
						exitImage = GameUtil.loadImage("/exit.png");
						heartImage = GameUtil.loadImage("/heartC.png");
						directionImage = GameUtil.loadImage("/direction.png");
						itemHeight = menuStrImage.getHeight()/6;
					}

				}
			}
			// loadOffset can pass loadingWidth by up to 3, hence the >= test.
			if(loadOffset>=loadingWidth){
				game.state = 1;
			}
			return;
		case 21:
		case 22:
			//logo
			if(pulse==15){
				GameUtil.sleepMillis(1200L);
				rising = false;
			}else if (pulse == 0) {
				rising = true;
			}
			if (rising)
				pulse++;
			else
				pulse--;
			if(pulse==0){
				switch (state) {
				case 21:
					logo1Image=null;
					state = 22;
					break;
				case 22:
					state = 23;
					logo2Image=null;
					break;
				}
			}
			return;
		

		}
	}
}
