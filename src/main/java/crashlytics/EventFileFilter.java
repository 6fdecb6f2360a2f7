/*
 * Filters directory entries by name alone and ignores the directory argument.
 */
package crashlytics;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts event files; mode 0 additionally rejects names ending with "_".
 */
public final class EventFileFilter implements FilenameFilter {
    public final int mode;

    public EventFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(final File dir, final String name) {
        switch (mode) {
            case 0:
                {
                    // For example "event1" passes while "event1_" is rejected, and any mode other
                    // than 0 accepts both.
                    return name.startsWith("event") && !name.endsWith("_");
                }
            default:
                {
                    return name.startsWith("event");
                }
        }
    }
}
