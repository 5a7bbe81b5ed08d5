package cern.accsoft.commons.core.file.viewer.gui.browser;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab component showing the tab's title and a button that closes the tab.
 */
class ButtonTabComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    ButtonTabComponent(final JTabbedPane pane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);

        // the title is read from the pane, so it follows the tab this component is set on
        add(new JLabel() {

            private static final long serialVersionUID = 1L;

            @Override
            public String getText() {
                int index = pane.indexOfTabComponent(ButtonTabComponent.this);
                return index == -1 ? null : pane.getTitleAt(index);
            }
        });

        JButton closeButton = new JButton("x");
        closeButton.setToolTipText("Close this tab");
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int index = pane.indexOfTabComponent(ButtonTabComponent.this);
                if (index != -1) {
                    pane.remove(index);
                }
            }
        });
        add(closeButton);
    }
}
