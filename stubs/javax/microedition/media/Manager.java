package javax.microedition.media;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Stand-in for the handset's JSR-135 Manager, placed before MicroEmulator's own, whose
 * createPlayer(String) has no video player. Only file:/// locators of existing files are served;
 * the player reads the media header but decodes no frame.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("file:///")) {
            throw new MediaException("Locator not supported: " + locator);
        }
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        if (!file.exists() || file.isDirectory()) {
            file.close();
            throw new MediaException("File not found: " + locator);
        }
        return new FilePlayer(file);
    }
}
