package crashlytics;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;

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
        // Mode 0 rejects names ending with "_". Any other mode accepts every name starting with
        // "event".
        switch (mode) {
            case 0:
                {
                    // Touches CrashlyticsReportPersistence so its class is initialized
                    Charset charset = CrashlyticsReportPersistence.d;
                    return name.startsWith("event") && !name.endsWith("_");
                }
            default:
                {
                    // The field is read in both branches, so the class is initialized whichever
                    // mode runs.
                    Charset charset = CrashlyticsReportPersistence.d;
                    return name.startsWith("event");
                }
        }
    }
}
