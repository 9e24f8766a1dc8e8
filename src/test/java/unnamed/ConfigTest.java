/*
 * Writes a main and an included config file into Config.confDir, loads them and checks the
 * lookups. Key case is ignored, both "key value" and "key=value" lines are read, and a list splits
 * on commas with its items trimmed. It then applies "cs"-prefixed arguments, saves, and reloads to
 * see the change persist alongside the included key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest {

    static void write(String name, String text) throws Exception {
        Files.write(new File(Config.confDir + name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void loadIncludeArgsAndSave() throws Exception {
        // The line "Name value one" is read back under "NAME", and the spaces around b in "a, b
        // ,c" are trimmed away.
        write("test-main.conf", "# comment\nName value one\nINCLUDE_FILE test-inc.conf\ncount=2\nList a, b ,c\n");
        write("test-inc.conf", "included yes\n");
        Config config = new Config("test-main.conf");
        assertEquals("value one", config.getString("NAME", null));
        assertTrue(config.getBoolean("included", false));
        assertEquals(2, config.getInt("count", 0));
        assertEquals(9, config.getInt("missing", 9));
        assertArrayEquals(new String[] {"a", "b", "c"}, config.getStringArray("list", null));

        // Only "-cs" arguments of the form key=value are shown to take effect: -cscount=5
        // overrides count, while -ccother=6 leaves other unset.
        config.parseArgs(new String[] {"-cscount=5", "-ccother=6", "-csBare", "plain=1"}, "cs");
        assertEquals(5, config.getInt("count", 0));
        assertEquals("none", config.getString("other", "none"));
        config.save();
        // After save, a fresh load sees count 5 and still reads the included key.
        Config again = new Config("test-main.conf");
        assertEquals(5, again.getInt("count", 0));
        assertTrue(again.getBoolean("included", false));
    }
}
