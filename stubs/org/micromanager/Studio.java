/*
 * Stand-in for Micro-Manager's Studio API, not the real one: only the members the plugin calls.
 */
package org.micromanager;

import mmcorej.CMMCore;
import org.micromanager.events.EventManager;

public interface Studio {
    CMMCore getCMMCore();

    EventManager events();
}
