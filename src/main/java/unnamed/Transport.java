/*
 * Keeps objects in an array with a separate count. add doubles the array when it is full, and
 * removing or clearing nulls the freed slots so the list stops holding those objects.
 */
package unnamed;

/** A growable list of objects: bars, labels, queued frames. */
public final class Transport
{
    private Object[] items;
    private int count = 0;

    public Transport()
    {
        this(8);
    }

    public Transport(int capacity)
    {
        // The array has at least one slot so that doubling in add can never leave its length at
        // zero; 8 slots grow to 16, then 32.
        items = new Object[Math.max(capacity, 1)];
    }

    public final void add(Object item)
    {
        if(count == items.length)
        {
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = item;
    }

    public final Object get(int index)
    {
        // Indexes at or past the count throw even when the array has room, because those slots are
        // unused.
        if(index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        return items[index];
    }

    public final void set(int index, Object item)
    {
        if(index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        items[index] = item;
    }

    public final boolean contains(Object item)
    {
        for(int i = 0; i < count; i++)
        {
            // Compares by identity, not equals.
            if(items[i] == item)
                return true;
        }
        return false;
    }

    public final void removeAt(int index)
    {
        if(index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        // Shifts the later items down one place; removing index 1 of 4 copies 2 items.
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
    }

    public final void clear()
    {
        while(count > 0)
            items[--count] = null;
    }

    public final boolean isEmpty()
    {
        return count == 0;
    }

    public final int size()
    {
        return count;
    }
}
