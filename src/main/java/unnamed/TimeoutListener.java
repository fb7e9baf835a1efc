package unnamed;

/** Called on the loop when a timer scheduled with Callback.schedule fires. */
public interface TimeoutListener
{
    void onTimeout(int timerId);
}
