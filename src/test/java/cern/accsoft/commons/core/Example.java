package cern.accsoft.commons.core;

import cern.accsoft.commons.core.file.viewer.gui.browser.FileBrowserPanel;
import cern.accsoft.commons.core.file.viewer.impl.FileControllerImpl;
import cern.accsoft.commons.core.log4j.Log4jControllerImpl;
import cern.accsoft.commons.core.log4j.gui.Log4jControllerPanel;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Opens one window with the library's two screens: the log4j control panel (log4j configured by the test resources'
 * log4j.properties) and the file browser on the directory given as the first argument, or the current one.
 */
public class Example {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JTabbedPane tabs = new JTabbedPane();
                tabs.add("Log4j", new Log4jControllerPanel(new Log4jControllerImpl()));
                tabs.add("Files", new FileBrowserPanel(new FileControllerImpl(args.length > 0 ? args[0] : ".")));
                JFrame frame = new JFrame("commons-core example");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(tabs);
                frame.setSize(1000, 750);
                frame.setVisible(true);
            }
        });
    }
}
