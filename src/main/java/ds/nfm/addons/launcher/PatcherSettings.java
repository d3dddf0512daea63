/*
 * Plain mutable settings read by Launcher to pick the install folder and the java executable.
 * Defaults: PORTABLE mode, inherited JRE, proxies on, auto-start off, and no folders set;
 * Launcher's path getters need instDir set first.
 */
package ds.nfm.addons.launcher;

public class PatcherSettings {
    public final static int PORTABLE = 0;
    public final static int MANAGED = 1;
    
    public final static int INHERIT_JRE = 0;
    public final static int SYSTEM_JRE = 1;
    public final static int BUNDLED_JRE = 2;
    public final static int CUSTOM_JRE = 3;
    
    private int instMode;
    private String instDir;
    /**
     * One of the four _JRE codes; Launcher treats any other value as INHERIT_JRE.
     */
    private int jreTarget = INHERIT_JRE;
    /**
     * Read only for CUSTOM_JRE, where bin/java is appended to it.
     */
    private String jreDir;
    private boolean useProxies = true;
    private boolean autoStart = false;
    
    public PatcherSettings() {
        
    }
    
    public int getInstMode() {
        return instMode;
    }

    public void setInstMode(int instMode) {
        this.instMode = instMode;
    }

    public String getInstDir() {
        return instDir;
    }

    public void setInstDir(String instDir) {
        this.instDir = instDir;
    }

    public int getJreTarget() {
        return jreTarget;
    }

    public void setJreTarget(int jreTarget) {
        this.jreTarget = jreTarget;
    }

    public String getJreDir() {
        return jreDir;
    }

    public void setJreDir(String jreDir) {
        this.jreDir = jreDir;
    }

    public boolean isUseProxies() {
        return useProxies;
    }

    public void setUseProxies(boolean useProxies) {
        this.useProxies = useProxies;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
