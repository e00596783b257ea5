/*
 * Runs the racing game's MIDlet shell. It builds the menus and forms, sends their commands to the
 * race and race-setup canvases, and keeps three record stores in step with in-memory arrays:
 * scores, player setup and saved races. Startup runs from startApp through a worker thread.
 * finishLoading reads each store into its arrays, rebuilds the score and save stores with defaults
 * when a read fails, and ends by creating the race canvas. Inner screens reach the outer state
 * through static accessors that take the shared instance. Each store write opens the store, sets
 * or adds a record, and closes it again, keeping the handle in one shared field.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import app.ui.DisplayManager;
import unnamed.BaseMidlet;
import unnamed.RaceCanvas;
import unnamed.RaceSetupCanvas;

/**
 * Acts as the MIDlet and also as the command listener for the help, about and clear-confirmation
 * forms and for the score canvas. instance points at the running object once finishLoading has set
 * it, and exitGame sets it back to null.
 */
public class Fly_MotoRaceN40 extends BaseMidlet implements CommandListener {
    public static Fly_MotoRaceN40 instance;
    /**
     * Main menu whose Select command dispatches on the highlighted index, so the order of the
     * appended entries must match the cases in commandAction.
     */
    public class MainMenu extends List implements CommandListener {
          public Command selectCommand;

          public MainMenu() {
            super("Fly_Race", List.IMPLICIT);
            this.append("Start", null);
            this.append("Load Race", null);
            this.append("Options", null);
            this.append("Highscore", null);
            this.append("Help", null);
            this.append("About", null);
            this.append("Exit", null);
            selectCommand = new Command("Select", Command.OK, 1);
            this.addCommand(selectCommand);
            this.setCommandListener(this);
          }

          /**
           * Implicit-list selections and the Select command both arrive here. Only the highlighted
           * index decides the action, never which command fired.
           */
          public void commandAction(Command c, Displayable d) {
            switch (this.getSelectedIndex()) {
              case 0: {
                Fly_MotoRaceN40.openRaceSetup(Fly_MotoRaceN40.this);
                break;
              }
              case 1: {
                Fly_MotoRaceN40.openLoadMenu(Fly_MotoRaceN40.this);
                break;
              }
              case 2: {
                Fly_MotoRaceN40.openSetupForm(Fly_MotoRaceN40.this);
                break;
              }
              case 3: {
                // The score canvas is created on first use. It is then reset to the first track's
                // table with Back and Clear before it is shown.
                Fly_MotoRaceN40.openHighscores(Fly_MotoRaceN40.this);
                getHighscoreCanvas(Fly_MotoRaceN40.this).showHighscores();
                DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), getHighscoreCanvas(Fly_MotoRaceN40.this));
                break;
              }
              case 4: {
                // The Help and About forms are built fresh on each visit and use the MIDlet as
                // listener, whose BACK branch returns to this menu.
                Form helpForm = new Form("Help");
								helpForm.append("Before starting you'll see a race setup. " +
												"First you should choose the type of race you want.\n" +
												"You can choose between 'Race', 'Knockout' " +
												"and 'Tournament'.\n" +
												"If you choose 'Race' it's simply a matter of being fast. " +
												"If you choose 'Knockout' you should avoid ever finishing last.\n" +
												"If you choose tournament your position is determined " +
												"by the amount of points you get per race.\n" +
												"Each race type varies in number of laps.\n" +
												"You can also choose your track and the number of opponents.\n" +
												"Then press any key to start the game.\n" +
												"When the lights turn to green, you should increase your speed " +
												"by pressing 2 on your mobile.\n" +
												"Press 4 to steer to the left and 6 to steer to the right.\n" +
												"Press 1, 3 to accelerate and steer.\n7, 9 - decelerate and steer.\n" +
												"Win the 'Tournament' to unlock a Bonus Track!");
                helpForm.addCommand(new Command("Back", Command.BACK, 1));
                helpForm.setCommandListener(Fly_MotoRaceN40.instance);
                DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), helpForm);
                helpForm = null;
                System.gc();
                break;
              }
              case 5: {
				Form aboutForm = new Form("About");
                aboutForm.append("Company: Acme Studio\nVersion: 1.2\nLanguage: en" +
                                 "\nInfo: www.acme-studio.example\nCopyright © 2004 Acme Studio"
                                );
                aboutForm.addCommand(new Command("Back", Command.BACK, 1));
                aboutForm.setCommandListener(Fly_MotoRaceN40.instance);
                DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), aboutForm);
                aboutForm = null;
                System.gc();
                break;
              }
              case 6: {
                // exitGame is static, so it tears down through the shared instance rather than
                // through this menu's outer object.
                Fly_MotoRaceN40.this.exitGame();
                break;
              }
            }
          }
        }

        /**
         * Options form. build fills it from the current setup. Leaving with a non-blank name
         * empties the form again, and Ok also saves through saveSetup, so the next build does not
         * add a second set of items.
         */
        public class SetupForm extends Form implements CommandListener {
          public TextField nameField;
          public ChoiceGroup difficultyGroup;
          public ChoiceGroup soundGroup;

          public SetupForm() {
            super("Setup Game");
            this.addCommand(new Command("Ok", Command.OK, 1));
            this.setCommandListener(this);
          }

          public void build() {
            // Input is limited to 6 characters, so the name fits the 8-character field it is
            // padded to in the setup and score records.
            nameField = new TextField("Player Name:", playerName, 6, TextField.ANY);
            difficultyGroup = new ChoiceGroup("Select Difficulty:", ChoiceGroup.EXCLUSIVE);
            difficultyGroup.append("Easy", null);
            difficultyGroup.append("Hard", null);
            // Any difficulty other than 0 selects Hard. This matches the loader, which turns any
            // nonzero stored byte into 1.
            if (difficulty == 0) {
              difficultyGroup.setSelectedIndex(0, true);
              difficultyGroup.setSelectedIndex(1, false);
            } else {
              difficultyGroup.setSelectedIndex(0, false);
              difficultyGroup.setSelectedIndex(1, true);
            }
            soundGroup = new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE);
            soundGroup.append("On", null);
            soundGroup.append("Off", null);
            if (isSoundOn(Fly_MotoRaceN40.this)) {
              soundGroup.setSelectedIndex(0, true);
              soundGroup.setSelectedIndex(1, false);
            } else {
              soundGroup.setSelectedIndex(0, false);
              soundGroup.setSelectedIndex(1, true);
            }
            this.append(nameField);
            this.append(difficultyGroup);
            this.append(soundGroup);
          }

          public void commandAction(Command c, Displayable d) {
            // A blank or all-space name blocks leaving the form, so the user must type a name
            // before Ok has any effect.
            if (nameField.getString().trim().length() == 0) {
              return;
            }
            if (c.getCommandType() == Command.BACK) {
              // Items are removed before leaving so build can append fresh ones next time. Without
              // this, each visit would add three more items.
              while (this.size() > 0) {
                this.delete(0);
              }
              Fly_MotoRaceN40.this.beginGame();
            }
            if (c.getCommandType() == Command.OK) {
              // Sound index 0 is On. The difficulty index is stored as is: 0 for Easy and 1 for
              // Hard.
              saveSetup(soundGroup.getSelectedIndex() == 0, difficultyGroup.getSelectedIndex(), nameField.getString().trim());
              while (this.size() > 0) {
                this.delete(0);
              }
              Fly_MotoRaceN40.this.beginGame();
            }
          }
        }

        /**
         * Pause menu shown during a race. show rebuilds its entries, and its Save entry leads into
         * SaveMenu.
         */
        public class ResultMenu extends List implements CommandListener {
          public Command selectCommand;
          private int trackIndex;

          public ResultMenu(String title, int listType) {
            super(title, listType);
            selectCommand = new Command("Select", Command.OK, 1);
            this.addCommand(selectCommand);
            this.setCommandListener(this);
          }

          /**
           * The screen is rebuilt on every call because the entries depend on the race mode.
           * "Save" is only offered for Knockout and Tournament (raceMode > 0) and only past the
           * first track (trackIndex > 0), so index 2 exists only in that case.
           */
          public void show(int raceMode, int trackIndex) {
            this.trackIndex = trackIndex;
            while (this.size() > 0) {
				this.delete(0);
			}
            this.append("Continue " + getModeNames()[raceMode], null);
            this.append("End " + getModeNames()[raceMode], null);
            if (raceMode > 0 && trackIndex > 0) {
              this.append("Save " + getModeNames()[raceMode], null);
            }
            DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), this);
          }

          /**
           * Index 2 can only be selected when show added the Save entry, that is in Knockout or
           * Tournament past the first track.
           */
          public void commandAction(Command c, Displayable d) {
            switch (this.getSelectedIndex()) {
              case 0: {
                // Continue calls resume on the race canvas before making it the current screen
                // again.
                getRaceCanvas(Fly_MotoRaceN40.this).resume();
                DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), getRaceCanvas(Fly_MotoRaceN40.this));
                break;
              }
              case 1: {
                // End tells the race canvas to leave the race and drops back to the main menu.
                getRaceCanvas(Fly_MotoRaceN40.this).exitRace();
                Fly_MotoRaceN40.this.beginGame();
                break;
              }
              case 2: {
                // SaveMenu is created once and reused. refresh rebuilds its labels from the save
                // arrays each time it opens.
                if (getSaveMenu(Fly_MotoRaceN40.this) == null) {
                  setSaveMenu(Fly_MotoRaceN40.this, Fly_MotoRaceN40.this.new SaveMenu("Save Race", List.IMPLICIT));
                }
                getSaveMenu(Fly_MotoRaceN40.this).refresh();
                DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), getSaveMenu(Fly_MotoRaceN40.this));
                break;
              }
            }
          }
        }

        /**
         * Lists the six save slots for loading. A row's index is also the index into the save
         * arrays, and that index plus one is the record id.
         */
        public class LoadMenu extends List implements CommandListener {
          public Command selectCommand;
          public Command backCommand;

          public LoadMenu(String title, int type) {
            super(title, type);
            selectCommand = new Command("Select", Command.OK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            this.addCommand(selectCommand);
            this.addCommand(backCommand);
            this.setCommandListener(this);
          }

          /**
           * Builds one row per slot from saveTypes and saveTimes. Type 0 shows as empty and type 1
           * as a knockout; any other type shows as a tournament, followed by the save time.
           */
          public void refresh() {
            while (this.size() > 0) {
				this.delete(0);
			}
            for (int i = 0; i < 6; i++) {
              if (getSaveTypes(Fly_MotoRaceN40.this)[i] == 0) {
				this.append("(empty)", null);
              } else {
                String toAppend = "";
                Calendar calendar = Calendar.getInstance();
                String modeName;
                if (getSaveTypes(Fly_MotoRaceN40.this)[i] == 1) {
				  modeName = "K. O. "; 
				} else {
                  modeName = "Tour";
                }
                calendar.setTime(new Date(getSaveTimes(Fly_MotoRaceN40.this)[i]));
                // Label format is day/month/year hour:minute. Month and minute are padded to two
                // digits, day and hour are not: minute 7 becomes 07, month 11 stays 11.
                // Calendar.MONTH counts from 0, hence the +1.
                toAppend = modeName + calendar.get(Calendar.DATE) + "/";
                if (calendar.get(Calendar.MONTH) + 1 >= 10) {
                  toAppend += (calendar.get(Calendar.MONTH) + 1);
                } else {
                  toAppend += "0" + (calendar.get(Calendar.MONTH) + 1);
                }
                toAppend += "/";
                toAppend += calendar.get(Calendar.YEAR) + " ";
                toAppend += calendar.get(Calendar.HOUR_OF_DAY) + ":";
                if (calendar.get(Calendar.MINUTE) >= 10) {
                  toAppend += calendar.get(Calendar.MINUTE);
                } else {
                  toAppend += "0" + calendar.get(Calendar.MINUTE);
                }
                this.append(toAppend, null);
              }
            }
          }

          /**
           * Selecting an empty slot does nothing and leaves the list on screen. A filled slot
           * restores that race through resumeRace.
           */
          public void commandAction(Command c, Displayable d) {
            if (c == backCommand) {
				Fly_MotoRaceN40.this.beginGame();
			} else if (getSaveTypes(Fly_MotoRaceN40.this)[this.getSelectedIndex()] > 0) {
              Fly_MotoRaceN40.this.resumeRace(this.getSelectedIndex());
            }
          }
        }

        /**
         * Lists the same six slots for saving the running race. It is also the listener of the
         * overwrite form, so its commandAction serves two screens.
         */
        public class SaveMenu extends List implements CommandListener {
          public Command selectCommand;
          public Command backCommand;

          public SaveMenu(String title, int type) {
            super(title, type);
            selectCommand = new Command("Select", Command.OK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            this.addCommand(selectCommand);
            this.addCommand(backCommand);
            this.setCommandListener(this);
          }

          /**
           * Uses the same labelling as LoadMenu.refresh. The two must stay identical so a slot
           * reads the same in both lists.
           */
          public void refresh() {
            while (this.size() > 0) {
				this.delete(0);
			}
            for (int i = 0; i < 6; i++) {
              if (getSaveTypes(Fly_MotoRaceN40.this)[i] == 0) {
				this.append("(empty)", null);
              } else {
                String toAppend = "";
                Calendar calendar = Calendar.getInstance();
                String modeName;
                if (getSaveTypes(Fly_MotoRaceN40.this)[i] == 1) {
				  modeName = "K. O. "; 
				} else {
                  modeName = "Tour";
                }
                calendar.setTime(new Date(getSaveTimes(Fly_MotoRaceN40.this)[i]));
                toAppend = modeName + calendar.get(Calendar.DATE) + "/";
                if (calendar.get(Calendar.MONTH) + 1 >= 10) {
                  toAppend += (calendar.get(Calendar.MONTH) + 1);
                } else {
                  toAppend += "0" + (calendar.get(Calendar.MONTH) + 1);
                }
                toAppend += "/";
                toAppend += calendar.get(Calendar.YEAR) + " ";
                toAppend += calendar.get(Calendar.HOUR_OF_DAY) + ":";
                if (calendar.get(Calendar.MINUTE) >= 10) {
                  toAppend += calendar.get(Calendar.MINUTE);
                } else {
                  toAppend += "0" + calendar.get(Calendar.MINUTE);
                }
                this.append(toAppend, null);
              }
            }
          }

          public void commandAction(Command c, Displayable d) {
            // Commands from the overwrite form arrive here with d set to that form. The list's
            // selected index still names the slot picked before the form opened, and that slot
            // gets overwritten on Ok. Back on the form returns to this list.
            if (d == getOverwriteForm(Fly_MotoRaceN40.this)) {
              if (c.getCommandType() == Command.OK) {
                saveSlot(this.getSelectedIndex());
                showResultMenu();
              } else {
				DisplayManager.show(Display.getDisplay(Fly_MotoRaceN40.instance), this);
			}
              return;
            }
            if (c == backCommand) {
              showResultMenu();
            } else {
              // An empty slot is written at once. A filled slot first asks for confirmation
              // through the overwrite form.
              if (getSaveTypes(Fly_MotoRaceN40.this)[this.getSelectedIndex()] == 0) {
                saveSlot(this.getSelectedIndex());
                showResultMenu();
              } else {
				showOverwrite();
			}
            }
          }

          /**
           * Copies the race canvas state into the in-memory slot arrays, then writes the same
           * fields as the record with id saveSlot + 1. setRecord needs that record to exist
           * already, which finishLoading's rebuild ensures for all six slots when it runs on an
           * empty store.
           */
          public void saveSlot(int saveSlot) {
            // Each row of scores holds an id at column 0 and points at column 1. Both are narrowed
            // to a byte. The target arrays hold 4 bytes per slot, so scores may have at most four
            // rows.
            int[][] scores = getRaceCanvas(Fly_MotoRaceN40.this).scores;
            getSaveTypes(Fly_MotoRaceN40.this)[saveSlot] = (byte) getRaceCanvas(Fly_MotoRaceN40.this).raceMode;
            getSaveTimes(Fly_MotoRaceN40.this)[saveSlot] = System.currentTimeMillis();
            getSaveOrders(Fly_MotoRaceN40.this)[saveSlot] = getRaceCanvas(Fly_MotoRaceN40.this).orderIndex;
            getSavePlaces(Fly_MotoRaceN40.this)[saveSlot] = getRaceCanvas(Fly_MotoRaceN40.this).getPlace();
            for (int i = 0; i < scores.length; i++) {
              getSaveIds(Fly_MotoRaceN40.this)[saveSlot][i] = (byte) scores[i][0];
              getSavePoints(Fly_MotoRaceN40.this)[saveSlot][i] = (byte) scores[i][1];
            }
            getSaveTracks(Fly_MotoRaceN40.this)[saveSlot] = getRaceCanvas(Fly_MotoRaceN40.this).trackIndex;
            try {
              setRecordStore(Fly_MotoRaceN40.this, RecordStore.openRecordStore("fly_race_saves", true));
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              DataOutputStream raceStream  = new DataOutputStream(baos);
              byte[] rawdata = null;
              raceStream.writeByte(getSaveTypes(Fly_MotoRaceN40.this)[saveSlot]);
              raceStream.writeLong(getSaveTimes(Fly_MotoRaceN40.this)[saveSlot]);
              raceStream.writeInt(getSaveOrders(Fly_MotoRaceN40.this)[saveSlot]);
              // write emits the 4 raw id bytes without a length prefix, which is why the reader
              // fills fixed-size arrays.
              raceStream.write(getSaveIds(Fly_MotoRaceN40.this)[saveSlot]);
              raceStream.writeInt(getSaveTracks(Fly_MotoRaceN40.this)[saveSlot]);
              raceStream.writeInt(getSavePlaces(Fly_MotoRaceN40.this)[saveSlot]);
              raceStream.write(getSavePoints(Fly_MotoRaceN40.this)[saveSlot]);
              rawdata = baos.toByteArray();
              raceStream.close();
              baos.close();
              // Record ids in a record store start at 1, so slot 0 is stored in record 1.
              getRecordStore(Fly_MotoRaceN40.this).setRecord(saveSlot + 1, rawdata, 0, rawdata.length);
              getRecordStore(Fly_MotoRaceN40.this).closeRecordStore();
            } catch (Exception e) {
              System.out.println(e.toString());
            }
          }
        }

        /**
         * Most screens are created on first use. mainMenu and the race canvas are built during
         * finishLoading.
         */
        private MainMenu mainMenu;
        private HighscoreCanvas highscoreCanvas;
        private RaceCanvas raceCanvas;
        private RaceSetupCanvas setupCanvas;
        public boolean soundOn;
        public int difficulty;
        public String playerName;
        /**
         * Twenty entries, five per track in TRACK_NAMES order. Indices track*5 + 0 to 3 hold the
         * best race time for 1 to 4 laps, and track*5 + 4 holds the best lap, in the tenths of a
         * second that formatTime reads. 0 means no entry.
         */
        private int[] highscores;
        /**
         * Names paired with highscores by index. They are stored as 8 space-padded characters and
         * trimmed on load.
         */
        private String[] highscoreNames;
        /**
         * Result of the last finished race. saveRaceResult sets these fields, and the score canvas
         * reads them in result mode.
         */
        private int level;
        private int raceTime;
        private int bestLap;
        private int laps;
        /**
         * Single store handle shared by the store methods here and in SaveMenu. Each method opens
         * it and, when it succeeds, closes it before returning.
         */
        private RecordStore recordStore;
        private Form clearForm;
        private Form overwriteForm;
        private SetupForm setupForm;
        private ResultMenu resultMenu;
        private LoadMenu loadMenu;
        private SaveMenu saveMenu;
        /**
         * Six save slots held in parallel arrays indexed by slot. A saveTypes value of 0 marks an
         * empty slot; otherwise it holds the race mode written by saveSlot. saveIds and savePoints
         * hold four bytes per slot.
         */
        private byte[] saveTypes;
        private long[] saveTimes;
        private int[] saveOrders;
        private byte[][] saveIds;
        private int[] saveTracks;
        private int[] savePlaces;
        private byte[][] savePoints;

        // Static Arrays
        private static final String[] MODE_NAMES = {"Race", "Knockout", "Tournament"};
        /**
         * Track order fixes the score layout: track i owns highscores i*5 to i*5+4, and the score
         * canvas pages through track indices 0 to 3.
         */
        private static final String[] TRACK_NAMES = {"Alps", "Desert", "City", "Bonus"};

    /**
     * Runs startup after the splash. It sets defaults, loads scores, then setup, then saves, and
     * finally creates the race canvas. instance is set before any step that passes it on, and
     * setup is read before the blank-name check near the end.
     */
    public void finishLoading() {
            super.createCanvas(3000, new String[] { "/logo.png", "/splash.png" });
    	    mainMenu = new MainMenu();
    	    soundOn = true;
	        difficulty = 0;
	        playerName = "";
	        highscores = new int[20];
	        highscoreNames = new String[20];
	        bestLap = 0;
	        recordStore = null;
	        saveTypes = new byte[6];
	        saveTimes = new long[6];
	        saveOrders = new int[6];
	        saveIds = new byte[6][4];
	        saveTracks = new int[6];
	        savePlaces = new int[6];
	        savePoints = new byte[6][4];
	        System.gc();
	        instance = this;
			boolean needClearing = false;
            try {
            	// Opened without create, so a missing store throws and falls through to the
            	// rebuild below. Any other failure while reading the twenty records does the same.
            	recordStore = RecordStore.openRecordStore("fly_race_score", false);
            	byte[] rawdata = null;
		        ByteArrayInputStream bais = null;
            	DataInputStream scoreIS = null;
		        for (int i = 0; i < highscores.length; i++) {
		        	rawdata = recordStore.getRecord(i + 1);
		        	bais = new ByteArrayInputStream(rawdata);
		        	scoreIS = new DataInputStream(bais);
		        	highscores[i] = scoreIS.readInt();
			 		// Each score record is a 4-byte int followed by 8 name bytes, 12 bytes in all.
			 		rawdata = new byte[8];
			        scoreIS.read(rawdata);
	                highscoreNames[i] = new String(rawdata, 0, 8);
	                highscoreNames[i] = highscoreNames[i].trim();
			        scoreIS.close();
			        bais.close();
		        }
		        recordStore.closeRecordStore();
            } catch (Exception e) {
            	System.out.println(e);
            	needClearing = true;
            }
            // The rebuild adds all twenty default records with addRecord. In an empty store, ids 1
            // to 20 then line up with indices 0 to 19, as saveScore and resetScore expect.
            if (needClearing) {
	            for (int i = 0; i < highscores.length; i++) {
					highscores[i] = 0;
				}
				// The last track's best-lap entry starts at -1, which getTrackState reports as
				// locked. Clearing scores later leaves a -1 there unchanged.
				highscores[highscores.length - 1] = -1; // Bonus
	            for (int i = 0; i < highscoreNames.length; i++) {
					highscoreNames[i] = "---";
				}
	            try {
	                recordStore = RecordStore.openRecordStore("fly_race_score", true);
			        ByteArrayOutputStream  baos = null;
			        DataOutputStream scoreOS = null;
	                for (int i = 0; i < highscores.length; i++) {
	                	baos = new ByteArrayOutputStream();
			        	scoreOS = new DataOutputStream(baos);
			        	byte[] rawdata = null;
				        scoreOS.writeInt(highscores[i]);
				        String str = highscoreNames[i].trim();
					    // Pads to 8 characters so every record has the same 12-byte shape the
					    // loader reads.
					    while (str.length() < 8) {
							str += " ";
						}
				        scoreOS.write(str.getBytes());
				        rawdata = baos.toByteArray();
				        scoreOS.close();
				        baos.close();
				        recordStore.addRecord(rawdata, 0, rawdata.length);
	                }
	                recordStore.closeRecordStore();
	            } catch (Exception e) {
	            	System.out.println(e.toString());
	            }
            }
            // Setup
            try {
                // Created if missing. A new store has no records, so the defaults set above stay,
                // and the blank-name check later writes the first record.
                recordStore = RecordStore.openRecordStore("fly_race_setup", true);
            	ByteArrayInputStream bais = null;
                if (recordStore.getNumRecords() > 0) {
	                DataInputStream setupIS = null;
	                byte[] rawdata = null;
	                rawdata = recordStore.getRecord(1);
	                bais = new ByteArrayInputStream(rawdata);
	                setupIS = new DataInputStream(bais);
	                // The setup record is 10 bytes: a sound flag, the difficulty, then 8 name
	                // characters padded with spaces.
	                rawdata = new byte[10];
	                setupIS.readFully(rawdata);
	                // Any nonzero sound byte counts as on, and below, any nonzero difficulty byte
	                // becomes 1.
	                if (rawdata[0] == 0) {
	                	soundOn = false;
                	} else {
                		soundOn = true;
                	}
	                if (rawdata[1] == 0) {
                		difficulty = 0;
	                } else {
                		difficulty = 1;
                	}
	                playerName = new String(rawdata, 2, 8);
	                playerName = playerName.trim();
	                setupIS.close();
	                bais.close();
                }
				recordStore.closeRecordStore();
            } catch (Exception e) {
            	System.out.println("Error RS Setup");
            }
            // Load/Save
            needClearing = false;
            try {
            	// Same pattern as the scores: the store is opened without create, and any failure
            	// while reading the six slots triggers the rebuild.
            	recordStore = RecordStore.openRecordStore("fly_race_saves", false);
            	byte[] rawdata = null;
		        ByteArrayInputStream bais = null;
		        DataInputStream raceStream = null;
		        for (int i = 0; i < saveTypes.length; i++) {
		        	// Save record layout, 29 bytes per slot: type byte (1), time long (8), order
		        	// int (4), standing ids (4 bytes), track int (4), place int (4), standing points
		        	// (4 bytes). The field order must stay identical to the writers in saveSlot
		        	// and the rebuild.
		        	rawdata = recordStore.getRecord(i + 1);
		        	bais = new ByteArrayInputStream(rawdata);
		        	raceStream = new DataInputStream(bais);
		        	saveTypes[i] = raceStream.readByte();
		        	saveTimes[i] = raceStream.readLong();
		        	saveOrders[i] = raceStream.readInt();
		        	raceStream.read(saveIds[i]);
		        	saveTracks[i] = raceStream.readInt();
		        	savePlaces[i] = raceStream.readInt();
		        	raceStream.read(savePoints[i]);
		        	raceStream.close();
		        	bais.close();
		        }
		        recordStore.closeRecordStore();
            } catch (Exception e) {
            	System.out.println(e);
            	needClearing = true;
            }
            // The rebuild writes six records from the current arrays. For a missing store these
            // are still all zero, so every slot starts empty with type 0.
            if (needClearing) {
	            try {
	                recordStore = RecordStore.openRecordStore("fly_race_saves", true);
			        ByteArrayOutputStream baos = null;
			        DataOutputStream raceOS = null;
	                for (int i = 0; i < saveTypes.length; i++) {
	                	baos = new ByteArrayOutputStream();
			        	raceOS = new DataOutputStream(baos);
			        	byte[] rawdata = null;
				        raceOS.writeByte(saveTypes[i]);
				        raceOS.writeLong(saveTimes[i]);
				        raceOS.writeInt(saveOrders[i]);
				        raceOS.write(saveIds[i]);
				        raceOS.writeInt(saveTracks[i]);
				        raceOS.writeInt(savePlaces[i]);
				        raceOS.write(savePoints[i]);
				        rawdata = baos.toByteArray();
				        raceOS.close();
				        baos.close();
				        recordStore.addRecord(rawdata, 0, rawdata.length);
	                }
	                recordStore.closeRecordStore();
	            } catch (Exception e) {
	            	System.out.println(e.toString());
	            }
            }
            // A blank name becomes YOU and is passed to saveSetup at once, which writes it to the
            // setup store.
            if (playerName.length() == 0) {
	            playerName = "YOU";
	            saveSetup(soundOn, difficulty, playerName);
            }
            System.gc();
 			// The race canvas is built here, so startRace and resumeRace find it ready.
 			// ensureRaceCanvas keeps later calls from building a second one.
 			ensureRaceCanvas();
            System.gc();
        }

        /**
         * Records a new best for one table cell: slots 0 to 3 are the 1 to 4 lap race times, and
         * slot 4 is the best lap. Example: track 2, slot 4 updates index 14 and record 15. The
         * name written is the current playerName.
         */
        public void saveScore(int track, int slot, int score) {
            highscores[track * 5 + slot] = score;
            highscoreNames[track * 5 + slot] = playerName;
            try {
                recordStore = RecordStore.openRecordStore("fly_race_score", true);
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream scoreOS  = new DataOutputStream(baos);
	            byte[] rawdata = null;
			        
			    scoreOS.writeInt(score);
			    String str = playerName.trim();
			    while (str.length() < 8) {
							str += " ";
						}
			    scoreOS.write(str.getBytes());
			    rawdata = baos.toByteArray();
			    scoreOS.close();
			    baos.close();
			    recordStore.setRecord(track * 5 + slot + 1, rawdata, 0, rawdata.length);
			    recordStore.closeRecordStore();
            } catch (Exception e) {
            	System.out.println(e.toString());
            }
        }

        /**
         * Sets one entry to the given score with the placeholder name, in memory and in the
         * matching record at id index + 1.
         */
        public void resetScore(int index, int score) {
            highscores[index] = score;
            highscoreNames[index] = "---";
            try {
                recordStore = RecordStore.openRecordStore("fly_race_score", true);
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream scoreOS  = new DataOutputStream(baos);
	            byte[] rawdata = null;
			        
			    scoreOS.writeInt(score);
			    String str = highscoreNames[index].trim();
			    while (str.length() < 8) {
							str += " ";
						}
			    scoreOS.write(str.getBytes());
			    rawdata = baos.toByteArray();
			    scoreOS.close();
			    baos.close();
			    recordStore.setRecord(index + 1, rawdata, 0, rawdata.length);
			    recordStore.closeRecordStore();
            } catch (Exception e) {
            	System.out.println(e.toString());
            }
        }

        /**
         * The canvas receives instance, so this must run after finishLoading has set it, as it
         * does at the end of that method.
         */
        private void ensureRaceCanvas() {
            if (raceCanvas == null) {
                raceCanvas = new RaceCanvas(instance);
            }
        }

        // Shows either the highscore table per track or the result of the last race
        private class HighscoreCanvas extends Canvas {
                    /**
                     * true shows the per-track table, false shows the last race's result.
                     * showHighscores and showResults switch it.
                     */
                    private boolean highscoreMode = true;
                	/**
                	 * Ok has BACK type, so on the result view it reaches the MIDlet's BACK branch
                	 * and returns to the main menu.
                	 */
                	private Command okCommand = new Command("Ok", Command.BACK, 1);
                    private Command backCommand = new Command("Back", Command.BACK, 1);
                    /**
                     * Clear has SCREEN type, and the MIDlet answers it with the confirmation form.
                     */
                    private Command clearCommand = new Command("Clear", Command.SCREEN, 1);
                    private int selectedLevel;
                    private Image arrowImage;
                    {
                        try {
                            arrowImage = Image.createImage("/images/arrow.png");
                        } catch (Exception e) {
                        }
                    }

                    public void keyPressed(int keyCode) {
                        // The '4' and '6' keys match the 4 and 6 steering keys in the help text.
                        // The negative codes are the platform's left and right keys. selectedLevel
                        // stays between 0 and 3, one per track name.
                        if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
							if (selectedLevel > 0) {
								selectedLevel--;
							}
						}
                        if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
							if (selectedLevel < 3) {
								selectedLevel++;
							}
						}
                        this.repaint();
                    }

                    /**
                     * Draws a shaded panel, then either the table for selectedLevel or the last
                     * race's result from the MIDlet's fields.
                     */
                    public void paint(Graphics g) {
                    	g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, this.getWidth(), this.getHeight());
                        g.setColor(0x000000);
                        g.setClip(0, 0, this.getWidth(), this.getHeight());
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, this.getWidth(), this.getHeight());
                        g.setColor(0x8F8F8F);
                        g.fillRect(2, 2, this.getWidth() - 2, this.getHeight() - 2);
                        g.setColor(0xCFCFCF);
                        g.fillRect(0, 0, this.getWidth() - 2, this.getHeight() - 2);
                        g.setColor(0x2F2F2F);
                        g.drawRect(0, 0, this.getWidth() - 2, this.getHeight() - 2);
                        g.setColor(0x000000);
                        if (highscoreMode) {
                        	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString(getTrackNames()[selectedLevel], this.getWidth() / 2, 3, Graphics.HCENTER | Graphics.TOP);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            // Rows sit 14 pixels apart from y = 24. Rows 0 to 3 are the 1 to 4 lap
                            // times, and row 4, at 24 + 4*14 = 80, is the best lap, matching the
                            // five score entries per track.
                            g.drawString("1 Lap", 2, 24, Graphics.LEFT | Graphics.TOP);
                            for (int i = 2; i <= 4; i++) {
							  g.drawString(i + " " + "Laps", 2, (i - 1) * 14 + 24, Graphics.LEFT | Graphics.TOP);
                            }
                            g.drawString("Best", 2, 80, Graphics.LEFT | Graphics.TOP);
                            for (int i = 0; i < 5; i++) {
                                g.drawString(getScoreNames(Fly_MotoRaceN40.this)[selectedLevel * 5 + i], 42, i * 14 + 24, Graphics.LEFT | Graphics.TOP);
                                // Entries of 0 or less, including the -1 lock marker, show a blank
                                // time instead of going through formatTime.
                                if (getScores(Fly_MotoRaceN40.this)[selectedLevel * 5 + i] > 0) {
									g.drawString(formatTime(getScores(Fly_MotoRaceN40.this)[selectedLevel * 5 + i]), this.getWidth() - 4, i * 14 + 24, Graphics.RIGHT | Graphics.TOP);
								} else {
									g.drawString("-:--.-", this.getWidth() - 4, i * 14 + 24, Graphics.RIGHT | Graphics.TOP);
								}
                            }
                            // Each arrow uses frame 0 at its own end of the track range and frame
                            // 1 otherwise. On track 0 the left arrow uses frame 0 and the right
                            // arrow frame 1.
                            int leftArrowFrame = 1;
                        	int rightArrowFrame = 1;
                        	if (selectedLevel == 0) leftArrowFrame = 0;
                        	if (selectedLevel == 3) rightArrowFrame = 0;
                        	// The arrow image holds two frames stacked vertically. The clip shows
                        	// only one half, and the frame picks the half: 0 shows the top half at
                        	// the ends of the track range, and 1 shows the bottom half.
                        	g.setClip(5, 3, arrowImage.getWidth(), arrowImage.getHeight() / 2);
                        	g.drawImage(arrowImage, 5, 3 - arrowImage.getHeight() / 2 * leftArrowFrame, Graphics.LEFT | Graphics.TOP);
                        	g.setClip(this.getWidth() - 15, 3, arrowImage.getWidth(), arrowImage.getHeight() / 2);
							// The right arrow reuses the same image, mirrored with the
							// DirectGraphics horizontal flip.
							DirectUtils.getDirectGraphics(g).drawImage(arrowImage, this.getWidth() - 15, 3 - arrowImage.getHeight() / 2 * rightArrowFrame, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                        	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            // The result view reads the last race through the static accessors for
                            // level, raceTime, bestLap and laps.
                            g.drawString("Level   " + getTrackNames()[getLevel(Fly_MotoRaceN40.this)] + " ", this.getWidth() / 2, 7, Graphics.HCENTER | Graphics.TOP);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            g.drawString("Race Time", 10, 30, Graphics.LEFT | Graphics.TOP);
                            g.drawString(formatTime(getRaceTime(Fly_MotoRaceN40.this)), this.getWidth() - 10, 30, Graphics.RIGHT | Graphics.TOP);
                            g.drawString("Best Lap", 10, 46, Graphics.LEFT | Graphics.TOP);
                            g.drawString(formatTime(getBestLap(Fly_MotoRaceN40.this)), this.getWidth() - 10, 46, Graphics.RIGHT | Graphics.TOP);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
							// Scores are saved before this view is shown, so equality with a
							// stored entry means this race set or tied it. Either the best lap
							// matches entry level*5 + 4, or the race time matches entry level*5 +
							// laps - 1.
							if (getBestLap(Fly_MotoRaceN40.this) == getScores(Fly_MotoRaceN40.this)[getLevel(Fly_MotoRaceN40.this) * 5 + 4] ||
								getRaceTime(Fly_MotoRaceN40.this) == getScores(Fly_MotoRaceN40.this)[getLevel(Fly_MotoRaceN40.this) * 5 + (getLaps(Fly_MotoRaceN40.this) - 1)]) {
                                g.drawString("BEST RESULT!", this.getWidth() / 2, 66, Graphics.HCENTER | Graphics.TOP);
							}
                        }
                    }

                    /**
                     * Resets the view to the first track and leaves only Back and Clear on the
                     * canvas. Each command is removed before it is added, so no command is added
                     * twice.
                     */
                    public void showHighscores() {
                        highscoreMode = true;
                        selectedLevel = 0;
                        try {
                            this.removeCommand(okCommand);
                        } catch (Exception e) {
                        }
                        try {
                            this.removeCommand(backCommand);
                        } catch (Exception e) {
                        }
                        try {
                            this.removeCommand(clearCommand);
                        } catch (Exception e) {
                        }
                        this.addCommand(backCommand);
                        this.addCommand(clearCommand);
                    }

                    /**
                     * The result view keeps only Ok, and selectedLevel is left as it was.
                     */
                    public void showResults() {
                        highscoreMode = false;
                        try {
                            this.removeCommand(okCommand);
                        } catch (Exception e) {
                        }
                        try {
                            this.removeCommand(backCommand);
                        } catch (Exception e) {
                        }
                        try {
                            this.removeCommand(clearCommand);
                        } catch (Exception e) {
                        }
                        this.addCommand(okCommand);
                    }
        }

        /**
         * Creates the score canvas once and routes its commands to the MIDlet's commandAction.
         */
        private void ensureHighscores() {
        	if (highscoreCanvas == null) {
                highscoreCanvas = new HighscoreCanvas();
				highscoreCanvas.setCommandListener(instance);
            }
        }
        // Methods
        public void startRace(int raceMode, int trackIndex, int numOpponents, int numLaps) {
            ensureRaceCanvas();
            raceCanvas.startRace(raceMode, trackIndex, numOpponents, numLaps);
            DisplayManager.show(Display.getDisplay(instance), raceCanvas);
    	}

        /**
         * Hands the stored slot to the race canvas. Type, track, standings, order, place and
         * points come from the arrays filled by finishLoading or saveSlot.
         */
        public void resumeRace(int saveIndex) {
            ensureRaceCanvas();
            raceCanvas.restoreRace(saveTypes[saveIndex], saveTracks[saveIndex],
                                   saveIds[saveIndex], saveOrders[saveIndex],
                                   savePlaces[saveIndex], savePoints[saveIndex]);
            DisplayManager.show(Display.getDisplay(instance), raceCanvas);
    	}

        /**
         * Return point for the Back commands and for onReady. It does the same as showMenu.
         */
        public void beginGame() {
          DisplayManager.show(Display.getDisplay(this), mainMenu);
        }

        /**
         * The form is reused, and build appends fresh items. This relies on SetupForm having
         * emptied itself when it was last left.
         */
        private void showSetupForm() {
	            if (setupForm == null) {
					setupForm = new SetupForm();
				}
				setupForm.build();
				DisplayManager.show(Display.getDisplay(instance), setupForm);
        }

        private void showSetup() {
            if (setupCanvas == null) {
                setupCanvas = new RaceSetupCanvas(instance);
            }
            DisplayManager.show(Display.getDisplay(instance), setupCanvas);
        }

        /**
         * Created once with saveMenu as its listener, so saveMenu must exist by the first call.
         * This holds because only SaveMenu.commandAction leads here.
         */
        private void showOverwrite() {
            if (overwriteForm == null) {
                overwriteForm = new Form("");
                overwriteForm.append("\n   Save slot is already in use!\n   Overwrite?");
                overwriteForm.addCommand(new Command("Ok", Command.OK, 1));
                overwriteForm.addCommand(new Command("Back", Command.BACK, 2));
                overwriteForm.setCommandListener(saveMenu);
            }
            DisplayManager.show(Display.getDisplay(instance), overwriteForm);
        }

        private void showLoadMenu() {
            if (loadMenu == null) {
				loadMenu = new LoadMenu("Load Race", List.IMPLICIT);
			}
			loadMenu.refresh();
        	DisplayManager.show(Display.getDisplay(instance), loadMenu);
        }

        /**
         * Rebuilds and shows the pause menu for the given mode and track.
         */
        public void showPauseMenu(int raceMode, int trackIndex) {
            if (resultMenu == null) {
				resultMenu = new ResultMenu("Fly_Race", List.IMPLICIT);
			}
			resultMenu.show(raceMode, trackIndex);
        }

        /**
         * Shows the pause menu as last built, without rebuilding it. Used after saving a slot or
         * backing out of SaveMenu.
         */
        public void showResultMenu() {
            if (resultMenu == null) {
				resultMenu = new ResultMenu("Fly_Race", List.IMPLICIT);
			}
        	DisplayManager.show(Display.getDisplay(instance), resultMenu);
        }

        public void showMenu() {
			DisplayManager.show(Display.getDisplay(this), mainMenu);
        }

        /**
         * Stores the finished race for the result view. It then updates the laps-1 time entry and
         * the best-lap entry when the new value is lower or the entry is 0 or less. Example: level
         * 1, 3 laps, time 950 checks index 7, and if that holds 1000 or 0, 950 is saved. laps must
         * be 1 to 4.
         */
        public void saveRaceResult(int levelIndex, int laps, int time, int bestLap, boolean show) {
            level = levelIndex;
            raceTime = time;
            this.bestLap = bestLap;
            this.laps = laps;
            if (time < highscores[level * 5 + (laps - 1)] || highscores[level * 5 + (laps - 1)] <= 0) {
                saveScore(level, laps - 1, time);
            }
            if (bestLap < highscores[level * 5 + 4] || highscores[level * 5 + 4] <= 0) {
                saveScore(level, 4, bestLap);
            }
            if (show) {
				ensureHighscores();
                highscoreCanvas.showResults();
                DisplayManager.show(Display.getDisplay(this), highscoreCanvas);
            }
        }

        /**
         * Returns the raw score entry, the same array that getTrackState reads at track*5 + 4.
         */
        public int findUnlock(int index) {
            return highscores[index];
        }

        /** The track's best-lap entry; -1 while the track is locked. */
        public int getTrackState(int track) {
            return highscores[track * 5 + 4];
        }

        public void onRaceFinished() {}

        public void onReady() {
            beginGame();
        }

        public void pauseApp() {}

        /**
         * Only releases the display manager. Scores, setup and saves are written to their stores
         * as each one changes.
         */
        public void destroyApp(boolean unconditional) {
    		DisplayManager.release();
    	}

        /**
         * Releases the display manager through destroyApp and once more directly, then sets
         * instance to null, so later uses of instance find null.
         */
        public static void exitGame() {
			Fly_MotoRaceN40.instance.destroyApp(true);
			DisplayManager.release();
            Fly_MotoRaceN40.instance = null;
        }

        /**
         * Serves the help, about and clear forms and the score canvas, split by command type. BACK
         * returns to the main menu, SCREEN (Clear) asks for confirmation, and OK on the
         * confirmation clears the scores. Each test is separate, so these types must stay
         * distinct.
         */
        public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.BACK) {
				this.beginGame();
			}
            if (c.getCommandType() == Command.SCREEN) {
                if (clearForm == null) {
                    clearForm = new Form("");
                    clearForm.append("\n   All results will be cleared!\n   Are you sure?");
                    clearForm.addCommand(new Command("Ok", Command.OK, 1));
                    clearForm.addCommand(new Command("Back", Command.BACK, 2));
                    clearForm.setCommandListener(instance);
                }
                DisplayManager.show(Display.getDisplay(this), clearForm);
            }
            if (c.getCommandType() == Command.OK) {
				// Clears every entry but the last to 0. The last entry is cleared only if it is
				// not the -1 lock marker, so clearing keeps the last track's lock state.
				for (int i = 0; i < highscores.length - 1; i++) {
					resetScore(i, 0);
				}
				if (highscores[highscores.length - 1] > -1) {
	                resetScore(highscores.length - 1, 0);
				}
                ensureHighscores();
 				DisplayManager.show(Display.getDisplay(this), highscoreCanvas);
            }
        }

        /**
         * time is in tenths of a second: seconds = time / 10, shown as minutes:seconds.tenths with
         * the seconds padded to two digits. Example: 735 gives 73 seconds, so 1:13.5; 605 gives 60
         * seconds, so 1:00.5.
         */
        public String formatTime(long time) {
            long seconds = time / 10;
            if (seconds % 60 < 10) {
                return seconds / 60 + ":" + "0" + (seconds % 60) + "." + (time - seconds * 10);
            } else {
                return seconds / 60 + ":" + seconds % 60 + "." + (time - seconds * 10);
            }
        }

    	/**
    	 * Runs onLoadRequest on a new thread so startApp returns at once.
    	 */
    	public void startWorker() {
        	Thread t = new Thread() {
            	public void run() {
            		onLoadRequest();
                }
    		};
    		t.start();
    	}

        /**
         * Updates the three setup fields, then writes one 10-byte record: the sound flag, the
         * difficulty, and the name padded with spaces into bytes 2 to 9. The first call adds
         * record 1, and later calls overwrite it.
         */
        private void saveSetup(boolean sound, int difficulty, String myName) {
			try {
                soundOn = sound;
                this.difficulty = difficulty;
                playerName = myName;
                recordStore = RecordStore.openRecordStore("fly_race_setup", true);
             	ByteArrayOutputStream  baos = null;
             	byte[] rawdata = new byte[10];
                if (sound) {
                	rawdata[0] = 1;
                } else {
                	rawdata[0] = 0;
                }
                rawdata[1] = (byte) difficulty;
                String str = myName.trim();
			    while (str.length() < 8) {
					str += " ";
				}
                // Copies only as many bytes as the padded name has. A name of up to 8 single-byte
                // characters fills exactly bytes 2 to 9.
                byte[] tmpdata = str.getBytes();
                for (int i = 0; i < tmpdata.length; i++) {
					rawdata[i + 2] = tmpdata[i];
				}
             	baos = new ByteArrayOutputStream();
	            DataOutputStream setupOS  = new DataOutputStream(baos);
				for (int i = 0; i < rawdata.length; i++) {
					setupOS.writeByte(rawdata[i]);
				}
				rawdata = baos.toByteArray();                    
			    setupOS.close();
			    baos.close();
			    if (recordStore.getNumRecords() > 0) {
			    	recordStore.setRecord(1, rawdata, 0, rawdata.length);
				} else {
					recordStore.addRecord(rawdata, 0, rawdata.length);
				}
			    recordStore.closeRecordStore();
            } catch (Exception e) {
            	System.out.println(e.toString());
            }
        }
    // Get and set methods

    public static String getPlayerName(Fly_MotoRaceN40 instance) {
        return instance.playerName;
    }

    public static int getDifficulty(Fly_MotoRaceN40 instance) {
        return instance.difficulty;
    }

    public static boolean isSoundOn(Fly_MotoRaceN40 instance) {
        return instance.soundOn;
    }

    /**
     * Static form of saveSetup, so callers holding only the instance can store a new setup.
     */
    public static void saveSetup(Fly_MotoRaceN40 instance, boolean sound, int difficulty, String name) {
        instance.saveSetup(sound, difficulty, name);
    }

    public static String[] getTrackNames() { return TRACK_NAMES; }

    public static String[] getScoreNames(Fly_MotoRaceN40 instance) { return instance.highscoreNames; }

    public static int[] getScores(Fly_MotoRaceN40 instance) { return instance.highscores; }

    public static int getLevel(Fly_MotoRaceN40 instance) { return instance.level; }

    public static int getRaceTime(Fly_MotoRaceN40 instance) { return instance.raceTime; }

    public static int getBestLap(Fly_MotoRaceN40 instance) { return instance.bestLap; }

    public static int getLaps(Fly_MotoRaceN40 instance) { return instance.laps; }

    public static void openRaceSetup(Fly_MotoRaceN40 instance) {
      instance.showSetup();
    }

    public static void openLoadMenu(Fly_MotoRaceN40 instance) {
      instance.showLoadMenu();
    }

    public static void openSetupForm(Fly_MotoRaceN40 instance) {
		instance.showSetupForm();
    }

    public static void openHighscores(Fly_MotoRaceN40 instance) {
		instance.ensureHighscores();
    }

    /**
     * Returns null until ensureHighscores has run.
     */
    public static HighscoreCanvas getHighscoreCanvas(Fly_MotoRaceN40 instance) {
    	return instance.highscoreCanvas;
    }

    public static String[] getModeNames() {
        return MODE_NAMES;
    }

    public static RaceCanvas getRaceCanvas(Fly_MotoRaceN40 instance) {
      return instance.raceCanvas;
    }

    /**
     * Null until ResultMenu first opens the save list.
     */
    public static SaveMenu getSaveMenu(Fly_MotoRaceN40 instance) {
      return instance.saveMenu;
    }

    /**
     * Returns its argument, so a caller can assign and use it in one expression.
     */
    public static SaveMenu setSaveMenu(Fly_MotoRaceN40 instance, SaveMenu saveMenu) {
      instance.saveMenu = saveMenu;
      return saveMenu;
    }

    public static byte[] getSaveTypes(Fly_MotoRaceN40 instance) {
      return instance.saveTypes;
    }

    public static long[] getSaveTimes(Fly_MotoRaceN40 instance) {
      return instance.saveTimes;
    }

    /**
     * Null until showOverwrite first runs, so SaveMenu's identity test is false before then.
     */
    public static Form getOverwriteForm(Fly_MotoRaceN40 instance) {
      return instance.overwriteForm;
    }

    public static void showOverwrite(Fly_MotoRaceN40 instance) {
      instance.showOverwrite();
    }

    public static int[] getSaveOrders(Fly_MotoRaceN40 instance) {
      return instance.saveOrders;
    }

    public static int[] getSavePlaces(Fly_MotoRaceN40 instance) {
      return instance.savePlaces;
    }

    public static byte[][] getSaveIds(Fly_MotoRaceN40 instance) {
      return instance.saveIds;
    }

    public static byte[][] getSavePoints(Fly_MotoRaceN40 instance) {
      return instance.savePoints;
    }

    public static int[] getSaveTracks(Fly_MotoRaceN40 instance) {
      return instance.saveTracks;
    }

    /**
     * Used by SaveMenu.saveSlot to put its open handle in the shared field.
     */
    public static RecordStore setRecordStore(Fly_MotoRaceN40 instance, RecordStore recordStore) {
      instance.recordStore = recordStore;
      return recordStore;
    }

    public static RecordStore getRecordStore(Fly_MotoRaceN40 instance) {
      return instance.recordStore;
    }

    /**
     * Starts the loading thread on the MIDlet registered with DisplayManager, which the
     * constructor sets to this object.
     */
    public void startApp() {
    	((Fly_MotoRaceN40) DisplayManager.midlet).startWorker();
    }

    /**
     * Registers this object with DisplayManager before the platform calls startApp, which reads it
     * back.
     */
    public Fly_MotoRaceN40() {
         DisplayManager.midlet = this;
    }
}
