/*
 * Plays one media file or RTSP stream on a full-screen canvas and lays a status strip and subtitle
 * lines over the video. play builds a Player, fetches its controls and places the video through
 * applyDisplayMode, while setPlaying, showNotify and hideNotify start and stop it and keep the
 * paused and userPaused flags in step. The status strip and splash are drawn into the off-screen
 * frameImage through bufferGraphics, and paint copies that image and draws the lines given to
 * setLines straight to the screen. keyPressed maps keys to pause, seek, volume, snapshots and
 * forms held on the shared midlet object, and a Timer runs a LightOffTask every five seconds that
 * reads paused.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoCanvas extends Canvas {

    /**
     * Owning midlet; the forms, commands, strings, subtitle settings and timed task that this
     * canvas drives all live on it.
     */
    private start midlet;

    /**
     * Draws into frameImage; status strips, the splash and black clears reach that off-screen
     * image only through it.
     */
    Graphics bufferGraphics;

    /**
     * Off-screen image the size of the canvas; paint copies all of it when mode is not 0, and only
     * its top bar strip while the status strip is shown in mode 0.
     */
    private Image frameImage;
    /**
     * Slot 1 holds the gradient bar made by makeColorBar; its height sets the status strip height,
     * the text position and how far the video is pushed down.
     */
    private Image[] barImages;
    Image overlayImage = null;
    private Calendar calendar;
    /**
     * 0 is playback with video and subtitles; any other value makes paint show frameImage whole,
     * and in mode 1 FIRE returns to the main menu.
     */
    int mode = 0;
    /**
     * Subtitle lines now on screen, drawn in array order; null draws none.
     */
    String[] lines;
    private boolean painted = false;
    private Random random;
    /**
     * colors[0] is the value shown as hex in the colour form, and colors[1] is the one passed to
     * the subtitle text images.
     */
    int[] colors = {0xFFFFFF, SubtitlePlayer.toRgb(0xFFFFFF)};
    /**
     * Y at which status text is drawn so it sits centred in the bar; it is set once in the
     * constructor.
     */
    private int textBaseline = 0;
    /**
     * When true, applyDisplayMode takes the mirrored half of its transform table.
     */
    boolean flipped = false;
    private LightOffTask lightTask;
    private Timer timer;
    Player player;
    VideoControl videoControl;
    VolumeControl volumeControl;
    private MetaDataControl metaData;
    private FramePositioningControl framePositioning;
    /**
     * The video's display x, y, width and height saved when the status strip first appears, then
     * the kind shown last (0 volume, 1 elapsed time, 2 remaining time).
     */
    int[] osdState = {0, 0, 0, 0, 0};
    /**
     * True from the first showStatus until release; while true, paint copies the bar strip and the
     * video keeps its shifted position.
     */
    boolean infoShown = false;
    String mediaUrl = "";
    /**
     * Even values keep the source size centred and odd ones stretch; value / 2 picks the rotation.
     * The default 3 is stretched and turned a quarter.
     */
    int displayMode = 3;
    Image[] icons;
    /**
     * True when playback is stopped or a start failed; it is read by LightOffTask and picks the
     * red or yellow colour of the time text.
     */
    boolean paused = true;
    /** Set by a pause with FIRE and cleared by any start or release, so showNotify keeps that pause. */
    boolean userPaused = false;
    private Font font;

    /**
     * Sets up the off-screen image, font, icons and bar, then starts the timer; makeColorBar needs
     * random and barImages to exist first, and textBaseline needs the bar's height.
     */
    public VideoCanvas(start midlet) {
        this.midlet = midlet;
        try {
            // Full-screen mode may be unsupported; frameImage below then takes whatever size
            // getWidth and getHeight report.
            setFullScreenMode(true);
        } catch (Exception ex) {
        }
        this.frameImage = Image.createImage(this.getWidth(), this.getHeight());
        this.bufferGraphics = this.frameImage.getGraphics();
        this.calendar = Calendar.getInstance();
        this.setFontSize(8);
        this.icons = new Image[15];

        // Icon resources are named /a to /p, skipping /m
        for (int index = 0; index <= this.icons.length - 1; ++index) {
            try {
                this.icons[index] = Image.createImage("/" + (char) ('a' + index + (index > 11 ? 1 : 0)));
            } catch (Exception ex) {
                // A missing resource becomes a 1x1 image so later drawImage calls never receive
                // null.
                this.icons[index] = Image.createImage(1, 1);
            }
        }

        this.barImages = new Image[2];
        this.random = new Random();
        int fontHeight = this.bufferGraphics.getFont().getHeight();
        this.textBaseline = fontHeight / 2;
        this.makeColorBar(fontHeight + 7);
        // The bar is the font height plus 7. With a 14-pixel font the bar is 21, and textBaseline
        // = 21 / 2 - 14 / 2 + 1 = 4.
        this.textBaseline = this.barImages[1].getHeight() / 2 - this.textBaseline;
        ++this.textBaseline;
        // Starts with no subtitle lines and forces a first paint through refresh.
        this.setLines(null);
        int delay = 5000;
        int period = 5000;
        // Both fields are still null here, so each cancel throws and is caught.
        cancelTasks();
        this.timer = new Timer();
        this.lightTask = new LightOffTask(this);
        // First run after 5000 ms, then every 5000 ms.
        this.timer.schedule(this.lightTask, delay, period);
    }

    /**
     * Replaces barImages[1] with a gradient from a random colour whose red, green and blue parts
     * are each taken modulo 127; a negative height keeps the current bar's height, so that case
     * needs a bar to exist already.
     */
    private void makeColorBar(int height) {
        int color = (Math.abs(this.random.nextInt()) % 127 << 16) + (Math.abs(this.random.nextInt()) % 127 << 8) + Math.abs(this.random.nextInt()) % 127;
        int barHeight = height;
        if (barHeight < 0) {
            barHeight = this.barImages[1].getHeight();
        }

        this.barImages[1] = SubtitlePlayer.createGradientImage(color, 0, this.getWidth(), barHeight);
    }

    /**
     * Keeps the face and style of the buffer's font and changes only the size; a size that
     * Font.getFont rejects leaves the buffer's font unchanged as the subtitle font.
     */
    final void setFontSize(int size) {
        try {
            this.font = Font.getFont(this.bufferGraphics.getFont().getFace(), this.bufferGraphics.getFont().getStyle(), size);
        } catch (Exception ex) {
            this.font = this.bufferGraphics.getFont();
        }

    }

    /**
     * Returns the MIDP size constant of the subtitle font (0 medium, 8 small, 16 large), or 8 if
     * no font is set.
     */
    final int getFontSize() {
        try {
            return this.font.getSize();
        } catch (Exception ex) {
            return 8;
        }
    }

    /**
     * Shows the video again and resumes it, unless the user paused it with FIRE. setPlaying(1)
     * clears paused on success.
     */
    protected final void showNotify() {
        // Clearing painted makes the next paint draw instead of taking its skip branch.
        this.painted = false;
        if (this.paused) {
            try {
                // videoControl is null before any play and after release; that exception is
                // swallowed.
                this.videoControl.setVisible(true);
            } catch (Exception ex) {
            }

            if (!this.userPaused) this.setPlaying(1);
        }

    }

    /**
     * Stops the video if it was playing, and hides it in either case.
     */
    protected final void hideNotify() {
        // setPlaying(0) leaves userPaused as it was, so a pause made with FIRE outlasts the hide.
        if (!this.paused) {
            this.setPlaying(0);
        }

        try {
            this.videoControl.setVisible(false);
        } catch (Exception ex) {
        }

    }

    /**
     * Clears painted so the next paint draws, and serviceRepaints makes that paint run before
     * returning; the last repaint queues one more pass, which paint treats as its skip-then-redraw
     * case.
     */
    final synchronized void refresh() {
        this.painted = false;
        this.repaint();
        this.serviceRepaints();
        this.repaint();
    }

    /**
     * Draws the status strip of the given kind into frameImage: 0 is the volume bar, 1 the elapsed
     * and total time with the clock, and 2 the remaining time with the expected end. The midlet's
     * pending task is cancelled first.
     */
    private void showStatus(int kind) {
        this.midlet.cancelTask();
        if (!this.infoShown) {
            try {
                // Only on the first show are the video's rectangle and the kind saved; if
                // videoControl fails, the old values stay.
                this.osdState = new int[]{this.videoControl.getDisplayX(), this.videoControl.getDisplayY(), this.videoControl.getDisplayWidth(), this.videoControl.getDisplayHeight(), kind};
            } catch (Exception ex) {
            }

            int shift = 25;

            try {
                shift = this.barImages[1].getHeight();
            } catch (Exception ex) {
            }

            // Moves the video down so its top is at least the bar height. With a 21-pixel bar, y 5
            // moves by 16 to 21, y 0 or less moves by 21, and y 30 stays.
            if (this.osdState[1] >= shift) {
                shift = 0;
            } else if (this.osdState[1] > 0) {
                shift -= this.osdState[1];
            }

            try {
                this.videoControl.setDisplayLocation(this.videoControl.getDisplayX(), this.videoControl.getDisplayY() + shift);
                // Sets the same size again after the move; the size itself does not change.
                this.videoControl.setDisplaySize(this.videoControl.getDisplayWidth(), this.videoControl.getDisplayHeight());
            } catch (Exception ex) {
            }
        } else {
            try {
                this.osdState[4] = kind;
            } catch (Exception ex) {
            }
        }

        this.infoShown = true;
        // Redraws the bar background over the old status before the new content.
        this.drawOverlay(1);
        if (kind == 0) {
            // The bar width is the canvas width less 32. On a 240-wide canvas that is 208 pixels;
            // level 50 fills 104, and its green is 70 + 50 * 106 / 100 = 123, so the colour is
            // 0x007B00.
            int barWidth = this.getWidth() - 12;
            int level = -1;
            int barHeight = this.barImages[1].getHeight() / 2;
            int barY = this.barImages[1].getHeight() / 2 - barHeight / 2;
            boolean muted = false;

            try {
                level = this.volumeControl.getLevel();
                muted = this.volumeControl.isMuted();
            } catch (Exception ex) {
            }

            // A missing volume control leaves level at -1, which is drawn as full.
            if (level == -1) {
                level = 100;
            }

            barWidth = barWidth - 20;
            int green;
            if (!muted) {
                green = 70 + level * 106 / 100;
                this.bufferGraphics.setColor(green << 8);
            } else {
                this.bufferGraphics.setColor(0xFF0000);
            }

            int filledWidth = barWidth * level / 100;
            // Icon 8 goes at the left, then the filled part and its outline, then the full-length
            // outline from x 27.
            this.bufferGraphics.drawImage(this.icons[8], 3, this.barImages[1].getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            this.bufferGraphics.fillRoundRect(27, barY, filledWidth, barHeight, 3, 3);
            this.bufferGraphics.setColor(0xFFFFFF);
            this.bufferGraphics.drawRoundRect(27, barY, filledWidth, barHeight, 3, 3);
            this.bufferGraphics.drawRoundRect(27, barY, barWidth, barHeight, 3, 3);
        } else if (kind == 1 || kind == 2) {
            this.bufferGraphics.drawImage(this.icons[9], 5, this.barImages[1].getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            String timeText = "";

            try {
                if (kind == 1) {
                    // formatTime gives HH:MM:SS, and the first five chars keep HH:MM; 754 s played
                    // is 00:12:34, shown as 00:12.
                    timeText = this.formatTime(this.player.getMediaTime()).substring(0, 5) + "-" + this.formatTime(this.player.getDuration()).substring(0, 5);
                } else {
                    timeText = this.formatTime(this.player.getDuration() - this.player.getMediaTime()).substring(0, 5);
                }
            } catch (Exception ex) {
            }

            if (this.paused) {
                this.bufferGraphics.setColor(0xFF0000);
            } else {
                this.bufferGraphics.setColor(0xFFFF00);
            }

            this.bufferGraphics.drawString(timeText, 27, this.textBaseline, Graphics.TOP | Graphics.LEFT);
            String clockText;
            if (kind == 1) {
                this.bufferGraphics.setColor(0xFFFFFF);
                clockText = this.formatNow(0);
            } else {
                this.bufferGraphics.setColor(0x0000FF);

                try {
                    // Media times are microseconds, so dividing by 1000 gives milliseconds for
                    // Date; the expected end is now plus that plus another 30000 ms.
                    long remaining = this.player.getDuration() - this.player.getMediaTime();
                    remaining /= 1000L;
                    Date endDate = new Date();
                    endDate.setTime(endDate.getTime() + remaining + 30000L);
                    clockText = "->" + this.formatDate(endDate, 0);
                } catch (Exception ex) {
                    this.bufferGraphics.setColor(0xFFFFFF);
                    clockText = this.formatNow(0);
                }
            }

            // Right-aligned 5 pixels from the edge and measured with the buffer's font, not the
            // subtitle font.
            this.bufferGraphics.drawString(clockText, this.getWidth() - 5 - this.bufferGraphics.getFont().stringWidth(clockText), this.textBaseline, Graphics.TOP | Graphics.LEFT);
        }

        this.refresh();
        // After the strip is shown, a new 3000 ms task with nextState 11 is scheduled on the
        // midlet.
        this.midlet.nextState = 11;
        this.midlet.scheduleTask(3000);
    }

    /**
     * Gives the current time as HH:MM; the style argument is not passed on.
     */
    private String formatNow(int style) {
        return this.formatDate(new Date(), 0);
    }

    /**
     * Formats as HH:MM; style 1 first adds day.month.year unpadded, with 1 added to the month
     * because Calendar.MONTH counts from 0. Hour 9, minute 5 gives 09:05. The shared calendar
     * field is overwritten on each call.
     */
    final String formatDate(Date date, int style) {
        String text = "";
        this.calendar.setTime(date);
        if (style == 1) {
            text = text + this.calendar.get(Calendar.DAY_OF_MONTH) + "." + (this.calendar.get(Calendar.MONTH) + 1) + "." + this.calendar.get(Calendar.YEAR) + " ";
        }

        text = text + pad2(this.calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad2(this.calendar.get(Calendar.MINUTE));
        return text;
    }

    /**
     * Closes and drops the player and all controls and resets the playback state; paused ends
     * false, so after play succeeds the flags already read as playing.
     */
    final void release() {
        try {
            this.player.close();
        } catch (Exception ex) {
        }

        this.player = null;
        this.videoControl = null;
        this.volumeControl = null;
        this.metaData = null;
        this.framePositioning = null;
        this.paused = false;
        this.userPaused = false;
        this.infoShown = false;
        this.lines = null;
        this.resetSubtitleIndex();
    }

    /**
     * Marks no subtitle as current (-1); a missing subtitle player is ignored.
     */
    void resetSubtitleIndex() {
        try {
            this.midlet.subtitlePlayer.currentIndex = -1;
        } catch (Exception ex) {
        }

    }

    final String play(String url, long startTime) {
        // step counts progress so the error text shows where it stopped: a createPlayer failure
        // reports 0, a failing setMediaTime 9, and a failing start() 12.
        int step = 0;
        this.release();
        // An empty url still closes any current player before returning.
        if (url.equals("")) {
            return "";
        } else {
            this.mediaUrl = url;
            try {
                if (!url.startsWith("rtsp://")) {
                    this.player = Manager.createPlayer("file:///" + url);
                    ++step;

                    try {
                        this.player.realize();
                        this.player.prefetch();
                    } catch (Exception ex) {
                        // A failed open is retried once with the path lowercased; a second failure
                        // goes to the outer catch.
                        this.release();
                        this.player = Manager.createPlayer("file:///" + url.toLowerCase());
                        this.player.realize();
                        this.player.prefetch();
                    }
                } else {
                    this.player = Manager.createPlayer(url);
                    ++step;
                    this.player.realize();
                }

                ++step;
                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                ++step;

                try {
                    ++step;
                    this.videoControl = (VideoControl) this.player.getControl("VideoControl");
                } catch (Exception ex) {
                    // Only an exception from getControl gives this message; a null control instead
                    // fails inside applyDisplayMode.
                    return this.midlet.strings[34];
                }

                try {
                    ++step;
                    this.metaData = (MetaDataControl) this.player.getControl("MetaDataControl");
                } catch (Exception ex) {
                }

                try {
                    ++step;
                    this.framePositioning = (FramePositioningControl) this.player.getControl("FramePositioningControl");
                } catch (Exception ex) {
                }

                // A failure here comes back as text rather than as an exception, so it is returned
                // without a step count.
                String error = this.applyDisplayMode(this.displayMode);
                ++step;
                if (!error.equals("")) {
                    return error;
                }

                ++step;
                ++step;
                // With a start time of zero or less, playback begins at the player's current
                // position.
                if (startTime > 0L) {
                    this.player.setMediaTime(startTime);
                }

                ++step;
                // Clears frameImage to black before the first paint.
                this.drawOverlay(0);
                ++step;
                this.refresh();
                ++step;
                this.player.start();
                ++step;
                return "";
            } catch (Exception ex) {
                return "" + ex + "\n(err: " + step + ")";
            }
        }
    }

    /**
     * Sets up direct video on this canvas with the rotation or mirror chosen from modeValue and
     * flipped, then either stretches it over the canvas or centres it at source size. It returns
     * "" or the exception text.
     */
    private String applyDisplayMode(int modeValue) {
        try {
            int orientation = modeValue;
            boolean stretch = false;
            // Odd modes stretch the video to the whole screen
            if (modeValue % 2 != 0) {
                stretch = true;
                --orientation;
            }

            // For modeValue 3 the video is stretched with orientation 1, TRANS_ROT90, which is 5
            // in Sprite, so initDisplayMode gets USE_DIRECT_VIDEO | 5 << 4 = 81.
            orientation /= 2;
            int[] transforms = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
            if (this.flipped) {
                orientation += 4;
            }

            // An index past the table (modeValue 16 or more, or 8 or more with flipped) falls back
            // to no transform.
            if (orientation > transforms.length - 1) {
                orientation = 0;
            }

            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO | transforms[orientation] << 4, this);
            this.videoControl.setDisplayFullScreen(false);
            if (stretch) {
                this.videoControl.setDisplaySize(this.getWidth(), this.getHeight());
                this.videoControl.setDisplayLocation(0, 0);
            } else {
                int x;
                int y;
                // Odd indexes are quarter turns, so width and height swap. A 176x144 source on a
                // 240x320 canvas at index 1 is sized 144x176 and placed at x 48, y 72.
                if (orientation % 2 != 0) {
                    x = this.getWidth() / 2 - this.videoControl.getSourceHeight() / 2;
                    y = this.getHeight() / 2 - this.videoControl.getSourceWidth() / 2;
                    this.videoControl.setDisplaySize(this.videoControl.getSourceHeight(), this.videoControl.getSourceWidth());
                } else {
                    x = this.getWidth() / 2 - this.videoControl.getSourceWidth() / 2;
                    y = this.getHeight() / 2 - this.videoControl.getSourceHeight() / 2;
                    this.videoControl.setDisplaySize(this.videoControl.getSourceWidth(), this.videoControl.getSourceHeight());
                }

                this.videoControl.setDisplayLocation(x, y);
            }

            this.videoControl.setVisible(true);
            return "";
        } catch (Exception ex) {
            return "" + ex;
        }
    }

    /**
     * Each cancel has its own try, so a failing or null first one still lets the second run; both
     * fields end null.
     */
    private void cancelTasks() {
        try {
            this.lightTask.cancel();
        } catch (Exception ex) {
        }

        try {
            this.timer.cancel();
        } catch (Exception ex) {
        }

        this.lightTask = null;
        this.timer = null;
    }

    /**
     * Stores the array as given and redraws at once.
     */
    final void setLines(String[] lines) {
        this.lines = lines;
        this.refresh();
    }

    /**
     * In mode 0 it draws only while painted is false: the bar strip from frameImage if shown, then
     * the subtitles over the video. Otherwise it clears painted and asks for another paint, so a
     * paint that comes after a draw costs one extra pass. Other modes copy the whole frameImage.
     */
    protected final void paint(Graphics graphics) {
        if (this.mode == 0) {
            if (!this.painted) {
                try {
                    if (this.infoShown) {
                        // The clip limits the copy to the top strip of bar height, so the video
                        // area below is not painted over.
                        graphics.setClip(0, 0, this.getWidth(), this.barImages[1].getHeight());
                        graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    }
                } catch (Exception ex) {
                }

                try {
                    if (this.lines != null) {
                        // Rotation comes from displayMode with the stretch bit dropped; flipped is
                        // not applied to subtitles.
                        int orientation = this.displayMode;
                        if (orientation % 2 != 0) {
                            --orientation;
                        }

                        orientation /= 2;
                        // Without a video control no subtitles are drawn
                        this.videoControl.getDisplayX();
                        this.videoControl.getDisplayY();
                        this.videoControl.getDisplayWidth();
                        this.videoControl.getDisplayHeight();
                        int[] rotations = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
                        int position = 0;
                        int lineHeight = this.font.getHeight();
                        // Sets the first line's position. For index 0 it is y from the bottom: on
                        // a 320-high canvas with 2 lines of 16 pixels, 320 - 32 - 8 = 280, then
                        // 296. Indexes 1 and 2 start at lines * height - height / 2 and step back,
                        // and index 3 starts from the right edge and steps forward.
                        if (orientation == 0) {
                            position = this.getHeight() - this.lines.length * lineHeight - lineHeight / 2;
                        } else if (orientation == 1) {
                            position = this.lines.length * lineHeight - lineHeight / 2;
                        } else if (orientation == 2) {
                            position = this.lines.length * lineHeight - lineHeight / 2;
                        } else if (orientation == 3) {
                            position = this.getWidth() - this.lines.length * lineHeight - lineHeight / 2;
                        }

                        for (int lineIndex = 0; lineIndex <= this.lines.length - 1; ++lineIndex) {
                            try {
                                // Each line is rendered to a new image on every paint, then
                                // rotated with the matching Sprite transform.
                                Image image = SubtitlePlayer.createTextImage(this.font, this.lines[lineIndex], this.colors[1], this.midlet.transparentBackground, this.midlet.backgroundColor);
                                if (orientation != 0) {
                                    image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), rotations[orientation]);
                                }

                                int offset;
                                // Centres the line across the text direction: vertically for
                                // quarter turns, horizontally otherwise.
                                if (orientation != 0 && orientation != 2) {
                                    offset = this.getHeight() / 2 - image.getHeight() / 2;
                                } else {
                                    offset = this.getWidth() / 2 - image.getWidth() / 2;
                                }

                                if (orientation != 1 && orientation != 3) {
                                    graphics.drawImage(image, offset, position, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    graphics.drawImage(image, position, offset, Graphics.TOP | Graphics.LEFT);
                                }

                                // A line that throws also skips this step, so the next line takes
                                // its place.
                                position += (orientation == 0 || orientation == 3) ? lineHeight : -lineHeight;
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                graphics.setClip(0, 0, 0, 0);
                this.painted = true;
            } else {
                this.painted = false;
                this.repaint();
            }
        } else {
            graphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Saves settings, destroys the midlet while ignoring any error, and always calls
     * notifyDestroyed.
     */
    public final void exit() {
        this.midlet.syncSettings(false);
        try {
            this.midlet.destroyApp(true);
        } catch (Exception ex) {
        }

        this.midlet.notifyDestroyed();
    }

    /**
     * Splits microseconds into whole hours, minutes and seconds, dropping the fraction;
     * 3,723,000,000 gives 1, 2, 3, and hours do not wrap at 24.
     */
    private static int[] splitTime(long time) {
        time /= 1000000L;
        long hours = time / 3600L;
        long rest = time - hours * 3600;
        long minutes = rest / 60L;
        long seconds = rest - minutes * 60;
        return new int[]{(int) hours, (int) minutes, (int) seconds};
    }

    /**
     * 3,723,000,000 microseconds gives 01:02:03; an hour count past 99 gives three digits.
     */
    final String formatTime(long time) {
        int[] parts = splitTime(time);
        return pad2(parts[0]) + ":" + pad2(parts[1]) + ":" + pad2(parts[2]);
    }

    /**
     * Left-pads with zeros to two chars: 7 gives 07, 123 stays 123, and -5 stays -5 because it
     * already has two chars.
     */
    private static String pad2(int value) {
        String text;
        for (text = "" + value; text.length() < 2; text = "0" + text) {
        }

        return text;
    }

    /**
     * Returns the text after the last '/', or the whole string if there is none; null gives "null"
     * through the string concatenation.
     */
    static String baseName(String path) {
        String name = "" + path;

        try {
            for (int index = name.length() - 1; index >= 0; --index) {
                if (name.charAt(index) == '/') {
                    name = name.substring(index + 1);
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return name;
    }

    /**
     * In mode 1 only FIRE is handled.
     */
    protected final void keyPressed(int keyCode) {
        // action stays -99 if getGameAction rejects the code, so no game-action branch matches.
        int action = -99;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception ex) {
        }

        if (this.mode == 0) {
            if (action == Canvas.FIRE) {
                // Resuming clears paused before setPlaying, which sets it back if start fails;
                // pausing sets userPaused so that showNotify will not resume.
                if (this.paused) {
                    this.paused = false;
                    this.setPlaying(1);
                } else {
                    this.paused = true;
                    this.setPlaying(0);
                    this.userPaused = true;
                }
            } else if (keyCode == -44 || keyCode == -43) {
                this.makeColorBar(-1);
            } else if (keyCode == Canvas.KEY_STAR) {
                this.midlet.handleMenuLabel("~1");
            } else if (keyCode != Canvas.KEY_NUM7 && keyCode != -7) {
                if (keyCode == Canvas.KEY_NUM1) {
                    // Stops for the snapshot and always resumes afterwards, even if the user had
                    // paused, which also clears userPaused.
                    this.setPlaying(0);
                    if (!this.midlet.photoDir.equals("") && this.videoControl != null) {
                        FileAccess file = new FileAccess();
                        try {
                            // getSnapshot(null) asks for the default image encoding; the file is
                            // named with the current time in milliseconds and a .jpg ending.
                            byte[] snapshot = this.videoControl.getSnapshot(null);
                            file.openForWrite(this.midlet.photoDir + "_img" + System.currentTimeMillis() + ".jpg");

                            byte[] chunk;
                            int count;
                            // Writes whole 1024-byte chunks, then the rest from the tail. For 2500
                            // bytes that is chunks at 0 and 1024, then 452 bytes from 2048; a
                            // multiple of 1024 ends with an empty write.
                            for (count = 0; count <= snapshot.length / 1024 - 1; ++count) {
                                chunk = new byte[1024];
                                System.arraycopy(snapshot, count * chunk.length, chunk, 0, chunk.length);
                                file.output.write(chunk);
                                file.output.flush();
                            }

                            count = snapshot.length % 1024;
                            chunk = new byte[count];
                            System.arraycopy(snapshot, snapshot.length - chunk.length, chunk, 0, chunk.length);
                            file.output.write(chunk);
                            file.output.flush();
                        } catch (Exception ex) {
                        }
                        // Closes the file whether or not the write succeeded.
                        file.close();
                    }

                    this.setPlaying(1);
                } else if (keyCode == Canvas.KEY_NUM8) {
                    // Builds a new info form each time; each row has its own try, so a missing
                    // control drops only that row.
                    this.setPlaying(0);
                    this.midlet.settingsForm = new Form(null);
                    this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[27], null));
                    this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[30], " " + baseName(this.mediaUrl)));

                    try {
                        this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[19], " " + this.videoControl.getSourceWidth() + "x" + this.videoControl.getSourceHeight()));
                    } catch (Exception ex) {
                    }

                    try {
                        this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[31], " " + this.player.getContentType()));
                    } catch (Exception ex) {
                    }

                    try {
                        this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[32], " " + this.formatTime(this.player.getMediaTime()) + " / " + this.formatTime(this.player.getDuration())));
                    } catch (Exception ex) {
                    }

                    try {
                        long fileSize;
                        if ((fileSize = FileAccess.fileSize2(this.mediaUrl)) > 1L) {
                            String rate = "";

                            try {
                                // KB per second: 5,242,880 bytes over 100,000,000 microseconds
                                // gives 5120 / 100 = 51. A duration under one second divides by
                                // zero, and the rate is left out.
                                rate = "" + fileSize / 1024L / (this.player.getDuration() / 1000000L);
                            } catch (Exception ex) {
                            }

                            String sizeText = " " + fileSize / 1024L + " " + this.midlet.strings[61];
                            if (!rate.equals("")) {
                                sizeText = sizeText + " (" + rate + " " + this.midlet.strings[62] + ")";
                            }

                            this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[60], sizeText));
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[28], " " + this.volumeControl.getLevel() + "%"));
                    } catch (Exception ex) {
                    }

                    try {
                        String[] keys = this.metaData.getKeys();

                        for (int keyIndex = 0; keyIndex <= keys.length - 1; ++keyIndex) {
                            this.midlet.settingsForm.append(start.makeStringItem(keys[keyIndex], " " + this.metaData.getKeyValue(keys[keyIndex])));
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        // Shows the frame number at the one-second mark.
                        this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[29], " " + this.framePositioning.mapTimeToFrame(1000000L)));
                    } catch (Exception ex) {
                    }

                    this.midlet.settingsForm.addCommand(this.midlet.backCommand);
                    this.midlet.show(this.midlet.settingsForm);
                } else if (keyCode == Canvas.KEY_NUM3) {
                    this.midlet.showSubtitlesChoice.setSelectedIndex(0, this.midlet.subtitlePlayer.running);
                    this.midlet.colorField.setString(Integer.toHexString(this.colors[0]).toUpperCase());
                    // Font sizes 0, 8 and 16 map to choices 0, 1 and 2.
                    this.midlet.fontSizeChoice.setSelectedIndex(this.getFontSize() / 8, true);
                    this.midlet.backgroundField.setString(Integer.toHexString(this.midlet.backgroundColor).toUpperCase());
                    this.midlet.transparentChoice.setSelectedIndex(0, this.midlet.transparentBackground);
                    this.midlet.show(this.midlet.colorForm);
                } else if ((action == Canvas.DOWN || action == Canvas.UP) && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8) {
                    try {
                        long[] times = new long[]{this.player.getMediaTime(), this.player.getDuration()};
                        int modeIndex = this.displayMode;
                        if (modeIndex % 2 != 0) {
                            --modeIndex;
                        }

                        // Rotated by half a turn or more: seek directions swap
                        if (modeIndex / 2 > 1) {
                            action = action == Canvas.DOWN ? Canvas.UP : Canvas.DOWN;
                        }

                        // From 5 s, UP gives -5 s, which is then clamped to 0; with a negative
                        // (unknown) duration, no forward seek is blocked.
                        times[0] += action == Canvas.DOWN ? 10000000 : -10000000;
                        // Seeks before the start clamp to 0. Seeks past a known end are marked -1
                        // and skipped.
                        if (times[0] < 0L) {
                            times[0] = 0L;
                        } else if (times[0] > times[1] && times[1] >= 0L) {
                            times[0] = -1L;
                        }

                        if (times[0] != -1L) {
                            this.resetSubtitleIndex();
                            this.player.setMediaTime(times[0]);
                        }
                    } catch (Exception ex) {
                    }
                } else if (action == Canvas.RIGHT) {
                    try {
                        // Steps of 5 are capped at 100, and the volume bar is shown even when the
                        // change fails.
                        int level = this.volumeControl.getLevel();
                        level += 5;
                        if (level > 100) {
                            level = 100;
                        }

                        this.volumeControl.setLevel(level);
                    } catch (Exception ex) {
                    }

                    this.showStatus(0);
                } else if (action == Canvas.LEFT) {
                    try {
                        int level = this.volumeControl.getLevel();
                        level -= 5;
                        if (level < 0) {
                            level = 0;
                        }

                        this.volumeControl.setLevel(level);
                    } catch (Exception ex) {
                    }

                    this.showStatus(0);
                } else if (keyCode == Canvas.KEY_NUM0) {
                    try {
                        // Flips the mute state, then the bar shows it in red or green.
                        boolean mute = false;
                        if (!this.volumeControl.isMuted()) {
                            mute = true;
                        }

                        this.volumeControl.setMute(mute);
                    } catch (Exception ex) {
                    }

                    this.showStatus(0);
                } else if (keyCode != Canvas.KEY_NUM2 && keyCode != -6) {
                    if (keyCode == Canvas.KEY_NUM9) {
                        this.setPlaying(0);

                        try {
                            // Time entry form with the current and total time, then three
                            // two-digit numeric fields filled with hours, minutes and seconds; an
                            // hour count of 100 or more is rejected by setString, and that field
                            // stays empty.
                            this.midlet.settingsForm = new Form(this.midlet.strings[33]);
                            this.midlet.settingsForm.append(start.makeStringItem(this.midlet.strings[35], " " + this.formatTime(this.player.getMediaTime()) + "-" + this.formatTime(this.player.getDuration())));
                            this.midlet.settingsForm.append(this.midlet.strings[36]);
                            this.midlet.timeFields = new TextField[3];
                            int[] parts = splitTime(this.player.getMediaTime());

                            for (int fieldIndex = 0; fieldIndex <= this.midlet.timeFields.length - 1; ++fieldIndex) {
                                this.midlet.timeFields[fieldIndex] = new TextField("", "", 2, TextField.NUMERIC);

                                try {
                                    this.midlet.timeFields[fieldIndex].setString("" + parts[fieldIndex]);
                                } catch (Exception ex) {
                                }

                                this.midlet.settingsForm.append(this.midlet.timeFields[fieldIndex]);
                            }

                            this.midlet.settingsForm.addCommand(this.midlet.backCommand);
                            this.midlet.settingsForm.addCommand(this.midlet.okCommand);
                            this.midlet.show(this.midlet.settingsForm);
                        } catch (Exception ex) {
                        }
                    } else if (keyCode == Canvas.KEY_POUND) {
                        // The main menu opens with item 0 selected and playback stopped.
                        this.midlet.mainMenu.setSelectedIndex(0, true);
                        this.setPlaying(0);
                        this.midlet.show(this.midlet.mainMenu);
                    } else if (keyCode == -11) {
                        try {
                            this.setPlaying(0);
                            this.midlet.show(null);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    // The first press shows kind 1; pressing again while kind 1 is up gives kind
                    // 2, and from kind 2 it goes back to 1.
                    int kind = 1;
                    if (this.infoShown && this.osdState[4] == 1) {
                        ++kind;
                    }

                    this.showStatus(kind);
                }
            } else {
                // Returns to the file list if set, otherwise to the bookmark list. If that fails,
                // this canvas is shown again.
                this.setPlaying(0);

                try {
                    if (this.midlet.fileList != null) {
                        this.midlet.show(this.midlet.fileList);
                    } else if (this.midlet.bookmarkList != null) {
                        this.midlet.show(this.midlet.bookmarkList);
                    }
                } catch (Exception ex) {
                    this.midlet.show(this);
                }
            }
        } else {
            if (this.mode == 1) {
                if (action == Canvas.FIRE) {
                    this.overlayImage = null;
                    this.mode = 0;
                    this.midlet.show(this.midlet.mainMenu);
                    return;
                }

            }

        }
    }

    /**
     * Index 0 clears frameImage to black, and other indexes draw that bar image at the top; a
     * missing image is ignored.
     */
    final void drawOverlay(int index) {
        try {
            if (index != 0) {
                this.bufferGraphics.drawImage(this.barImages[index], 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Draws a black frame with icon 1 centred. In mode 0, paint copies only the bar strip of
     * frameImage, so the full splash reaches the screen only in the other modes.
     */
    final void showSplash() {
        this.drawOverlay(0);
        this.bufferGraphics.drawImage(this.icons[1], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.refresh();
    }

    /**
     * 1 starts playback and clears both pause flags; 0 recolours the bar, stops and sets paused,
     * leaving userPaused alone. Any failure, such as having no player, sets paused, and other
     * values do nothing.
     */
    final void setPlaying(int state) {
        try {
            if (state == 1) {
                this.player.start();
                this.paused = false;
                this.userPaused = false;
            } else if (state == 0) {
                this.makeColorBar(-1);
                this.player.stop();
                this.paused = true;
            }
        } catch (Exception ex) {
            this.paused = true;
        }

    }
}
