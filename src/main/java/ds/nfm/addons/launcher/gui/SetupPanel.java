/*
 * Shows a two-phase Swing setup screen: first a choice between portable and managed installation,
 * then a settings form for the chosen mode. showSetup and showSettings set the phase, the edited
 * PatcherSettings and the initial flag, and then doLayout positions components and shows or hides
 * them from those three fields. OK validates the form, writes the picker and checkbox values back
 * into the same PatcherSettings instance and hands it to the settingsChanged consumer. Cancel
 * either returns to mode selection or runs the cancelled callback. Both folder pickers get
 * evaluators that show a dialog and return false for unsuitable folders.
 */
package ds.nfm.addons.launcher.gui;

import ds.gui.xt.xtButton;
import ds.gui.xt.xtCheckBox;
import ds.gui.xt.xtUtils;
import ds.nfm.addons.launcher.Patcher;
import ds.nfm.addons.launcher.PatcherSettings;
import ds.nfm.addons.launcher.Utils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SetupPanel extends JPanel {

    /**
     * Values for phase; doLayout compares phase against these two constants only.
     */
    final int MODE_SELECT = 0;
    final int SETTINGS = 1;

    /**
     * Starting in MODE_SELECT matters because doLayout reads settings in the SETTINGS phase, and
     * settings stays null until showSettings runs.
     */
    int phase = MODE_SELECT;

    /**
     * True when the form was reached from a mode button. It shows the migration row, labels Cancel
     * as Back, hides the open-folder button and makes OK require an installation folder for
     * managed mode.
     */
    boolean initial;
    /**
     * Edited in place: acceptSettings mutates this object and passes the same instance to
     * settingsChanged.
     */
    PatcherSettings settings;

    xtButton btnPortable, btnManaged;
    JLabel lblPortable, lblManaged;
    JLabel lblTitle;

    JLabel lblInstall;
    FolderPicker instPicker;

    JrePicker jrePicker;

    xtCheckBox chkProxy;
    xtCheckBox chkAutoStart;
    xtCheckBox chkMigration;
    FolderPicker migrPicker;

    xtButton btnOK;
    xtButton btnCancel;
    xtButton btnOpenDir;

    /**
     * Both callbacks may stay null, in which case Cancel or OK ends without notifying anyone.
     */
    Runnable cancelled;
    Consumer<PatcherSettings> settingsChanged;

    public SetupPanel() {
        // A null layout manager with double buffering, so every position comes from the explicit
        // setBounds calls in doLayout.
        super(null, true);
        setBackground(xtUtils.defaultBgColor);

        initComponents();
    }

    @Override
    public void paintComponent(Graphics g) {
        // Fills the whole panel with the background colour instead of calling the superclass
        // painter.
        g.setColor(xtUtils.defaultBgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    private void initComponents() {
        lblTitle = new JLabel();
        lblTitle.setFont(xtUtils.smallFont);
        this.add(lblTitle);

        btnPortable = new xtButton();
        btnPortable.setIcon(new ImageIcon(SetupPanel.class.getResource("assets/package_download.png")));
        btnPortable.addActionListener((a) -> {
            // portable installation mode
            showSettings(new PatcherSettings(), true, PatcherSettings.PORTABLE);
        });

        lblPortable = new JLabel();
        lblPortable.setText("<html><body style='color: white; font-weight: normal;'>" + 
                "<b>Portable Installation</b><br/><br/>" +
                "Use the same folder the game launcher is in for storing the game's files, " + 
                "just like in prior versions. You can use either the system's default Java runtime " +
                "or the one running this launcher for running the game.<br/><br/>" +
                "<b>Note:</b> Make sure the game launcher is located in an empty folder, " + 
                "even if you're migrating from an older DS-addons version!" + 
        "</body></html>");

        lblPortable.setFont(xtUtils.smallFont);

        btnManaged = new xtButton();
        btnManaged.setIcon(new ImageIcon(SetupPanel.class.getResource("assets/laptop_download.png")));
        btnManaged.addActionListener((a) -> {
            // managed installation mode
            showSettings(new PatcherSettings(), true, PatcherSettings.MANAGED);
        });

        lblManaged = new JLabel();
        lblManaged.setText("<html><body style='color: white; font-weight: normal;'>" + 
                "<b>Managed Installation</b> - " + (System.getProperty("os.name").toLowerCase().contains("mac") ? "Recommended" : "[NEW]") + "<br/><br/>" +
                "Use a dedicated folder in your PC for storing the game's files. " +
                "You can use the system's default Java runtime or a custom one for running the game, this " + 
                "helps when the runtime you have installed is not Java 8. " +
                "This mode also seeks to avoid issues previously seen in Mac systems.<br/><br/>" + 
                "You can place the game launcher anywhere this way.</body></html>");

        lblManaged.setFont(xtUtils.smallFont);

        this.add(btnPortable);
        this.add(lblPortable);
        this.add(btnManaged);
        this.add(lblManaged);

        lblInstall = new JLabel("Installation folder");
        lblInstall.setFont(xtUtils.smallFont.deriveFont(Font.BOLD));
        lblInstall.setForeground(Color.white);

        instPicker = new FolderPicker();

        // canInstallDsAddons returns false for unwritable folders and for folders that already
        // hold a legacy installation, showing a dialog in each case.
        instPicker.useEvaluator(this::canInstallDsAddons);

        jrePicker = new JrePicker();

        chkProxy = new xtCheckBox("Use system proxies (requires restart on change)");
        chkAutoStart = new xtCheckBox("Start game automatically after patch (click Settings to cancel)");
        chkMigration = new xtCheckBox("Migrate my data from an existing copy of DS-addons");

        migrPicker = new FolderPicker();

        // hasLegacyDsAddons does the reverse check: only folders that hold a legacy installation
        // are accepted as a migration source.
        migrPicker.useEvaluator(this::hasLegacyDsAddons);

        btnOK = new xtButton("OK");
        btnOK.addActionListener(this::acceptSettings);
        btnCancel = new xtButton("Cancel");
        btnCancel.addActionListener(this::cancelSettings);
        btnOpenDir = new xtButton("Open Installation Folder");
        btnOpenDir.addActionListener(this::browseInstFolder);

        this.add(lblInstall);
        this.add(instPicker);
        this.add(jrePicker);
        this.add(chkProxy);
        this.add(chkAutoStart);
        this.add(chkMigration);
        this.add(migrPicker);
        this.add(btnOK);
        this.add(btnCancel);
        this.add(btnOpenDir);
    }

    @Override
    public void doLayout() {
        lblTitle.setBounds(10, 8, getWidth() - 20, 15);
        lblTitle.setVisible(true);

        if (phase == MODE_SELECT) {
            lblTitle.setText("<html><body style='color: white; font-weight: bold;'>Select an installation mode</body></html>");
            btnManaged.setBounds(10, 30, 74, 130);
            btnPortable.setBounds(10, 170, 74, 130);
            lblManaged.setBounds(94, 30, getWidth() - 104, 130);
            lblPortable.setBounds(94, 170, getWidth() - 104, 130);
            btnManaged.setVisible(true);
            btnPortable.setVisible(true);
            lblManaged.setVisible(true);
            lblPortable.setVisible(true);
        } else {
            btnManaged.setVisible(false);
            btnPortable.setVisible(false);
            lblManaged.setVisible(false);
            lblPortable.setVisible(false);
        }

        if (phase == SETTINGS) {
            lblTitle.setText("<html><body style='color: white; font-weight: bold;'>Launcher settings</body></html>");

            // Running y coordinate for the stacked rows. Managed mode: label at 30, installation
            // picker at 46, JRE picker at 81. Portable mode: the JRE picker starts at 30.
            int py = 30;

            // managed installation
            if (settings.getInstMode() == PatcherSettings.MANAGED) {
                lblInstall.setBounds(10, py, getWidth() - 20, 15);
                py += 16;
                instPicker.setBounds(10, py, getWidth() - 20, 25);
                py += 35;

                lblInstall.setVisible(true);
                instPicker.setVisible(true);
            } else {
                lblInstall.setVisible(false);
                instPicker.setVisible(false);
            }

            jrePicker.setBounds(10, py, getWidth() - 20, 25);
            jrePicker.doLayout(); // force
            // Advances by the JRE picker's current height plus a 10 pixel gap, so a 25 pixel
            // picker puts the proxy checkbox 35 pixels lower.
            py += jrePicker.getHeight() + 10;

            chkProxy.setBounds(10, py, getWidth() - 20, 16);
            py += 26;
            chkAutoStart.setBounds(10, py, getWidth() - 20, 16);
            py += 26;

            // The migration checkbox and its picker appear only during first-time setup; the
            // picker is indented 17 pixels under the checkbox.
            if (initial) {
                chkMigration.setBounds(10, py, getWidth() - 20, 16);
                py += 20;
                migrPicker.setBounds(27, py, getWidth() - 37, 25);
                py += 35;

                chkMigration.setVisible(true);
                migrPicker.setVisible(true);
            } else {
                chkMigration.setVisible(false);
                migrPicker.setVisible(false);
            }

            // The open-folder button appears only for an existing managed installation, because
            // browseInstFolder opens the stored installation directory.
            if (!initial && settings.getInstMode() == PatcherSettings.MANAGED) {
                btnOpenDir.setBounds(10, py, getWidth() / 2 - 20, 25);
                py += 35;

                btnOpenDir.setVisible(true);
            } else {
                btnOpenDir.setVisible(false);
            }

            // OK and Cancel are anchored to the bottom-right corner regardless of py; for a 400 by
            // 350 panel, OK sits at x 320 and Cancel at x 240, both at y 315.
            btnOK.setBounds(getWidth() - 80, getHeight() - 35, 70, 25);
            btnCancel.setBounds(getWidth() - 160, getHeight() - 35, 70, 25);
            btnCancel.setText(initial ? "Back" : "Cancel");

            jrePicker.setVisible(true);
            chkProxy.setVisible(true);
            chkAutoStart.setVisible(true);
            btnOK.setVisible(true);
            btnCancel.setVisible(true);
        } else {
            lblInstall.setVisible(false);
            instPicker.setVisible(false);
            jrePicker.setVisible(false);
            chkProxy.setVisible(false);
            chkAutoStart.setVisible(false);
            chkMigration.setVisible(false);
            migrPicker.setVisible(false);
            btnOK.setVisible(false);
            btnCancel.setVisible(false);
            btnOpenDir.setVisible(false);
        }
    }

    public void showSetup() {
        phase = MODE_SELECT;
        doLayout();
        repaint();
    }

    /**
     * Edits existing settings: initial is false and the mode is taken from the settings
     * themselves.
     */
    public void showSettings(PatcherSettings settings) {
        showSettings(settings, false, settings.getInstMode());
    }

    public void showSettings(PatcherSettings settings, boolean initial, int mode) {
        this.settings = settings;
        phase = SETTINGS;
        this.initial = initial;

        // On first setup the chosen mode is stored into settings. Only managed mode pre-fills the
        // installation picker with the home directory; portable mode leaves the picker's path as
        // it was.
        if (initial) {
            settings.setInstMode(mode);
            if (mode == PatcherSettings.MANAGED)
                instPicker.setPath(Patcher.HOME_DIR);
        } else {
            try {
                // A null or malformed stored directory makes Paths.get throw. The fallback is the
                // home directory for managed mode, or otherwise the parent of an absolute path for
                // "foo", which is the current working directory.
                instPicker.setPath(Paths.get(settings.getInstDir()));
            } catch (Exception ex) {
                instPicker.setPath(mode == PatcherSettings.MANAGED ?
                    Patcher.HOME_DIR : 
                    Paths.get("foo").toAbsolutePath().getParent()
                );
            }
        }

        // The installation mode is passed to the JRE picker before its JRE target and path are
        // loaded from settings.
        jrePicker.setInstMode(settings.getInstMode());
        jrePicker.setMode(settings.getJreTarget());
        String str = settings.getJreDir();
        // A missing JRE directory stays null rather than becoming a path.
        jrePicker.setJrePath(str == null ? null : Paths.get(str));

        chkAutoStart.setValue(settings.isAutoStart());
        chkProxy.setValue(settings.isUseProxies());

        doLayout();
        repaint();
    }

    public void onSettingsChange(Consumer<PatcherSettings> consumer) {
        this.settingsChanged = consumer;
    }

    /**
     * Runs three checks in order; each failing check shows a dialog and returns before any field
     * of settings is modified. The dialog title is Setup during first-time setup and Settings
     * otherwise.
     */
    protected void acceptSettings(ActionEvent evt) {
        if (initial && settings.getInstMode() == PatcherSettings.MANAGED && instPicker.getPath() == null) {
            JOptionPane.showMessageDialog(this, "Please select an installation folder.", initial ? "Setup" : "Settings", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Applies whenever the migration box is checked, not only when it is visible.
        if (chkMigration.getValue() && migrPicker.getPath() == null) {
            JOptionPane.showMessageDialog(this, "Please select the folder you want to migrate your files from.", initial ? "Setup" : "Settings", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // managed installation with a custom runtime needs a runtime folder
        if (settings.getInstMode() == PatcherSettings.MANAGED && jrePicker.getMode() == PatcherSettings.CUSTOM_JRE && jrePicker.getJrePath() == null) {
            JOptionPane.showMessageDialog(this, "Please select the folder of the Java runtime you want to use.", initial ? "Setup" : "Settings", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        settings.setAutoStart(chkAutoStart.getValue());
        settings.setUseProxies(chkProxy.getValue());

        // Paths are stored as absolute strings, or null when a picker is empty, so a cleared
        // picker also clears the stored value.
        settings.setInstDir(instPicker.getPath() == null ? null : instPicker.getPath().toAbsolutePath().toString());
        settings.setJreTarget(jrePicker.getMode());
        settings.setJreDir(jrePicker.getJrePath() == null ? null : jrePicker.getJrePath().toAbsolutePath().toString());

        if (settingsChanged != null)
            settingsChanged.accept(settings);
    }

    public void onCancel(Runnable target) {
        cancelled = target;
    }

    protected void cancelSettings(ActionEvent evt) {
        // During first-time setup this button reads Back and returns to the mode buttons, keeping
        // the partly edited settings object unused.
        if (initial)
            showSetup();
        else if (cancelled != null)
            cancelled.run();
    }

    /**
     * Opens the stored installation directory in the system file browser when the desktop API is
     * supported.
     */
    protected void browseInstFolder(ActionEvent evt) {
        if (Desktop.isDesktopSupported()) {
            try {
                // An IOException from opening the folder is caught, and the panel stays as it is.
                Desktop.getDesktop().open(Paths.get(settings.getInstDir()).toFile());
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Read by callers together with getMigrationSource to decide whether to import data, since
     * acceptSettings does not store either value in settings.
     */
    public boolean isMigrationRequired() {
        return chkMigration.getValue();
    }

    public Path getMigrationSource() {
        return migrPicker.getPath();
    }

    /**
     * Writability is tested first, so an unwritable folder reports an access error even if it also
     * holds a legacy installation.
     */
    protected boolean canInstallDsAddons(Path path) {
        if (!Utils.canWriteInto(path)) {
            JOptionPane.showMessageDialog(this,
                "It seems the launcher does not have permission to read or write to this folder.\n" +
                "Please choose another folder.",
                "Access Error",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (Utils.hasLegacyDsAddons(path)) {
            JOptionPane.showMessageDialog(this, 
                "This folder contains a previous installation of DS-addons pack.\n" + 
                "Please use a new folder for this version of the launcher, then select your\n" + 
                "existing folder in the migration box for your files and settings to be\n" + 
                "imported from there.", 
                "Error", 
                JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Returns true silently for a legacy folder; any other folder shows an error dialog and is
     * rejected.
     */
    protected boolean hasLegacyDsAddons(Path path) {
        if (Utils.hasLegacyDsAddons(path))
            return true;

        JOptionPane.showMessageDialog(this, 
            "This folder does not seem to contain an installation of DS-addons pack.\n" + 
            "Please choose another.", 
            "Error", 
            JOptionPane.ERROR_MESSAGE);
        return false;
    }

}
