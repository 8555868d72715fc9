package pcms2.client.login;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.ClientInformationService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.gui.GUIService;

/**
 * <p>Description: Class responsible for login to PCMS2. It uses LoginService
 * service interface on server to do actual checking of user credentials.
 * </p>
 *  
 */
public class ClientLogin extends BaseComponent implements
		ClientInformationService {
	private LoginService loginner;

	private GUIService gui;
	
	// dialog used to get login/password pair
	LoginDialog loginDialog;
	
	/**
	 * Actual pair used after successful login. 
	 */
	LoginPassword loginPassword;
	
	private boolean loginSuccessful;

	private boolean tryAgain;

	// attributes
	private static String LOGIN_ATTRIBUTE = "login";

	private static String PASSWORD_ATTRIBUTE = "password";

	/**
	 * Tries to login. If config file provides login and password it tries to
	 * login automatically. Otherwise, or if this fails, it shows a dialog asking
	 * for them; if the user gives up, the application exits.
	 */
	protected void activate() throws ConfigurationException {
		// The GUI service must already be registered, because LoginDialog needs its frame when it
		// is built.
		loginner = (LoginService) lookupService(null, LoginService.class);
		gui = (GUIService) lookupService(null, GUIService.class);
		
		// These actions run on the event thread while the modal dialog blocks inside
		// loginIntoPCMS2(). The flags they set are the only result the blocked caller sees.
		loginDialog = new LoginDialog(new AbstractAction(message("login.button")) {
			public void actionPerformed(ActionEvent event) {
				loginSuccessful = false;
				tryAgain = false;
				loginPassword =  new LoginPassword(
						loginDialog.getLogin(), loginDialog.getPassword());
				
				try {
					// The server call runs on the event thread, so the dialog stays unresponsive
					// until the call returns.
					loginSuccessful = loginner.login(loginPassword);

					// A one-second pause after each rejected attempt slows down repeated guessing.
					if (!loginSuccessful)
						Thread.sleep(1000);
					
				} catch (RemoteException e) {
					// let's ask user do we want to try it once more or off
					tryAgain = JOptionPane.showConfirmDialog(loginDialog, message("error.communicating.with.server"),
							message("error.dialog.caption"), JOptionPane.YES_NO_OPTION, 
							JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
					// On a communication error the dialog closes only if the user declines to
					// retry. Otherwise it stays open with loginSuccessful still false.
					if (!tryAgain)
						loginDialog.hide();
					return;
				} catch (InterruptedException e) {
					loginDialog.hide();
					return;
				}
				
				if (!loginSuccessful) {
					// authorization failed
					tryAgain = JOptionPane.showConfirmDialog(loginDialog, message("authorization.failed"),
							message("error.dialog.caption"), JOptionPane.YES_NO_OPTION, 
							JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
				}
				
				// Closing the dialog either way lets show() return. A success leaves tryAgain
				// false, so the dialog also closes after a successful login.
				if (!tryAgain) {
					// if we want to quit 
					loginDialog.hide();
				}
			}
		}, new AbstractAction(message("cancel.button")) {
			public void actionPerformed(ActionEvent event) {
				loginSuccessful = false;
				tryAgain = false;
				loginDialog.hide();
			}
		});
		
		// if login/password are provided - let's use them; the dialog is built first, since
		// reLogin shows it whichever way the first login went
		if (	config.hasAttribute(LOGIN_ATTRIBUTE) &&
				config.hasAttribute(PASSWORD_ATTRIBUTE) ) {
			String login = config.getString(LOGIN_ATTRIBUTE);
			String password = config.getString(PASSWORD_ATTRIBUTE);
			loginPassword = new LoginPassword(login, password);

			try {
				if (loginner.login(loginPassword)) {
					log.info(message("logged.in", loginPassword.login));

					// Registered only after a successful login, so a consumer of
					// ClientInformationService always sees credentials that passed the check.
					registerService(null, ClientInformationService.class, this);

					return;
				}

			} catch (RemoteException e) {
				// we couldn't get through to server
				restart();
			}
		}

		// This blocks until the dialog closes. The process exits here unless the login succeeded,
		// so the next line always has credentials.
		loginIntoPCMS2();
		
		log.info(message("logged.in", loginPassword.login));

		registerService(null, ClientInformationService.class, this);
	}
			
	
	/**
	 * Just asks for login/password pair until login succeeds or user quits.
	 */
	public void loginIntoPCMS2() {
		// The dialog is modal, so this call does not return until one of the actions hides it.
		loginDialog.show();

		if (!loginSuccessful) {
			// we don't want to live without login
			System.exit(0);
		}
	}

	/**
	 * Returns LoginPassword used after successful login. This method keep lock,
	 * so it shouldn't be disturbed by reLogin().
	 */
	public LoginPassword getLoginPassword() {
		synchronized (this) {
			return loginPassword;
		}
	}

	/**
	 * Calls again loginIntoPCMS2 so asks for login and password.
	 */
	public void reLogin() {
		// reLogin holds the instance lock while the modal dialog is open, so getLoginPassword
		// waits until the new pair is settled.
		synchronized (this) {
			loginIntoPCMS2();
		}
	}

	private final class LoginDialog extends JDialog {
		private JTextField loginField;

		private JPasswordField passwordField;

		private final Action okAction;

		private final Action cancelAction;
		
		public LoginDialog(Action okAction, Action cancelAction) {
			// The dialog's owner is the main GUI frame.
			super(gui.getFrame(null));
			setTitle(message("pcms2.login.dialog"));
			setModal(true);

			this.okAction = okAction;
			this.cancelAction = cancelAction;

			initGUI();
			pack();

			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the packed dialog on the screen, for example at 1024x768 a 300x200 dialog is
			// placed at (362, 284).
			setLocation(size.width / 2 - getWidth() / 2, size.height / 2
					- getHeight() / 2);
		}

		private final void initGUI() {
			getContentPane().setLayout(new BorderLayout());


			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			JPanel mainPanel = new JPanel(gbl);


			JLabel splashLabel = new JLabel(
					new ImageIcon(getClass().getClassLoader().getResource(
							"resources/LoginSplashSmaller.jpg")));

			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.weighty = 0.0;
			// REMAINDER ends the row, so the splash image takes a full row above the fields.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(0, 0, 0, 0);

			mainPanel.add(splashLabel, gbc);

			JLabel loginLabel = new JLabel(message("login.label"));
			gbc.insets = new Insets(15, 10, 0, 10);
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			gbl.setConstraints(loginLabel, gbc);
			mainPanel.add(loginLabel);
			loginField = new JTextField(15);
			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbl.setConstraints(loginField, gbc);
			mainPanel.add(loginField);

			gbc.insets = new Insets(0, 10, 0, 10);
			JLabel passwordLabel = new JLabel(message("password.label"));
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			gbl.setConstraints(passwordLabel, gbc);
			mainPanel.add(passwordLabel);
			passwordField = new JPasswordField(15);
			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbl.setConstraints(passwordField, gbc);
			mainPanel.add(passwordField);

			JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 5, 0));
			JPanel wrapperPanel = new JPanel(new FlowLayout());

			gbc.insets = new Insets(10, 0, 5, 0);
			JButton okButton = new JButton(okAction);
			buttonsPanel.add(okButton);
			// Enter in either field triggers the login action.
			getRootPane().setDefaultButton(okButton);

			JButton cancelButton = new JButton(cancelAction);
			buttonsPanel.add(cancelButton);
			wrapperPanel.add(buttonsPanel);

			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbl.setConstraints(wrapperPanel, gbc);
			mainPanel.add(wrapperPanel);

			getContentPane().add(mainPanel);
		}

		public String getLogin() {
			return loginField.getText();
		}

		public String getPassword() {
			// The password is copied out of the char array into a String.
			return new String(passwordField.getPassword());
		}

	}
}
