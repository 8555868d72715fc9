/*
 * Builds one Swing frame holding a tabbed pane when activated, then registers itself as the GUI
 * service so other components can add or remove tabs and use the frame as their dialog owner. Tab
 * changes are queued onto the Swing event thread.
 */
package pcms2.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.gui.GUIService;

/**
 * <p>Description: Class implementing GUIService interface. Shows a frame
 * with tabbed pane holding the added components.
 * </p>
 *  
 */
public class ClientGUI extends BaseComponent implements GUIService {
	private JFrame frame;

	private JTabbedPane pane;

	// attributes
	public static final String FRAME_WIDTH_ATTRIBUTE = "frame-width";

	public static final String FRAME_HEIGHT_ATTRIBUTE = "frame-height";

	/**
	 * Activates client gui.
	 */
	protected void activate() throws IOException, ConfigurationException {
		// The frame and pane are built before registering, so no caller can reach addComponent or
		// getFrame while they are still null.
		createGUI();
		registerService(null, GUIService.class, this);
	}

	private void createGUI() throws ConfigurationException {
		frame = new JFrame(message("client.frame.caption"));
		// Closing the frame ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Width and height come from configuration and default to 640 by 480 pixels, with the
		// frame placed at the screen's top-left corner.
		frame.setBounds(0, 0, config.getInt(FRAME_WIDTH_ATTRIBUTE, 640), config
				.getInt(FRAME_HEIGHT_ATTRIBUTE, 480));
		frame.getContentPane().setLayout(new BorderLayout());

		pane = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(pane, BorderLayout.CENTER);
		frame.show();
	}

	/**
	 * @see pcms2.services.gui.GUIService#addComponent(String, JComponent)
	 */
	public void addComponent(final String name, final JComponent component) {
		// The tab is added later on the event dispatch thread, not before this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pane.add(name, component);
			}
		});
	}

	/**
	 * @see pcms2.services.gui.GUIService#removeComponent(JComponent)
	 */
	public void removeComponent(final JComponent component) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pane.remove(component);
			}
		});
	}

	/**
	 * We don't support dashboard.
	 */
	public void addDashboardComponent(String name, final JComponent component) {
	}

	/**
	 * We don't support dashboard here.
	 */
	public void removeDashboardComponent(final JComponent component) {
	}

	/**
	 * @see pcms2.services.gui.GUIService#getFrame(Component)
	 */
	public JFrame getFrame(Component component) {
		// The argument is ignored, so every caller gets the same frame.
		return frame;
	}
}
