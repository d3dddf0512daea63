/*
 * Mutable message passed to an EventSource's consumer: a type code from the constants below, plus
 * an optional text, done and total counts, and error. Each constructor fills a subset and leaves
 * the rest 0 or null, so a consumer has to know by type which fields are meaningful; Migrator, for
 * instance, sends the file name with done and total for DOWNLOAD_FILE and the exception for
 * PATCH_ERROR.
 */
package ds.nfm.addons.launcher;

public class PatchEvent {

    /**
     * Codes are distinct ints from 0 to 13; nothing checks that a type passed in is one of them.
     */
    public static final int GET_INDEX = 0;
    public static final int CHECK_FILES = 1;
    public static final int INSTALL_BUNDLES = 2;
    public static final int PATCH_FILES = 3;
    public static final int DOWNLOAD_FILE = 4;
    public static final int DOWNLOAD_PROGRESS = 5;

    public static final int CHECK_JRE = 6;
    public static final int DOWNLOAD_JRE = 7;

    public static final int DOWNLOAD_LAUNCHER = 8;

    public static final int PATCH_ERROR = 9;
    public static final int PATCH_READY = 10;
    public static final int PATCH_OFFLINE = 11;
    public static final int PATCH_NOT_READY = 12;

    public static final int UPDATE_RESTART = 13;
    
    private int type;
    private String text;
    private int done;
    private int total;
    private Throwable error;
    
    public PatchEvent() {
        
    }
    
    public PatchEvent(int type) {
        this.type = type;
    }

    public PatchEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * Sets total but leaves done at 0, so a consumer computing done over total sees no progress
     * yet.
     */
    public PatchEvent(int type, String text, int total) {
        this.type = type;
        this.text = text;
        this.total = total;
    }

    public PatchEvent(int type, String text, int done, int total) {
        this.type = type;
        this.text = text;
        this.done = done;
        this.total = total;
    }

    public PatchEvent(int type, int done, int total) {
        this.type = type;
        this.done = done;
        this.total = total;
    }
    
    public PatchEvent(int type, Throwable error) {
        this.type = type;
        this.error = error;
    }
    
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
