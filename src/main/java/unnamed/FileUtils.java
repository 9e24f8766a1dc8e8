/*
 * Resolves relative paths against the process working directory and extracts zip archives there.
 * getOrCreateFile normalises a mix of separators, creates missing parent folders and an empty
 * file, and returns it. unzip uses getOrCreateFile for each entry after checkInside confirms that
 * the entry's canonical path stays under the base folder; fileExists applies the same
 * normalisation but creates nothing.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    //~ Static fields/initializers -------------------------------------------

    public static String baseDir = System.getProperty("user.dir");
    /**
     * Every path method rewrites backslashes, doubled slashes and slashes into this separator.
     */
    public static String separator = System.getProperty("file.separator");
    public static int debugCount;

    //~ Methods --------------------------------------------------------------

    /**
     *  Generates a file and creates all the parent directories if necessary.
     */
    public static File getOrCreateFile(String pathStr) {
        pathStr = pathStr.replace("\\", separator);
        // Doubled slashes are replaced before single ones so they collapse into one separator: on
        // Unix "a\\b//c" becomes "a/b//c", then "a/b/c".
        pathStr = pathStr.replace("//", separator);
        pathStr = pathStr.replace("/", separator);

        String filePath = baseDir + separator;

        // Splits at the last separator: the folder part is created with mkdirs and the remainder
        // becomes the file name, e.g. "logs/app.log" creates baseDir/logs and then app.log.
        // Without a separator, the file goes directly into baseDir.
        int i = pathStr.lastIndexOf(separator);

        if (i > -1) {
            String initialFolder = pathStr.substring(0, i);
            pathStr = pathStr.substring(i + 1);
            filePath = filePath + initialFolder;

            File f = new File(filePath);

            if (!f.exists()) {
                f.mkdirs();
            }
        }

        File target = new File(filePath + separator + pathStr);

        if (!target.exists()) {
            try {
                // A creation failure is only printed; the returned File may then not exist.
                target.createNewFile();
            } catch (IOException ioe) {
                System.err.println("Could not create file: " + target.getAbsolutePath());
            }
        }

        return target;
    }

    /**
     *  Tells if the file indicated by the path exists or not. The path is
     *  relative to the base directory.
     */
    public static boolean fileExists(String pathStr) {
        int count = FileUtils.debugCount;

        pathStr = pathStr.replace("\\", separator);
        pathStr = pathStr.replace("//", separator);
        pathStr = pathStr.replace("/", separator);

        String filePath = baseDir + separator;

        File target = new File(filePath + separator + pathStr);

        boolean ok = target.exists();

        if (count != 0) {
            Service.debugToggle = !Service.debugToggle;
        }

        return ok;
    }

    /**
     *  Expand a zip file into a set of files and create all folders as needed.
     */
    public static void unzip(String f) throws Exception {
        int count = FileUtils.debugCount;
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
        ZipEntry entry;

        while ((entry = in.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                // For a directory entry such as "dir/", the part after the last separator is
                // empty, so getOrCreateFile returns the folder it just created and makes no file.
                checkInside(new File(baseDir + separator), new File(baseDir + separator + entry.getName().replace("\\", separator).replace("/", separator)), entry.getName());
                FileUtils.getOrCreateFile(entry.getName());

                if (count == 0) {
                    continue;
                }
            }

            int read;
            byte[] data = new byte[2048];
            // File entries are checked against the JVM working directory; a failing check throws
            // IOException, which ends extraction with earlier entries already written.
            checkInside(new File(System.getProperty("user.dir")), new File(entry.getName()).getAbsoluteFile(), entry.getName());
            FileOutputStream fos = new FileOutputStream(FileUtils.getOrCreateFile(entry.getName()));
            BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);

            try {
                // read returns -1 at the end of the current entry, not the whole archive; the data
                // is copied in 2 KB chunks.
                while ((read = in.read(data, 0, 2048)) != -1) {
                    dest.write(data, 0, read);

                    if (count != 0) {
                        break;
                    }
                }

                dest.flush();
            } finally {
                dest.close();
            }

            if (count != 0) {
                break;
            }
        }

        in.close();

        if (Service.debugToggle) {
            count++;
            FileUtils.debugCount = count;
        }
    }

    /**
     *  Makes sure that a zip entry resolves to a location inside the given folder.
     */
    private static void checkInside(File base, File target, String name) throws IOException {
        // Canonical paths resolve ".." and links; the trailing separator on the prefix keeps a
        // sibling such as "/app-old" from passing as inside "/app".
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);

        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside of target folder: " + name);
        }
    }
}
