// Stand-in for Fragmentation's global configuration entry point
// (me.yokeyword.fragmentation.Fragmentation, not served by Maven Central).
// Only what the app calls: Fragmentation.builder().debug(boolean).install().
// debug(true) switches on AndroidX FragmentManager's own debug logging.
package me.yokeyword.fragmentation;

import androidx.fragment.app.FragmentManager;

public final class Fragmentation {
    private static volatile Fragmentation installed;

    private final boolean debug;

    private Fragmentation(FragmentationBuilder builder) {
        this.debug = builder.debug;
    }

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    /** The configuration last installed, or a default (debug off) one. */
    static Fragmentation current() {
        Fragmentation f = installed;
        return f != null ? f : new Fragmentation(new FragmentationBuilder());
    }

    boolean isDebug() {
        return debug;
    }

    public static final class FragmentationBuilder {
        private boolean debug;

        FragmentationBuilder() {
        }

        public FragmentationBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Fragmentation install() {
            Fragmentation f = new Fragmentation(this);
            installed = f;
            FragmentManager.enableDebugLogging(f.debug);
            return f;
        }
    }
}
