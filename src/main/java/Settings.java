import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Named string values kept in the record store "settings", one record per entry (name and
 * value written with writeUTF). new Settings() (re)reads them; if the store fails, the values
 * stay in memory only.
 */
class Settings {

    private static final String STORE = "settings";

    private static Hashtable values = new Hashtable();
    private static Hashtable recordIds = new Hashtable();

    Settings() {
        values.clear();
        recordIds.clear();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] data = rs.getRecord(id);
                if (data == null)
                    continue;
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String name = in.readUTF();
                String value = in.readUTF();
                values.put(name, value);
                recordIds.put(name, new Integer(id));
            }
            e.destroy();
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    static boolean has(String name) {
        return values.containsKey(name);
    }

    /** Creates the entry with the value "" and stores it. */
    static void add(String name) {
        values.put(name, "");
        store(name);
    }

    /** Sets the value and stores it at once. */
    static void put(String name, String value) {
        values.put(name, value);
        store(name);
    }

    /** The value, or null if there is none. */
    static String get(String name) {
        return (String) values.get(name);
    }

    private static void store(String name) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF((String) values.get(name));
            out.close();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            Integer id = (Integer) recordIds.get(name);
            if (id != null)
                rs.setRecord(id.intValue(), data, 0, data.length);
            else
                recordIds.put(name, new Integer(rs.addRecord(data, 0, data.length)));
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    static void close(RecordStore rs) {
        if (rs == null)
            return;
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
