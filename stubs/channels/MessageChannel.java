/*
 * Stand-in for the Flutter method channel, the type of MainActivity's channel fields. The Flutter
 * engine is a host and is not rebuilt; no member of the channel is called.
 */
package channels;

/**
 * Empty, whereas Flutter's MethodChannel takes a messenger and a channel name.
 */
public final class MessageChannel {
}
