/*
 * Plays a local file or an RTSP stream through a media Player on a full-screen canvas, and draws
 * an overlay above the video. All drawing goes into an off-screen frame buffer first. In the
 * normal state, paint copies only the top bar strip of that buffer to the screen, plus any
 * messages. open releases the previous player, builds the new one, collects its controls, applies
 * the layout from layoutIndex and starts playback; it returns an empty string or error text. Key
 * presses seek, change volume, toggle pause, take snapshots or open the midlet's forms, and the
 * paused and userPaused flags decide whether visibility changes resume playback.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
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

public final class MediaScreen extends FullCn{
 start midlet;
 
 Graphics bufferGraphics;
 Image frameBuffer;
 
 /**
  * Only index 1 is filled here, with a random-colored gradient strip as wide as the screen; its
  * height sets the controls area that paint copies.
  */
 Image [] barImages;
 /**
  * Lines drawn over the video by drawMessages; null draws nothing.
  */
 String [] messages;
 /**
  * paint alternates this flag: a pass with it false draws the overlay and sets it, and the next
  * pass clears it and asks for one more repaint.
  */
 boolean painted=false; // painting has occurred
 Random random;
 /**
  * Index 0 is shown as hex in the options form; index 1, passed through ImageTools.normalizeColor,
  * is the color the message text images use.
  */
 int [] colors=new int [] {0xffffff, ImageTools.normalizeColor(0xffffff)}; // message colors
 /**
  * Vertical offset for strings drawn inside the bar, computed in the constructor from the font and
  * bar heights.
  */
 int textBaseline=0;
 /**
  * When set, applyLayout shifts the rotation index by four into the mirrored transforms.
  */
 boolean altLayout=false;
 
 LightTask lightTask;
 Timer timer;

 public MediaScreen(start midlet){
  super();
  this.midlet=midlet;
  
  try{
   // Failure to enter full-screen mode is ignored so the canvas is still built at its default
   // size.
   this.setFullScreenMode(true);
  }catch(Exception e){}
  
  // The buffer is sized after the full-screen switch so it covers the whole canvas.
  this.frameBuffer=Image.createImage( this.getWidth(), this.getHeight());
  this.bufferGraphics=this.frameBuffer.getGraphics();
  
  this.calendar=Calendar.getInstance();

  // Thirteen glyph images load from one-letter resource names, the letter stepping from 'a' by
  // index; a failed load becomes a 1x1 image so later drawImage calls on it still work.
  this.glyphs=new Image[13];
  for(int i=0; i<=this.glyphs.length-1; i++){
   try{
    this.glyphs[i]=Image.createImage("/"+String.valueOf( (char) ('a'+i)));
   }catch(Exception e){
    System.out.println("IMG e"+i);
    this.glyphs[i]=Image.createImage(1, 1);
   }
  }
  
  this.barImages=new Image [2];
  this.random=new Random();
  // Example: a font 16 pixels high gives 8 here and a bar height of 23; after the bar is made,
  // 23/2 - 8 = 3, plus one, puts text 4 pixels below the bar top.
  int barImageHeight=this.bufferGraphics.getFont().getHeight();
  this.textBaseline=barImageHeight/2; // half of the text height
  barImageHeight+=5+2; // margin around the text inside the bar image
  this.createBarImage(barImageHeight);
  
  this.textBaseline=(this.barImages[1].getHeight()/2)-this.textBaseline; // distance from text start to top edge of barImages[1]
   this.textBaseline++;

  // Clears messages and triggers the first repaint; the light timer then fires after 5 s and every
  // 5 s after that.
  this.setMessages(null);
  this.startLightTimer(5000, 5 * 1000);
 }
 
 private void createBarImage(int barImageHeight){
  // Each channel is a random value in 0..126, keeping the bar's base color in the darker half of
  // every channel.
  int color=((Math.abs(this.random.nextInt())%127)<<16)+((Math.abs(this.random.nextInt())%127)<<8)+((Math.abs(this.random.nextInt())%127));
  int barHeight=0+barImageHeight;
  // A negative height reuses the existing bar's height, so barImages[1] must already exist; the
  // constructor passes a positive height first.
  if(barHeight<0) barHeight=this.barImages[1].getHeight(); // negative height keeps the current height
  
  // Replacing barImages[1] changes the color; the buffer only shows it after the next showControls
  // draws layer 1.
  this.barImages[1]=ImageTools.createGradientImage(color, 0, this.getWidth(), barHeight);


 }
 
 
 
 /**
  * Keeps the buffer font's face and style and only swaps the size; if the lookup throws, the
  * buffer's current font is used.
  */
 final void setFontSize(int size){
  try{
   this.font=Font.getFont(this.bufferGraphics.getFont().getFace(), this.bufferGraphics.getFont().getStyle(), size);
  }catch(Exception e){
   this.font=this.bufferGraphics.getFont();
  }
 }
 
 /**
  * Returns 8 while font is still null, since reading its size then throws.
  */
 final int getFontSize(){
  int size=8;
  try{
   size=this.font.getSize();
  }catch(Exception e){}
  
  return size;
 }
 
 /**
  * Playback resumes when the canvas comes back into view only if it was paused, and not by the
  * user; painted is reset so the overlay gets redrawn.
  */
 protected final void showNotify(){
  this.painted=false;
  if(this.paused){
   try{
    this.videoControl.setVisible(true);
   }catch(Exception e){}
   if(!this.userPaused) this.setPlaying(1);
  }
 }
 
 /**
  * Playback is stopped only when it was running, and the video is hidden in either case; a screen
  * that the user paused stays paused and is not resumed on return.
  */
 protected final void hideNotify(){
  if(!this.paused){
   this.setPlaying(0);
  }
  try{
   this.videoControl.setVisible(false);
  }catch(Exception e){}
 }
 
 
 /**
  * The first repaint is serviced at once with painted false, so the overlay is drawn; the second
  * queues a paint that finds painted true, clears it and repaints, drawing the overlay once more.
  */
 final synchronized void refresh(){
  this.painted=false;
  this.repaint();
  this.serviceRepaints();
  this.repaint();
 }
 
 /**
 * save display location, as well as windows size etc, and show controls bar at the top window edge
 @param mode 0=volume controls, 1=duration, 2=time remaining
 */
 private void showControls(int mode){
  // Cancelling first means the task scheduled at the end restarts its 3 s delay on each call.
  this.midlet.cancelTask();
  
  // Only the first call after a release records the video's position, size and mode; later calls
  // only update the mode in slot 4.
  if(!this.locationSaved){
   try{
    this.displayState=new int[] {this.videoControl.getDisplayX(), this.videoControl.getDisplayY(), this.videoControl.getDisplayWidth(), this.videoControl.getDisplayHeight(), mode};
   }catch(Exception e){} //move media player display down by up to 25 pixels to make room for controls
   // Example: video at y=10 moves down 15 to reach 25, at y=30 it stays, and at y=0 or less it
   // moves the full 25.
   int moveControlsBy=25;
   if(this.displayState[1]>=25) moveControlsBy=0;
    else if(this.displayState[1]>0) moveControlsBy=25-this.displayState[1];
   try{
    this.videoControl.setDisplayLocation(this.videoControl.getDisplayX(), this.videoControl.getDisplayY()+moveControlsBy);
    this.videoControl.setDisplaySize(this.videoControl.getDisplayWidth(), this.videoControl.getDisplayHeight());
   }catch(Exception e){}
  }else{
   try{
    this.displayState[4]=mode; // update selected control (time remaining, duration, volume ..)
   }catch(Exception e){}
  }
  
  this.locationSaved=true;
  
  // The bar image is drawn over the top of the buffer first, so each mode's text and shapes land
  // on a fresh background.
  this.drawLayer(1); // image containing time counters etc
  
  if(mode==0){ // volume controls ...
   int barWidth=this.getWidth()-12; // bar outer width
   int level=-1; //volume level
   // The bar is half as tall as the strip and centred vertically; y is its top edge.
   int barHeight=this.barImages[1].getHeight()/2; // bar outer height
   int y=(this.barImages[1].getHeight()/2)-(barHeight/2); // start value of bar fill image
   boolean mute=false;

   try{
    level = volumeControl.getLevel();
    mute = volumeControl.isMuted();
   }catch(Exception e){}

   // -1 remains when reading the volume control throws, and is drawn as a full bar.
   if (level == -1) {
    level = 100;
   }

   // Width is now screen width minus 32, so the bar starting at x=27 ends 5 pixels from the right
   // edge.
   barWidth=barWidth-20;
   int fill;
   if (!mute){
    // Example: level 100 gives green 176, 0x00B000; level 0 gives 70, 0x004600.
    bufferGraphics.setColor((70 + 106 * level / 100)<<8); // green shade from volume level, red when muted
  
   }else{
    bufferGraphics.setColor(0xff0000);
   }

   // Example: a 240-pixel screen gives a 208-pixel bar, so level 50 fills 104 pixels.
   fill=barWidth*level/100; // bar fill width

   bufferGraphics.drawImage(this.glyphs[8], 3, this.barImages[1].getHeight()/2, Graphics.VCENTER | Graphics.LEFT); //add volume icon
   bufferGraphics.fillRoundRect(27, y, fill, barHeight, 3, 3);
   bufferGraphics.setColor(0xffffff);
   bufferGraphics.drawRoundRect(27, y, fill, barHeight, 3,3);
   bufferGraphics.drawRoundRect(27, y, barWidth, barHeight, 3,3);
  }else if(mode==1 | mode==2){
   int x=27;
   
   bufferGraphics.drawImage(this.glyphs[9], 5, this.barImages[1].getHeight()/2, Graphics.VCENTER | Graphics.LEFT); //add time icon
   String nav ="";
   try{
    // formatDuration gives HH:MM:SS and the first five characters keep hours and minutes; if
    // reading the player throws, the string stays empty.
    if(mode==1){
     nav=(this.formatDuration(this.player.getMediaTime())).substring(0, 5)+"-"+(this.formatDuration(this.player.getDuration())).substring(0, 5);
    }else{
     nav=(this.formatDuration(this.player.getDuration()-this.player.getMediaTime())).substring(0, 5);
    }
   }catch(Exception e){}
   // Time text is red while paused and yellow while playing.
   if(this.paused){
   bufferGraphics.setColor(0xff0000);
   }else{
    bufferGraphics.setColor(0xffff00);
   }
   
   bufferGraphics.drawString(nav, x, this.textBaseline, this.anchor);
   
   int endStartTextColor=0xffffff;
   String endStartText="";
   
   // Mode 1 shows the clock at the right; mode 2 shows, in blue, the estimated clock time at which
   // playback ends.
   if(mode==1){
    endStartText=this.currentTime();
    bufferGraphics.setColor(endStartTextColor);
   }else{
    bufferGraphics.setColor(0x0000FF);
    long remainingTime=0;
    
    try{
     // Player times are in microseconds, so dividing by 1000 gives the milliseconds that Date
     // arithmetic needs.
     remainingTime=(this.player.getDuration()-this.player.getMediaTime())/1000; // milliseconds until end
                        
     Date endTime=new Date();
     // Example: at 20:10:00 with 5 minutes left, the end is 20:15:30 and shows as ->20:15; the
     // added 30 s can push it into the next minute.
     endTime.setTime(endTime.getTime()+remainingTime+30*1000); // curtime+remain+30s
     endStartText="->"+this.formatTime(endTime);
    }catch(Exception e){ // duration n/a
     bufferGraphics.setColor(endStartTextColor);
     endStartText=this.currentTime();
    }
   }
   
   // Right-aligned with a 5-pixel margin from the screen edge.
   bufferGraphics.drawString(endStartText, this.getWidth()-5-bufferGraphics.getFont().stringWidth(endStartText), this.textBaseline, this.anchor);
   
  }
  
  this.refresh();

  // Hands action 11 to the midlet's scheduler, to run 3000 ms from now.
  this.midlet.pendingAction=11;
  
  this.midlet.scheduleTask(3000);
 
 }
 
 private String currentTime(){
  return this.formatTime(new Date());
 }
 
 /**
  * Uses the shared calendar and formats as HH:MM in 24-hour form.
  */
 private String formatTime(Date date){
  String msg=null;
  this.calendar.setTime(date);
  msg=pad2(this.calendar.get(java.util.Calendar.HOUR_OF_DAY))+":"+pad2(this.calendar.get(java.util.Calendar.MINUTE));
  return msg;
 }
 
 
 Player player;
 VideoControl videoControl;
 VolumeControl volumeControl;
 MetaDataControl metaDataControl;
 FramePositioningControl framePositioning;
 
 Image [] glyphs;
 /**
  * Holds display x, y, width, height and the selected control mode (0 volume, 1 duration, 2
  * remaining) from before the controls shifted the video.
  */
 int [] displayState={0, 0, 0, 0, 0}; //restore values after move to bring up controls
 /**
  * True once controls have been shown since the last release; paint copies the bar strip only
  * while it is set.
  */
 boolean locationSaved=false;
 
 String mediaUrl="";
 /**
  * Default 3 is odd, so the video is stretched to full screen with rotation index 1, 90 degrees.
  */
 int layoutIndex=3;
 
 boolean paused=true;
 // Set by a pause with FIRE and cleared by any start or release, so showNotify keeps that pause.
 boolean userPaused=false;

 Font font;
 
 /**
  * Anchor for buffer text and images drawn without their own alignment.
  */
 int anchor=Graphics.TOP | Graphics.LEFT;
 
 /**
  * Close errors are ignored and each control reference is dropped even when there was no player;
  * paused becomes false and the subtitle index returns to -1.
  */
 final void release(){
  try{
   this.player.close();
  }catch(Exception e){}
  this.player=null;
  this.videoControl=null;
  this.volumeControl=null;
  this.metaDataControl=null;
  this.framePositioning=null;
  this.paused=false;
  this.userPaused=false;
  
  // Forces the next showControls to record the new video position.
  this.locationSaved=false;
  
  this.messages=null;
  
  this.setSubtitleIndex(-1);
   
 }
 
 private void setSubtitleIndex(int index){
  try{
   // If the slideshow is absent, the exception is swallowed.
   this.midlet.slideshow.index=index;
  }catch(Exception e){}
 }
 
 /**
  * step counts setup progress and is appended to any exception text; a message ending in 1 means
  * the player was created but realizing or prefetching failed, even after the lowercase retry.
  */
 final String open(String streamUrl, long mediaTime){
  int step=0;
  this.release();
  // An empty URL only releases the current player and returns success with nothing opened.
  if(streamUrl.equals("")) return "";
  
  this.mediaUrl=streamUrl;
  
  try{
   if(!streamUrl.startsWith("rtsp://")){
   this.player = Manager.createPlayer("file:///"+streamUrl);
   step++;
   try{
    this.player.realize();
     this.player.prefetch();
   }catch(Exception e){ // trying lowercase only
    this.release();
     this.player = Manager.createPlayer("file:///"+streamUrl.toLowerCase());
     this.player.realize();
     this.player.prefetch();
   }
   }else{
    System.out.println(">"+streamUrl
     );
    this.player = Manager.createPlayer(streamUrl);
    System.out.println(">1");
    step++;
    this.player.realize();
    
    System.out.println(">2");
   } 
   System.out.println(">3");
   step++;
   this.volumeControl=(VolumeControl) this.player.getControl("VolumeControl");
   
   step++;
   try{
   step++;
    this.videoControl = (VideoControl)this.player.getControl("VideoControl");
   }catch(Exception e){
    // A throw while fetching the video control returns message 34 without starting playback.
    return this.midlet.strings[34];
   }
   try{
    step++;
     this.metaDataControl= (MetaDataControl) this.player.getControl("MetaDataControl");
   }catch(Exception e){}
   try{
    step++;
    this.framePositioning=(FramePositioningControl) this.player.getControl("FramePositioningControl");
   }catch(Exception e){}
    
   
   // A non-empty layout message aborts here, with the player realized but not started.
   String layoutErr=this.applyLayout(this.layoutIndex);
   step++;
   if(!layoutErr.equals("")) return layoutErr;
   
   step++;
   step++;
   // Seeks only for a positive resume time, so zero or negative starts from the beginning.
   if(mediaTime>0) this.player.setMediaTime(mediaTime);
   
   step++;
   // Clears the frame buffer to black before the refresh and start.
   this.drawLayer(0);
   step++;
   this.refresh();
   step++;
   this.player.start();
   step++;

  }catch(Exception e){
   return e+""+"\n"+String.valueOf(step);
  }
  
  return "";
 }
 
 /**
  set layout and size of player window
  @param layout odd values stretch the video to full screen, layout/2 selects the rotation
 */
 private String applyLayout(int layout){
  try{
   // Example: layout 3 is odd, so full screen, and i becomes 2/2 = 1, ROT90; with altLayout it
   // becomes 5, MIRROR_ROT90. An index past 7 falls back to no transform.
   int i=0+layout;
   boolean isFullScreen=false;
   if(layout%2!=0){
    isFullScreen=true;
    i--;
   }
   
   i=i/2;
   
   int[] transforms= new int [] {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}; // rotations, then mirrored rotations
   
   if(this.altLayout) i=i+4; // offset index to the mirrored rotations
   if(i>transforms.length-1) i=0;
   
   this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO | (transforms[i]<<4), this); // rotation is passed in the upper bits of the mode
   // Full-screen display is switched off so the explicit size and location below decide the video
   // area.
   this.videoControl.setDisplayFullScreen(false);
   
   if(isFullScreen){
    this.videoControl.setDisplaySize(this.getWidth(), this.getHeight());
    this.videoControl.setDisplayLocation(0, 0);
   }else{
    // Odd indices are the 90 and 270 degree transforms, mirrored or not, so width and height swap.
    boolean rotate=false; // video rotated by 90 or 270 degrees
    if(i%2!=0) rotate=true;
    if(rotate){
     // Centres using the display size from before it is changed, with height and width crossed for
     // the rotated case.
     int x=this.getWidth()/2-this.videoControl.getDisplayHeight()/2;
     int y=this.getHeight()/2-this.videoControl.getDisplayWidth()/2;
     this.videoControl.setDisplaySize(this.videoControl.getSourceHeight(), this.videoControl.getSourceWidth());
     
     this.videoControl.setDisplayLocation(x, y);
    }else{
     int x=this.getWidth()/2-this.videoControl.getDisplayWidth()/2;
     int y=this.getHeight()/2-this.videoControl.getDisplayHeight()/2;
     this.videoControl.setDisplaySize(this.videoControl.getSourceWidth(), this.videoControl.getSourceHeight());
     this.videoControl.setDisplayLocation(x, y);
    }
   }
   this.videoControl.setVisible(true);
   
  }catch(Exception e){
   return e+"";
  }
  
  return "";

 }
 
 /**
  * Any running timer is stopped first so only one light task runs at a time.
  */
 private void startLightTimer(int startDelay, int rate){
  this.stopLightTimer();
  this.timer=new Timer();
  this.lightTask=new LightTask(this);
  this.timer.schedule(this.lightTask, startDelay, rate);
 }
 
 private void stopLightTimer(){
  try{
   this.lightTask.cancel();
  }catch(Exception e){}
  try{
   this.timer.cancel();
  }catch(Exception e){}

  this.timer=null;
  this.lightTask=null;
 }
 
 /**
  * Pass null to clear; the canvas repaints at once.
  */
 final void setMessages(String [] messageArray){
  this.messages=messageArray;
  this.refresh();
 }
 
 private void drawMessages(Graphics g){
  try{
   if(this.messages==null) return;
   Image msgImg=null;
   int [] transforms=new int [] {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270}; // image transforms matching the video rotation
   
   // Same rotation index as applyLayout but without the mirror offset, so the text follows the
   // video's orientation.
   int i=0+this.layoutIndex;
   if(i%2!=0) i--;
   i=i/2;
   int off=0;
   
   int h=this.font.getHeight();
   
   // Example: a 320-pixel-high screen, 2 lines and a 16-pixel font give off 280, and lines stack
   // downward to 296; for 90 and 180 degrees off starts at 24 and moves back by a line each time.
   if(i==0) off=this.getHeight()-(this.messages.length*h)-h/2;
   else if(i==1) off=this.messages.length*h-(h/2);
   else if(i==2) off=this.messages.length*h-(h/2);
   else if(i==3) off=this.getWidth()-this.messages.length*h-(h/2);
   
   for(int j=0; j<=this.messages.length-1; j++){
    try{
     {
      msgImg=ImageTools.createTextImage(this.font, this.messages[j], this.colors[1]);
      // Rotation is applied to the rendered text image, not to the font.
      if(i!=0) msgImg=Image.createImage(msgImg, 0, 0, msgImg.getWidth(), msgImg.getHeight(), transforms[i]);
      int pos=0;
      // pos centres each image across the axis the lines stack along.
      if(i==0 | i==2) pos=this.getWidth()/2-(msgImg.getWidth()/2);
      else pos=this.getHeight()/2-(msgImg.getHeight()/2);
      
      if(i==1 | i==3){
       g.drawImage(msgImg, off, pos, this.anchor);
      }else{
       g.drawImage(msgImg, pos, off, this.anchor);
      }
      
      if(i==0) off=off+h;
      else if(i==1) off=off-h;
      else if(i==2) off=off-h;
      else if(i==3) off=off+h;
     }
    }catch(Exception e){}
    
   }
  }catch(Exception e){}
  
 }
 
 /**
  * In state 0, only the bar strip and messages are drawn, leaving the rest to the video; any other
  * state draws the whole frame buffer.
  */
 protected final void paint(Graphics g){
  if(this.state==0){
   if(!this.painted){
    try{
     if(this.locationSaved) {
      g.setClip(0, 0, this.getWidth(), this.barImages[1].getHeight());
      g.drawImage(this.frameBuffer, 0, 0, this.anchor); // display graphic controls
      g.setClip(0, 0, this.getWidth(), this.getHeight());
     }
    }catch(Exception e){}
    this.drawMessages(g); // messages on top of video display
    
    g.setClip(0, 0, 0, 0); // empty clipping area
    this.painted=true;
   }else{
    this.painted=false;
    this.repaint();
   }
  }else{
   g.drawImage(this.frameBuffer, 0, 0, this.anchor);
  }
 }
 
 /**
  * Saves settings, then destroys the app; notifyDestroyed runs even if destroyApp throws.
  */
 public final void exit(){
    this.midlet.syncSettings(false);
    try{
     this.midlet.destroyApp(true);
    }catch(Exception e){}
    this.midlet.notifyDestroyed();
 }

 
 /**
  * Input is in microseconds; example 3,725,000,000 gives 3725 s, so 1 hour, 2 minutes, 5 seconds.
  */
 private static int [] splitTime(long mcSec){
  long remain = 0 + mcSec;
  long seconds = remain / 1000000;
  int[] times=new int[] {0, 0, 0};

  times[0] = (int)(seconds / 3600); // hours
  remain = seconds - times[0] * 3600;
  times[1] = (int)(remain / 60); // minutes
  remain -= times[1] * 60;
  times[2] = (int)remain;
  
  return times;
 }


 /**
  * Example: the value above formats as 01:02:05; hours beyond 99 keep all their digits.
  */
 private String formatDuration(long mcSec){
  int [] times=MediaScreen.splitTime(mcSec);
  return MediaScreen.pad2(times[0]) + ":" + MediaScreen.pad2(times[1]) + ":" + MediaScreen.pad2(times[2]);
 }


 /**
  * Left-pads with zeros to two characters; longer values come back unchanged.
  */
 private static String pad2(int value){
  String h=""+value;
  while(h.length()<2) h="0"+h;
  return h;
 }
 
 
 
 
 /**
  * Returns the text after the last slash, or the whole string when there is none; null becomes the
  * text "null" through the concatenation.
  */
 private static String fileName(String path){
  path=""+path;
  try{
   for(int i=path.length()-1; i>=0; i--)
    if(path.charAt(i)=='/') return path.substring(i+1);
  }catch(Exception e){}
  return path;
 }
 
 Calendar calendar;

 /**
  * 0 is normal playback with overlay; in state 1, only FIRE is handled, clearing glyph 12 and
  * returning to the main menu.
  */
 int state=0;
 protected final void keyPressed(int key){
  int keyCode=key;
  // -99 stays when getGameAction throws, so no game action matches.
  int act=-99;
  try{
   act=this.getGameAction(key);
  }catch(Exception e){}
  
  if(this.state==0){
   // FIRE toggles pause; only a pause from here sets userPaused, which keeps showNotify from
   // resuming.
   if(act==Canvas.FIRE){
    if(this.paused){
     this.paused=false;
     this.setPlaying(1);
     return;
    }else{
     this.paused=true;
     this.setPlaying(0);
     this.userPaused=true;

     return;
    }
   }else if(keyCode==-44 | keyCode==-43){
    this.createBarImage(-1);
    return;
   }
   if(key=='*'){
    this.midlet.handleMenuItem("~1");
   }else if(key=='7' | key==-7){
    this.setPlaying(0);
    try{
     if(this.midlet.fileList!=null) this.midlet.show(this.midlet.fileList);
    }catch(Exception e){this.midlet.show(this);}
   }else if(keyCode=='1'){
    this.setPlaying(0);

    // Snapshot only when a photo directory is set and video exists; playback resumes afterwards
    // whether or not the write worked.
    if(!this.midlet.photoDir.equals("") & this.videoControl!=null){
     FileAccess fa=new FileAccess();
     try{
      byte [] bytes=this.videoControl.getSnapshot(null);
      fa.openReadWrite(this.midlet.photoDir+"_img"+System.currentTimeMillis()+".jpg");
      byte [] chunk;
      // Example: a 2500-byte snapshot writes two full 1024-byte chunks and then the last 452
      // bytes.
      for(int i=0; i<=bytes.length/1024-1; i++){
       chunk=new byte[1024];
       System.arraycopy(bytes, i*chunk.length, chunk, 0, chunk.length);
       fa.output.write(chunk);
       fa.output.flush();
      }
      chunk=new byte[ bytes.length%1024];
      System.arraycopy(bytes, bytes.length-chunk.length, chunk, 0, chunk.length);
      fa.output.write(chunk);
      fa.output.flush();
      
     }catch(Exception e){}
     // close runs even when taking or writing the snapshot failed.
     fa.close();
    }
    this.setPlaying(1);
   }else if(key=='8'){
    this.setPlaying(0);
     
    // Each optional detail sits in its own try, so a failing control skips that row but the form
    // still shows.
    this.midlet.infoForm=new Form(null);
    this.midlet.infoForm.append(start.createItem(this.midlet.strings[27], null));
    this.midlet.infoForm.append(start.createItem(this.midlet.strings[30], " "+MediaScreen.fileName(this.mediaUrl)));
    
    try{
     this.midlet.infoForm.append(start.createItem(this.midlet.strings[19], " "+this.videoControl.getSourceWidth()+"x"+this.videoControl.getSourceHeight()));
    }catch(Exception e){}
    
    try{
     this.midlet.infoForm.append(start.createItem(this.midlet.strings[31], " "+this.player.getContentType()));
    }catch(Exception e){}
    
    try{
     this.midlet.infoForm.append(start.createItem(this.midlet.strings[32], " "+this.formatDuration(this.player.getMediaTime())+" / "+this.formatDuration(this.player.getDuration())));
    }catch(Exception e){}

    try{
     long fileLength = FileAccess.fileSize2(this.mediaUrl)   ;
     if(fileLength>1){
      String cps="";
      // Example: a 2048 KB file lasting 64 s gives 32 KB per second; a duration under one second
      // divides by zero, leaving cps empty so only the size is shown.
      try{ cps=""+fileLength/1024/(this.player.getDuration()/1000000) ; }catch(Exception e){}
       String filesize=" "+(fileLength/1024)+" "+this.midlet.strings[61];
       if(!cps.equals("")) filesize+=" ("+cps+" "+this.midlet.strings[62]+")";
       this.midlet.infoForm.append(start.createItem(this.midlet.strings[60], filesize));
     }
    }catch(Exception e){}

    try{
     this.midlet.infoForm.append(start.createItem(this.midlet.strings[28], " "+this.volumeControl.getLevel()+"%"));
    }catch(Exception e){}

    try{
     String [] keys=this.metaDataControl.getKeys();
     for(int i=0; i<=keys.length-1; i++)
      this.midlet.infoForm.append(start.createItem(keys[i],  " "+this.metaDataControl.getKeyValue(keys[i])));
    }catch(Exception e){}
    
    try{
     // Frame number at the one-second mark, from the frame positioning control.
     this.midlet.infoForm.append(start.createItem(this.midlet.strings[29], " "+this.framePositioning.mapTimeToFrame(1*1000*1000l)));
    }catch(Exception e){}

    this.midlet.infoForm.addCommand(this.midlet.cancelCommand);

    this.midlet.show(this.midlet.infoForm);
   }else if(keyCode=='3'){
    this.midlet.autoPlayGroup.setSelectedIndex(0, this.midlet.slideshow.selected);
    this.midlet.colorHexField.setString(Integer.toHexString(this.colors[0]).toUpperCase());
    // Font size constants 0, 8 and 16 divide down to indices 0, 1 and 2 of the zoom group.
    this.midlet.zoomGroup.setSelectedIndex(this.getFontSize()/8, true);


    this.midlet.show(this.midlet.optionsForm);
    
   }else if( (act==Canvas.DOWN | act==Canvas.UP) & ( (key!='2') & (key!='8') )){ // skip track ahead or back
    try{
     long [] pos=new long [] {this.player.getMediaTime(), this.player.getDuration()};
     int i=0+this.layoutIndex;
     if(i%2!=0) i--;
     i=i/2;
     boolean swapAction=false;
     // When the rotation index is above 1, the keys swap direction so seeking follows the screen's
     // orientation.
     if(i>1) swapAction=true;
     if(swapAction){
      if(act==Canvas.DOWN) act=Canvas.UP;
      else act=Canvas.DOWN;
     }
     
     // Each press moves 10 s, which is 10,000,000 microseconds.
     if(act==Canvas.DOWN) pos[0]=pos[0]+10*1000*1000l; //skip ahead 10s
     else pos[0]=pos[0]-10*1000*1000l; //skip back 10s
     
      
     
     // Positions before the start are clamped to 0; a seek past a known duration is dropped.
     if(pos[0]<0) pos[0]=0;
     else if(pos[0]>pos[1] && pos[1]>=0) pos[0]=-1;

     if(pos[0]!=-1){
      // The subtitle position is reset before seeking.
      this.setSubtitleIndex(-1);
      this.player.setMediaTime(pos[0]);
     }
    }catch(Exception e){}
   }else if(act==Canvas.RIGHT){ //vol up
    try{
     // Volume steps by 5 and is clamped to 0..100; the controls bar then shows the new level.
     int volume=this.volumeControl.getLevel();
     volume=volume+5;
     if(volume>100) volume=100;
     this.volumeControl.setLevel(volume);

    }catch(Exception e){}
    this.showControls(0);
   }else if(act==Canvas.LEFT){ //vol down
    try{
     int volume=this.volumeControl.getLevel();
     volume=volume-5;
     if(volume<0) volume=0;
     this.volumeControl.setLevel(volume);
    }catch(Exception e){}
    this.showControls(0);
   }else if(keyCode=='0'){ //mute
    try{
     boolean mute=false;
     // Toggles mute from the current state.
     if(!this.volumeControl.isMuted()) mute=true;
     this.volumeControl.setMute(mute);
    }catch(Exception e){}
    this.showControls(0);
   }else if(keyCode=='2' | keyCode==-6){ //show time
    int i=1;
    // Pressing again while duration is shown switches to remaining time; otherwise duration is
    // shown.
    if(this.locationSaved & this.displayState[4]==1) i=2;
    this.showControls(i);
   }else if(key=='9'){ //set time
    this.setPlaying(0);

    try{
     this.midlet.infoForm=new Form(this.midlet.strings[33]);
     
     this.midlet.infoForm.append(start.createItem(this.midlet.strings[35], " "+this.formatDuration(this.player.getMediaTime())+"-"+this.formatDuration(this.player.getDuration()) ));
     this.midlet.infoForm.append(this.midlet.strings[36]);
     
     this.midlet.timeFields=new TextField [3]; // hour, min, sec
     // The hour, minute and second fields start at the current position, each limited to two
     // digits.
     int [] timeParts=MediaScreen.splitTime(this.player.getMediaTime());
     for(int i=0; i<=this.midlet.timeFields.length-1; i++){
      this.midlet.timeFields[i]=new TextField("", "", 2, TextField.NUMERIC);
      try{this.midlet.timeFields[i].setString(""+timeParts[i]);}catch(Exception ee){}
      this.midlet.infoForm.append(this.midlet.timeFields[i]);
     }
     this.midlet.infoForm.addCommand(this.midlet.cancelCommand);
     this.midlet.infoForm.addCommand(this.midlet.backCommand);
     
     this.midlet.show(this.midlet.infoForm);

    }catch(Exception e){}
   }else if(key=='#'){
    this.midlet.mainMenu.setSelectedIndex(0, true);
    
    this.setPlaying(0);
    this.midlet.show(this.midlet.mainMenu);
   }else if(keyCode==-11){
    try{
     this.setPlaying(0);
     this.midlet.show((Displayable) null);
    }catch(Exception e){}
   }
  }else if(this.state==1){
   if(act==Canvas.FIRE){ // cancel
    // Glyph 12 is cleared before returning to state 0.
    this.glyphs[12]=null;
    this.state=0;
    this.midlet.show(this.midlet.mainMenu);
   }
  }
 }
 
 /**
  * Layer 0 clears the whole buffer to black; other values draw that bar image at the top, and
  * failures are ignored.
  */
 final void drawLayer(int layer){
  try{
   if(layer!=0){
    this.bufferGraphics.drawImage(this.barImages[layer], 0, 0, this.anchor);
   }else{
    this.bufferGraphics.setColor(0x000000);
    this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
   }
  }catch(Exception e){}
 }
 
 /**
  * Glyph 1 is centred on a black buffer; state 0 paints only the bar strip, so it shows fully in
  * other states.
  */
 final void showIdle(){
  this.drawLayer(0);
  this.bufferGraphics.drawImage(this.glyphs[1], this.getWidth()/2, this.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
  this.refresh();
 }

 /**
  * 1 starts and clears both pause flags, 0 recolors the bar and stops, and other values do
  * nothing; if the player throws or is null, paused is set anyway.
  */
 final void setPlaying(int mode){
  try{
   if(mode==1){
    this.player.start();
    this.paused=false;
    this.userPaused=false;
   }else if(mode==0){
    this.createBarImage(-1);
    this.player.stop();
    this.paused=true;
   }
  }catch(Exception e){this.paused=true;}
  
 }

 
}
