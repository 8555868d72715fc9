package pcms2.services.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;

import pcms2.framework.Service;

/**
 * The client's main window: components are shown in it under a name.
 */
public interface GUIService
        extends Service
{
    void addComponent(String name, JComponent component);

    /**
     * Removal takes the component itself, not the name it was added under.
     */
    void removeComponent(JComponent component);

    void addDashboardComponent(String name, JComponent component);

    /**
     * This removes only a component that was added with addDashboardComponent.
     */
    void removeDashboardComponent(JComponent component);

    /**
     * The frame that holds component, the owner for its dialogs.
     */
    JFrame getFrame(Component component);
}
