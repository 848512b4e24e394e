/*
 * Keeps a ranked list of up to ten names and scores in parallel arrays, loads it from the record
 * store when constructed and writes it back on save. The record is an int count followed by count
 * pairs of a UTF name and an int score. The static readRecord and writeRecord use a store as a
 * one-record slot, and Game also uses them for the stage byte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The ten best scores, highest first, with the players' names, kept in the record store
 * "scores". count is 0 until a table has been saved.
 */
public final class ScoreTable {

	public static final int SIZE = 10;

	public String[] names = new String[SIZE];
	public int[] scores = new int[SIZE];
	public int count;

	public ScoreTable() {
		byte[] data = readRecord("scores");
		if (data == null) {
			return;
		}
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			count = input.readInt();
			// If a record breaks off part way, reading stops there, and count stays as read while
			// the later entries remain null or 0.
			for (int i = 0; i < count; i++) {
				names[i] = input.readUTF();
				scores[i] = input.readInt();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Places the score below those at or above it; the eleventh drops out.
	 */
	public void add(String name, int score) {
		int place = 0;
		// Using >= puts a tie after the equal scores already listed: with 90, 80, 80, 70, a new 80
		// gets place 3.
		while (place < count && scores[place] >= score) {
			place++;
		}
		// place reaches SIZE only when the table is full and every entry is at or above the new
		// score.
		if (place >= SIZE) {
			return;
		}
		if (count < SIZE) {
			count++;
		}
		// When the table is full, count stays 10 and the shift writes over the last entry, which
		// drops it.
		for (int i = count - 1; i > place; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[place] = name;
		scores[place] = score;
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(count);
			for (int i = 0; i < count; i++) {
				output.writeUTF(names[i]);
				output.writeInt(scores[i]);
			}
			writeRecord("scores", bytes.toByteArray());
		} catch (Exception exception) {
		}
	}

	/**
	 * The first record of the store, or null when there is none.
	 */
	static byte[] readRecord(String store) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, true);
			// Record ids in a store start at 1, so id 1 is the first record added.
			byte[] data = records.getNumRecords() == 0 ? null : records.getRecord(1);
			records.closeRecordStore();
			return data;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Writes data as the first record of the store.
	 */
	static void writeRecord(String store, byte[] data) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, true);
			// An empty store gets its first record added, and later writes overwrite that same
			// record.
			if (records.getNumRecords() == 0) {
				records.addRecord(data, 0, data.length);
			} else {
				records.setRecord(1, data, 0, data.length);
			}
			records.closeRecordStore();
		} catch (Exception exception) {
		}
	}
}
