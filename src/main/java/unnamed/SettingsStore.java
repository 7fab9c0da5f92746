package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import pellarel.pellarel_2;

/**
 * The settings form's values, kept as one record of six ints: text colour, background colour, font
 * size index, font style index and the two advanced flags (0/1).
 */
public class SettingsStore {

    private static final String STORE = "settings";

    /**
     * Puts the stored settings back in force. With nothing stored, the canvas's colours stay and the
     * medium plain font (size index 1, style index 2) is chosen, with both flags off.
     */
    public SettingsStore() {
        // Defaults, in the record's own order.
        int[] values = {HexEditorCanvas.textColor, HexEditorCanvas.backgroundColor, 1, 2, 0, 0};
        try {
            // false: a missing store is not created; the exception leaves the defaults.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            // Record 1 is the only one; saveSettings adds it to an empty store, where RMS gives it
            // id 1.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // nothing stored yet
        }
        HexEditorCanvas.textColor = values[0];
        HexEditorCanvas.backgroundColor = values[1];
        pellarel_2.fontSizeIndex = values[2];
        pellarel_2.fontStyleIndex = values[3];
        // Only a stored 1 turns a flag on.
        pellarel_2.advancedFlags[0] = values[4] == 1;
        pellarel_2.advancedFlags[1] = values[5] == 1;
        // The indexes pick from pellarel_2's tables, so they have to lie within them.
        HexEditorCanvas.fontSize = pellarel_2.fontSizes[values[2]];
        HexEditorCanvas.fontStyle = pellarel_2.fontStyles[values[3]];
    }

    public static void saveSettings(int textColor, int backgroundColor, int sizeIndex, int styleIndex,
            int flag0, int flag1) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(textColor);
            out.writeInt(backgroundColor);
            out.writeInt(sizeIndex);
            out.writeInt(styleIndex);
            out.writeInt(flag0);
            out.writeInt(flag1);
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first save adds record 1; later saves replace it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed; the caller is not told.
            e.printStackTrace();
        }
    }
}
