/*
 * Checked exception carrying the numeric reason and alert of a failure, its cause, and optional
 * remote address and extra data; the message reports reason, alert and cause.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;

public class SslException extends IOException
{

    public int reason;
    public int alert;
    public InetAddress remoteAddress;
    public Exception cause;
    public Object extra;

    public SslException()
    {
    }

    public SslException(int reason, int alert, Exception cause)
    {
    	this.reason = reason;
    	this.alert = alert;
    	this.cause = cause;
    }

    public String getMessage()
    {
	    return "reason=" + reason + "; alert=" + alert + "; exception=" + cause;
    }
}
