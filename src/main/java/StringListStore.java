/*
 * Persists a Vector of Strings as consecutive writeUTF entries in record 1 of a named RMS record
 * store, and reads them back; all errors are swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class StringListStore {

	public static void saveStrings(String n, Vector v) {
		RecordStore rs = null;
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(os);
			rs = RecordStore.openRecordStore(n, true);

			for (int i = 0; i <= v.size()-1; i++) {
				dos.writeUTF((String) v.elementAt(i));
			}
			final byte[] bytes = os.toByteArray();

			// The first save adds the record; later saves overwrite record 1 in place.
			if (rs.getNumRecords()<1) {
				rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(1, bytes, 0, bytes.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				// If opening failed, rs is null and the resulting exception is swallowed by the
				// inner catch.
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	public static Vector loadStrings(String n) {
		final Vector v = new Vector();
		RecordStore rs = null;
		try {
			// Passing false means a missing store throws, so an empty Vector is returned.
			rs = RecordStore.openRecordStore(n, false);

			final byte[] bytes = rs.getRecord(1);

			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			// No count is stored, so reading stops only when readUTF throws at the end of the
			// data; the catch then closes the store, and v keeps every string read.
			while (true) {
				v.addElement(dis.readUTF());
			}
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		return (v);
	}

}
