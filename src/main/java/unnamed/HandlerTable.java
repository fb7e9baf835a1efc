/*
 * Maps message codes to CommandHandlers by keeping each code and its handler at the same index of
 * two lists, searched linearly on every call.
 */
package unnamed;

/** Message code to the CommandHandler that registered it. */
public final class HandlerTable
{
    private final IntStack codes = new IntStack();
    private final Transport handlers = new Transport();

    public final void add(int code, CommandHandler handler)
    {
        int i = codes.indexOf(code);
        // A code already present keeps its place and gets the new handler, so one code never has
        // two.
        if(i >= 0)
        {
            handlers.set(i, handler);
            return;
        }
        codes.push(code);
        handlers.add(handler);
    }

    public final Object lookup(int code)
    {
        int i = codes.indexOf(code);
        return i < 0 ? null : handlers.get(i);
    }
}
