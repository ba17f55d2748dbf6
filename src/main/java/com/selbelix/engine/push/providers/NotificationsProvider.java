package com.selbelix.engine.push.providers;

import java.util.List;

/**
 * Subscribes the device to the topics (app names) whose notifications it gets.
 */
public interface NotificationsProvider {

    void registerTopics(List<String> topics);
}
