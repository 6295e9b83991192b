package dakar;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a score request to the game's score server, whose address is the MIDlet property
 * Score-Server-URL. The request goes as a form post; the server answers OK, or why it refuses.
 */
public class ScoreSender
{
    public static void send(Hashtable request) throws Exception
    {
        // Name entry and code entry set these once the server has asked who the player is.
        if(DakarCanvas.playerName != null)
            request.put("U_name", DakarCanvas.playerName);

        if(DakarCanvas.accessCode != null)
            request.put("U_code", DakarCanvas.accessCode);

        StringBuffer body = new StringBuffer();

        for(Enumeration keys = request.keys(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();

            if(body.length() > 0)
                body.append('&');

            body.append(key).append('=').append(encode((String)request.get(key)));
        }

        HttpConnection connection = (HttpConnection)Connector.open(
                MainClass.instance.getAppProperty("Score-Server-URL"));

        try
        {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            out.write(body.toString().getBytes());
            out.close();
            InputStream in = connection.openInputStream();
            StringBuffer answer = new StringBuffer();

            for(int c = in.read(); c >= 0; c = in.read())
                answer.append((char)c);

            in.close();

            if(!answer.toString().equals("OK"))
                throw new Exception(answer.toString());
        }
        finally
        {
            connection.close();
        }
    }

    private static final String HEX = "0123456789ABCDEF";

    /** Form encoding: letters and digits stay, every other byte becomes %XX. */
    private static String encode(String value)
    {
        StringBuffer encoded = new StringBuffer();
        byte bytes[] = value.getBytes();

        for(int i = 0; i < bytes.length; ++i)
        {
            char c = (char)(bytes[i] & 0xff);

            if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
                encoded.append(c);
            else
                encoded.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
        }

        return encoded.toString();
    }
}
