/*
 * Builds text reports on the JVM, operating system and hardware from system properties and the
 * Runtime. writeEnvironment saves the detailed report to a file named environment in the base
 * directory. buildReport produces the text for both a caller and the file.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

/** Helper class to generate a report on the system's hardware and OS capabilities */
public class SystemInfo {
    //~ Methods --------------------------------------------------------------

    /** Builds a formatted report on the operating system running a JVM
     *   returns the report as a string */
    public static String buildReport(boolean detailedReport) {
        boolean quiet = Logger.quiet;
        String s = "";

        Properties propmap = System.getProperties();

        if (detailedReport) {
            // The padding right-aligns the labels in the output; formatProperty trims the key
            // before lookup, so padding never changes which property is read.
            s = s + formatProperty("   java.version", propmap) + "\r\n";
            s = s + formatProperty("    java.vendor", propmap) + "\r\n";
            s = s + formatProperty("java.vm.version", propmap) + "\r\n";
            s = s + formatProperty(" java.vm.vendor", propmap) + "\r\n";
            s = s + formatProperty("   java.vm.name", propmap) + "\r\n";
            s = s + formatProperty("   java.vm.info", propmap) + "\r\n";
            s = s + formatProperty("      java.home", propmap) + "\r\n";
            s = s + formatProperty("        os.arch", propmap) + "\r\n";
            s = s + formatProperty("     os.version", propmap) + "\r\n";
            s = s + formatProperty("        os.name", propmap) + "\r\n";
            s = s + formatProperty("       user.dir", propmap) + "\r\n";
            s = s + formatProperty("      user.name", propmap) + "\r\n";
            s = s + "\r\n";
            s = s + "     Processors: " + getProcessorCount() + "\r\n";
            s = s + "         Memory: " + getMaxMemoryMb() + " MB\r\n";
        }

        // The one-line summary appears when no detail is requested or when Logger.quiet was set on
        // entry; with both, the detailed block and the summary are both present.
        if (!detailedReport || quiet) {
            s = s + formatProperty(" java.version", propmap) + ", " + "CPU: " + getProcessorCount() + ", " + "RAM: " + getMaxMemoryMb() + " MB\r\n";
        }

        if (Service.debugToggle) {
            Logger.quiet = !quiet;
        }

        return s;
    }

    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getMaxMemoryMb() {
        // Integer division truncates: 1,610,612,736 bytes gives 1536. When the JVM has no heap
        // limit, maxMemory returns Long.MAX_VALUE.
        return (Runtime.getRuntime().maxMemory() / 1024) / 1024;
    }

    public static String formatProperty(String prop, Properties javaProperties) {
        // A property that isn't set shows as "n/a".
        return prop + ": " + javaProperties.getProperty(prop.trim(), "n/a");
    }

    /**
     *  Writes the environment (basic specs and config) to a file.
     */
    public static void writeEnvironment() {
        String env = buildReport(true);

        File f = FileUtils.getOrCreateFile("environment");

        try {
            // getOrCreateFile has already created the file, so this returns false and the
            // FileWriter overwrites the existing content.
            f.createNewFile();

            Writer w = new FileWriter(f);
            try {
                w.write(env);
            } finally {
                w.close();
            }
        } catch (IOException ioe) {
            // Write failures are only reported on stderr; callers get no signal.
            System.err.println("Could not write environment: " + f.getAbsolutePath());
        }
    }
}
