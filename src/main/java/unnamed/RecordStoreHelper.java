/*
 * Static helpers move Persistable objects in and out of named MIDP record stores. Each call opens
 * the store, does its work and closes it again. Only createStore and exists open a store in a way
 * that tolerates a missing one; the other methods open without the create flag. The RMS checked
 * exceptions are rethrown as RuntimeException with a short message. Objects become bytes through
 * toBytes and are rebuilt through load, and the store's record id is kept on each object with
 * setRecordId.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {
	// LOAD ALL RECORDS
	public static Vector loadAll(String storeName, Class recordClass) {
		RecordStore store = null;
		RecordEnumeration renum = null;
		Vector records = new Vector();
		Persistable p = null;
		int recordId = 0;

		try {

			store = RecordStore.openRecordStore(storeName, false);

			renum = store.enumerateRecords(null, null, false);

			while (renum.hasNextElement()) {

				// Each record gets a fresh instance made by reflection, so recordClass needs a
				// public no-argument constructor.
				p = (Persistable) recordClass.newInstance();

				// set the record id
				p.setRecordId(renum.nextRecordId());
				recordId = p.getRecordId();

				// get record and create persistable instance from it
				p.load(store.getRecord(recordId));

				records.addElement(p);
			}

			store.closeRecordStore();

			return records;
		} catch (RecordStoreNotFoundException e) {
			throw new RuntimeException("RecordStore not found. Did you create it?");
		} catch (RecordStoreFullException e) {
			throw new RuntimeException("RecordStore is full");
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Invalid Record Store name");
		} catch (RecordStoreNotOpenException e) {
			throw new RuntimeException("RecordStore is not open");
		} catch (InvalidRecordIDException e) {
			throw new RuntimeException("No more records are available");
		} catch (RecordStoreException e) {
			throw new RuntimeException("RecordStore error");
		} catch (InstantiationException e) {
			// The message is the caught exception's own toString.
			throw new RuntimeException(e.toString());
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Illegal Access Exception. Your RMS recordclass must have default constructor without parameters");
		}
	}

	/**
	 * Always appends a new record, even when the object already carries an id, and writes the id
	 * the store assigns back into it.
	 */
	public static void addRecord(String storeName, Persistable persistable) {
		RecordStore store = null;
		RecordEnumeration renum = null;
		Vector records = new Vector();
		byte[] data;
		int recordId = 0;

		try {

			store = RecordStore.openRecordStore(storeName, false);

			renum = store.enumerateRecords(null, null, false);

			data = persistable.toBytes();

			recordId = store.addRecord(data, 0, data.length);

			persistable.setRecordId(recordId);

			store.closeRecordStore();
			return;
		} catch (RecordStoreNotFoundException e) {
			throw new RuntimeException("RecordStore not found. Did you create it?");
		} catch (RecordStoreFullException e) {
			throw new RuntimeException("RecordStore is full");
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Invalid Record Store name");
		} catch (RecordStoreNotOpenException e) {
			throw new RuntimeException("RecordStore is not open");
		} catch (InvalidRecordIDException e) {
			throw new RuntimeException("No more records are available");
		} catch (RecordStoreException e) {
			throw new RuntimeException("RecordStore error");
		}
	}

	// SAVE ALL RECORDS
	public static void saveAll(String storeName, Vector records) {
		Persistable p = null;

		// Each element must be a Persistable, and each one opens and closes the store once; if one
		// fails, the records added before it stay stored.
		for (int i = 0; i < records.size(); i++) {
			p = (Persistable) records.elementAt(i);
			addRecord(storeName, p);
		}
	}

	// CREATE RECSTORE
	public static void createStore(String storeName) {
		try {
			RecordStore store = null;

			// The true flag creates the store when it is missing; an existing store is just opened
			// and closed again.
			store = RecordStore.openRecordStore(storeName, true);

			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			throw new RuntimeException("RecordStore not found. Did you create it?");
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Invalid RecordStore name");
		} catch (InvalidRecordIDException e) {
			throw new RuntimeException("No more records are available");
		} catch (RecordStoreException e) {
			throw new RuntimeException("RecordStore error");
		}
	}

	/**
	 * Overwrites the record under the object's stored id.
	 */
	public static void saveRecord(final String storeName, final Persistable persistable) {
		try {
			final RecordStore store = RecordStore.openRecordStore(storeName, false);
			final byte[] bytes = persistable.toBytes();
			final int recordId = persistable.getRecordId();
			try {
				store.setRecord(recordId, bytes, 0, bytes.length);
			} catch (InvalidRecordIDException e) {
				// record not stored yet: add it and remember its new id
				persistable.setRecordId(store.addRecord(bytes, 0, bytes.length));
			}
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			throw new RuntimeException("RecordStore not found. Did you create it?");
		} catch (RecordStoreFullException e) {
			throw new RuntimeException("RecordStore is full");
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Invalid Record Store name");
		} catch (RecordStoreNotOpenException e) {
			throw new RuntimeException("RecordStore is not open");
		} catch (InvalidRecordIDException e) {
			throw new RuntimeException("Invalid record id");
		} catch (RecordStoreException e) {
			throw new RuntimeException("RecordStore error");
		}
	}

	/**
	 * True when the store opens without any exception. The opened store is closed again.
	 */
	public static boolean exists(final String storeName) {
		// Any exception, including one for an invalid name, yields false.
		try {
			RecordStore.openRecordStore(storeName, false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
