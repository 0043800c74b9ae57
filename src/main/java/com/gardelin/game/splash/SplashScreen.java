/*
 * Runs the startup sequence as a small state machine that update advances once per call and paint
 * draws. State 0 loads the publisher config and every image, then moves to 2 (publisher logo) when
 * the config enables it, or else to 1 (studio logo). Each logo stays up for delayMillis, with 2
 * always leading into 1 and 1 into 3. State 3 waits for a key and stores the sound choice as one
 * byte in the storage archive's "audio" entry before setting the application's config path.
 */
package com.gardelin.game.splash;

import com.gardelin.engine.core.Application;
import com.gardelin.engine.core.IniFile;
import com.gardelin.engine.core.Screen;
import com.gardelin.engine.io.archive.Entry;
import com.gardelin.engine.io.archive.EntryOutputStream;
import com.gardelin.engine.storage.Storage;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动Logo、发行商Logo以及背景音乐或音效设置窗口
 */
public final class SplashScreen extends Screen {

	/** Logo图片 */
	private Image logo;
	/** Logo X坐标值 */
	private int centerX;
	/** Logo Y坐标值 */
	private int centerY;
	
	/** 发行商Logo图片 */
	private Image publisherLogo;
	/** 是否显示发布者Logo图片 */
	private boolean publisherEnabled;
	
	/** 每个Logo的显示时长 */
	private long delayMillis;
	/** 分辨率宽度 */
	private int width;
	/** 分辨率高度  */
	private int height;
	/** 当前状态时间 */
	private long stateStart;
	/** 当前状态标识 */
	private byte state;
	/** 发行商文件读取配置 */
	private IniFile config;
	
	private Image musicIcon;
	private Image yesIcon;
	private Image noIcon;
	
	/**
	 * 获取屏幕分辨率并计算中心点
	 */
	public SplashScreen() {
		state = 0;
		delayMillis = 2000;
		width  = Screen.canvas.getWidth();
		height = Screen.canvas.getHeight();
		// Halving the resolution gives the anchor point that centred images are drawn at, for
		// example (120, 160) on a 240x320 screen.
		centerX = width / 2;
		centerY = height / 2;
	}

	/**
	 * 更新启动界面状态
	 */
	protected final void update() {
		switch (state) {
			case 0:
				config = new IniFile("/textures/logo/publisher.ini");
				publisherEnabled = config.getBoolean("publisher");
				try {
					logo     = Image.createImage("/textures/logo/gardelin.png");
					musicIcon = Image.createImage("/textures/logo/music.png");
					yesIcon   = Image.createImage("/textures/logo/yes.png");
					noIcon   = Image.createImage("/textures/logo/no.png");
					if (publisherEnabled) {
						publisherLogo = Image.createImage("/textures/logo/publisher.png");
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				if (publisherEnabled) {
					state = 2; // 先发行商
				} else {
					state = 1; // Logo
				}
				// The first timed stage counts from here, after loading, so slow image loading
				// does not shorten it.
				stateStart = Screen.currentTime;
				break;
			case 1: // logo阶段
				// Uses a strict comparison, so with stateStart at 1000 and a 2000 ms delay the
				// stage ends at 3001.
				if (Screen.currentTime - stateStart > delayMillis) {
					Storage.header.stamp = Storage.createStamp();
					state = 3; // 声音设置阶段
				}
				break;
			case 2: //发行商阶段
				if (Screen.currentTime - stateStart > delayMillis) {
					Storage.header.stamp = Storage.createStamp();
					// Restarting the clock gives the studio logo its own full delay; without it,
					// state 1 would end on its very next update.
					stateStart = Screen.currentTime;
					state = 1; // 进入logo阶段
				}
				break;
			case 3: // 声音设置阶段
				boolean soundPressed = false;
				boolean allowSound = false;
				// Key bits 1 or 128 choose sound off, and bit 2 chooses sound on; with no matching
				// bit the screen keeps waiting.
				if ((Screen.keys & 1) != 0 || (Screen.keys & 128) != 0) {
					soundPressed = true;
				} else if ((Screen.keys & 2) != 0) {
					soundPressed = true;
					allowSound = true;
				}
				if (soundPressed) {
					// The archive is opened before the entry is read and closed after the byte is
					// written.
					Storage.open();
					Entry audioEntry = Storage.archive.openEntry("audio");
					EntryOutputStream os = new EntryOutputStream(audioEntry);
					try {
						os.writeByte(allowSound ? 1 : 0);
						os.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
					Storage.close();
					Application.instance.configPath = "/config/demo.ini";
				}
			default:
				break;
		}
	}
	
	/**
	 * 绘制启动界面
	 */
	protected final void paint(Graphics graphics) {
		// Clears the whole screen to black each frame, so state 0 shows only black.
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		switch (state) {
			case 1: // logo阶段
				graphics.drawImage(logo, centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
				break;
			case 2: // 发行商阶段
				graphics.drawImage(publisherLogo, centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
				break;
			case 3: // 声音设置阶段
				graphics.setColor(0xffffff);
				// The two icons stay 10 px in from the lower corners.
				graphics.drawImage(musicIcon, centerX, centerY -40, Graphics.TOP|Graphics.HCENTER);
				graphics.drawImage(yesIcon, 10, height -10, Graphics.BOTTOM|Graphics.LEFT);
				graphics.drawImage(noIcon, width -10, height -10, Graphics.BOTTOM|Graphics.RIGHT);
				break;
		}
	}

	/**
	 * <p>释放与此启动屏幕关联的图片和配置文件</p>
	 */
	public final void dispose() {
		super.dispose();
		logo = null;
		musicIcon = null;
		yesIcon = null;
		noIcon = null;
		publisherLogo = null;
		config = null;
	}

}
