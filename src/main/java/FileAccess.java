import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Holds one FileConnection and the streams opened from it. Each open call closes the previous
 * connection first.
 */
public final class FileAccess {

    InputStream input;
    OutputStream output;
    private FileConnection connection;

    /**
     * Performs cleanup operations to close the file handle and nullify objects.
     */
    final void close() {
        // Only the connection is closed here; the streams are just dropped.
        try {connection.close();}
        catch (Exception e) {}
        connection = null;
        input = null;
        output = null;
    }

    /**
     * Deletes the file, if it exists.
     * @param filePath Path to file, relative to the filesystem root.
     */
    static boolean delete(String filePath) {
        // Read-only and hidden attributes are cleared first so the delete is not refused. Each may
        // be unsupported, so its failure is ignored. Any failure, a missing file included, returns
        // false.
        try {
            FileConnection c = (FileConnection) Connector.open("file:///" + filePath, Connector.READ_WRITE);

            try {if (!c.canRead()) c.setReadable(true);}
            catch (Exception e) {}
            try {if (!c.canWrite()) c.setWritable(true);}
            catch (Exception e) {}
            try {if (c.isHidden()) c.setHidden(false);}
            catch (Exception e) {}

            try {c.delete();} finally {try {c.close();} catch (Exception e) {}}
            return true;
        } catch (Exception e) {return false;}
    }

    /**
     * Opens the file for writing (creating it, if necessary).
     * @param filePath Path to file, relative to the filesystem root.
     */
    final boolean openForWrite(String filePath) {
        close();
        try {
            connection = (FileConnection) Connector.open("file:///" + filePath, Connector.READ_WRITE);
            // create() throws when the file already exists. Such a file is then emptied, so an
            // existing file is opened as well and rewritten from the start.
            try {connection.create();} catch (Exception e) {connection.truncate(0);}
            input = connection.openInputStream();
            output = connection.openOutputStream();
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    /**
     * Opens the file for reading.
     * @param filePath Path to file, relative to the filesystem root.
     */
    final boolean openForRead(String filePath) {
        close();
        try {
            connection = (FileConnection) Connector.open("file:///" + filePath, Connector.READ);
            input = connection.openInputStream();
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    /**
     * Returns 1 on any failure, which cannot be told from a one-byte file. The connection is
     * closed in either case.
     */
    static long fileSize2(String absPath) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + absPath, Connector.READ);
            return fc.fileSize();
        } catch (Exception e) {
            return 1;
        } finally {
            try {fc.close();} catch (Exception ex) {}
        }
    }

    /**
     * Directories (trailing '/') sort before files. Names then compare case-insensitively char by
     * char, and a prefix sorts first. It returns 0 only for exactly equal strings, so "a" against
     * "A" is 1 in both orders.
     */
    static int compareNames(String str0, String str1) {
        if (str0.equals(str1)) return 0;
        if (str0.endsWith("/") && !str1.endsWith("/")) return -1;
        if (!str0.endsWith("/") && str1.endsWith("/")) return 1;
        char[] c = new char[2];
        for (int i = 0; i < Math.min(str0.length(), str1.length()); i++) {
            c[0] = (str0.charAt(i) + "").toUpperCase().charAt(0);
            c[1] = (str1.charAt(i) + "").toUpperCase().charAt(0);
            if (c[0] < c[1]) return -1;
            else if (c[0] > c[1]) return 1;
            // otherwise, continue
        }
        if (str0.length() < str1.length()) return -1; else return 1;
    }

    /**
     * Selection sort in place, O(n²), returning the same vector. The first element decides the
     * type: all String, or all String[] compared by element [1].
     */
    static Vector sortNames(Vector files0) {
        if (files0.size() > 1) {
            boolean pair = files0.elementAt(0) instanceof String[];
            int smallest = 0;
            String[] tmp;
            String tmp1;
            for (int i = 0; i < files0.size(); i++) {
                smallest = i;
                for (int j = i + 1; j < files0.size(); j++) {
                    if (pair) {
                        if (compareNames(((String[])files0.elementAt(smallest))[1], ((String[])files0.elementAt(j))[1]) == 1) smallest = j;
                    } else {
                        if (compareNames((String)files0.elementAt(smallest), (String)files0.elementAt(j)) == 1) smallest = j;
                    }
                }
                if (smallest != i) {
                    if (pair) {
                        tmp = (String[])files0.elementAt(i);
                        files0.setElementAt(((String[])files0.elementAt(smallest)), i);
                        files0.setElementAt(tmp, smallest);
                    } else {
                        tmp1 = (String)files0.elementAt(i);
                        files0.setElementAt((String)files0.elementAt(smallest), i);
                        files0.setElementAt(tmp1, smallest);
                    }
                }
            }
        }
        return files0;
    }

    static boolean exists(String path1, boolean isDirectory) {
        // The empty path stands for the list of filesystem roots and always counts as existing.
        if (path1.equals("")) return true;

        FileConnection conn = null;
        boolean exists = false;
        try {
            conn = (FileConnection) Connector.open("file:///" + path1, Connector.READ);
            // A file must exist and must not be a directory.
            exists = isDirectory ? conn.isDirectory() : !conn.isDirectory() && conn.exists();
        } catch (Exception e) {}
        try {conn.close();} catch (Exception e) {}
        return exists;
    }

    /**
     * An empty path lists the filesystem roots; otherwise all entries, hidden ones included. Any
     * open or list failure returns an empty vector. For roots conn stays null, and each close
     * throws and is caught.
     */
    static Vector listFiles(String targetPath, boolean directory) {
        Vector v = new Vector();
        Enumeration e = null;
        FileConnection conn = null;
        try {
            if (targetPath.equals("")) {
                e = FileSystemRegistry.listRoots();
            } else {
                conn = (FileConnection) Connector.open("file:///" + targetPath, Connector.READ);
                conn.isDirectory();
                e = conn.list("*", true);
            }
        } catch (Exception ex) {
            try {conn.close();} catch (Exception ex1) {}
            return v;
        }
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }

        try {
            conn.close();
        } catch (Exception ex) {}
        return v;
    }
}
