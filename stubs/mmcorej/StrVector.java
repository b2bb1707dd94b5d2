/*
 * Stand-in for Micro-Manager's StrVector (MMCoreJ), not the real one: a list of strings.
 */
package mmcorej;

import java.util.ArrayList;

public class StrVector extends ArrayList<String> {
}
