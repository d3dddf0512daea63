/*
 * Unchecked, so Launcher can throw it from methods without throws clauses; it wraps every launch
 * failure.
 */
package ds.nfm.addons.launcher;

public class PatchException extends RuntimeException 
{
    public PatchException() {
        super();
    }

    public PatchException(String msg) {
        super(msg);
    }

    public PatchException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
