package VelriLin;

/**
 * A listener handed to a stream that writes out a part; the kinds of listener extend it.
 */
public interface StreamListener {
}
