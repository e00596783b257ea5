/*
 * Runs one motorbike race on a Nokia full-screen canvas, from track loading and the start
 * countdown through the finish and standings screens. loadTrack reads the track file for the
 * current trackIndex into trackData and builds trackSegments from it. It then places the player
 * and the active rivals and starts a RaceThread. Each pass of that thread moves the bikes,
 * resolves collisions, counts laps, calls updateRoad to rebuild the 60 visible road slices, and
 * calls repaint. paint draws only from that shared state, and paint and updateRoad are both
 * synchronized on the canvas. keyPressed either steers the player or steps through the finish,
 * score, won and knockout screens. startRace or restoreRace must set the mode and scores before
 * they call loadTrack.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas {

	/**
	 * Shared generator, used only to pick orderIndex at race start.
	 */
	public static Random random = new Random();
	private Fly_MotoRaceN40 midlet;
	/**
	 * Per-track resource names, indexed by trackIndex (0 to 3).
	 */
	private static final String[] ALL_BACKGROUNDS = new String[] {"back1", "back2", "back3", "back4"};
	private static final String[] GROUNDS = new String[] {"ground1", "ground2", "ground3", "ground4"};
	/**
	 * For each track, the two tree numbers for the left and right roadside. Each number picks both
	 * the image file tree<n>.png and the TREES size table that drawTree uses for that side.
	 */
	private static final int[][] ALL_TREES = new int[][] {{1, 2}, {0, 4}, {1, 3}, {0, 0}};
	private static final int[][] GRASS_COLOR = new int[][] {{73, 185, 73}, {250, 200, 0}, {85, 85, 102}, {223, 244, 250}};
	/**
	 * Three rider colours. They name the bike sprite strip and the map marker image for each
	 * colour, and CHAMPIONSHIP_POS maps a rival slot to one of them.
	 */
	private static final String[] CAR_COLORS = new String[] {"blue", "yellow", "green"};
	/**
	 * Slots 0 to 2 are rival names reached through CHAMPIONSHIP_POS. Slot 3 is the player and is
	 * overwritten with midlet.playerName at each race start.
	 */
	private String[] names = new String[4];
	/**
	 * RGB colours for standings rows; the row for id 3 (the player) always uses index 3.
	 */
	private static final int[] COLORS = new int[] {255, 16760576, 65280, 16711680};
	/**
	 * All six orderings of the three rival colours. orderIndex picks one, so rival slot cc is
	 * drawn and named with colour CHAMPIONSHIP_POS[orderIndex][cc].
	 */
	private static final int[][] CHAMPIONSHIP_POS = new int[][] {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
	/**
	 * Row of CHAMPIONSHIP_POS in use, from 0 to 5.
	 */
	public int orderIndex = 0;

	private Image carMapImage;
	private byte[] trackData;
	private Bike player;

	private long pauseStartTime;

	private Image timeImage;
	private Image[] carMapImages = new Image[CAR_COLORS.length];
	private Image trackImage;
	/**
	 * Per segment: row 0 holds {type, length in track units}, row 1 holds {first unit, last unit},
	 * and row 2 holds the start point times 100. A straight (type 0) has its end point in row 3
	 * and its per-unit step in row 4. A curve keeps one point per unit from row 3 onwards, and its
	 * last row is the end point.
	 */
	private int[][][] trackSegments;
	/**
	 * Lap length in track units, 10 units per trackData record.
	 */
	private int trackLength;
    /**
     * Top-left corner of the minimap; loadTrack resets it to (35, 0).
     */
    public int mapX = 0;
    public int mapY = 0;
	/**
	 * 60 slices ahead of the player, slice 0 nearest. Each holds the rotated x offset, the y
	 * offset relative to the player's point, and a scenery kind: 0 straight, 4 or 5 curve side, 1
	 * start area.
	 */
	private int[][] roadSlices = new int[60][3];
    /**
     * Heading of the road ahead as last accepted by updateRoad; it also drives the background
     * scroll.
     */
    private int curveOffset;
    private RaceThread raceThread = null;
    private boolean paused;
	/**
	 * Flags for the four result overlays. keyPressed moves between them and paint draws whichever
	 * is set.
	 */
	private boolean finishShown;
	public int trackIndex; //from 0 to 3
	private boolean scoreShown;
    private int tick;
	private Image backgroundImage;
	/**
	 * Horizontal shift of the three background copies, taken from curveOffset and reduced below
	 * 90.
	 */
	private int scrollOffset;
	private int keyAction = 0;
	/**
	 * After a finish, rows of {id, distance} sorted by distance, best first. Ids 0 to 2 are rival
	 * slots and 3 is the player.
	 */
	private int[][] results;
	/**
	 * Tenths of a second at each lap crossing; at the finish these become per-lap durations.
	 */
	private long[] lapTimes;
	/**
	 * bestTime is the shortest lap and lapTime the total race time, both in tenths, passed to
	 * saveRaceResult.
	 */
	private long bestTime;
	private long lapTime;
	private Image bannerImage;
	/**
	 * Per scale 0 to 4: {width, height, y of that frame in the banner strip}; a larger index is
	 * the nearer and larger frame.
	 */
	private static final int[][] BANNERS = new int[][] {{8, 4, 0}, {16, 9, 4}, {24, 13, 13}, {32, 18, 26}, {40, 22, 44}};
	private Image signImage;
	/**
	 * Same layout as BANNERS, for the sign strip.
	 */
	private static final int[][] SIGNS = new int[][] {{2, 4, 0}, {4, 9, 4}, {6, 13, 13}, {8, 18, 26}, {10, 22, 44}};
	private Image[] bikeImages = new Image[CAR_COLORS.length];
	/**
	 * Per bike size: {x of the frame in the sprite strip, frame width}. Index 0 is the widest
	 * frame (9 px).
	 */
	private static final int[][] BIKES = new int[][] {{0, 9}, {9, 8}, {17, 6}, {23, 5}, {28, 3}};
	private Image[] treeImages = new Image[2];
	/**
	 * For each tree table and scale 0 to 4: {width, height, y of the frame in the tree strip}.
	 */
	private static final int[][][] TREES = new int[][][] {{{4, 6, 0}, {6, 8, 6}, {10, 14, 14}, {12, 20, 28}, {16, 24, 48}}, {{4, 6, 0}, {6, 8, 6}, {10, 14, 14}, {12, 20, 28}, {16, 24, 48}}, {{4, 6, 0}, {6, 8, 6}, {10, 14, 14}, {12, 20, 28}, {16, 24, 48}}, {{4, 6, 0}, {6, 8, 6}, {10, 14, 14}, {12, 20, 28}, {16, 24, 48}}, {{4, 6, 0}, {6, 8, 6}, {10, 14, 14}, {12, 20, 28}, {16, 24, 49}}};
	private Image panelImage;
	/**
	 * Three rival slots; only those flagged active are moved, drawn and ranked.
	 */
	private Opponent rivals[] = new Opponent[3];
	private boolean ready;
    /**
     * Mode 0 saves a single race with flag true. Mode 1 leads to the knockout screens and mode 2
     * to the tournament score screens.
     */
    public int raceMode;
    private int lap;
    private int totalLaps;
    /**
     * Player's starting grid slot. In mode 0 it is also the number of rivals started, and the
     * finish table shows position+1 rows.
     */
    private int position;
    /**
     * Live place shown on the panel: 1 plus each active rival whose distance is greater than the
     * player's.
     */
    private int placeCount;
    public int difficulty = 0;
    /**
     * Offsets of the speedometer needle tip from (63, 104), x in row 0 and y in row 1, indexed by
     * speed level 0 to 12 to sweep a half circle.
     */
    private static final int[][] NEEDLE_POS = new int[][] {{-13, -12, -11, -9, -6, -4, 0, 4, 6, 9, 11, 12, 13}, {0, -2, -5, -7, -9, -9, -10, -9, -9, -7, -5, -2, 0}};
    /**
     * Rows of {id, points}, where id 3 is the player; in modes 1 and 2 they are sorted by points
     * after each finish.
     */
    public int[][] scores = new int[4][2];
	private boolean running;
	private String timeText = "0:00.0";
	/**
	 * Row of the start-light image to show; -1 hides the lights.
	 */
	private int countdown = 0;
	/**
	 * keyPressed ignores all keys while this is false, which it is during track loading.
	 */
	private boolean raceActive;

	private boolean wonShown;
	private boolean knockoutShown;

	private Sound countdownSound;
	private Sound crashSound;
	public static final int[][] tones = new int[][] {{880, 932, 988}, {200, 200, 250}};
	private int progress;
	
	private byte phase;
	/**
	 * When set, paint only clears the screen to white.
	 */
	private boolean blank;
	/**
	 * Kerb colour for each value of roadStripes[0].
	 */
	private static final int[] lineColors = new int[] {0xffffff, 0xff0000};
	/**
	 * Per track, the two ground band colours alternated by roadStripes[1].
	 */
	private static final int[][] roadColors = new int[][] {{5614165, 5609813}, {16763904, 16759552}, {5592422, 5596774}, {14544639, 14540287}};
	/**
	 * Row 0 is the kerb stripe of each slice and row 1 its complement, used for the ground bands.
	 */
	private byte[][] roadStripes = new byte[2][60];
	
	private static final int[] lineOffsets = new int[] {39, 59, 79};
	private Image lightImage;
	/**
	 * Glyph row of timeImage for each clock character. Positions 1 and 4 hold rows 10 and 11, the
	 * separators of the 0:00.0 layout, and the thread writes the other four.
	 */
	private int[] digitOffsets = new int[6];
	/**
	 * Left x of each 6-px clock glyph.
	 */
	private static final byte[] digitPositions = new byte[] {2, 8, 11, 17, 23, 26};  
	private Image digitImage;
	private long frameCounter;
	private long elapsedTime;

	/**
	 * Load failures are only printed, so the canvas is always constructed.
	 */
	public RaceCanvas(Fly_MotoRaceN40 midlet) {
        this.midlet = midlet;
        try {
    		loadResources();
		} catch (Exception e) {
			e.printStackTrace();
		}	        
	}

	/**
	 * Image and sound failures are caught inside, so the names, player, rivals and fixed clock
	 * separators are always set up after this runs.
	 */
	private void loadResources() throws Exception {
		try {
			carMapImage = Image.createImage("/images/car_on_map.png");
			bannerImage = Image.createImage("/images/banner.png");
			signImage = Image.createImage("/images/sign.png");
			panelImage = Image.createImage("/images/panel.png");
			lightImage = Image.createImage("/images/light.png");
			timeImage = Image.createImage("/images/time.png");
			for (int i=0; i < bikeImages.length; i++) {
				bikeImages[i]=Image.createImage("/images/bike_" + CAR_COLORS[i] + ".png");
				carMapImages[i]=Image.createImage("/images/car_" + CAR_COLORS[i] + "_on_map.png");
			}
			digitImage = Image.createImage("/images/number.png");
			// hexToBytes turns the hex text into the byte array that Sound takes; type 1 selects
			// the tone format of the Nokia Sound API.
			countdownSound = new Sound(hexToBytes("024A3A55CDD185C9D004000910CAE49800"), 1);
			crashSound = new Sound(hexToBytes("024A3A5189BDBDB404000B10CAEA28C000"), 1);
		} catch (Exception e) {
			System.out.println(e);
		}
		
		names[0] = "Johan";
		names[1] = "Yves";
		names[2] = "Marina";
		names[3] = "YOU";
		
		player = new Bike(this);		
		for (int i=0; i < rivals.length; i++) {
			rivals[i] = new Opponent(this, i);
		}		
		digitOffsets[1] = 10;
		digitOffsets[4] = 11;
		
		System.gc();
	}


	/**
	 * Returns null for odd length, for a pair that starts with '-' (parseInt would accept "-F" as
	 * -15), or for a pair that is not hex. Otherwise each pair is parsed in base 16 and narrowed
	 * to a byte, so "FF" gives 255 and then -1.
	 */
	private byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0)
			return null;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			String h = hex.substring(i * 2, i * 2 + 2);
			if (h.charAt(0) == '-')
				return null;
			int x;
			try {
				x = Integer.parseInt(h, 16);
			} catch (NumberFormatException e) {
				return null;
			}
			bytes[i] = ((byte)x);
		}
		return bytes;
	}
	

	 /**
	  * Draws back to front: sky, background, ground bands, road surface, sprites from far to near,
	  * minimap, panel, bike, needle, clock, lap and place digits, lights, then overlays. Being
	  * synchronized with updateRoad keeps it from reading half-rebuilt slices.
	  */
	 public synchronized void paint(Graphics g) {
		 if (blank)  {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
		 } else {
/* ============ Очищаем страницу */
		 	g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x12e3fc);
			// Sky band: the top 36 rows.
			g.fillRect(0, 0, getWidth(), 36);

/* ============ Рисуем песок вокруг трассы (задний фон) */
			
			g.drawImage(backgroundImage, scrollOffset, 36, Graphics.BOTTOM | Graphics.LEFT);
			// Three copies 90 px apart around scrollOffset, so any shift from 0 to 89 leaves the
			// band covered.
			g.drawImage(backgroundImage, scrollOffset - 90, 36, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(backgroundImage, scrollOffset + 90, 36, Graphics.BOTTOM | Graphics.LEFT);
			
/* ============================= Рисуем полоски травы */		
			int roadHeight=0, slice=0, stripeLength=0;
/* ============================= Рисуем полоски травы на горизонте */
			int scale=0;
			// Run-length pass over roadStripes[1]. Slice j maps to y = 36 + 60 - j - 1, and each
			// run of equal colour is filled as one rectangle; the last run is filled at the
			// horizon (y 36).
			byte bandColor = roadStripes[1][0];
			roadHeight = 1;
			for (int j=1; j < roadStripes[1].length; j++) {
				if (roadStripes[1][j] != bandColor) {
					g.setColor(roadColors[trackIndex][bandColor]);
					g.fillRect(0, 36 + roadStripes[1].length - j - 1, getWidth(), roadHeight);
					roadHeight=1;
					bandColor = roadStripes[1][j];
				} else {
					roadHeight++;
				}	
			}
			g.setColor(roadColors[trackIndex][bandColor]);
			g.fillRect(0, 36, getWidth(), roadHeight);
			
			// Every second slice is drawn 2 px tall, so 30 rectangles cover 60 rows. Width shrinks
			// linearly from 150 px at slice 0 to 75 px at slice 30.
			for (int j = 0; j < roadSlices.length/2; j++) {
				
				slice = j * 2;
				int roadWidth = 150 - slice * 150 / 60;
				int trackX = roadSlices[slice][0] / 4 + player.roll;
				int leftEdge = (getWidth() - roadWidth - 2 * trackX) / 2;
				int centerX = getWidth() / 2 - trackX;
				int y = 96 - slice - 1;
				g.setColor(lineColors[roadStripes[0][slice]]);
				// Kerb width in px: 8 at slice 0 down to 1 at slice 58. The grey road is inset by
				// it on both sides.
				scale = (60 - slice) / 8 + 1;
				g.fillRect(leftEdge, y, roadWidth, 2);
				g.setColor(0x808080);
				g.fillRect(leftEdge + scale, y, roadWidth - scale * 2, 2);
				// Track unit under this slice, wrapped once past the lap end.
				int mark = player.trackPos + slice;
				if (mark >= trackLength) mark -= trackLength;
				// the centre-line stripe length shrinks towards the horizon
				if (stripeLength == 0) stripeLength = (roadSlices.length - slice) / 5;
				// Near the lap start the two halves of the road are painted black and white, and
				// the next stretch with the colours swapped. At slice 0 stripeLength is 12, so
				// units 0 to 12 are black-left and units 13 to 23 white-left. Leaving the band
				// resets stripeLength so it is recomputed at a later slice.
				if (mark <= stripeLength) {
					g.setColor(0x000000);
					g.fillRect(leftEdge + scale, y, roadWidth / 2 - scale, 2);
					g.setColor(0xFFFFFF);
					g.fillRect(centerX, y, roadWidth / 2 - scale, 2);
				} else if (mark < 2 * stripeLength && mark > stripeLength) {
					g.setColor(0xFFFFFF);
					g.fillRect(leftEdge + scale, y, roadWidth / 2 - scale, 2);
					g.setColor(0x000000);
					g.fillRect(centerX, y, roadWidth / 2 - scale, 2);
				} else {
					stripeLength = 0;
				}
			}
///////////////////////////// Обход вспять дорожного полотна для просадки (отрисовка дорожек и деревьев)

			for (int j = roadSlices.length-1; j >= 0; j--) {
				int roadWidth = 150 - j * 150 / 60;
				int trackX = roadSlices[j][0] / 4 + player.roll;
				int leftEdge = (getWidth() - roadWidth) / 2 - trackX;
				int rightEdge = (getWidth() + roadWidth) / 2 - trackX;
				int centerX = getWidth() / 2 - trackX;
				int y = 96 - j - 1;
				int mark = player.trackPos + j;
				
				if (mark >= trackLength) mark -= trackLength;
				for (int cc=0; cc < rivals.length; cc++) {
					if (rivals[cc].active) {
	/* =========== Рисуем других мотоциклистов */
						int rivalMark = rivals[cc].trackPos + 10;
						if (rivalMark >= trackLength) rivalMark -= trackLength;
						if (mark == rivalMark) {
							// Lateral offset is scaled by the road width at this slice, so it
							// shrinks with distance.
							int x = rivals[cc].roll * roadWidth / 150;
							// Slices 0 to 11 get size 0, the widest 9-px frame, down to size 3 (5
							// px) for slices 48 to 59.
							scale = 5 - j / 12;
							if (scale >= 5) scale = 4;  
							int size = 4 - scale;
							if (!rivals[cc].finished) 
								drawCar(g, bikeImages[CHAMPIONSHIP_POS[orderIndex][cc]], size, centerX + x, y, rivals[cc].frame);
						}
					}
				}					
/* =========== Рисуем декорации */				
				if (roadSlices[j][2] == 0 && Math.abs(mark % 80 - 15) < 1) {
					scale = 5 - j / 12 + 1;
					if (scale >= 5) scale = 4; 
					drawTree(g, 0, 6, scale, leftEdge, rightEdge, y);
				} else if (roadSlices[j][2] == 0 && mark % 80 == 55) {
					scale = 5 - j / 12 + 1;
					if (scale >= 5) scale = 4; 
					drawTree(g, 1, 7, scale, leftEdge, rightEdge, y);
				} else if (roadSlices[j][2] == 0 && mark % 400 == 120) {
					scale = 5 - j / 12 + 1;
					if (scale >= 5) scale = 4; 
					drawBanner(g, 2, scale,  leftEdge, rightEdge, y);
				} else if (roadSlices[j][2] == 0 && mark % 400 == 280) {
					scale = 5 - j / 12 + 1;
					if (scale >= 5) scale = 4; 
					drawBanner(g, 3, scale, leftEdge, rightEdge, y);
				} else if ((roadSlices[j][2] == 4 || roadSlices[j][2] == 5) && mark % 20 == 5) {
					scale = 5 - j / 12 + 1;
					if (scale >= 5) scale = 4; 
					drawSign(g, roadSlices[j][2], scale, leftEdge, rightEdge, y);
				}
			}

/* ============ Рисуем карту */
			g.drawImage(trackImage, mapX, mapY, Graphics.TOP | Graphics.LEFT);
			// trackData row trackPos/10 holds map x and y. These are halved to map pixels and
			// moved back 2 px so the marker centres on the point.
			g.drawImage(carMapImage, mapX + trackData[player.trackPos/10*3] / 2 - 2, mapY + (trackData[player.trackPos/10*3 + 1]) / 2 - 2, Graphics.TOP | Graphics.LEFT);
			for (byte cc=0; cc < rivals.length; cc++) {
				if (rivals[cc].active) {
	/* =========== Рисуем на карте других мотоциклистов */
					if (rivals[cc].finished) 
						g.drawImage(carMapImages[CHAMPIONSHIP_POS[orderIndex][cc]], mapX + trackData[0] / 2 - 1, mapY + (trackData[1]) / 2 - 1, Graphics.TOP | Graphics.LEFT);
					else
						g.drawImage(carMapImages[CHAMPIONSHIP_POS[orderIndex][cc]], mapX + (trackData[rivals[cc].trackPos/10*3]) / 2 - 1, mapY + (trackData[rivals[cc].trackPos/10*3 + 1]) / 2 - 1, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Panel bottom-aligned at y 128.
			g.drawImage(panelImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
/* ============ Рисуем весельчака */
			g.setClip((getWidth() - 29) / 2, 65, 29, 20);
			g.drawImage(player.bikeImage, (getWidth() - 29)/2, (85 - 20 * (player.getWheelFrame() + 1)), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(255, 0, 0);
			g.setColor(0xFFCCCC);
			g.drawLine(63, 104, 63 + NEEDLE_POS[0][player.getSpeedLevel()], 104 + NEEDLE_POS[1][player.getSpeedLevel()]);
			for (int j = 0; j < digitOffsets.length; j++) {
				// Each glyph is clipped to 6x8 and the strip is shifted up 8 px per row, so row 3
				// shows the image's rows 24 to 31.
				g.setClip(digitPositions[j], 2, 6, 8);
				g.drawImage(timeImage, digitPositions[j], 2 - digitOffsets[j] * 8, Graphics.TOP | Graphics.LEFT);
			}
			
			g.setClip(0, 0, getWidth(), getHeight());
/* ============ Рисуем интерфейс */		
			g.setColor(0x50);
			g.setClip(10, 109, 6, 11);
			// The digit strip has 6-px glyphs; shifting left by value*6 shows that digit in the
			// 6x11 clip. The four slots are lap, total laps, live place and grid size.
			g.drawImage(digitImage, 10 - lap * 6, 109, Graphics.TOP | Graphics.LEFT);
			g.setClip(20, 109, 6, 11);
			g.drawImage(digitImage, 20 - totalLaps * 6, 109, Graphics.TOP | Graphics.LEFT);
			g.setClip(101, 109, 6, 11);
			g.drawImage(digitImage, 101 - placeCount * 6, 109, Graphics.TOP | Graphics.LEFT);
			g.setClip(111, 109, 6, 11);
			g.drawImage(digitImage, 111 - (position + 1) * 6, 109, Graphics.TOP | Graphics.LEFT);
/* ============================= Рисуем старт */
			g.setClip(0, 0, getWidth(), getHeight());
			// The light image is three equal rows, and countdown picks one. loadTrack sets
			// countdown to 0, so row 0 shows until the thread starts counting.
			if (countdown >= 0) {
				g.setClip((getWidth() - lightImage.getWidth()) / 2, 4, lightImage.getWidth(), lightImage.getHeight() / 3);
				g.drawImage(lightImage, getWidth() / 2, 4 - lightImage.getHeight() / 3 * countdown, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, getWidth(), getHeight());
			}
/* ======================== Alerts */
			g.setClip(0, 0, getWidth(), getHeight());
			
			// Overlays come last so they cover the race view.
			if (wonShown) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x5f5f5f);
				g.fillRect(8, 31, getWidth() - 10, 60);
				g.setColor(0x8f8f8f);
				g.fillRect(5, 28, getWidth() - 10, 60);
				g.setColor(0x2f2f2f);
				g.drawRect(5, 28, getWidth() - 10, 60);
				g.setColor(0xFF0000);
				g.drawString("CONGRATULATIONS!", getWidth() / 2, 35, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x0);
				g.drawString("YOU WON", getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
				g.drawString("THE TOURNAMENT!", getWidth() / 2, 75, Graphics.TOP | Graphics.HCENTER);
			}
			if (knockoutShown) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x5f5f5f);
				g.fillRect(8, 31, getWidth() - 10, 60);
				g.setColor(0x8f8f8f);
				g.fillRect(5, 28, getWidth() - 10, 60);
				g.setColor(0x2f2f2f);
				g.drawRect(5, 28, getWidth() - 10, 60);
				g.setColor(0xFF0000);
				g.drawString("CONGRATULATIONS!", getWidth() / 2, 35, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x0);
				g.drawString("YOU WON", getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
				g.drawString("THE KNOCKOUT!", getWidth() / 2, 75, Graphics.TOP | Graphics.HCENTER);
			}
			
			if (scoreShown) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x5f5f5f);
				// One 12-px row per entry: position 3 gives a 66-px box and position 0 a 30-px
				// box.
				g.fillRect(8, 31, getWidth() - 10, 60 - (3 - position) * 12 + 6);
				g.setColor(0x8f8f8f);
				g.fillRect(5, 28, getWidth() - 10, 60 - (3 - position) * 12 + 6);
				g.setColor(0x2f2f2f);
				g.drawRect(5, 28, getWidth() - 10, 60 - (3 - position) * 12 + 6);
				g.drawRect(5, 28, getWidth() - 10, 13);
				g.setColor(0xFF0000);
				g.drawString("SCORE", getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x0);
				for (int i = 0; i < scores.length; i++) {
					// Id 3 is the player; other ids are rival slots mapped through the current
					// colour order.
					if (scores[i][0] >= 3) {
						g.setColor(COLORS[3]);
						g.drawString(names[3], 16, 45 + i * 12, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(COLORS[CHAMPIONSHIP_POS[orderIndex][scores[i][0]]]);
						g.drawString(names[CHAMPIONSHIP_POS[orderIndex][scores[i][0]]], 16, 45 + i * 12, Graphics.TOP | Graphics.LEFT);
					}
					g.drawString((scores[i][1]) + " " + "Points", 110, 45 + i * 12, Graphics.TOP | Graphics.RIGHT);
				}	
			}
			if (finishShown) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x5f5f5f);
				g.fillRect(8, 31, getWidth() - 10, 60 - (3 - position) * 12 + 6);
				g.setColor(0x8f8f8f);
				g.fillRect(5, 28, getWidth() - 10, 60 - (3 - position) * 12 + 6);
				g.setColor(0x2f2f2f);
				g.drawRect(5, 28, getWidth() - 10, 60 - (3 - position) * 12 + 6);
				g.drawRect(5, 28, getWidth() - 10, 13);
				g.setColor(0xFF0000);
				g.drawString("FINISH!", getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x0);
				// Rows 0 to position, matching the size results has outside mode 1.
				for (int i = 0; i <= position; i++) {
					g.setColor(0x0);
					g.drawString((i + 1) + " " + "Place", 16, 45 + i * 12, Graphics.TOP | Graphics.LEFT);
					if (results[i][0] >= 3) {
						g.setColor(COLORS[3]);
						g.drawString(names[3], 90, 45 + i * 12, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.setColor(COLORS[CHAMPIONSHIP_POS[orderIndex][results[i][0]]]);
						g.drawString(names[CHAMPIONSHIP_POS[orderIndex][results[i][0]]], 90, 45 + i * 12, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		 }
	}

	/**
	 * The clip is one frame wide and ends at y. The strip is shifted left by the frame's x so that
	 * frame is centred on x with its bottom on y.
	 */
	public void drawCar(Graphics g, Image image, int size, int x, int y, int frame) {
		g.setClip(x - 
				BIKES[size][1] /2 , y - image.getHeight(), 
			BIKES[size][1], image.getHeight());
		g.drawImage(image, x - BIKES[size][1] / 2  - BIKES[size][0], y - image.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());							
	}
	

	/**
	 * Side 6 places the tree outside leftEdge using the left size table of this track, and side 7
	 * places it outside rightEdge using the right one. The clip is 2 px wider than the frame, and
	 * the tree image itself is chosen by the tree argument.
	 */
	public void drawTree(Graphics g, int tree, int side, int size, int leftEdge, int rightEdge, int y) {		
		if (side == 6) {
			g.setClip(leftEdge - TREES[ALL_TREES[trackIndex][0]][size][0] - 1, y - TREES[ALL_TREES[trackIndex][0]][size][1],
				TREES[ALL_TREES[trackIndex][0]][size][0] + 2, TREES[ALL_TREES[trackIndex][0]][size][1]);
			g.drawImage(treeImages[tree],
				leftEdge - TREES[ALL_TREES[trackIndex][0]][size][0] / 2, y - TREES[ALL_TREES[trackIndex][0]][size][1] - TREES[ALL_TREES[trackIndex][0]][size][2], Graphics.TOP | Graphics.HCENTER);
		} if (side == 7) {
			g.setClip(rightEdge - 1, y - TREES[ALL_TREES[trackIndex][1]][size][1],
				TREES[ALL_TREES[trackIndex][1]][size][0] + 2, TREES[ALL_TREES[trackIndex][1]][size][1]);
			g.drawImage(treeImages[tree],
				rightEdge + TREES[ALL_TREES[trackIndex][1]][size][0] / 2, y - TREES[ALL_TREES[trackIndex][1]][size][1] - TREES[ALL_TREES[trackIndex][1]][size][2], Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, getWidth(), getHeight());		
	}

	/**
	 * Type 2 sits just left of leftEdge and type 3 just right of rightEdge. The clip selects one
	 * frame of the banner strip by its vertical offset.
	 */
	public void drawBanner(Graphics g, int bannerType, int size, int leftEdge, int rightEdge, int y) {
		if (bannerType == 2) {
			g.setClip(leftEdge - BANNERS[size][0], y - BANNERS[size][1],
				BANNERS[size][0], BANNERS[size][1]);
			g.drawImage(bannerImage, leftEdge - BANNERS[size][0] / 2, y - BANNERS[size][1] - BANNERS[size][2], Graphics.TOP | Graphics.HCENTER);
		} if (bannerType == 3) {
			g.setClip(rightEdge, y - BANNERS[size][1],
				BANNERS[size][0], BANNERS[size][1]);
			g.drawImage(bannerImage, rightEdge + BANNERS[size][0] / 2, y - BANNERS[size][1] - BANNERS[size][2], Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, getWidth(), getHeight());		
	}

	/**
	 * Type 4 (curve types 1 to 4 and 13 to 16) is drawn left of the road, mirrored through the
	 * Nokia DirectGraphics flip. Type 5 is drawn unmirrored right of the road.
	 */
	public void drawSign(Graphics g, int signType, int size, int leftEdge, int rightEdge, int y) {
		if (signType == 4) {
			g.setClip(leftEdge - SIGNS[size][0], y - SIGNS[size][1],
				SIGNS[size][0], SIGNS[size][1]);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawImage(signImage, leftEdge - SIGNS[size][0] / 2, y - SIGNS[size][1] - SIGNS[size][2], Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
		} if (signType == 5) {
			g.setClip(rightEdge, y - SIGNS[size][1],
				SIGNS[size][0], SIGNS[size][1]);
			g.drawImage(signImage, rightEdge + SIGNS[size][0] / 2, y - SIGNS[size][1] - SIGNS[size][2], Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, getWidth(), getHeight());		
	}
	
	/**
	 * Mode 1 reports position + 1; every other mode reports position as stored.
	 */
	public int getPlace() {
		if (raceMode == 1) {
			return position+1;
		} else {
			return position;
		}		
	}	

	/**
	 * Wraps the position by one lap, then scans every segment; the last one whose unit range holds
	 * it wins, and 0 is returned if none does.
	 */
	public int getSegmentType(int position){
		int pos = position;
		if (pos >= trackLength)
			pos -= trackLength;
		int seg = 0;
		for (int i=0;i<trackSegments.length;i++){
			if (pos >= (trackSegments[i][1][0]) && pos <= (trackSegments[i][1][1])){
				seg = trackSegments[i][0][0];
			}
		}
		return seg;
	}	
	
	/**
	 * Keys -6 and -7 pause the race and record the pause start for resume. Otherwise a visible
	 * overlay turns any key into the next step, and with none showing the keys steer and set
	 * throttle.
	 */
	public void keyPressed(int keyCode){
		if (raceActive) {
		  	if (keyCode == -6 || keyCode == -7) {
				paused = true;
				pauseStartTime = System.currentTimeMillis();
				midlet.showPauseMenu(raceMode, trackIndex);
		  		return;
		  	}			

			if (finishShown) {
				if (raceMode == 2) {
					scoreShown = true;
					finishShown = false;
					repaint();
				}
				if (raceMode == 1) {
					finishShown = false;
					midlet.saveRaceResult(trackIndex, totalLaps,(int) lapTime,(int) bestTime, false);
					scoreShown = false;
					trackIndex++;
					// After track t, row 4 - t is the elimination slot: scores[3] after the first
					// track and scores[2] after the second. If the player (id 3) is there the run
					// ends.
					if (scores[scores.length - trackIndex][0] == 3){
						midlet.showMenu();
						System.gc();
					} else {
						// Past the third track the player has survived, so trackIndex is moved
						// back to a valid index while the knockout screen shows.
						if (trackIndex > 2) {
							knockoutShown = true;
							trackIndex--;
							repaint();
						} else {
							loadTrack();
						}	 
					}
				}
				if (raceMode == 0) {
					midlet.saveRaceResult(trackIndex, totalLaps,(int) lapTime,(int) bestTime, true);
					System.gc();
				}
			} else 
			if (wonShown) {
				wonShown = false;
				midlet.showMenu();
				System.gc();	
			} else 
			if (knockoutShown) {
				knockoutShown = false;
				midlet.showMenu();
				System.gc();	
			} else
			if (scoreShown) {
				// Tournament advance: each key on the score screen saves the race and moves to the
				// next track. It ends at index 4, or at 3 when getTrackState(3) is -1. The player
				// wins only when leading the scores.
				midlet.saveRaceResult(trackIndex, totalLaps,(int) lapTime,(int) bestTime, false);
				trackIndex++;
				if (trackIndex == 3) {
					if (midlet.getTrackState(3) == -1) {
						if (scores[0][0] == 3){
							midlet.saveRaceResult(trackIndex,1,0,0, false);
							trackIndex--;
							wonShown = true;
							scoreShown = false;
							repaint();
						} else {
							midlet.showMenu();
						}
					} else
						loadTrack();
				} else 
				if (trackIndex == 4){
					if (scores[0][0] == 3){
						trackIndex--;
						wonShown = true;
						scoreShown = false;
						repaint();
					} else {
						midlet.showMenu();
					}
				} else loadTrack();

				System.gc();
			} else {
			  	// Only the number keys record keyAction. The second switch treats the negative
			  	// codes like their number-key twins, and 1, 3, 7 and 9 combine steering with
			  	// throttle or brake.
			  	switch (keyCode) {
			  	case Canvas.KEY_NUM2: keyAction = 1; break;
			  	case Canvas.KEY_NUM4: keyAction = 2; break;
			  	case Canvas.KEY_NUM5: keyAction = 8; break;
			  	case Canvas.KEY_NUM6: keyAction = 5; break;
			  	case Canvas.KEY_NUM8: keyAction = 6; break;
			  	}
			  	
			  	switch (keyCode) {
			  		case -3:
			  		case Canvas.KEY_NUM4: {
			  			player.setSteer(Bike.STEER_LEFT);
			  			break;
			  		}
			  		case -4:
			  		case Canvas.KEY_NUM6: {
			  			player.setSteer(Bike.STEER_RIGHT);
			  			break;
			  		}
			  		case -1:
			  		case Canvas.KEY_NUM2: {
			  			player.throttle = Bike.INPUT_ACCEL;
			  			break;
			  		}
					case -2:
					case Canvas.KEY_NUM8: {
						player.throttle = Bike.INPUT_BRAKE;
			  			break;
					}
					case Canvas.KEY_NUM1:
					{
						player.setSteer(Bike.STEER_LEFT);
						player.throttle = Bike.INPUT_ACCEL;
						break;
					}
					case Canvas.KEY_NUM3:
					{
						player.setSteer(Bike.STEER_RIGHT);
						player.throttle = Bike.INPUT_ACCEL;
						break;
					}
					case Canvas.KEY_NUM7:
					{
						player.setSteer(Bike.STEER_LEFT);
						player.throttle = Bike.INPUT_BRAKE;
						break;
					}
					case Canvas.KEY_NUM9: 
					{
						player.setSteer(Bike.STEER_RIGHT);
						player.throttle = Bike.INPUT_BRAKE;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Any release clears both steering and throttle, so letting go of one of two held keys stops
	 * both.
	 */
	public void keyReleased(int keyCode){
		player.setSteer(Bike.STEER_NONE);
		player.throttle = Bike.INPUT_NONE;
	}

	/**
	 * The start time moves forward by the pause length, so the race clock leaves out paused time.
	 */
	public void resume() {
		paused = false;
		raceThread.shiftStart(System.currentTimeMillis() - pauseStartTime);
	}


	/**
	 * cancel only sets the stop flag; the thread ends at its next loop check.
	 */
	public void exitRace() {
		raceThread.cancel();
		
		showBlank();
		
		System.gc();
		releaseImages();
		midlet.showMenu();
	}
	
	
	public void showBlank() {
		blank = true;
		repaint();
	}

	/**
	 * totalLaps is laps + 1. orderIndex is the absolute value of nextInt() % 6, so 0 to 5. Scores
	 * start with ids 0 to 3 and zero points. loadTrack runs last because it reads all of these.
	 */
	public void startRace(int mode, int track, int position, int laps) {
		System.gc();		

		raceMode = mode;
		trackIndex = track;
		this.position = position;
		names[3] = midlet.playerName;
		difficulty = midlet.difficulty;
		paused = false;
		scores = new int[4][2];
		tick = 0;
		finishShown = false;
		ready = false;
		blank = false;
		wonShown = false;
		knockoutShown = false;
		scoreShown = false;
		lap = 1;
		totalLaps = laps + 1;
		orderIndex = Math.abs(random.nextInt() % CHAMPIONSHIP_POS.length);
		for (int i=0; i < rivals.length; i++) 
			rivals[i].spareOffset = 0;
		for (int i = 0; i < scores.length; i++) {
			scores[i][0] = i;
			scores[i][1] = 0;
		}
		
		loadTrack();
		System.gc();
		phase = 0;
	}

	/**
	 * Mode 1 gets 3 laps and mode 2 gets 4; other modes keep the previous totalLaps. ids and
	 * points need at least four entries each.
	 */
	public void restoreRace(byte mode, int track, byte[] ids, int order, int position, byte[] points) {
		System.gc();		

		raceMode = mode;
		trackIndex = track;
		orderIndex = order;
		this.position = position;
		if (raceMode == 1) 
			totalLaps = 3;
		if (raceMode == 2) 
			totalLaps = 4;
		scores = new int[4][2];
		names[3] = midlet.playerName;
		difficulty = midlet.difficulty;
		paused = false;
		tick = 0;
		finishShown = false;
		ready = false;
		blank = false;
		wonShown = false;
		knockoutShown = false;
		scoreShown = false;
		lap = 1;
		for (int i=0; i < rivals.length; i++) 
			rivals[i].spareOffset = 0;
		for (int i = 0; i < scores.length; i++) {
			scores[i][0] = ids[i];
			scores[i][1] = points[i];
		}
		
		loadTrack();
		System.gc();
		phase = 0;
	}

	/**
	 * Drops only the per-track images and segments. The one-second sleep blocks the calling
	 * thread.
	 */
	public void releaseImages(){
		System.gc();

		backgroundImage = null;
		for (int i=0; i < treeImages.length; i++){
			treeImages[i] = null;
		}
		
		trackImage = null;
		trackSegments = null;
		System.gc();
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		System.gc();
	}
	
	/**
	 * Each trackData record is 3 bytes, {map x, map y, segment type}, and covers 10 track units.
	 * The method releases the old track, loads images and data, builds segments, resets the clock,
	 * places the bikes, then replaces the race thread.
	 */
	public void loadTrack(){
		releaseImages();
	
		raceActive = false;
		scoreShown = false;
		timeText = "0:00.0";
		countdown = 0;
		progress = 0;
		try {
			backgroundImage = Image.createImage("/images/" + ALL_BACKGROUNDS[trackIndex] + ".png");
			for (int i = 0; i < treeImages.length; i++) {
				treeImages[i] = Image.createImage("/images/tree" + ALL_TREES[trackIndex][i] + ".png");
			}		
			trackImage = Image.createImage("/tracks/track" + trackIndex + ".png");
			mapX = 35;
			mapY = 0;
			
			
			StringBuffer b = new StringBuffer();
			InputStream is;
			int ch;
			is = this.getClass().getResourceAsStream("/tracks/track" + trackIndex + ".dat");

			if (is != null) {
				//Чтение из потока ивод
                while ((ch = is.read()) != -1)

					//Добавить очередной считанный символ
                    b.append((char) ch);

					//Закрываем открытый поток
        		is.close();
				//Получить String из источника данных


				is = null;
	  			trackData = new String(b).getBytes();
			}
		} catch (Exception e){
			System.out.println("No track data");
		}

		// определяем сегменты трассы по координатам

		byte lastSegment = -1;
		// Provisional length from the record count. It is replaced by the end of the last segment
		// once the segments are built.
		trackLength = trackData.length / 3 * 10;
		int segmentsCount = 0;
		// Counts changes of type, starting from -1 so the first record always counts as a new
		// segment.
		for (int i=0;i<(trackData.length/3);i++){
			if (lastSegment != trackData[i*3+2]){
				lastSegment = trackData[i*3+2];
				segmentsCount++;
			}
		}
		trackSegments = new int[segmentsCount][][];

		System.gc();

		int trackEnd = 0;
		int trackStart = 0;
		int curveSize = 0;
		byte lastSegmentType = 0;
		int segment = 0;
		
		for (int i=0;i<(trackData.length/3);i++){
			
			// A type change, or the final record, closes the segment that began at trackStart. It
			// normally ends at the record before, but at the final record it ends there. Its end
			// point is always record i.
			if ((lastSegmentType != trackData[i*3+2]) || (i == trackData.length/3 - 1)){
				
				
				int lastRecord = 0;
				if (i < trackData.length/3 - 1)
					lastRecord = i - 1;
				else
					lastRecord = i;
				
				if ((lastSegmentType != 0)){
					// Curve rows follow the layout of trackSegments, so unit offset u from the
					// segment start is read at row u + 2.
					trackSegments[segment] = new int[3 + (lastRecord - trackStart + 1) * 10][2];
					trackSegments[segment][0][0] = lastSegmentType;
					trackSegments[segment][0][1] = (lastRecord - trackStart + 1) * 10;
					trackSegments[segment][1][0] = trackStart * 10;
					trackSegments[segment][1][1] = lastRecord * 10 + 10 - 1;
					
					trackSegments[segment][2][0] = trackData[trackStart*3+0] * 100;
					trackSegments[segment][2][1] = trackData[trackStart*3+1] * 100;
					
					
					int start_x = trackData[trackStart*3+0] * 100;
					int start_y = trackData[trackStart*3+1] * 100;
					int final_x = trackData[i*3+0] * 100;
					int final_y = trackData[i*3+1] * 100;
					// Radius is |dx| for odd types and |dy| for even ones. Types above 8 use half
					// of |dy| and doubled angles, tracing a half turn over the same 1 to 89 steps.
					// The Trig results are divided by 1000, so they act as fixed-point values
					// scaled by 1000.
					int r = Math.abs(start_x - final_x);
					if (lastSegmentType % 2 == 0) r = Math.abs(start_y - final_y);
					if (lastSegmentType > 8) r = Math.abs(start_y - final_y)/2;
					for (int angle = 1; angle < 90; angle++) {
						if (lastSegmentType == 1) {
							trackSegments[segment][angle+2][0] = start_x - r * Trig.sin(angle)/1000;
							trackSegments[segment][angle+2][1] = final_y + r * Trig.cos(angle)/1000;
						}
						if (lastSegmentType == 2) {
							trackSegments[segment][angle+2][0] = final_x - r * Trig.cos(angle)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.sin(angle)/1000;
						}
						if (lastSegmentType == 3) {
							trackSegments[segment][angle+2][0] = start_x + r * Trig.sin(angle)/1000;
							trackSegments[segment][angle+2][1] = final_y - r * Trig.cos(angle)/1000;
						}
						if (lastSegmentType == 4) {
							trackSegments[segment][angle+2][0] = final_x + r * Trig.cos(angle)/1000;
							trackSegments[segment][angle+2][1] = start_y + r * Trig.sin(angle)/1000;
						}
						if (lastSegmentType == 5) {
							trackSegments[segment][angle+2][0] = start_x + r * Trig.sin(angle)/1000;
							trackSegments[segment][angle+2][1] = final_y + r * Trig.cos(angle)/1000;
						}
						if (lastSegmentType == 6) {
							trackSegments[segment][angle+2][0] = final_x + r * Trig.cos(angle)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.sin(angle)/1000;
						}
						if (lastSegmentType == 7) {
							trackSegments[segment][angle+2][0] = start_x - r * Trig.sin(angle)/1000;
							trackSegments[segment][angle+2][1] = final_y - r * Trig.cos(angle)/1000;
						}
						if (lastSegmentType == 8) {
							trackSegments[segment][angle+2][0] = final_x - r * Trig.cos(angle)/1000;
							trackSegments[segment][angle+2][1] = start_y + r * Trig.sin(angle)/1000;
						}
						if (lastSegmentType == 9) {
							trackSegments[segment][angle+2][0] = start_x - r * Trig.sin(angle*2)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.sin(angle*2 + 90)/1000 + (r);
						}
						if (lastSegmentType == 10) {
							trackSegments[segment][angle+2][0] = start_x - r * Trig.sin(angle*2 + 90)/1000 + (r);
							trackSegments[segment][angle+2][1] = start_y + r * Trig.sin(angle*2)/1000;
						}
						if (lastSegmentType == 11) {
							trackSegments[segment][angle+2][0] = start_x + r * Trig.sin(angle*2)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.cos(angle*2 + 180)/1000 - (r);
						}
						if (lastSegmentType == 12) {
							trackSegments[segment][angle+2][0] = start_x - r + r * Trig.sin(angle*2 + 90)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.sin(angle*2)/1000;
						}
						if (lastSegmentType == 13) {
							trackSegments[segment][angle+2][0] = start_x - r * Trig.sin(angle*2)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.cos(angle*2 + 180)/1000 - (r);
						}
						if (lastSegmentType == 14) {
							trackSegments[segment][angle+2][0] = start_x - r * Trig.sin(angle*2 + 90)/1000 + (r);
							trackSegments[segment][angle+2][1] = start_y - r * Trig.sin(angle*2)/1000;
						}
						if (lastSegmentType == 15) {
							trackSegments[segment][angle+2][0] = start_x + r * Trig.sin(angle*2)/1000;
							trackSegments[segment][angle+2][1] = start_y - r * Trig.sin(angle*2 + 90)/1000 + (r);
						}
						if (lastSegmentType == 16) {
							trackSegments[segment][angle+2][0] = start_x - r + r * Trig.sin(angle*2 + 90)/1000;
							trackSegments[segment][angle+2][1] = start_y + r * Trig.sin(angle*2)/1000;
						}
					}
					trackSegments[segment][trackSegments[segment].length-1][0] = trackData[i*3+0] * 100;
					trackSegments[segment][trackSegments[segment].length-1][1] = trackData[i*3+1] * 100;
					
				} else {
					trackSegments[segment] = new int[5][2];
					trackSegments[segment][0][0] = lastSegmentType;
					trackSegments[segment][0][1] = (lastRecord - trackStart + 1) * 10;
					trackSegments[segment][1][0] = trackStart * 10;
					trackSegments[segment][1][1] = lastRecord * 10 + 10 - 1;
					
					trackSegments[segment][2][0] = trackData[trackStart*3+0] * 100;
					trackSegments[segment][2][1] = trackData[trackStart*3+1] * 100;
					
					trackSegments[segment][3][0] = trackData[i*3+0] * 100;
					trackSegments[segment][3][1] = trackData[i*3+1] * 100;
					
					// Per-unit step uses integer division. For records 0 to 3 with x going from 10
					// to 14 (1000 to 1400), the step is 400 / (39 - 0) = 10.
					trackSegments[segment][4][0] = (trackSegments[segment][3][0] - trackSegments[segment][2][0])/(trackSegments[segment][1][1]-trackSegments[segment][1][0]);
					trackSegments[segment][4][1] = (trackSegments[segment][3][1] - trackSegments[segment][2][1])/(trackSegments[segment][1][1]-trackSegments[segment][1][0]);
				}

				lastSegmentType = trackData[i*3+2];
				segment++;

				trackStart = i;
			}
		}
		
		byte jj;
		// Clock back to 0:00.0 with fixed separators.
		for (int j=0; j<digitOffsets.length;j++)
			digitOffsets[j]=0;
        digitOffsets[1] = 10;
        digitOffsets[4] = 11;
        
		trackLength = trackSegments[segment-1][1][1] + 1;
		player.trackLength = trackLength;
		player.reset();
		for (int j=0; j < rivals.length;j++)  {
			rivals[j].trackLength = trackLength;
			rivals[j].reset();
		}	
		
		// Fresh grid: rivals 0 to position-1 start on slots 0 to position-1. This is skipped for
		// knockout tracks after the first.
		if (!(raceMode == 1 && trackIndex != 0) && position > 0) {
			for (jj=0; jj < position; jj++) {
				rivals[jj].active = true;
				rivals[jj].setPosition(jj);
			}
		}
		player.setPosition(position);
		placeCount = position + 1;
		
		// On later tracks the grid follows the standings: each scores row's id gets the slot of
		// its row, with the player taking its row as grid slot and shown place. In knockout mode
		// the last-placed rival, and from the third track the second-to-last, is left out.
		if (raceMode > 0 && trackIndex > 0) {
			for (jj=0; jj < scores.length-1; jj++) {
				if (scores[jj][0]!=3) {
					rivals[scores[jj][0]].active = true;
					rivals[scores[jj][0]].setPosition(jj);
				} else {
					player.setPosition(jj);
					placeCount = jj + 1;
				}
			}
			if (raceMode == 1) {
				if (trackIndex > 0) {
					rivals[scores[scores.length - 1][0]].active = false;
				}
				if (trackIndex > 1) {
					rivals[scores[scores.length - 2][0]].active = false;
				}
				position--;
			}
		} 
		if (raceMode == 2 && trackIndex > 0) {
			for (jj=0; jj < scores.length; jj++) {
				if (scores[jj][0]!=3) {
					rivals[scores[jj][0]].active = true;
					rivals[scores[jj][0]].setPosition(jj);
				} else {
					player.setPosition(jj);
					placeCount = jj + 1;
				}
			}
		}
		
		lap = 1;		
		lapTimes = new long[totalLaps];

		raceActive = true;
		System.gc();
		// The slices must exist before the player heading is set from curveOffset.
		updateRoad();
		player.heading = curveOffset;
		
		repaint();
		
		// Any previous race thread is told to stop before the new one starts.
		if (raceThread!=null) {
			raceThread.cancel();
			raceThread = null;
		}
		
		raceThread = new RaceThread();
		running = false;
		raceThread.start();
	}

	// Shows the start countdown, then advances the race until cancelled.
	private class RaceThread extends Thread {
		/**
		 * The loop checks this flag on each pass; cancel only sets it.
		 */
		private boolean stop = false;
		private long startTime; 

		public void shiftStart(long pausedTime){
			startTime += pausedTime;
		}

		public void cancel() {
			stop = true;
		}

		/**
		 * About 2 s after load, the lights step through rows 1 and 2 a second apart with a beep
		 * each, then hide at -1. An interrupt during these sleeps skips straight to the race.
		 */
		public void run() {
			if (stop) return;
			try {
				repaint();
				Thread.sleep(2000);
				
				// countdown.
				countdown = 1;
				repaint();
				playCountdownBeep();
				Thread.sleep(1000);
				countdown = 2;
				repaint();
				playCountdownBeep();
				Thread.sleep(1000);
				countdown = 2;
				repaint();
				playCountdownBeep();
				Thread.sleep(1000);
				countdown = -1;
			} catch (Exception e) {
			}

			raceActive = true;
			startTime = System.currentTimeMillis();
			frameCounter = 0;

			while (!stop) {
			  	if (!paused) {
					elapsedTime = System.currentTimeMillis() - startTime;
					frameCounter++;
					// The clock is built from elapsed tenths. At 754 tenths there are 75 s, so the
					// minute is 1, the seconds digits are 1 and 5 and the tenth is 4, giving
					// 1:15.4. Minutes wrap at 10.
					long tenths = (System.currentTimeMillis() - startTime) / 100;
					long minutes = (tenths/10)/60%10;

					digitOffsets[0] = (int) minutes;
					digitOffsets[2] = (int) (tenths/10 % 60) / 10;
					digitOffsets[3] = (int) (tenths/10 % 60) % 10;
					digitOffsets[5] = (int) (tenths - (tenths/10)*10);
					player.update();
					for (int j=0; j < rivals.length; j++)  {
						if (rivals[j].active) {
							rivals[j].update();
							// A rival is finished once its distance covers totalLaps full laps.
							if (rivals[j].distance / trackLength + 1 > totalLaps)
								rivals[j].finish();
						}
					}	 	
					for (int j=0; j < rivals.length; j++) 
						if 
						(!rivals[j].finished) {
							// A hit is within 10 track units and 15 roll. Both speeds halve and
							// the player is pushed 20 away from the rival's side. This repeats on
							// every pass while they overlap.
							if (
								rivals[j].active 
								&& Math.abs(player.trackPos - rivals[j].trackPos) < 10 
								&& Math.abs(player.roll - rivals[j].roll) < 15 
							){
								player.setSpeed(player.speed / 2);
								rivals[j].setSpeed(rivals[j].speed / 2);                    	
								if (player.roll < rivals[j].roll){
									player.setRoll(player.roll - 20);
								} else {
									player.setRoll(player.roll + 20);
								}
								playCrashSound();
							}	
						}
					int formerLap = lap;
					// Crossing into lap n stores the cumulative tenths at index n - 2, so the
					// finish crossing fills the last slot before lap is clamped.
					lap = player.distance/trackLength + 1;
					if (lap > formerLap && lap > 1) {
						lapTimes[lap-2] = tenths;
					}
					if (lap > totalLaps) {
						lap = totalLaps;
						raceActive = false;
						midlet.onRaceFinished();
						// Rows for the rival slots, then the player as id 3 in the last row. Mode
						// 1 always uses four rows. Inactive rivals keep distance 0, and the rows
						// are sorted by distance, best first.
						results = new int[position+1][2];
						if (raceMode == 1)
							results = new int[4][2];
						for (int i=0; i < results.length; i++) {
							results[i][0] = i;
							if (i < results.length-1) {
								if (rivals[i].active) 
									results[i][1] = rivals[i].distance;
							} else {
								results[i][0] = 3;								
								results[i][1] = player.distance;
							}
						}
						for (int i=0; i < results.length - 1; i++){
							for (int j=i+1; j < results.length; j++){
								if (results[i][1] < results[j][1]) {
									int m = results[i][0];
									int t = results[i][1];
									results[i][0] = results[j][0];
									results[i][1] = results[j][1];
									results[j][0] = m;
									results[j][1] = t;
								}
							}
						}
						// Points are 3 minus rank: 3, 2, 1, 0. Mode 1 clears scores first, so only
						// this race counts; mode 2 adds to the running totals. Rows are then
						// sorted by points, best first.
						if (raceMode > 0) {
							if (raceMode == 1) {
								scores = new int[4][2];
								for (int i = 0; i < scores.length; i++) {
									scores[i][0] = i;
									scores[i][1] = 0;
								}
							}
							for (int i=0; i < results.length; i++) {
								for (int j=0; j < scores.length; j++) {
									if (results[i][0] == scores[j][0])
										scores[j][1] += (3 - i);
								}
							}
							for (int i=0; i < scores.length - 1; i++){
								for (int j=i+1; j < scores.length; j++){
									if (scores[i][1] < scores[j][1]) {
										int m = scores[i][0];
										int t = scores[i][1];
										scores[i][0] = scores[j][0];
										scores[i][1] = scores[j][1];
										scores[j][0] = m;
										scores[j][1] = t;
									}
								}
							}
						} 
						finishShown = true;
					}
					placeCount = 1;
					for (int j = 0; j < rivals.length; j++) { 
						if (rivals[j].active && rivals[j].distance > player.distance)
							placeCount++;
					}
					updateRoad();
					repaint();
					// Cumulative times become per-lap times by walking back from the end, so each
					// subtraction uses an unchanged earlier value: {300, 620, 950} becomes {300,
					// 320, 330}. After a one-second pause, keys are accepted again and the loop
					// stops.
					if (finishShown) {
						if (lapTimes.length > 1) {
							for (int i=lapTimes.length-1; i > 0; i--)
								lapTimes[i] -= lapTimes[i-1];	
						}
						lapTime = tenths;
						bestTime = lapTimes[0];
						for (int i=0; i < lapTimes.length; i++)
							if (bestTime > lapTimes[i])
								bestTime = lapTimes[i];
						
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
							return;
						}
						raceActive = true;
						this.cancel();
					}
				}
				// Yields and sleeps 5 ms per pass; an interrupt ends the thread.
				Thread.yield();
				try {
					Thread.sleep(5);
				} catch (Exception ex) {
					return;
				}
			}
		}
	}
	
	/**
	 * Finds the player's segment and point, then expresses the 60 units ahead as offsets from that
	 * point. The search for each slice starts at the previous segment and falls back to a scan
	 * from 0 after the lap wraps.
	 */
	public synchronized void updateRoad() {
	    int baseX, baseY;
	    scrollOffset = 0;
	    
	    int i = -1;
	    for (int j=0;j<trackSegments.length && i == -1;j++)
		    if (player.trackPos >= (trackSegments[j][1][0]) && player.trackPos <= (trackSegments[j][1][1]))
				i=j;
	    if (trackSegments[i][0][0] == 0) {
			baseX = trackSegments[i][4][0]*(player.trackPos - trackSegments[i][1][0]) + trackSegments[i][2][0];
			baseY = trackSegments[i][4][1]*(player.trackPos - trackSegments[i][1][0]) + trackSegments[i][2][1];			
    	} else {
			baseX = trackSegments[i][player.trackPos - trackSegments[i][1][0]+2][0];
			baseY = trackSegments[i][player.trackPos - trackSegments[i][1][0]+2][1];
		}
	    for (int j = 0; j < roadSlices.length; j++) {
			int k = player.trackPos + j;
			if (k >= trackLength)
				k -= trackLength;
			boolean found = false;
	   		for (int o=i;o<trackSegments.length && found == false;o++){
	   			if (k >= (trackSegments[o][1][0]) && k <= (trackSegments[o][1][1])){
	   				found = true;
	   				i = o;
	   			}
	   		}

	   		if (found == false){
		   		for (int o=0;o<trackSegments.length && found == false;o++){
		   			if (k >= (trackSegments[o][1][0]) && k <= (trackSegments[o][1][1])){
		   				found = true;
		   				i = o;
		   			}
		   		}
	   		}
    		if (trackSegments[i][0][0] == 0) {
				roadSlices[j][0] = trackSegments[i][4][0]*(k - trackSegments[i][1][0]) + trackSegments[i][2][0] - baseX;
				roadSlices[j][1] = trackSegments[i][4][1]*(k - trackSegments[i][1][0]) + trackSegments[i][2][1] - baseY;			
	    	} else {
				roadSlices[j][0] = trackSegments[i][k - trackSegments[i][1][0]+2][0] - baseX;
				roadSlices[j][1] = trackSegments[i][k - trackSegments[i][1][0]+2][1] - baseY;
			}
			roadSlices[j][2] = trackSegments[i][0][0];
			if (roadSlices[j][2] != 0){
				// Curve types 1 to 4 and 13 to 16 become kind 4, the other curves kind 5. Units 9
				// to 16 become kind 1, which carries no scenery.
				if ((roadSlices[j][2] >= 1 && roadSlices[j][2] <= 4) || (roadSlices[j][2] >= 13 && roadSlices[j][2] <= 16)){
					roadSlices[j][2] = 4;	
				}else{
					roadSlices[j][2] = 5;
				}
			} else {
				roadSlices[j][2] = 0;
			}
			if (k > 8 && k <= 16) {
				roadSlices[j][2] = 1;
			}
		}
	    
		// Heading is taken from slice 10 (60 / 2 - 20). It is accepted only when it differs by
		// more than 1, which stops the view jittering.
		int angle = Trig.angle(roadSlices[roadSlices.length/2 - 20][0], roadSlices[roadSlices.length/2 - 20][1]);
		if (Math.abs(angle-curveOffset) > 1) curveOffset = angle;

	    for (int j = 0; j < roadSlices.length; j++) { 	    
	    	// Only x is rotated into the player's frame; y keeps the unrotated offset.
	    	roadSlices[j][0] = Trig.rotateX(roadSlices[j][0], roadSlices[j][1], curveOffset);
	    }
    	// Stripes alternate every 40 track units of stripeOffset; stripeLeft counts the slices left
    	// in the current stripe, and stripes shorten towards the horizon, e.g. at slice 10 the next
    	// stripe is (60-10)*4/10 = 20 slices.
    	int stripeLeft = 40 - player.stripeOffset % 40;
    	byte stripe = (byte)(player.stripeOffset/40 % 2);
		for (int j = 0; j < roadStripes[0].length; j++) {
			if (stripeLeft == 0) {
				stripe = stripe == 1 ? (byte)0 : (byte)1;
				stripeLeft = (60 - j) * 4 / 10;
			}
			roadStripes[0][j] = stripe;
			// Row 1 is always the opposite of row 0, so ground bands alternate against the kerb.
			roadStripes[1][j] = stripe == 1 ? (byte)0 : (byte)1;
			stripeLeft--;
		}	    
	    // The player's heading follows the road only while moving.
	    if (player.speed > 0) player.setHeading(curveOffset);
	    scrollOffset = curveOffset; 
	    while (scrollOffset >= 90)
	    	scrollOffset -= 90;
	    System.gc();
	}
		
	/**
	 * Plays only when sound is on; any playing sound is stopped first.
	 */
	public void playCountdownBeep() {
		if (midlet.soundOn) {
			stopSounds();
    		countdownSound.play(1);
		}
	}
	
	public void playCrashSound() {
		if (midlet.soundOn) {
			stopSounds();
			crashSound.play(1);
		}
	}

	/**
	 * Both play methods call this first, so they never leave two of these sounds playing together.
	 */
	public void stopSounds() {
		// Only playing sounds are stopped before a new one starts.
		if (crashSound.getState() == Sound.SOUND_PLAYING)
    		crashSound.stop();
		if (countdownSound.getState() == Sound.SOUND_PLAYING)	
			countdownSound.stop();	
	}
}
