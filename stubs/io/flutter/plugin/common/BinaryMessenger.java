// Stand-in for Flutter's BinaryMessenger: channels register their handler under the channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    Object getMessageHandler(String channel);
}
