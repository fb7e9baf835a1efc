package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/** The platform's touches on connection addresses and HTTP requests. */
final class HandlerUI
{
    private HandlerUI()
    {
    }

    /** The address as the platform opens it: spaces are not allowed in a URL. */
    static String escapeUrl(String url)
    {
        StringBuffer out = new StringBuffer(url.length());
        for(int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            // Only spaces are escaped; every other character passes unchanged.
            if(c == ' ')
                out.append("%20");
            else
                out.append(c);
        }
        return out.toString();
    }

    /** Names the client and its platform on each request. */
    static void setUserAgent(HttpConnection connection) throws IOException
    {
        String platform = System.getProperty("microedition.platform");
        // Falls back to "MIDP" when the platform property is not set.
        connection.setRequestProperty("User-Agent", "MoblicaClient/" + (platform == null ? "MIDP" : platform));
    }
}
