/*
 * Keeps IP patterns in a CopyOnWriteArraySet, so matchesAny, matchesAll and toString iterate over
 * a snapshot while other threads add or remove entries. add skips any pattern already covered by a
 * stored one, and loadPatterns replaces the whole set with patterns parsed from strings.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IpPatternList {
    //~ Instance fields ------------------------------------------------------

    Set patterns;

    //~ Methods --------------------------------------------------------------

    public IpPatternList() {
        patterns = new CopyOnWriteArraySet();
    }

    public void clear() {
        patterns.clear();
    }

    public void add(IpPattern p) {
        if (!matchesAny(p)) {
            patterns.add(p);
        }
    }

    public void remove(IpPattern p) {
        patterns.remove(p);
    }

    /**
     * A null array leaves the list unchanged, while an empty array clears it.
     */
    public void loadPatterns(String[] sa) {
        int count = IpPattern.debugCount;

        if (sa == null) {
            return;
        }

        this.clear();

        for (String s : sa) {
            this.add(new IpPattern(s));

            if (count != 0) {
                break;
            }
        }
    }

    public Set getPatterns() {
        return patterns;
    }

    public boolean matchesAny(IpPattern s) {
        int count = IpPattern.debugCount;

        if (patterns == null) {
            return false;
        }

        for (IpPattern ss : (Set<IpPattern>) patterns) {
            if (ss.matches(s)) {
                return true;
            }

            if (count != 0) {
                break;
            }
        }

        return false;
    }

    /**
     * True when any stored pattern has zero fixed octets, i.e. one parsed from a string starting
     * with "*".
     */
    public boolean matchesAll() {
        int count = IpPattern.debugCount;

        if (patterns == null) {
            return false;
        }

        for (IpPattern ss : (Set<IpPattern>) patterns) {
            if (ss.fixedOctets == 0) {
                return true;
            }

            if (count != 0) {
                break;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        int count = IpPattern.debugCount;

        if (patterns == null) {
            return null;
        }

        String s = "";

        for (IpPattern ss : (Set<IpPattern>) patterns) {
            s = s + ss.getAddress() + ", ";

            if (count != 0) {
                break;
            }
        }

        return s;
    }
}
