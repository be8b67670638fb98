// Stand-in for Brigadier's CommandSyntaxException: plain, not a rebuild; raised for an unknown or refused command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message in this stub; Brigadier's takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
