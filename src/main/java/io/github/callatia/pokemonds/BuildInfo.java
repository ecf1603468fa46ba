package io.github.callatia.pokemonds;

// Build timestamp in epoch milliseconds.
final class BuildInfo {
    /**
     * Compile-time constant, so classes that read it inline the value and need recompiling when it
     * changes.
     */
    static final long BUILT_AT = 1795712026000L;
}
