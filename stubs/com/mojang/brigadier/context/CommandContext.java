// Stand-in for Brigadier's CommandContext: plain, not a rebuild; only what villageraimod calls.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
