import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Displays and plays one video clip
public final class VideoPlayer extends Canvas {
    
    // Stores application values
    start host;
    
    // Graphics of the off-screen buffer
    Graphics g;
    
    // Off-screen buffer for overlays
    Image offImg;
    
    /**
     * Toggled by paint so that every other paint call only requests a repaint, keeping the overlay
     * and subtitles drawn without redrawing on each call.
     */
    boolean painted=false;
    
    // When set, the video is shown mirrored
    boolean mirrored=false;
    
    /**
     * Set once an end-of-session ad has started so that later calls to showEndAd return early
     * instead of starting another.
     */
    static boolean isEndInstanceRunning;
    static MIDlet vservMidlet;
    static Hashtable configHashTable;
    /**
     * Starts true so that the first showNotify starts playback; release sets it to false.
     */
    boolean stopped=true;
    // Set by a pause with FIRE and cleared by any start or release, so showNotify keeps that pause.
    boolean userPaused=false;

    /**
     * Order matters: the off-screen buffer and its Graphics must exist before setSubtitles, which
     * repaints, and before any overlay is drawn.
     */
    public VideoPlayer(start host) {
        this.host=host;
        try {
            setFullScreenMode(true);
        } catch (Exception e) {}
        offImg=Image.createImage(getWidth(), getHeight());
        g=offImg.getGraphics();
        calendar=Calendar.getInstance();

        // Load icons from the resources "/a" to "/l"
        displayImages=new Image[12];
        for (int i=0; i <= displayImages.length - 1; i=i + 1) {
            try {
                // The char 'a' + i gives single-letter resource names from "a" to "l" for indices 0
                // to 11.
                displayImages[i]=Image.createImage("/" + (char) ('a' + i));
            } catch (Exception e) {
                System.out.println("IMG e" + i);
                // A 1x1 placeholder keeps every slot non-null so later drawImage calls on missing
                // icons draw nothing instead of failing.
                displayImages[i]=Image.createImage(1, 1);
            }
        }

        backdropImages=new Image[2];
        // Backdrop 1 is the 25-pixel-high bar drawn behind overlays; slot 0 is never filled
        // because drawBackdrop(0) clears the buffer instead.
        backdropImages[1]=ImageUtils.createBackdrop(0x1E1A00, 0, getWidth(), 25);
        setSubtitles(null);
        // The backlight task first fires after 5 seconds and then every 5 seconds.
        startLightsTimer(5000, 5000);
    }

    /**
     * Saves settings and destroys the application before the ad is shown; the static fields keep
     * the MIDlet and config reachable after this canvas is gone.
     */
    public final void showEndAd() {
        host.syncSettings(false);
        try {
            host.destroyApp(true);
        } catch (Exception e) {}
        vservMidlet=host;
        if (isEndInstanceRunning)
            return;
        isEndInstanceRunning=true;
        configHashTable=new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        new VservManager(vservMidlet, configHashTable).showAtEnd();
    }
    
    // Use to display date and time
    Calendar calendar;
    
    // Stores subtitles
    String[] subtitleLines;

    // Subtitle color and the color derived from it that subtitles are drawn with
    int[] subtitleColors={0xffffff, ImageUtils.adjustColor(0xffffff)};
    
    // Used to play current media
    Player player;
    
    // Used to scale and position video
    VideoControl video;
    
    // Used to set playback volume
    VolumeControl volume;
    
    // Used to get video file information
    MetaDataControl metaData;
    
    // Used to position video forward and backward
    FramePositioningControl framePos;
    
    // Keeps Video display location and size before overlays were shown, and the last overlay mode
    int[] restoreDisplay={0, 0, 0, 0, 0};
    
    // Set when the video display was moved to make room for an overlay
    boolean videoModified=false;
    
    String filePath="";
    
    // Icon images
    Image[] displayImages;
    
    // Backdrop images of the overlay bar
    Image[] backdropImages;
    
    //// Settings ////
    
    // Font used to draw subtitles
    Font font;

    /**
     * Falls back to the current graphics font when the device rejects the requested size, so font
     * is never left null after this call.
     */
    final void setFontSize(int size) {
        try {
            font=Font.getFont(g.getFont().getFace(), g.getFont().getStyle(), size);
        } catch (Exception e) {
            font=g.getFont();
        }
    }
    
    // Returns size of font
    final int getFontSize() {
        // Before setFontSize has run font is null, and the size 8 is returned instead.
        try {
            return font.getSize();
        } catch (Exception e) {
            return 8;
        }
    }
    
    // Anchor point for images to display correctly
    int anchor=Graphics.LEFT | Graphics.TOP;
    
    // Place and angle to display video and subtitles
    int subtitlePlace=3;

    // Resumes playback when the canvas is shown, unless the user paused it
    protected final void showNotify() {
        // Force redraw of the screen
        painted=false;
        if (stopped) {
            // Show video
            try {
                video.setVisible(true);
            } catch (Exception e) {}
            // Play video
            if (!userPaused) setPlaying(1);
        }
    }

    // Pauses playback when the canvas is hidden
    protected final void hideNotify() {
        if (! stopped) {
            // Pause playback so that this application isn't slowed down and draining resources while not showing
            setPlaying(0);
        }

        // Hide video so that it doesn't draw over top of other applications
        try {
            video.setVisible(false);
        } catch (Exception e) {}
    }

    // Redraws the screen
    final synchronized void refresh() {
        // Skip drawing a frame from the video player
        painted=false;
        
        // Redraw the screen
        repaint();
        serviceRepaints();
        repaint();
    }

    /**
     * Draws an overlay bar into the off-screen buffer. Mode 0 shows volume, mode 1 elapsed and
     * total time with the clock, mode 2 remaining time with the estimated end time.
     */
    private void showOverlay(int mode) {

        // Cancels any pending host task so an earlier hide timer does not remove this overlay
        // early.
        host.cancelTask();

        // The original display bounds are saved only on the first overlay, so repeated overlays
        // keep the bounds from before any shift.
        if (! videoModified) {
            try {
                restoreDisplay=new int[] {video.getDisplayX(), video.getDisplayY(), video.getDisplayWidth(), video.getDisplayHeight(), mode};
            } catch (Exception e) {}
            // Shifts the video down so its top edge clears the 25-pixel bar. For example a video
            // at y=10 moves down 15 to y=25, and one at y=25 or below does not move.
            int newY=25;
            if (restoreDisplay[1] >= 25)
                newY=0;
            else if (restoreDisplay[1] > 0)
                newY=25 - restoreDisplay[1];
            try {
                video.setDisplayLocation(video.getDisplayX(), video.getDisplayY() + newY);
                video.setDisplaySize(video.getDisplayWidth(), video.getDisplayHeight());
            } catch (Exception e) {}
        } else {
            try {
                // Only the mode is updated while an overlay is already showing, so key '2' can
                // tell which time mode is current.
                restoreDisplay[4]=mode;
            } catch (Exception e) {}
        }
        videoModified=true;

        drawBackdrop(1);

        if (mode == 0) {
            int x1=getWidth() - 12;
            int x2=(27);
            int currentLevel=-1;
            boolean mute=false;
            try {
                currentLevel=volume.getLevel();
                mute=volume.isMuted();
            } catch (Exception e) {}

            // -1 means the level could not be read, and the bar is then drawn as full.
            if (currentLevel == -1)
                currentLevel=100;

            // x1 becomes the full bar width: screen width minus 12 minus 20 pixels of margin and
            // icon space.
            x1=x1 - 20;

            if (! mute) {
                // Brighter green for higher volume, from 70 at level 0 to 176 at level 100.
                // Multiplying by 256 moves the value into the green byte of 0xRRGGBB.
                int green=70 + 106 * currentLevel / 100;
                g.setColor(green * 256);
            } else
                g.setColor(0xff0000);

            // Filled width is proportional to the level; for example level 50 on a 200-pixel bar
            // fills 100 pixels.
            int barWidth=x1 * currentLevel / 100;
            g.drawImage(displayImages[8], 3, 2, anchor);
            //// Draw level ////
            
                g.fillRoundRect(x2, 5, barWidth, 11, 3, 3);
                g.setColor(0xffffff);
                g.drawRoundRect(x2, 5, barWidth, 11, 3, 3);
                g.drawRoundRect(x2, 5, x1, 11, 3, 3);
            
        } else if (mode == 1 | mode == 2) {
            g.drawImage(displayImages[9], 5, 5, anchor);
            String playTime="";
            try {
                // substring(0, 5) keeps "hh:mm" from the "hh:mm:ss" string.
                if (mode == 1)
                    playTime=formatDuration(player.getMediaTime()).substring(0, 5) + "-" + formatDuration(player.getDuration()).substring(0, 5);
            else
                playTime=formatDuration(player.getDuration() - player.getMediaTime()).substring(0, 5);
            } catch (Exception e) {}

            //// Draw playback time ////
            
            if (stopped)
                g.setColor(0xff0000);
            else
                g.setColor(0xffff00);
            
            g.drawString(playTime, 27, 5, anchor);

            String time="";
            //// Draw clock ////
            if (mode == 1) {
                g.setColor(0xffffff);
                time=getCurrentTime();
            } else {
                g.setColor(0xff);
                long duration=0;
                try {
                    duration=player.getDuration() - player.getMediaTime();
                    // Media time is in microseconds and Date uses milliseconds, so dividing by
                    // 1000 converts between them.
                    duration=duration / 1000;
                    Date newTime=new Date();
                    // Adds half a minute before formatting so the shown end time is rounded to the
                    // nearest minute instead of cut down.
                    newTime.setTime(newTime.getTime() + duration + 30000);
                    time="->" + formatTime(newTime);
                } catch (Exception e) {
                    g.setColor(0xffffff);
                    time=getCurrentTime();
                }
            }
            g.drawString(time, getWidth() - 5 - g.getFont().stringWidth(time), 5, anchor);
        }

        refresh();


        // Action 11 is run by the host after 3 seconds.
        host.pendingAction=11;
        host.scheduleTask(3000);
    }

    // Returns as String the current time in 00:00 format (hours:minutes)
    private String getCurrentTime() {
        return formatTime(new Date());
    }
    
    // Returns date as String in 00:00 format (hours:minutes)
    private String formatTime(Date input) {
        String time=null;
        
       // The shared Calendar is reused, so this method is not safe for concurrent callers.
       calendar.setTime(input);
                
                time=padTwo(calendar.get(calendar.HOUR_OF_DAY)) + ":" + padTwo(calendar.get(calendar.MINUTE));
        return time;
    }
    
    // Stops and closes current files
    final void release() {
        
        // A player that is null or already closed throws, and that is ignored so release can be
        // called at any time.
        try {
            player.close();
        } catch (Exception e) {}
        player=null;
        
        // Clear objects to free memory
        video=null;
        volume=null;
        metaData=null;
        framePos=null;
        
        // Cleared so that the next showNotify does not auto-start playback of a file that is not
        // loaded.
        stopped=false;
        userPaused=false;
        videoModified=false;
        subtitleLines=null;
        
        // -1 resets the subtitle index so subtitles are searched again from the new position.
        setSubtitleIndex(-1);
    }

    //// Subtitles ////
    
    // Sets the current subtitle index
    private void setSubtitleIndex(int index) {
        try {
            host.subtitles.currentIndex=index;
        } catch (Exception e) {}
    }
    
    // Plays a movie
    final String playFile(String path, long startTime) {

        // Counts the steps reached, so an error message carries how far setup got.
        int id=0;

        // Clean up resources associated with current media
        release();

        // Stop if file path is not provided
        if (path.equals(""))
            return "";

        // Store the file path
        filePath=path;
        
        try {

            //// Open video file ////

            player=Manager.createPlayer("file:///" + path);
            id++;
            // If realizing fails, the same path is retried in lower case, because some file
            // systems match names by case.
            try {
                player.realize();
                player.prefetch();
            } catch (Exception e) {
                // Retry with the lowercase version of the path
                release();

                player=Manager.createPlayer("file:///" + path.toLowerCase());
                player.realize();
                player.prefetch();
            }
            id++;

            //// Get volume control ////

            volume=(VolumeControl) player.getControl("VolumeControl");
            
            id++;
            
            //// Get video control ////
            
            try {
                id++;
                // getControl returns null when the control is not supported, so video may still be
                // null here, and layoutVideo then reports the exception.
                video=(VideoControl) player.getControl("VideoControl");
            } catch (Exception e) {
                // Return error message if the video control could not be obtained
                return host.texts[34];
            }
            
            //// Get meta data control ////
            
            try {
                id++;
                metaData=(MetaDataControl) player.getControl("MetaDataControl");
            } catch (Exception e) {}
            
            //// Get frame positioning control ////
            
            try {
                id++;
                framePos=(FramePositioningControl) player.getControl("FramePositioningControl");
            } catch (Exception e) {}
            
            String error="";
            
            //// Set display mode ////
            
            error=layoutVideo(subtitlePlace);
            id++;
            if (! error.equals("")) { // Error
                return error;
            } 
            
            id++;
            
            //// Seek to start position ////
            
            id++;
            // Media time is in microseconds, and 0 or less starts from the beginning.
            if (startTime > 0)
                player.setMediaTime(startTime);
            
            //// Clear backdrop ////
            
            id++;
            
            drawBackdrop(0);
            
            id++;
            
            refresh();
            
            //// Start movie playback ////
            
            id++;
            player.start();
            
            id++;

            return "";

        } catch (Exception e) {
            // Return error if video could not play
            return e + "\n" + id;
        }
    }

    /**
     * place packs two values: bit 0 selects full-screen stretch, and place / 2 selects rotation
     * 0-3 in 90-degree steps. For example place 3 is 90 degrees stretched and place 4 is 180
     * degrees centred.
     */
    private String layoutVideo(int place) {
        try {
            // Odd places stretch the video over the whole screen
            int position=0 + place;
            boolean stretch=false;
            if (place % 2 != 0) {
                stretch=true;
                position=position - 1;
            }
            int rotation=position / 2;
            int[] rotations={Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
            // Indices 4-7 of rotations are the mirrored versions of 0-3.
            if (mirrored)
                rotation=rotation + 4;
            if (rotation > rotations.length - 1)
                rotation=0;
            // The transform constant is shifted left by 4 and combined with the display mode flag.
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO | (rotations[rotation]) << 4, this);
            video.setDisplayFullScreen(false);

            if (stretch) {
                video.setDisplaySize(getWidth(), getHeight());
                video.setDisplayLocation(0, 0);
            } else if (rotation % 2 != 0) {
                int x=(getWidth() / 2) - (video.getDisplayHeight() / 2);
                int y=(getHeight() / 2) - (video.getDisplayWidth() / 2);
                video.setDisplaySize(video.getSourceHeight(), video.getSourceWidth());
                video.setDisplayLocation(x, y);
            } else {
                int x=(getWidth() / 2) - (video.getDisplayWidth() / 2);
                int y=(getHeight() / 2) - (video.getDisplayHeight() / 2);
                video.setDisplaySize(video.getSourceWidth(), video.getSourceHeight());
                video.setDisplayLocation(x, y);
            }
            
            video.setVisible(true);

            return "";
        } catch (Exception e) {
            return "" + e;
        }
    }

    //// Backlight ////
    
    // Timer used to keep the backlight on
    Timer backlightTimer;

    // Timer-based event that keeps the backlight on
    BacklightTask backlightTask;

    // Starts keeping the backlight on with a new timer
    private void startLightsTimer(int delayMilli, int repeatMilli) {
        // Cancels any earlier timer first so only one backlight task runs at a time.
        stopLightsTimer();
        backlightTimer=new Timer();
        backlightTask=new BacklightTask(this);
        backlightTimer.schedule(backlightTask, delayMilli, repeatMilli);
    }

    // Stops keeping the backlight on
    private void stopLightsTimer() {
        try {
            backlightTask.cancel();
        } catch (Exception e) {}
        try {
            backlightTimer.cancel();
        } catch (Exception e) {}
        backlightTask=null;
        backlightTimer=null;
    }

    // Sets the subtitle lines to show and redraws
    final void setSubtitles(String[] lines) {
        subtitleLines=lines;
        refresh();
    }

        //// Drawing ////
        
        // Draws overlays and subtitles over the video
        protected final void paint(Graphics g) {
            // Only the 25-pixel top strip of the off-screen buffer is copied, so the video below
            // is not covered.
            if (painted == false) {
                try {
                    if (videoModified) {
                        g.setClip(0, 0, getWidth(), 25);
                        g.drawImage(offImg, 0, 0, anchor);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                } catch (Exception e) {}

                // Draw Subtitles
                drawSubtitles(g);

                // Clip everything else away
                g.setClip(0, 0, 0, 0);

                painted=true;
            } else {
                // Skip drawing video frame
                painted=false;

                // Requests another paint so that the next call draws the overlay again.
                repaint();
            }
        }

    // Returns hours, minutes, and seconds stored in microsecond time
    private static int[] splitTime(long input) {
        int[] value=new int[] {0, 0, 0};
        long mediaTime=0 + input;
        // Convert microseconds to seconds
        long divisor=1000000;
        long seconds=mediaTime / divisor;

        // Get hours
        value[0]=(int) (seconds / 3600);
        seconds=seconds - (value[0] * 3600);

        // Get minutes
        value[1]=(int) (seconds / 60);

        // Get seconds
        value[2]=(int) ((seconds) - (value[1] * 60));

        return value;
    }
    
    // Converts microseconds to a String in 00:00:00 format
    private String formatDuration(long input) {
        int[] time=splitTime(input);
        return padTwo(time[0]) + ":" + padTwo(time[1]) + ":" + padTwo(time[2]);
    }

    // Returns 2-digit String value
    private static String padTwo(int value) {
        // Convert value to String
        String output="" + value;
        // Add placeholder zeros while String is short
        while (output.length() < 2)
            output="0" + output;
        
        return output;
    }
    
    // Returns as String the file name in a path
    private static String getFileName(String path) {
        // Store input path as String
        String name="" + path;
        
        try {
            // Iterate through characters in input path from right to left
            for (int i=name.length() - 1; i >= 0; i=i - 1) {
                // Return tail of name from position of / character
                if (name.charAt(i) == '/')
                    return name.substring(i + 1);
            }
        } catch (Exception e) {}
        
        return name;
    }
    
    protected final void keyPressed(int key) {

        // Stores game action produced from key pressed
        int action=-99;
        try {
            action=getGameAction(key);
        } catch (Exception e) {}

        // FIRE toggles between play and pause; stopped tracks the state, and userPaused marks a
        // pause made here so that showNotify respects it.
        if (action == Canvas.FIRE) {
            // Toggle pausing video
            if (stopped) {
                stopped=false;

                // Start playing
                setPlaying(1);
            } else {
                stopped=true;

                // Stop playing
                setPlaying(0);
                userPaused=true;
            }
        } // End if FIRE
        else if (key == '*') {
            host.handleMenuAction("~1");
        }
        else if (key == '7') {
            // Pause video for user to get dialog
            setPlaying(0);
            try {
                host.showDisplayable(host.fileList);
            } catch (Exception e) {
                host.showDisplayable(this);
            }
        }
        else if (key == '8') {
            // Show file information
            
            // Pause video for user to view info
            setPlaying(0);

            host.activeForm=new Form(null);

            host.activeForm.append(new StringItem(host.texts[27], " "));
            host.activeForm.append(new StringItem(host.texts[30], " " + getFileName(filePath)));

            // Only show this field if supported
            try {
                host.activeForm.append(new StringItem(host.texts[19], " " + video.getSourceWidth() + "x" + video.getSourceHeight()));
            } catch (Exception e) {}
            
            try {
                host.activeForm.append(new StringItem(host.texts[31], " " + player.getContentType()));
            } catch (Exception e) {}
            
            try {
                host.activeForm.append(new StringItem(host.texts[32], " " + formatDuration(player.getMediaTime()) + " / " + formatDuration(player.getDuration())));
            } catch (Exception e) {}
            
            try {
                long playbackSize=FileAccess.fileSize2(filePath);
                if (playbackSize > 1) {
                    String averageRate="";
                    try {
                        // Average rate in KB per second. A clip of under one second divides by
                        // zero, and then no rate is shown.
                        averageRate="" + (playbackSize / 1024 / (player.getDuration() / 1000000));
                    } catch (Exception e) {}
                    String bytesValue=" " + (playbackSize / 1024) + " " + host.texts[61];
                    if (! averageRate.equals(""))
                        bytesValue=bytesValue + " (" + averageRate + " " + host.texts[62] + ")";
                    host.activeForm.append(new StringItem(host.texts[60], bytesValue));
                }
            } catch (Exception e) {}
            
            
            try {
                host.activeForm.append(new StringItem(host.texts[28], " " + volume.getLevel() + "%"));
            } catch (Exception e) {}
            
            // Display metadata if available
            try {
                String[] keys=metaData.getKeys();
                for (int i=0; i <= keys.length - 1; i=i + 1)
                    host.activeForm.append(new StringItem(keys[i], " " + metaData.getKeyValue(keys[i])));
            } catch (Exception e) {}
            
            try {
                
                // The frame number at one second gives the frame rate.
                host.activeForm.append(new StringItem(host.texts[29], " " + framePos.mapTimeToFrame(1000000)));
            } catch (Exception e) {}
            
            host.activeForm.addCommand(host.cancelCommand);

            host.showDisplayable(host.activeForm);
        }
        else if (key == '3') {
            host.subtitleToggle.setSelectedIndex(0, host.subtitles.running);
            host.colorField.setString(Integer.toHexString(subtitleColors[0]).toUpperCase());
            // Index is size / 8, which assumes the Font size constants 0, 8 and 16.
            host.sizeChoice.setSelectedIndex(getFontSize() / 8, true);

            host.showDisplayable(host.settingsForm);
        }
        else if ((action == Canvas.DOWN | action == Canvas.UP) & key != '2' & key != '8') {
            // Change playback position
            try {
                long[] time=new long[] {player.getMediaTime(), player.getDuration()};

                // Reverse the direction for the upside-down places
                int rotation=0;
                rotation=subtitlePlace + 0;
                if (rotation % 2 != 0) {
                    rotation=rotation - 1;
                }
                rotation=rotation / 2;
                // For places rotated 180 or 270 degrees the screen is upside down for the viewer,
                // so the seek direction is reversed.
                if (rotation > 1) {
                    // Swap direction
                    if (action == Canvas.DOWN)
                        action=Canvas.UP;
                    else
                        action=Canvas.DOWN;
                }

                // Increase or decrease time in video
                if (action == Canvas.DOWN)
                    time[0]=time[0] + 10000000;
                else
                    time[0]=time[0] - 10000000;

                // A seek before the start is clamped to 0, and a seek past a known end is dropped
                // instead.
                if (time[0] < 0)
                    time[0]=0;
                else if (time[0] > time[1] && time[1] >= 0)
                    // Ignore seeking past the end of the video
                    time[0]=-1;

                // Only change the position if the seek position is valid
                if (time[0] != -1) {
                    // Reset subtitle position when changing media time
                    setSubtitleIndex(-1);

                    // Change seek position
                    player.setMediaTime(time[0]);
                }
            } catch (Exception e) {}

        } // End if UP or DOWN
        else if (action == Canvas.RIGHT) {
            try {
                int currentLevel=volume.getLevel();
                // Set new value incremented by 5
                currentLevel=currentLevel + 5;
                // Do not increment past maximum
                if (currentLevel > 100)
                    currentLevel=100;
                volume.setLevel(currentLevel);
            } catch (Exception e) {}
            
            // Show current volume setting
            showOverlay(0);
            
        } // End if RIGHT is pressed
        else if (action == Canvas.LEFT) {
            try {
                int currentLevel=volume.getLevel();
                
                // Set new value decremented by 5
                currentLevel=currentLevel - 5;
                
                // Do not decrement past minimum
                if (currentLevel < 0)
                    currentLevel=0;
                
                volume.setLevel(currentLevel);
            } catch (Exception e) {}
            
            // Show current volume setting
            showOverlay(0);
            
        } // End if LEFT is pressed
        else if (key == '0') {
            try {
                boolean mute=false;
                
                if (volume.isMuted() == false)
                    // Mute playback
                    mute=true;
                
                volume.setMute(mute);
            } catch (Exception e) {}
            
            // Show volume display
            showOverlay(0);
            
        } // End if key is 0
        else if (key == '2') {
            // Toggle time display mode
            
            int alternate=1;
            // Alternates between mode 1 and mode 2 while the bar is showing. When the bar is
            // hidden, it starts at mode 1.
            if (videoModified) {
                if (restoreDisplay[4] == 1)
                    alternate=alternate + 1;
            }
            showOverlay(alternate);
            
        } // End if key is 2
        else if (key == '9') {
                    // Set new seek position
                    setPlaying(0);
            try {
                // Show seek dialog
                host.activeForm=new Form(host.texts[33]);

                host.activeForm.append(new StringItem(host.texts[35], " " + formatDuration(player.getMediaTime()) + "-" + formatDuration(player.getDuration())));
                 host.activeForm.append(host.texts[36]);

                host.timeFields=new TextField[3];
                int[] time=splitTime(player.getMediaTime());
                for (int i=0; i <= host.timeFields.length - 1; i=i + 1) {
                    // Hours, minutes and seconds fields, each limited to 2 digits.
                    host.timeFields[i]=new TextField("", "", 2, TextField.NUMERIC);
                    try {
                        host.timeFields[i].setString("" + time[i]);
                    } catch (Exception e) {}
                    host.activeForm.append(host.timeFields[i]);
                }

                host.activeForm.addCommand(host.cancelCommand);
                host.activeForm.addCommand(host.backCommand);

                host.showDisplayable(host.activeForm);
            } catch (Exception e) {}
        }
        else if (key == '#') {
            // Show menu
            host.mainMenu.setSelectedIndex(0, true);
            
            // Stop movie playback for user to see menu
            setPlaying(0);
            
            host.showDisplayable(host.mainMenu);
        } // End if key is #
        else if (key == -11) {
            // Try to minimize this Canvas so user can access other applications
            try {
                setPlaying(0);
                // Passing null asks the platform to move the application to the background.
                host.showDisplayable((Displayable) null);
            } catch (Exception e) {}
        } // End if key -11 is pressed
    }
    
    // Draws stored images in the buffer image
    final void drawBackdrop(int index) {
        try {
            if (index != 0)
                g.drawImage(backdropImages[index], 0, 0, anchor);
            else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        } catch (Exception e) {}
    }
    
    // Draws the center icon on a cleared backdrop
    final void drawCenterIcon() {
        // Clear canvas
        drawBackdrop(0);
        
        // Draw image
        g.drawImage(displayImages[1], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        
        refresh();
    }
    
    // Plays or pauses playback
    final void setPlaying(int playback) {
        try {
            if (playback == 1) {
                // Resume playback
                player.start();
                // stopped is updated only after the player call succeeds, and on failure it is set
                // to true.
                stopped=false;
                userPaused=false;
            } else if (playback == 0) {
                // Pause movie playback
                player.stop();
                stopped=true;
            }
        } catch (Exception e) {
            // Treat failure as stopped
            stopped=true;
        }
        
    }
        
    // Draws Subtitles to screen
    private void drawSubtitles(Graphics g) {
        try {
            if (subtitleLines != null) {
                //// Subtitle Placement Properties ////
                
                Image lineImg=null;
                
                // Build list of rotation transforms
                int[] transforms=new int[] {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
                
                int subPlace=0;
                subPlace=subPlace + subtitlePlace;
                if (subPlace % 2 != 0) {
                    subPlace=subPlace - 1;
                }
                subPlace=subPlace / 2; // To fit within 0-3
                
                int y=0;
                // Line height sets the spacing between lines. For rotated places y runs along the
                // screen's horizontal axis and x along its vertical axis.
                int lineHeight=font.getHeight();
                //// Unrotated Subtitle near the bottom ////
                
                if (subPlace == 0)
                    y=getHeight() - (subtitleLines.length * lineHeight) - (lineHeight / 2);
                
                //// Subtitle rotated by 90 degrees ////
                
                else if (subPlace == 1)
                    y=(subtitleLines.length * lineHeight) - (lineHeight / 2);
                
                //// Subtitle rotated by 180 degrees ////
                
                else if (subPlace == 2)
                    y=(subtitleLines.length * lineHeight) - (lineHeight / 2);
                
                //// Subtitle rotated by 270 degrees ////
                
                else if (subPlace == 3)
                    y=getWidth() - (subtitleLines.length * lineHeight) - (lineHeight / 2);

                int x=0;
                for (int i=0; i <= subtitleLines.length - 1; i=i + 1) {
                    try {
                        // The last colour in subtitleColors is the derived one that subtitles are
                        // drawn with.
                        lineImg=ImageUtils.textImage(font, subtitleLines[i], subtitleColors[subtitleColors.length - 1]);

                        if (subPlace != 0) {
                            lineImg=lineImg.createImage(lineImg, 0, 0, lineImg.getWidth(), lineImg.getHeight(), transforms[subPlace]);
                        }

                        // Center horizontally for unrotated and upside-down placement
                        if (subPlace == 0 | subPlace == 2) {
                            x=(getWidth() / 2) - (lineImg.getWidth() / 2);
                        } // Center vertically if rotated by 90 or 270 degrees
                        else {
                            x=(getHeight() / 2) - (lineImg.getHeight() / 2);
                        }

                        // Draw Subtitle on portrait or landscape screen, depending on configuration
                        if (subPlace == 1 | subPlace == 3) {
                            // For 90 and 270 degrees the coordinates are swapped because the text
                            // runs vertically.
                            g.drawImage(lineImg, y, x, anchor);
                        } else {
                            g.drawImage(lineImg, x, y, anchor);
                        }

                        if (subPlace == 0) {
                            y=y + lineHeight;
                        } else if (subPlace == 1) {
                            // Rotated text stacks in the opposite direction so that the lines read
                            // in order once the screen is turned.
                            y=y - lineHeight;
                        } else if (subPlace == 2) {
                            y=y - lineHeight;
                        } else if (subPlace == 3) {
                            y=y + lineHeight;
                        }
                    } catch (Exception e) {}
                } // End iterate through each subtitle
            }
        } catch (Exception e1) {}
    }


}
