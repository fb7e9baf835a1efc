/*
 * A growable int list, added to only at its end, searched linearly and shrunk by shifting; the
 * array doubles when full.
 */
package unnamed;

/** A growable list of ints. */
public final class IntStack
{
    private int[] items;
    private int count = 0;

    public IntStack()
    {
        this(8);
    }

    public IntStack(int capacity)
    {
        // At least one slot, so the doubling in push never yields an empty array.
        items = new int[Math.max(capacity, 1)];
    }

    public final void push(int value)
    {
        if(count == items.length)
        {
            int[] grown = new int[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = value;
    }

    public final int get(int index)
    {
        // Only the upper bound is checked; a negative index fails on the array itself.
        if(index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        return items[index];
    }

    public final int indexOf(int value)
    {
        for(int i = 0; i < count; i++)
        {
            if(items[i] == value)
                return i;
        }
        return -1;
    }

    public final void removeAt(int index)
    {
        if(index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        // Later items shift left, keeping order: removing index 0 of 5, 7, 9 leaves 7, 9.
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        count--;
    }

    public final void clear()
    {
        // The array is kept; only the count is reset.
        count = 0;
    }

    public final int size()
    {
        return count;
    }
}
