/*
 * Receives a StreamConnection through onConnected, or an Exception through onError, each with a
 * string.
 */
import javax.microedition.io.StreamConnection;

public interface StreamListener
{

    public abstract void onConnected(String s, StreamConnection streamconnection);

    public abstract void onError(String s, Exception exception);
}
