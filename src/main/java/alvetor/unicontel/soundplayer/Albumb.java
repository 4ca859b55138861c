/*
 * Holds one list entry: a name, a date text, a path and a type code. The DEF_DIR_* constants are
 * the type codes, and entries sort by name. getData returns the value passed as the date argument.
 */
package alvetor.unicontel.soundplayer;

public class Albumb implements Comparable<Albumb> {
    private String name;
    private String data;
    private String path;
    private int ntype;
    static final int DEF_DIR_ROOT = 0;
    static final int DEF_DIR_NORM = 1;
    static final int DEF_DIR_CARD = 2;
    static final int DEF_DIR_SDUS = 3;
    static final int DEF_DIR_FILE = 4;
    Albumb(String n, String d, String date, String p, int type) {
        name = n;
        data = date;
        path = p;
        ntype = type;
    }
    public String getName() {
        return name;
    }
    String getData() {
        return data;
    }
    String getPath() {
        return path;
    }
    int getType() {
        return ntype;
    }
    /**
     * Orders by name only, using String's case-sensitive ordering. Throws IllegalArgumentException
     * when this entry's name is null.
     */
    public int compareTo(Albumb o) {
        if (this.name != null) return this.name.compareTo(o.getName());
        else throw new IllegalArgumentException();
    }
}
