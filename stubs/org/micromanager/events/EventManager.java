/*
 * Stand-in for Micro-Manager's EventManager, not the real one: only the member the plugin calls.
 */
package org.micromanager.events;

public interface EventManager {
    void registerForEvents(Object subscriber);
}
