package unnamed;

/** Handles the server messages whose codes it registers. */
public interface CommandHandler
{
    void registerCommands(IntStack commands);

    void handleCommand(int command, DataReader msg);
}
