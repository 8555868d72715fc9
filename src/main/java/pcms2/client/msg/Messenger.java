package pcms2.client.msg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientInformationService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.gui.GUIService;

/**
 * The Messanger component forms part of the GUI portion of the pcms2 client. It
 * can be configured to refresh messages from the server side and display them
 * in the client window.
 * @pcms2.bean Messenger
 */
public class Messenger extends BaseComponent {
	/** The GUIService. */
	private GUIService gui;

	/** The messanger panel. */
	private MessengerPanel panel;

	/** The ClientInformationService. */
	private ClientInformationService clientInfo;

	/** The LoginDataService. */
	private LoginDataService loginDataManager;

	/** The MessagerService. */
	private MessengerService msgCenter;

	/* The Refresher task */
	private IThread refresher;

	/** The maximal number of message confirmation attempts. */
	private static final int CONFIRM_RETRY_COUNT = 5;

	/** The interval between repeated confirmaion attempts. */
	private static final long /* ms */CONFIRM_RETRY_INTERVAL = Duration.parseMillis("1s");

	/** The parameter containing accepted problem outcomes. */
	private static final String ACCEPTED_OUTCOMES_PARAMETER = "accepted-outcomes";

	/** The accepted problem outcomes.. */
	private Set acceptedOutcomes;

	/** The color to be used for accepted problem outcome. */
	private Color acceptedColor;

	/** The color to be used for rejected problem outcome. */
	private Color rejectedColor;

	/** The parameter holding accept color */
	private static final String ACCEPTED_COLOR_PARAMETER = "accepted-color";

	/** The parameter holding reject color. */
	private static final String REJECTED_COLOR_PARAMETER = "rejected-color";

	/** Refresh period recommended by the server. */
	private long serverRecommendedRefreshPeriod;

	/** The parameter holding the refresh period. */
	private static final String REFRESH_PERIOD_ATTRIBUTE = "refresh-period";

	/** The time interval between message fetches. */
	private long refreshPeriod;

	/** Messages whose confirmation failed. */
	private Set pendingMessages;

	/**
	 * Looks up Services, reads the configuration and starts the refresher.
	 */
	protected void activate() throws ConfigurationException {
		gui = (GUIService) lookupService(null, GUIService.class);
		clientInfo = (ClientInformationService) lookupService(null, ClientInformationService.class);
		msgCenter = (MessengerService) lookupService(null, MessengerService.class);
		loginDataManager = (LoginDataService) lookupService(null, LoginDataService.class);

		panel = new MessengerPanel();
		// Outcomes may be separated by spaces, commas or semicolons; an absent parameter gives an
		// empty set, so every outcome gets the rejected color.
		StringTokenizer outcomeTokens = new StringTokenizer(config.getString(ACCEPTED_OUTCOMES_PARAMETER, ""), " ,;");
		acceptedOutcomes = new HashSet();
		while (outcomeTokens.hasMoreTokens())
			acceptedOutcomes.add(outcomeTokens.nextToken());
		acceptedColor = readColor(config.getString(ACCEPTED_COLOR_PARAMETER));
		rejectedColor = readColor(config.getString(REJECTED_COLOR_PARAMETER));
		refreshPeriod = config.getDuration(REFRESH_PERIOD_ATTRIBUTE);

		pendingMessages = new HashSet();
		// The panel is registered before the refresher starts, so applyMessages always has a panel
		// to update.
		gui.addComponent(message("messenger.title"), panel);
		refresher = context.startThread(new Refresher(refreshPeriod), "Refresher", null);
	}

	private Color readColor(String hex) throws ConfigurationException {
		// Colors must be written as "0x" followed by hex RGB, e.g. "0x00FF00" gives green;
		// parseInt fails on invalid digits with NumberFormatException, not ConfigurationException.
		if (!hex.startsWith("0x"))
			throw new ConfigurationException(message("hex.number.expected", hex));
		return new Color(Integer.parseInt(hex.substring(2), 16));
	}

	/**
	 * Cleans up - removes the panel and stops the update task.
	 */
	protected void passivate() {
		if (gui != null)
			gui.removeComponent(panel);
		if (refresher != null) {
			// Interrupt before join so a sleeping refresher wakes and exits instead of waiting out
			// its period.
			refresher.interrupt();
			refresher.joinForce();
		}
	}

	/**
	 * Turns a problem alias into its full display name; on a lookup failure or unknown alias the
	 * alias itself is returned.
	 */
	private String resolveProblem(String alias) {
		try {
			LoginData data = loginDataManager.getLoginData(clientInfo.getLoginPassword());
			ProblemInformation[] problems = data.getProblems();
			for (int i = 0; i < problems.length; i++)
				if (problems[i].alias.equals(alias))
					return message("problem.full.name", problems[i].alias, problems[i].name);
			return alias;
		} catch (RemoteException e) {
			return alias;
		} catch (AuthorizationFailedException e) {
			return alias;
		}
	}

	/**
	 * The messanger panel consisting of the messages table and message
	 * formatting logic.
	 */
	private class MessengerPanel extends JPanel {
		/** The table containing messages. */
		JTable table;

		/** The messages data. */
		MessengerTableModel dataModel;

		/** Prefix of messages containing notifications. */
		private static final String NOTIFY_MESSAGE_TYPE = "$NOTIFY:";

		/** The dialog used for displaying notifications. */
		NotificationDialog notificationDialog;

		/**
		 * Creates the panel and the embedded table.
		 */
		public MessengerPanel() {
			setLayout(new BorderLayout());
			setBorder(new EmptyBorder(5, 5, 5, 5));

			dataModel = new MessengerTableModel();
			table = new JTable(dataModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);

			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() >= 2 && table.getSelectedRow() != -1)
						showMessage(((MessageWrapper) dataModel.messages.get(dataModel.messages.size() - table.getSelectedRow() - 1)).message);
				}
			});

			adjustColumnsSizes();
			add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

			notificationDialog = new NotificationDialog();
		}

		/**
		 * Adjust the minimal column size.
		 */
		private void adjustColumnsSizes() {
			// only time column is adjusted automatically
			int rowCount = table.getRowCount();
			// Only the time column is sized to its widest cell plus 10 pixels, with min and max
			// width equal so it stays fixed; the message column takes the remaining width.
			TableColumn column = table.getColumn(table.getColumnName(0));
			TableCellRenderer renderer = column.getCellRenderer();
			if (renderer == null)
				renderer = table.getDefaultRenderer(table.getColumnClass(0));
			int maxWidth = 0;
			for (int i = 0; i < rowCount; i++) {
				Component cell = renderer.getTableCellRendererComponent(table, dataModel.getValueAt(i, 0), false, false, i, 0);
				int cellWidth = (int) cell.getPreferredSize().getWidth();
				if (cellWidth > maxWidth)
					maxWidth = cellWidth;
			}
			// The maximum goes first: setMinWidth clamps to the current maximum, which starts at
			// the empty table's width.
			column.setMaxWidth(maxWidth + 10);
			column.setMinWidth(maxWidth + 10);
		}

		/**
		 * This method is used to set new messages to be displayed.
		 * @param messages the new messages to be displayed
		 */
		public void applyMessages(final List messages) {
			final List newMessages = new ArrayList();
			final List oldMessages = dataModel.messages;
			// A size difference alone marks the list as changed; otherwise each position is
			// compared in order and the first mismatch sets changed, after which every later
			// message gets a fresh wrapper.
			boolean changed = messages.size() != oldMessages.size();
			int i = 0;

			Iterator iterator = messages.iterator();
			while (iterator.hasNext()) {
				Message message = (Message) iterator.next();
				if (!changed) {
					MessageWrapper wrapper = (MessageWrapper) oldMessages.get(i);
					// A message counts as unchanged only when text, time and confirmed flag all
					// match, so a message turning confirmed rebuilds its wrapper.
					if (message.getMessage().equals(wrapper.message.getMessage()) && message.getTime() == wrapper.message.getTime() && message.isConfirmed() == wrapper.message.isConfirmed())
						newMessages.add(wrapper);
					else {
						newMessages.add(new MessageWrapper(message));
						changed = true;
					}
				} else
					newMessages.add(new MessageWrapper(message));
				i++;
			}

			if (changed) {
				// The new list is installed on the event thread, and adjustColumnsSizes runs
				// before fireTableDataChanged so the time column width fits the new rows when the
				// table repaints.
				synchronized (dataModel) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dataModel.messages = newMessages;
							adjustColumnsSizes();
							dataModel.fireTableDataChanged();
						}
					});
				}
			}

			// Every unconfirmed message is confirmed again on each refresh, including ones whose
			// earlier confirmation failed and were kept in pendingMessages.
			Iterator confirmIterator = messages.iterator();
			while (confirmIterator.hasNext()) {
				Message message = (Message) confirmIterator.next();
				if (!message.isConfirmed())
					confirmMessage(message);
			}
		}

		/**
		 * Confirms a message. Displays the text of the message in a JDialog if
		 * it wasn't confirmed before.
		 */
		private void confirmMessage(Message message) {
			PendingMessage pendingMessage = new PendingMessage(message);
			log.info(message("confirming.message", message.getMessage()));

			// A message already in pendingMessages was shown on an earlier failed attempt, so it
			// is not shown again while retrying; empty messages are never shown.
			if (message.getMessage().length() != 0 && !pendingMessages.contains(pendingMessage))
				showMessage(message);

			boolean success = false;
			// Up to CONFIRM_RETRY_COUNT attempts spaced CONFIRM_RETRY_INTERVAL apart, so a failing
			// confirmation can block the refresher for about 5 seconds.
			for (int i = 0; i < CONFIRM_RETRY_COUNT; i++) {
				try {
					message.confirm();
					success = true;
					break;
				} catch (RemoteException e) {
					log.warning(message("message.confirmation.failed"));
					try {
						Thread.sleep(CONFIRM_RETRY_INTERVAL);
					} catch (InterruptedException ie) {
						// An interrupt during the wait is kept for the refresher, which then ends;
						// the message is not recorded as pending.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			// Failed messages are remembered so the next refresh retries them without popping the
			// dialog again; success removes them.
			if (!success)
				pendingMessages.add(pendingMessage);
			else
				pendingMessages.remove(pendingMessage);
		}

		/**
		 * Shows message using a JOptionPane dialog unless it is a message
		 * reporting results of evaluation.
		 * @param message the message to be displayed
		 */
		private void showMessage(Message message) {
			if (message.getMessage().startsWith(NOTIFY_MESSAGE_TYPE))
				showNotification(message.getMessage());
			else
				JOptionPane.showMessageDialog(panel, message.getMessage(), message("information.dialog.title"), JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * Displays a JDialog notification informing about evaluation results.
		 * @param s the evaluation results in raw text format
		 */
		private void showNotification(String s) {
			notificationDialog.show(parseNotification(s));
		}

		/**
		 * Parses a notification message text and returns a EvaluationResult
		 * object with parsed values.
		 * @param s the notification message.
		 * @return the parsed evaluation result.
		 */
		private EvaluationResult parseNotification(String s) {
			// parsing next 4 colon-separated token
			s = s.substring(s.indexOf(':') + 1);
			String problem = s.substring(0, s.indexOf(':'));
			s = s.substring(s.indexOf(':') + 1);
			String attempt = s.substring(0, s.indexOf(':'));
			s = s.substring(s.indexOf(':') + 1);
			String outcome = s.substring(0, s.indexOf(':'));
			s = s.substring(s.indexOf(':') + 1);
			String testNo = s;
			// A test number of "0" means no test is reported, so the dialog and table text omit
			// it.
			if ("0".equals(testNo))
				testNo = null;
			return new EvaluationResult(problem, attempt, outcome, testNo);
		}

		/**
		 * The table model wrapping the messages.
		 */
		private class MessengerTableModel extends AbstractTableModel {
			/** The displayed messages. */
			private volatile List messages;

			/** The SimpleDateFormat used to format message timestamps. */
			public final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

			/**
			 * Creates the empty model.
			 */
			public MessengerTableModel() {
				messages = new ArrayList();
			}

			/**
			 * @see javax.swing.table.TableModel#getRowCount()
			 */
			public int getRowCount() {
				synchronized (this) {
					return messages.size();
				}
			}

			/**
			 * @see javax.swing.table.TableModel#getColumnCount()
			 */
			public int getColumnCount() {
				return 2;
			}

			/**
			 * @see javax.swing.table.TableModel#getColumnName(int)
			 */
			public String getColumnName(int column) {
				if (column == 0)
					return message("time.column");
				else
					return message("message.column");
			}

			/**
			 * @see javax.swing.table.TableModel#getValueAt(int, int)
			 */
			public Object getValueAt(int rowIndex, int columnIndex) {
				synchronized (this) {
					// Row indices are reversed so the newest message appears at the top of the
					// table.
					MessageWrapper wrapper = (MessageWrapper) messages.get(messages.size() - rowIndex - 1);
					if (columnIndex == 0)
						return wrapper.time;
					else
						return wrapper.msg;
				}
			}
		}

		/**
		 * A helper class wrapping the <code>Message</code> objects during
		 * display.
		 */
		private class MessageWrapper {
			/**
			 * @pcms2.label Formatted time.
			 */
			public final String time;

			/**
			 * @pcms2.label Displayed text of the message.
			 */
			public String msg;

			/**
			 * @pcms2.label The encapsulated message.
			 */
			public final Message message;

			/**
			 * Creates a wrapper, formats the data.
			 */
			public MessageWrapper(Message message) {
				this.message = message;
				time = dataModel.sdf.format(new Date(message.getTime()));
				msg = message.getMessage();
				// Notification messages are shown as formatted evaluation text rather than the raw
				// colon-separated string.
				if (msg.startsWith(NOTIFY_MESSAGE_TYPE)) {
					EvaluationResult evaluation = parseNotification(msg);
					if (evaluation.testNo != null)
						msg = message("notification.message", evaluation.problem, evaluation.attempt, evaluation.outcome, evaluation.testNo);
					else
						msg = message("notification.message.no.test", evaluation.problem, evaluation.attempt, evaluation.outcome);
				}
			}
		}
	}

	/** The messages refresher task. */
	private class Refresher implements Runnable {
		/**
		 * @pcms2.label Time between retrievals of new messages
		 */
		private final long refreshPeriod;

		/**
		 * Creates the Refresher task.
		 * @param refreshPeriod the time between message fetches
		 */
		public Refresher(long refreshPeriod) {
			this.refreshPeriod = refreshPeriod;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						MessageCollection messages = msgCenter.getMessages(clientInfo.getLoginPassword());
						serverRecommendedRefreshPeriod = messages.refreshPeriod;
						panel.applyMessages(messages.messages);
					} catch (AuthorizationFailedException e) {
						clientInfo.reLogin();
						continue;
					} catch (RemoteException e) {
						log.warning(message("cannot.retrieve.messages"), e);
					}
					// A non-zero period from the server overrides the configured refreshPeriod for
					// the next wait.
					Thread.sleep(serverRecommendedRefreshPeriod == 0 ? refreshPeriod : serverRecommendedRefreshPeriod);
				}
			} catch (InterruptedException e) {
			} // ok
		}
	}

	/**
	 * The window displaying notifications sent from server.
	 */
	private class NotificationDialog extends JDialog {
		private JTextField problemField;
		private JTextField attemptField;
		private JTextField outcomeField;
		private JTextField testNoField;
		private JLabel testNoLabel;
		private Font fieldsFont;

		/**
		 * Creates the dialog, prepares but does not display it.
		 */
		public NotificationDialog() {
			super(gui.getFrame(null));
			setTitle(message("message"));
			setModal(true);
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.insets = new Insets(10, 10, 10, 10);
			getContentPane().setLayout(layout);

			fieldsFont = new Font("monospaced", Font.BOLD, 12);
			constraints.weightx = 1.0d;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			JLabel evaluationResultLabel = new JLabel(message("evaluation.result.label"));
			getContentPane().add(evaluationResultLabel, constraints);

			constraints.weightx = 0.0d;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(0, 10, 2, 10);
			JLabel problemLabel = new JLabel(message("message.dialog.problem.label"));
			getContentPane().add(problemLabel, constraints);
			constraints.weightx = 1.0d;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			problemField = new JTextField();
			problemField.setEditable(false);
			problemField.setFont(fieldsFont);
			getContentPane().add(problemField, constraints);
			constraints.weightx = 0.0d;
			constraints.gridwidth = 1;
			JLabel attemptLabel = new JLabel(message("message.dialog.attempt.label"));
			getContentPane().add(attemptLabel, constraints);
			constraints.weightx = 1.0d;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			attemptField = new JTextField();
			attemptField.setEditable(false);
			attemptField.setFont(fieldsFont);
			getContentPane().add(attemptField, constraints);
			constraints.weightx = 0.0d;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(0, 10, 2, 10);
			JLabel outcomeLabel = new JLabel(message("message.dialog.outcome.label"));
			getContentPane().add(outcomeLabel, constraints);
			constraints.weightx = 1.0d;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			outcomeField = new JTextField();
			outcomeField.setEditable(false);
			outcomeField.setFont(fieldsFont);
			getContentPane().add(outcomeField, constraints);
			constraints.weightx = 0.0d;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(0, 10, 0, 10);
			testNoLabel = new JLabel(message("message.dialog.testno.label"));
			getContentPane().add(testNoLabel, constraints);
			constraints.weightx = 1.0d;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			testNoField = new JTextField();
			testNoField.setEditable(false);
			testNoField.setFont(fieldsFont);

			getContentPane().add(testNoField, constraints);

			JPanel wrapperPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
			final JButton okButton = new JButton(new AbstractAction(message("ok.button")) {
				public void actionPerformed(ActionEvent e) {
					hide();
				}
			});
			wrapperPanel.add(okButton);

			constraints.insets = new Insets(10, 10, 10, 10);
			getContentPane().add(wrapperPanel, constraints);
			getRootPane().setDefaultButton(okButton);
		}

		/**
		 * Fills the controls with values from the evaluation result, displays
		 * and pops up the window.
		 */
		public void show(EvaluationResult result) {
			problemField.setText(resolveProblem(result.problem));
			attemptField.setText(result.attempt);
			outcomeField.setText(result.outcome);
			// Test number controls are hidden when no test is given, and pack afterwards shrinks
			// the dialog to fit.
			if (result.testNo == null) {
				testNoField.setVisible(false);
				testNoLabel.setVisible(false);
			} else {
				testNoField.setVisible(true);
				testNoLabel.setVisible(true);
				testNoField.setText(result.testNo);
			}
			if (acceptedOutcomes.contains(result.outcome))
				outcomeField.setForeground(acceptedColor);
			else
				outcomeField.setForeground(rejectedColor);
			pack();
			// Centers the dialog over the client window: its top-left is the window center minus
			// half the dialog size.
			Rectangle bounds = panel.getTopLevelAncestor().getBounds();
			setLocation(bounds.x + bounds.width / 2 - getWidth() / 2, bounds.y + bounds.height / 2 - getHeight() / 2);
			// The main frame is raised first so the modal dialog appears in front of it.
			gui.getFrame(null).toFront();
			show();
		}
	}

	/**
	 * A helper class holding parsed evaluation results.
	 */
	private final static class EvaluationResult {
		/**
		 * @pcms2.label Alias of the evaluated problem
		 */
		public String problem;

		/**
		 * @pcms2.label The evaluated attempt
		 */
		public String attempt;

		/**
		 * @pcms2.label Evalutaion outcome, e.g. OK, RE.
		 */
		public String outcome;

		/**
		 * @pcms2.label No. of test where evaluation terminated.
		 */
		public String testNo;

		/**
		 * Creates evaluation object.
		 */
		public EvaluationResult(String problem, String attempt, String outcome, String testNo) {
			this.problem = problem;
			this.attempt = attempt;
			this.outcome = outcome;
			this.testNo = testNo;
		}
	}

	/**
	 * A wrapper allowing the message to be used as a value in a set or a key in
	 * a map.
	 */
	private final static class PendingMessage {
		/** The message being stored. */
		private final Message msg;

		/** Creates the wrapper. */
		public PendingMessage(Message msg) {
			this.msg = msg;
		}

		/**
		 * @see java.lang.Object#equals(Object)
		 */
		public boolean equals(Object o) {
			// Equality uses only text and time, not the confirmed flag, so the same server message
			// matches across refreshes even as a new Message object.
			if (!(o instanceof PendingMessage))
				return false;
			PendingMessage pendingMessage = (PendingMessage) o;
			if (!msg.getMessage().equals(pendingMessage.msg.getMessage()))
				return false;
			if (msg.getTime() != pendingMessage.msg.getTime())
				return false;
			return true;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Consistent with equals: it uses only text and time; the long time is truncated to
			// int, which only affects hash spread.
			return msg.getMessage().hashCode() + (int) msg.getTime();
		}
	}
}
