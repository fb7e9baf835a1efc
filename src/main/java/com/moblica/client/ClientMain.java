package com.moblica.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Callback;
import unnamed.ConnectionManager;
import unnamed.Environment;
import unnamed.GameSession;
import unnamed.Lifecycle;
import unnamed.MenuScreen;
import unnamed.Scene;
import unnamed.SessionController;
import unnamed.Surface;

/** The MIDlet: starts the session once and shows its Surface. */
public final class ClientMain extends MIDlet
{
    private GameSession session;
    private Surface surface;
    private Display display;
    private Environment environment;
    private Callback loop;
    /** Set once the session has asked to exit: nothing is shown or resumed after it. */
    private boolean exiting = false;
    /** Set while the phone destroys the MIDlet, which then needs no notice of the exit. */
    private boolean destroying = false;

    protected void startApp()
    {
        if(session == null)
            session = new GameSession(this, this, this);
        else if(!exiting)
            loop.resume();
        if(!exiting)
            display.setCurrent(surface);
    }

    protected void pauseApp()
    {
        loop.pause();
    }

    /** The phone ends the MIDlet: the session closes its connection as it does when it exits. */
    protected void destroyApp(boolean unconditional)
    {
        if(session == null)
            return;
        destroying = true;
        synchronized(loop)
        {
            session.closeSession();
        }
    }

    public final void setCallbacks(Environment environment, Callback loop)
    {
        this.environment = environment;
        this.loop = loop;
    }

    public final ConnectionManager getConnectionManager()
    {
        return new ConnectionManager(environment);
    }

    public final Surface createSurface(GameSession session, Lifecycle lifecycle)
    {
        display = Display.getDisplay(this);
        surface = new Surface(display, lifecycle);
        return surface;
    }

    public final SessionController createSessionController(Callback loop, MenuScreen screen, Scene scene)
    {
        return new SessionController(scene);
    }

    /** The record store that keeps the resource values. */
    public final String getResourceConfig()
    {
        return "moblica";
    }

    /** The resource values by id; hosts and ports can be changed by the settings res.6 to res.9. */
    public final Object[] getResourceDefaults()
    {
        Object[] values = new Object[29];
        values[6] = "localhost";
        values[7] = new Integer(7070);
        values[8] = "localhost";
        values[9] = new Integer(8080);
        values[10] = new Integer(1);
        values[11] = new Integer(1);
        values[12] = new String[] {""};
        values[14] = new String[] {"application/octet-stream", "image/gif"};
        values[15] = "http://localhost:8080/help";
        values[16] = "Network access\nwas denied";
        values[17] = "Could not connect\nto the server";
        values[18] = "Stopped while\nyou were away";
        values[19] = "Loading";
        values[20] = "Connecting";
        values[21] = "Starting";
        values[22] = "Reconnecting";
        values[23] = "Measuring";
        values[24] = "Preparing";
        values[25] = "Ready";
        return values;
    }

    /** An application property, or else a system property of that name. */
    public final String getSetting(String key)
    {
        String value = getAppProperty(key);
        return value != null ? value : System.getProperty(key);
    }

    /** Opens a link on the platform; the session hears whether the MIDlet must exit for it. */
    public final void openLink(String url, boolean external, GameSession session)
    {
        try
        {
            session.onSaveResult(external, platformRequest(url), null);
        } catch(Exception e)
        {
            session.onSaveResult(external, false, e);
        }
    }

    public final void openLink(String url, GameSession session)
    {
        try
        {
            boolean mustExit = platformRequest(url);
            session.onLoadResult(!mustExit, mustExit, null);
        } catch(Exception e)
        {
            session.onLoadResult(false, false, e);
        }
    }

    public final void shutdown()
    {
        exiting = true;
        if(!destroying)
            notifyDestroyed();
    }
}
