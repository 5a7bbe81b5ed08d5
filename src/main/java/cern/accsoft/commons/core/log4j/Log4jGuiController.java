package cern.accsoft.commons.core.log4j;

import java.awt.Container;

/**
 * A graphical front end of a {@link Log4jController}.
 */
public interface Log4jGuiController {

    /**
     * @return the container to show
     */
    Container getGuiContainer();

    /**
     * Reloads everything shown from the controller.
     */
    void refreshAll();

}
