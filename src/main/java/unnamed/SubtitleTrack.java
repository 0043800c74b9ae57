package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

/**
 * 字幕轨迹类。
 * 封装单个字幕的操作
 */
public final class SubtitleTrack {
	/**
	 * 所属的MIDlet
	 */
	start midlet;

	/**
	 * 运行标识
	 */
	boolean running = false;
	/**
	 * 当前字幕索引
	 */
	int currentIndex;
	/**
	 * 字幕解码
	 */
	SubtitleDecoder decoder;
	/**
	 * 字幕序号计数
	 */
	int cueCount = 0;
	/**
	 * 字幕文本列表
	 */
	Vector texts;
	/**
	 * 字幕时间列表
	 */
	Vector times;
	/**
	 * 字幕定时任务
	 */
	CueTask cueTask;
	/**
	 * 定时器
	 */
	Timer timer;

	/**
	 * 设置字幕轨迹的所有者
	 */
	public SubtitleTrack(start owner) {
		// -1 means no cue has been shown yet.
		currentIndex = -1; // 尚无当前字幕

		this.midlet = owner; // 设置所有者

		// Creates empty lists, so texts and times are never null after construction.
		reset();
	}

	/**
	 * 显示指定索引的字幕
	 * @param track - 字幕索引
	 */
	private synchronized void showCue(int track) {
		try {
			// Each texts element is a String[] of lines; any exception is swallowed, so a bad
			// index leaves both the display and currentIndex unchanged.
			String[] temp = (String[])texts.elementAt(track);
			currentIndex = track;
			midlet.screen.setSubtitleLines(temp);
			times.elementAt(track);
		} catch (Exception exc) {
		}
	}

	/**
	 * 停止定时器并清空字幕数据
	 */
	final void reset() {
		stop();

		cueCount = 0;

		decoder = null;

		times = null;
		texts = null;
		times = new Vector();
		texts = new Vector();

		currentIndex = -1;
	}

	/**
	 * 解析输入的字幕文件输入流
	 * @param inputStream - 字幕文件输入流
	 * 解析出错时返回值为 2，
	 * 解析完成后返回值为 -1 
	 */
	final synchronized int parse(InputStream inputStream) {
		// Stops any running poll before the lists are replaced.
		reset();

		// 根据字符集创建解码器
		if (midlet.encoding > -1) {
			this.decoder = new SubtitleDecoder(midlet.encoding, midlet);
		} else {
			this.decoder = new SubtitleDecoder();
		}

		// 用于临时存储字幕信息和时间信息
		Vector textList = new Vector();
		Vector timeList = new Vector();
		String tempString = "";
		// Cue numbers must rise; a number line below the expected count, or any other line where
		// a number is expected, is dropped, and a gap is passed over. The end of the stream ends
		// the last cue.
		cueCount = 1;

		int readChar = 0;
		String newLineCharacters = "\r\n";
		// 0 neednumber
		// 1 needtime
		// 2 needtext
		int cueState = 0;

		// 读取输入流.并分离字幕文本内容和时间
		try {
			while (readChar != -1) {
				readChar = inputStream.read();
				tempString = tempString + (readChar == -1 ? newLineCharacters + newLineCharacters : "" + (char)(readChar));
				
				if (tempString.endsWith(newLineCharacters)) {
					if (cueState == 0) { // 寻找字幕序号行
						try {
							int number = Integer.parseInt(tempString.trim());
							if (number >= cueCount) {
								cueCount = number + 1;
								cueState = 1;
							}
						} catch (Exception e) {
						}
						tempString = "";
					} else if (cueState == 1) { // 读取时间行
	
						timeList.addElement(tempString); // 暂存时间行
						tempString = "";
						cueState = 2;
					} else if (cueState == 2) { // 读取文本直到空行

						// A cue's text ends at its first blank line; multi-line text keeps its
						// inner \r\n.
						if (tempString.endsWith(newLineCharacters + newLineCharacters)) {
							textList.addElement(tempString);
							tempString = "";
							cueState = 0;
						}
					}
				}
			}
			tempString = null;
			inputStream = null;

			// 将读取的文本字幕转换到结构化的文本阵列
			times = new Vector();
			String[] temp = new String[2];
			// Time and text lines are paired by position, up to the shorter list.
			for (int i = 0; i <= Math.min(textList.size(), timeList.size())-1; i++) {
				temp[1] = (String)textList.elementAt(i);
				temp[0] = (String)timeList.elementAt(i);

				long[] tempTimes = new long[2];
				// The time line has a fixed layout: start in chars 0 to 11, end in chars 17 to 28.
				// Milliseconds are multiplied by 1000 to match Player.getMediaTime, which is in
				// microseconds; for example "00:01:02,500" gives 62500000.
				tempTimes[0] = (parseTime(temp[0].substring(0,12))*1000);
				tempTimes[1] = (parseTime(temp[0].substring(17,29))*1000);
				times.addElement(tempTimes);

				// Removes the trailing blank line, which is four characters.
				temp[1] = temp[1].substring( 0, temp[1].length() - (newLineCharacters.length() * 2) );
				temp[1] = decoder.decode(temp[1]);
				String[] tempTexts = splitLines(temp[1]);
				texts.addElement(tempTexts);
			}

			// Polling starts after 1 s and then runs every 100 ms.
			start(1000,100);

		} catch(Exception exc) { // 解析出错
			System.out.println("" + exc);
			// Returns 2 on any error and -1 on success.
			return 2;
		}
		return -1;
	}

	/**
	 * 返回一文本行的阵列，由 \r\n 分界
	 * @param textData - 字幕文本内容
	 */
	private static String[] splitLines(String textData) {

		Vector textVector = new Vector();
		String line = ""; // 当前行缓冲
		String lineEnd = "\r\n";
		for (int i = 0; i <= textData.length()-1; i++) {
			line = line + textData.charAt(i);
			if (line.endsWith(lineEnd)) {
				String tempStr=line.substring(0,line.length() - lineEnd.length());
				if ( !tempStr.equals("") ) {
					textVector.addElement(tempStr);
				}
				line = "";
			}
		}

		if (line != "") {
			textVector.addElement(line);
		}

	    String[] textArray = new String[textVector.size()];

	    // 复制到字幕数组
	    for (int i = 0; i <= textVector.size()-1; i++) {
	    	textArray[i] = (String)textVector.elementAt(i);
	    }

	    textVector = null;
		return textArray;
	}

	/**
	 * 将字幕时间文本转换为以毫秒为单位的时间
	 * @param cuetime - 需转换的时间文本信息
	 */
	private static long parseTime(String cuetime) {
		long time = 0;
		try {
			// Separator positions are not checked; a failed field returns the sum so far. For
			// example "01:02:03,045" gives (3600+120+3)*1000+45 = 3723045.
			time += Integer.parseInt( cuetime.substring(0,2) ) * 60 * 60; // 小时
			time += Integer.parseInt( cuetime.substring(3,5) ) * 60; // 分钟
			time += Integer.parseInt( cuetime.substring(6,8) ); // 秒
			time *= 1000;
			time += Integer.parseInt( cuetime.substring(9) ); // 毫秒
		} catch (Exception e) {
		}
		return time;
	}

	/**
	 * 启动字幕循环
	 */
	final synchronized void start(int delay, int period) {
		stop();
		running = true;
		timer = new Timer();
		cueTask = new CueTask(this);
		timer.schedule(cueTask,delay,period);
	}

	/**
	 * 停止字幕循环
	 */
	final synchronized void stop() {
		// Each cancel is guarded because cueTask and timer are null before the first start.
		running = false;

		try {
			cueTask.cancel();
		} catch (Exception e) {

		}
		try {
			timer.cancel();
		} catch (Exception e) {

		}
		cueTask = null;
		timer = null;

	}

	/**
	 * 根据当前播放时间更新显示的字幕
	 */
	final synchronized void updateCue() {
		try {
			long timeNow = midlet.screen.player.getMediaTime();

			long[] times2;

			int id = -1;
			
		    // 确定需显示的字幕对话
			// Before the start of the current cue, playback went back: blank it and scan from cue 0.
			if ( (currentIndex > -1) && (times2 = (long[])times.elementAt( currentIndex ) )[0] > timeNow ) {
				currentIndex = -1;
				midlet.screen.setSubtitleLines(null);
			}

			// Cues are expected in ascending start order.
			for (int i = Math.max( 0, currentIndex ); i <= times.size() - 1; i++) {
				long[] times1;
				if ( ( times1 = (long[])times.elementAt(i) )[0] <= timeNow ) {
					if ( times1[1] >= timeNow ) {
						id = i;
						break;
					}
					try {
						// Between two cues, and after the last one, the shown text is cleared.
						if ( i+1 == times.size() || (times2 = (long[])times.elementAt(i+1))[0] > timeNow ) {
							if (midlet.screen.subtitleLines != null) {
								midlet.screen.setSubtitleLines(null);
							}
							break;
						}
					} catch (Exception e) {
						// ignored
					}
				}
			}

		    // 字幕索引变化时显示新字幕
			if ( ( (currentIndex != id | midlet.screen.subtitleLines == null) & (id > -1) )){
				showCue(id);
			}
		} catch (Exception e) {
		}
	}

}
