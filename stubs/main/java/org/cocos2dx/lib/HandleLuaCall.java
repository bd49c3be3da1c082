/*
 * Stand-in for the Cocos2d-x engine's Lua-to-Java callback type (org.cocos2dx.lib).
 */
package org.cocos2dx.lib;

public interface HandleLuaCall {
    String handleLuaCall(String message);
}
