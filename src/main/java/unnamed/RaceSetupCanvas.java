/*
 * Shows a race setup screen with rows for race type, track, opponents and laps, each cycling
 * through the strings in options by an index kept in selections. Key presses move selectedRow and
 * change indices, then refreshEnabled recomputes which rows are active and may overwrite
 * selections; paint reads all three arrays. A BlinkThread started in showNotify and cancelled in
 * hideNotify repaints every 400 ms so the selected value flashes. Back returns to the midlet's
 * menu, and Start passes the four chosen indices to midlet.startRace.
 */
package unnamed;

import com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceSetupCanvas extends Canvas implements CommandListener
{
    private Fly_MotoRaceN40 midlet;
    private Image backgroundImage;
    private String labels[] = new String[5];
    /**
     * Top y of each row's text; the fifth entry is not read, since paint draws only the first four
     * rows.
     */
    private static final int rowY[] = {30, 45, 60, 75, 80};
    public String options[][] = new String[5][];
    private int selectedRow;
    /**
     * Index into options[row] chosen for each row; startRace receives these indices, not the
     * strings, so index 3 on row 2 is the string "3" and index 0 on row 3 is "1".
     */
    private int selections[] = new int[5];
    /**
     * Rows marked false are drawn grey and are skipped by vertical navigation; rowEnabled[4] also
     * gates the Start command.
     */
    private boolean rowEnabled[] = new boolean[5];
    private BlinkThread animator;
    private Command backCommand,
    				startCommand;

    
    
    public RaceSetupCanvas (Fly_MotoRaceN40 midlet)
    {
        this.midlet = midlet;
		try{ initialize();} catch (Exception e) { e.printStackTrace();}
    }

    private void initialize() throws Exception
    {
        try { backgroundImage = Image.createImage("/images/setuprace.png"); } catch (Exception error) { System.out.println(error);}
        // initialize labels
        labels[0] = "Type:";
        labels[1] = "Track:";
        labels[2] = "Opponents:";
        labels[3] = "Laps:";
        labels[4] = "Start!";
        options[0] = new String[3];
        options[0][0] = "Race";
        options[0][1] = "Knockout";
        options[0][2] = "Tournament";
        options[1] = new String[4];
        options[1][0] = "Alps";
        options[1][1] = "Desert";
        options[1][2] = "City";
        options[1][3] = "Bonus";
        options[2] = new String[4];
        options[2][0] = "0";
        options[2][1] = "1";
        options[2][2] = "2";
        options[2][3] = "3";
        options[3] = new String[4];
        options[3][0] = "1";
        options[3][1] = "2";
        options[3][2] = "3";
        options[3][3] = "4";
        options[4] = new String[1];
        options[4][0] = "Start!";
        selectedRow = 0;
        for (int i = 0; i < selections.length; i++)
        {
            selections[i] = 0;
        }
        // Opponents default to index 3, the string "3"; laps default to index 0, the string "1".
        selections[2] = 3;
        selections[3] = 0;
        for (int i = 0; i < rowEnabled.length; i++)
        {
            rowEnabled[i] = true;
        }
        backCommand = new Command ("Back", Command.BACK, 1);
        startCommand = new Command ("Start", Command.OK, 1);
        addCommand (backCommand);
        addCommand (startCommand);
        setCommandListener (this);
        System.gc();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            midlet.showMenu();
        }
        // Start is ignored while refreshEnabled has disabled row 4, so the chosen track must first
        // pass its findUnlock check.
        if ((command == startCommand) && (rowEnabled[4]))
        {
            midlet.startRace (selections[0], selections[1], selections[2], selections[3]);
        }
    }

    public synchronized void paint (Graphics graphics)
    {
    	// clipping
        graphics.setClip (0, 0, getWidth(), getHeight());
        // background stuff
        graphics.setColor (0xFFFFFF);
        graphics.fillRect (0, 0, getWidth(), getHeight());
        graphics.setColor (0x8F8F8F);
        // The grey rectangle offset to (5,5) and the light panel at (2,2) overlap to leave a
        // shadow along the right and bottom edges.
        graphics.fillRect (5, 5, getWidth() - 6,  getHeight() - 6);
        graphics.setColor (0xCFCFCF);
        graphics.fillRect (2, 2, getWidth() - 6,  getHeight() - 6);
        graphics.setColor (0x2F2F2F);
        graphics.drawRect (2, 2, getWidth() - 6,  getHeight() - 6);
        // draw background image
        graphics.drawImage (backgroundImage, 2, 3, Graphics.TOP | Graphics.LEFT);
        // set font
        graphics.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor (0x000000);
        for (int i = 0; i < labels.length; i++)
        {
			if ( i == selectedRow ) { graphics.setColor (0xE00000);} else { graphics.setColor (0);}
            graphics.setColor (0x000000);
            if (!rowEnabled[i]) { graphics.setColor (0x8F8F8F);}
            if (i < (labels.length - 1))
            {
                graphics.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.drawString (labels[i], 6, rowY[i], Graphics.TOP | Graphics.LEFT);
                if (i == selectedRow) { graphics.setColor (0xE00000);}
                // The selected row's value is hidden on even blink ticks, so it flashes; other
                // rows always show theirs.
                if ((i != selectedRow) || (animator.isBlinkOn()))
                {
                    // Values are centred on x = 82, to the right of the left-aligned labels at x =
                    // 6.
                    graphics.drawString (options[i][selections[i]], 82, rowY[i], Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    public void keyPressed (int keyCode)
    {
        if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
        {
            if (selections[selectedRow] > 0) { selections[selectedRow]--;}
        }

        if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
        {
            // Indices clamp at both ends rather than wrapping.
            if (selections[selectedRow] < (options[selectedRow].length - 1)) { selections[selectedRow]++;}
            // Moving the track index onto 3 falls back to 2 unless findUnlock(19) returns
            // something other than -1.
            if ((selectedRow == 1) && (selections[1] == 3) && (midlet.findUnlock (19) == -1)) { selections[1] = 2;}
        }

        if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
        {
            if (selectedRow > 0) { selectedRow--;}
            // Up lands on row 0 whenever the row above is disabled.
            if (!rowEnabled[selectedRow]) { selectedRow = 0;}
        }

        if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
        {
            // Down stops at row 3; a disabled target jumps to row 4, and if that is disabled too,
            // to row 0. For example, in knockout mode pressing down from row 0 reaches disabled
            // row 1 and so goes to row 4.
            if (selectedRow < (labels.length - 2)) { selectedRow++;}
            if (!rowEnabled[selectedRow]) { selectedRow = 4;}
            if (!rowEnabled[selectedRow]) { selectedRow = 0;}
        }

       // Runs after every key so that enabled rows and forced values follow the current type.
       refreshEnabled();
    }


    public void showNotify()
    {
        // A new thread is made on each show because a cancelled one has ended; its loop exits
        // after its current sleep once hideNotify cancels it.
        animator = new BlinkThread();

        animator.start();
    }

    public void hideNotify()
    {
        animator.cancel();
    }
	
    public void refreshEnabled()
    {
        if (selections[0] == 0) // normal race
        {
            rowEnabled[1] = true;
            rowEnabled[2] = true;
            rowEnabled[3] = true;
            rowEnabled[4] = true;
            // In a normal race, track index 3 blocks Start unless findUnlock(3) differs from -1.
            if ((selections[1] == 3) && (midlet.findUnlock (3) == -1)) { rowEnabled[4] = false;}
        }
        if ((selections[0] > 0) ) // knockout / tournament
        {
            rowEnabled[1] = false;
            rowEnabled[2] = false;
            rowEnabled[3] = false;
            rowEnabled[4] = true;
            // Knockout and tournament fix track 0 and opponents index 3; laps become index 2 ("3")
            // for knockout and index 3 ("4") for tournament, overwriting any earlier choice.
            selections[1] = 0;
            selections[2] = 3;
            if (selections[0] == 1) { selections[3] = 2;}
            if (selections[0] == 2) { selections[3] = 3;}
        }
        repaint();
        System.gc();
    }

    /** Repaints the canvas periodically so the selected value blinks */
    private class BlinkThread extends Thread
    {
        private boolean stopped = false;
        private int blinkTicks = 0;

        /**
         * Ticks start at 0, so the value stays hidden until the first tick; after that it flips
         * every 400 ms.
         */
        public boolean isBlinkOn() { return (blinkTicks % 2) == 1;}
        public void cancel() { stopped = true;}

        public void run()
        {
            blinkTicks = 0;
            while (!stopped)
            {
                blinkTicks++;
                repaint();
                try { Thread.sleep (400);} catch (Exception error) {}
            }
        }
    }

}
