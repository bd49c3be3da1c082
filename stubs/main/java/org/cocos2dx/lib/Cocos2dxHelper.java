/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): it holds the handler that the
 * Lua side reaches through handleLuaCall.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    private static HandleLuaCall handler;

    public static void setHandleLuaCall(HandleLuaCall handleLuaCall) {
        handler = handleLuaCall;
    }

    /** The Lua side's call into Java. */
    public static String handleLuaCall(String message) {
        return handler.handleLuaCall(message);
    }
}
