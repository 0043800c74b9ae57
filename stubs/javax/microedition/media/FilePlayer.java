/*
 * Imitates an MMAPI player for video files. Realizing reads the size, duration and metadata from
 * the file's moov box, and the media clock follows the wall clock. Unlike a handset player, it
 * decodes and shows nothing.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.midp.media.BasicPlayer;
import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.AppleItemListBox;
import org.mp4parser.boxes.apple.Utf8AppleDataBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.tools.Path;

/**
 * Stand-in for the handset's video player, which MicroEmulator lacks. Realizing reads the ISO
 * media header (duration, type, video size, and title, author, copyright and date from the item
 * list) of the file; the clock runs with the wall clock while started. No frame is decoded or
 * drawn: that is the handset's renderer, not rebuilt here.
 */
final class FilePlayer extends BasicPlayer {

    private final FileConnection file;
    private String contentType = "video/mp4";
    private long duration = TIME_UNKNOWN;
    private int sourceWidth, sourceHeight;
    /** media time in microseconds when the clock last stopped or was set */
    private long mediaTime;
    /** wall clock in milliseconds when the clock last started, -1 while stopped */
    private long startedAt = -1;
    private final Video video = new Video();
    private final Volume volume = new Volume();
    /** item list boxes and the MetaDataControl keys that they give */
    private static final String[] META_KEYS = {"\u00a9nam", "title", "\u00a9ART", "author", "cprt", "copyright", "\u00a9day", "date"};
    private final Map<String, String> metaData = new LinkedHashMap<>();
    private final MetaDataControl meta = new MetaDataControl() {
        public String[] getKeys() {
            return metaData.keySet().toArray(new String[0]);
        }

        public String getKeyValue(String key) {
            return metaData.get(key);
        }
    };

    FilePlayer(FileConnection file) {
        this.file = file;
    }

    public synchronized void realize() throws MediaException {
        if (getState() == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (getState() != UNREALIZED) {
            return;
        }
        byte[] moov;
        try {
            moov = readMovieBox();
        } catch (IOException e) {
            throw new MediaException("Cannot read " + file.getURL() + ": " + e.getMessage());
        }
        if (moov == null) {
            throw new MediaException("Not ISO media: " + file.getURL());
        }
        try (IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(moov)))) {
            MovieHeaderBox header = Path.getPath(iso, "moov/mvhd");
            duration = header.getDuration() * 1000000L / header.getTimescale();
            List<TrackBox> tracks = Path.getPaths(iso, "moov/trak");
            for (TrackBox track : tracks) {
                HandlerBox handler = Path.getPath(track, "mdia/hdlr");
                if (handler != null && "vide".equals(handler.getHandlerType())) {
                    TrackHeaderBox trackHeader = track.getTrackHeaderBox();
                    sourceWidth = (int) trackHeader.getWidth();
                    sourceHeight = (int) trackHeader.getHeight();
                    break;
                }
            }
            AppleItemListBox items = Path.getPath(iso, "moov/udta/meta/ilst");
            for (Box item : items == null ? new java.util.ArrayList<Box>() : items.getBoxes()) {
                for (int i = 0; i < META_KEYS.length; i += 2) {
                    if (META_KEYS[i].equals(item.getType()) && item instanceof Utf8AppleDataBox) {
                        metaData.put(META_KEYS[i + 1], ((Utf8AppleDataBox) item).getValue());
                    }
                }
            }
        } catch (Exception e) {
            throw new MediaException("Bad media header in " + file.getURL() + ": " + e);
        }
        video.width = sourceWidth;
        video.height = sourceHeight;
        setState(REALIZED);
    }

    /**
     * Walks the top-level boxes and returns the whole "moov" box, or null when the file is not
     * ISO media. The brand of "ftyp" gives the content type on the way.
     */
    private byte[] readMovieBox() throws IOException {
        long left = file.fileSize();
        DataInputStream in = new DataInputStream(file.openInputStream());
        try {
            while (left >= 8) {
                long size = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                int headerSize = 8;
                if (size == 1) {
                    size = in.readLong();
                    headerSize = 16;
                } else if (size == 0) {
                    size = left;
                }
                if (size < headerSize || size > left) {
                    return null;
                }
                String name = new String(type, "ISO-8859-1");
                if (name.equals("moov")) {
                    byte[] box = new byte[(int) (size - headerSize + 8)];
                    ByteBuffer.wrap(box).putInt(box.length).put(type);
                    in.readFully(box, 8, box.length - 8);
                    return box;
                }
                long skip = size - headerSize;
                if (name.equals("ftyp") && skip >= 4) {
                    in.readFully(type);
                    skip -= 4;
                    contentType = new String(type, "ISO-8859-1").startsWith("3g") ? "video/3gpp" : "video/mp4";
                }
                skipFully(in, skip);
                left -= size;
            }
            return null;
        } finally {
            in.close();
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("Unexpected end of file");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (getState() == REALIZED) {
            setState(PREFETCHED);
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (startedAt == -1) {
            startedAt = System.currentTimeMillis();
        }
        super.start();
    }

    public synchronized void stop() throws MediaException {
        if (getState() == STARTED) {
            stopClock();
            super.stop();
        }
    }

    private void stopClock() {
        mediaTime = getMediaTime();
        startedAt = -1;
    }

    public synchronized long getMediaTime() {
        if (startedAt == -1) {
            return mediaTime;
        }
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000L);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        mediaTime = Math.max(0, Math.min(duration, now));
        if (startedAt != -1) {
            startedAt = System.currentTimeMillis();
        }
        return mediaTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized void close() {
        stopClock();
        setState(CLOSED);
        try {
            file.close();
        } catch (IOException e) {
        }
    }

    public Control getControl(String type) {
        // Only the part after the last dot is compared, so any package prefix matches. MMAPI reads
        // an unqualified name as javax.microedition.media.control and compares full names.
        String name = type.substring(type.lastIndexOf('.') + 1);
        if (name.equals("VideoControl")) {
            return video;
        }
        if (name.equals("VolumeControl")) {
            return volume;
        }
        if (name.equals("MetaDataControl")) {
            return meta;
        }
        return null;
    }

    public Control[] getControls() {
        return new Control[] {video, volume, meta};
    }

    /** Keeps the display box as it is set; the frames themselves are not drawn. */
    final class Video implements VideoControl {
        int x, y, width, height, mode;
        boolean visible, fullScreen;

        public Object initDisplayMode(int mode, Object arg) {
            this.mode = mode;
            // Always null, even for USE_GUI_PRIMITIVE, where a real VideoControl returns a GUI
            // object such as an Item.
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getDisplayX() {
            return x;
        }

        public int getDisplayY() {
            return y;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }

        public int getSourceWidth() {
            return sourceWidth;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        /** A JPEG of a blank frame of the source size. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            // imageType is ignored and the frame is blank, whereas a real snapshot holds the
            // current frame in the requested format.
            try {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
                return jpeg.toByteArray();
            } catch (Exception e) {
                throw new MediaException("Snapshot failed: " + e);
            }
        }
    }

    final class Volume implements VolumeControl {
        int level = 100;
        boolean muted;

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }
}
