/*
 * Builds the value table in three layers: ClientMain's defaults, then each "res.<id>" setting
 * parsed into the type of the default it replaces, then the values kept in the record store, which
 * win over both. put and loadFrom change a value, remember its id and rewrite the record at once.
 * writeTo serialises every set value in the same type-tagged form that loadFrom and load read
 * back.
 */
package unnamed;

import com.moblica.client.ClientMain;

import javax.microedition.rms.RecordStore;

/**
 * The client's resource values by id: the defaults that ClientMain ships, a setting
 * "res.<id>" overriding one, and values put at run time, which are kept in the record store
 * and read back on the next start.
 */
public final class Resources
{
    /**
     * Type tags written before each value; readValue treats any tag other than 1, 2 or 3 as a
     * string.
     */
    private static final byte STRING = 0;
    private static final byte NUMBER = 1;
    private static final byte LONG = 2;
    private static final byte STRINGS = 3;
    private final Object[] values;
    /**
     * Ids of values put at run time or loaded from the record; only these are saved, so defaults
     * and settings are never written to the store.
     */
    private final IntStack savedIds = new IntStack();
    private final String storeName;
    private final Environment reporter;

    public Resources(ClientMain platform, String storeName, Environment reporter, Object[] defaults)
    {
        this.storeName = storeName;
        this.reporter = reporter;
        // At least 64 slots, so ids up to 63 can hold values even beyond the defaults;
        // ClientMain's 29 defaults still give 64.
        values = new Object[Math.max(defaults.length, 64)];
        System.arraycopy(defaults, 0, values, 0, defaults.length);
        for(int id = 0; id < values.length; id++)
        {
            // Every slot is probed; a setting for a slot with no default stays a String, since
            // parse has no type to follow.
            String setting = platform.getSetting("res." + id);
            if(setting != null)
                values[id] = parse(values[id], setting);
        }
        // Loaded last, so stored values override settings and defaults.
        load();
    }

    /** A setting in the form of the default it replaces: a list is comma separated. */
    private static Object parse(Object current, String setting)
    {
        if(current instanceof String[])
        {
            Transport items = new Transport();
            int start = 0;
            // Splits at each comma and keeps empty items: "a,b," gives "a", "b" and "", and a
            // setting without a comma gives a one-item list.
            for(int end; (end = setting.indexOf(',', start)) >= 0; start = end + 1)
                items.add(setting.substring(start, end));
            items.add(setting.substring(start));
            String[] out = new String[items.size()];
            for(int i = 0; i < out.length; i++)
                out[i] = (String)items.get(i);
            return out;
        }
        if(current instanceof Integer)
            return Integer.valueOf(setting);
        if(current instanceof Long)
            return Long.valueOf(setting);
        return setting;
    }

    public final String getString(int id)
    {
        Object value = values[id];
        return value == null ? null : value.toString();
    }

    public final Integer getNumber(int id)
    {
        Object value = values[id];
        // Numbers put at run time are Longs; they are narrowed to int, dropping the high 32 bits.
        if(value instanceof Long)
            return new Integer((int)((Long)value).longValue());
        return (Integer)value;
    }

    public final Long getLong(int id)
    {
        Object value = values[id];
        if(value instanceof Integer)
            return new Long(((Integer)value).intValue());
        return (Long)value;
    }

    public final String[] getStringArray(int id)
    {
        return (String[])values[id];
    }

    public final void put(int id, String value)
    {
        store(id, value);
    }

    public final void put(int id, byte value)
    {
        // A byte is kept as a Long, so getLong returns it as is and getNumber narrows it back.
        store(id, new Long(value));
    }

    public final void put(int id, long value)
    {
        store(id, new Long(value));
    }

    private void store(int id, Object value)
    {
        values[id] = value;
        // Each id is listed once, so the record holds each value once.
        if(savedIds.indexOf(id) < 0)
            savedIds.push(id);
        // Every change rewrites the whole record.
        save();
    }

    /** Message 54 from the server: values to keep. */
    public final void loadFrom(DataReader msg)
    {
        int count = msg.readShort();
        for(int i = 0; i < count; i++)
        {
            int id = msg.readShort();
            Object value = readValue(msg);
            // The value is read even for an id outside the table, so skipping it keeps the reader
            // in place for the next entry.
            if(id >= 0 && id < values.length)
                store(id, value);
        }
    }

    /** Writes every value that is set, in the form loadFrom reads. */
    public static void writeTo(DataReader out, Resources resources)
    {
        // Unlike save, this takes every set value, defaults and settings included.
        IntStack ids = new IntStack();
        for(int id = 0; id < resources.values.length; id++)
        {
            if(resources.values[id] != null)
                ids.push(id);
        }
        resources.writeValues(out, ids);
    }

    private void writeValues(DataReader out, IntStack ids)
    {
        // Layout: a short count, then per value a short id, a type byte and the body.
        out.writeShort((short)ids.size());
        for(int i = 0; i < ids.size(); i++)
        {
            int id = ids.get(i);
            out.writeShort((short)id);
            Object value = values[id];
            if(value instanceof String[])
            {
                String[] items = (String[])value;
                out.writeByte(STRINGS);
                out.writeShort((short)items.length);
                for(int j = 0; j < items.length; j++)
                    out.writeString(items[j]);
            } else if(value instanceof Integer)
            {
                out.writeByte(NUMBER);
                out.writeInt(((Integer)value).intValue());
            } else if(value instanceof Long)
            {
                out.writeByte(LONG);
                out.writeLong(((Long)value).longValue());
            } else
            {
                out.writeByte(STRING);
                // Anything not matched above goes as its string form.
                out.writeString(String.valueOf(value));
            }
        }
    }

    private static Object readValue(DataReader in)
    {
        byte type = in.readByte();
        switch(type)
        {
            case NUMBER:
                return new Integer(in.readInt());
            case LONG:
                return new Long(in.readLong());
            case STRINGS:
            {
                String[] items = new String[in.readShort()];
                for(int j = 0; j < items.length; j++)
                    items[j] = in.readString();
                return items;
            }
            default:
                return in.readString();
        }
    }

    private void save()
    {
        DataReader out = new DataReader(128);
        writeValues(out, savedIds);
        byte[] bytes = out.toByteArray();
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                // The whole table lives in one record: the first save adds it, which gets id 1 in
                // a new store, and later saves overwrite record 1.
                if(store.getNumRecords() == 0)
                    store.addRecord(bytes, 0, bytes.length);
                else
                    store.setRecord(1, bytes, 0, bytes.length);
            } finally
            {
                // Closed in finally, so the store is released even when writing fails.
                store.closeRecordStore();
            }
        } catch(Exception e)
        {
            // A failed save is reported; the new value still holds in memory for this run.
            reporter.reportError((short)9, null, e);
        }
    }

    private void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                if(store.getNumRecords() == 0)
                    return;
                // Record 1 is the one save writes.
                DataReader in = new DataReader(store.getRecord(1));
                int count = in.readShort();
                for(int i = 0; i < count; i++)
                {
                    int id = in.readShort();
                    // An id beyond the table throws, which the catch below reports, leaving the
                    // values read before it in place.
                    values[id] = readValue(in);
                    // Remembered so the next save writes the loaded values back with the new one.
                    savedIds.push(id);
                }
            } finally
            {
                store.closeRecordStore();
            }
        } catch(Exception e)
        {
            // Defaults and settings stand for any value that could not be loaded.
            reporter.reportError((short)10, null, e);
        }
    }
}
