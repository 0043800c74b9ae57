import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * helper class that takes care of tedious businuss in handling records
 */
public final class RecordStoreHelper {

    /**
     * saves a list of strings to a recordstore
     * @param name the name of the recordstore
     * @param contents the contents of the recordstore
     */
    public static void saveStrings(String name, Vector contents) {
        RecordStore recStore = null;
        try {
            ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(bOutStream);
            recStore = RecordStore.openRecordStore(name, true);
            for (int i = 0; i <= contents.size() - 1; i++) {
                // writeUTF puts a length before each string; a null element or one too long to
                // encode throws, and then nothing is saved.
                outStream.writeUTF((String) contents.elementAt(i));
            }
            byte[] data = bOutStream.toByteArray();
            // The whole list is kept as one record. The first save adds record 1, the first ID of
            // a new store, and later saves overwrite it.
            if (recStore.getNumRecords() < 1) {
                recStore.addRecord(data, 0, data.length);
            }
            else {
                int recordID = 1;
                recStore.setRecord(recordID, data, 0, data.length);
            }
            recStore.closeRecordStore();
        } catch (Exception e) {
            try {
                // If opening failed, recStore is null and the resulting exception is caught here;
                // every error is dropped silently.
                recStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * loads a list of strings from a recordstore
     * @param name the name of the recordstore
     * @return the contents of the recordstore
     */
    public static Vector loadStrings(String name) {
        Vector contents = new Vector();
        RecordStore recStore = null;
        try {
            // A missing store throws here, so the caller gets an empty vector.
            recStore = RecordStore.openRecordStore(name, false);
            byte[] bytes = recStore.getRecord(1);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(bytes));
            // reads until readUTF throws at the end of the data
            while (true) {
                // The loop only ends by an exception, so the close in the catch always runs; a
                // damaged record returns the strings read before the fault.
                contents.addElement(inStream.readUTF());
            }
        } catch (Exception e) {
            try {
                recStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return contents;
    }

}
