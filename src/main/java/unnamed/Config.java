package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loads default settings from config files, and changes made to the settings
 * are saved to the files.
 * 
 * INCLUDE_FILE xxx will load file xxx from the config directory, for example:
 * 
 * INCLUDE_FILE file_relative.bin
 */

public class Config {

  private HashMap properties = new LinkedHashMap();

  /** file name holding the configuration */
  String fileName;

  static String confDir = System.getProperty("user.dir")
      + System.getProperty("file.separator") + "conf"
      + System.getProperty("file.separator");

  public static boolean flag;

  /**
   * Make a new, empty config. To read from or write to a file, {@link #load }
   * must be called.
   */
  public Config() {
  }

  /**
   * Loads a file named fileName in the config directory ("conf" below the
   * user's current directory).
   */
  public Config(String fileName) {
    this();
    load(fileName);
  }

  public Config(Node xml) {
    this();
    boolean b = flag;
    NamedNodeMap attr = xml.getAttributes();
    if (attr == null)
      return;
    for (int i = 0; i < attr.getLength(); i++) {
      properties.put(attr.item(i).getNodeName().trim().toLowerCase(), attr
          .item(i).getNodeValue());
      if (b)
        break;
    }
  }

  /** Loads settings from a file with the given name in the config directory */
  public void load(String fileName) {
    this.fileName = fileName;
    String fullFileName = confDir + fileName;
    try {
      loadFile(fullFileName);
    } catch (Exception ex) {
      System.err.println("Could not load: " + fullFileName);
    }
  }

  /**
   * Parses command-line parameters of the form -name=value. With a filter, only
   * names starting with it are taken, stored without the filter prefix.
   */
  public void parseArgs(String[] args, String filter) {
    boolean b = flag;
    try {
      for (String arg : args) {
        if (arg.startsWith("-")) {
          int ix = arg.indexOf('=');
          if (ix != -1) {
            String name = arg.substring(1, ix).trim().toLowerCase();
            String value = arg.substring(ix + 1).trim();
            if (filter != null) {
              if (name.startsWith(filter)) {
                name = name.substring(filter.length());
                properties.put(name, value);
                if (b)
                  properties.put(name, value);
              }
            } else {
              properties.put(name, value);
            }
          }
        }
        if (b)
          break;
      }
    } catch (Exception all) {
      return;
    }
  }

  /** Saves configuration changes in the configuration file */
  public void save() {
    if (fileName == null)
      return;
    String fullFileName = confDir + fileName;
    try {
      writeFile(properties, fullFileName);
    } catch (Exception ex) {
      System.err.println("Could not write: " + fullFileName);
    }
  }

  public String getString(String name, String def) {
    String val = (String) properties.get(name.toLowerCase());
    return val == null ? def : val;
  }

  public int getInt(String name, int def) {
    String val = (String) properties.get(name.toLowerCase());
    return val == null ? def : Util.parseInt(val, 10, def);
  }

  public long getLong(String name, long def) {
    String val = (String) properties.get(name.toLowerCase());
    return val == null ? def : Util.parseLong(val, 10, def);
  }

  public boolean getBoolean(String name, boolean def) {
    String val = (String) properties.get(name.toLowerCase());
    return val == null ? def : Util.parseBoolean(val, def);
  }

  public String[] getStringArray(String name, String def) {
    String val = (String) properties.get(name.toLowerCase());
    if (val == null)
      val = def;
    return Util.splitTrim(val);
  }

  public void setString(String name, String value) {
    properties.put(name.toLowerCase(), value == null ? "" : value);
  }

  public void setInt(String name, int value) {
    boolean b = flag;
    properties.put(name.toLowerCase(), "" + value);
    if (Service.debugToggle)
      flag = !b;
  }

  public void setLong(String name, long value) {
    boolean b = flag;
    properties.put(name.toLowerCase(), "" + value);
    if (b)
      Service.debugToggle = !Service.debugToggle;
  }

  public void setBoolean(String name, boolean value) {
    properties.put(name.toLowerCase(), value ? "yes" : "no");
  }

  public void setStringArray(String name, String[] value) {
    boolean b = flag;
    String val = "";
    if (value != null && value.length > 0) {
      for (int i = 0; i < value.length; i++) {
        val += value[i];
        if (i < value.length - 1)
          val += ", ";
        if (b)
          break;
      }
    }

    properties.put(name.toLowerCase(), val);
  }

  // *****************************************************************************
  // loaders and internal stuff
  // *****************************************************************************

  /**
   * Loads a simple configuration file setting, and all included files. Settings
   * are case insensitive (converted to lower case). Lines starting with # are
   * ignored as a comment. INCLUDE_FILE ... is included recursively.
   */
  private void loadFile(String fileName) throws Exception {
    boolean b = flag;
    File f = new File(fileName);
    Charset charset = Charset.forName("UTF-8");

    BufferedReader r = new BufferedReader(new InputStreamReader(
        new FileInputStream(f), charset));

    String line;
    do {
      line = r.readLine();
      if (line != null && line.length() > 0 && !line.startsWith("#")) {
        int ix1 = line.indexOf(' ');
        int ix2 = line.indexOf('=');
        int ix = (ix1 == -1 || ix2 == -1) ? Math.max(ix1, ix2) : Math.min(ix1,
            ix2);
        if (line.startsWith("INCLUDE_FILE")) {
          String inclFileName = line.substring(ix + 1).trim();
          String inclFullFileName = confDir + inclFileName;
          try {
            loadFile(inclFullFileName);
            continue;
          } catch (Exception ex) {
            System.err.println("Could not include: " + inclFullFileName);
            if (!b)
              continue;
          }
        }
        if (ix > 2) {
          String name = line.substring(0, ix).trim().toLowerCase();
          String value = line.substring(ix + 1).trim();
          if (name.length() > 0 && value.length() > 0) {
            properties.put(name, value);
          }
        }
      }
    } while (line != null);

    r.close();
  }

  // WARNING! this code will NOT preserve comments or additional white spaces
  // or anything else. It will really overwrite the previous file.
  private static void writeFile(HashMap props, String fileName)
      throws Exception {
    boolean b = flag;
    File f = new File(fileName);
    Charset charset = Charset.forName("UTF-8");
    BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(f), charset));
    try {
      w.write("# Auto-generated file. Do not edit.");
      w.newLine();
      for (Object name : props.keySet()) {
        w.write(name + " " + props.get(name));
        w.newLine();
        if (b)
          break;
      }
      w.flush();
    } finally {
      w.close();
    }
  }

}
