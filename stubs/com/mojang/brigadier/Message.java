// Stand-in for Brigadier's Message: plain, not a rebuild; only what villageraimod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
