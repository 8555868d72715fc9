/*
 * Builds an about tab that shows a version banner, the connection state, total bytes sent and
 * received, and a table of traffic for each method, and keeps it current from the client
 * statistics service. Activation looks up the GUI and statistics services, builds the table model
 * before the panel, adds the panel to the GUI, subscribes as a listener and then runs one refresh.
 * Each refresh is posted to the Swing event thread. It rewrites the text fields, then either
 * rebuilds the model arrays when the sorted method list has changed or overwrites the counts in
 * place, and fires the matching table event.
 */
package pcms2.client.about;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.gui.GUIService;

public class PCMS2ClientAbout extends BaseComponent implements
ClientStatisticsService.StatisticsListener {

    private GUIService gui;

    private ClientStatisticsService clientStatistics;

    /**
     * Assigned in activate; the refresh Runnable writes into its text fields, so it must exist
     * before the listener is added.
     */
    AboutPanel aboutPanel;

    /**
     * Must be created before AboutPanel, whose constructor binds the JTable to this model.
     */
    StatisticsModel statistics;

    /**
     * Passed as the argument of the aboutString message shown in the banner.
     */
    public static final String VERSION = "1.24";

    @Override
    protected void activate() throws IOException,
            ConfigurationException {
        gui = (GUIService) lookupService(null, GUIService.class);
        clientStatistics = (ClientStatisticsService) lookupService(null,
                ClientStatisticsService.class);
        // Order matters: the AboutPanel constructor reads this field, so building the panel first
        // would hand a null model to the JTable.
        statistics = new StatisticsModel();
        aboutPanel = new AboutPanel();
        gui.addComponent(message("aboutCaption"), aboutPanel);
        // Registering and then refreshing at once fills the panel with current values instead of
        // leaving it blank until the first change arrives.
        clientStatistics.addListener(this);
        statisticsChanged();
    }

    /**
     * May be called on any thread; all reads of the service and writes to Swing components and
     * model arrays are deferred to the event thread, where the JTable also reads the model.
     */
    public void statisticsChanged() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                String serverText = clientStatistics.getServer();
                if (clientStatistics.isConnected()) {
                    aboutPanel.serverURL.setText(message("connectedStatus",
                            serverText));
                    // Dark green for connected: red 0, green 0x80, blue 0.
                    aboutPanel.serverURL.setForeground(new Color(0x8000));
                } else {
                    aboutPanel.serverURL.setText(message("disconnectedStatus",
                            serverText));
                    aboutPanel.serverURL.setForeground(Color.RED);
                }
                aboutPanel.receivedBytes.setText(Long
                        .toString(clientStatistics.getReceived()));
                aboutPanel.sentBytes.setText(Long.toString(clientStatistics
                        .getSent()));
                String[] methods = clientStatistics.getMethods();
                // Sorting gives rows in alphabetical order and lets the element-by-element
                // comparison below detect a changed set regardless of the order the service
                // returns.
                Arrays.sort(methods);
                boolean methodsChanged = false;
                // Example: stored [a, b] against new [a, b, c] differs by length; stored [a, b]
                // against new [a, c] has equal length but differs at index 1; either case marks a
                // change.
                if (methods.length != statistics.methods.length) {
                    methodsChanged = true;
                } else {
                    for (int i = 0; i < methods.length; i++) {
                        if (!statistics.methods[i].equals(methods[i])) {
                            methodsChanged = true;
                        }
                    }
                }
                // New arrays sized to the new method list keep all four arrays the same length,
                // which getValueAt relies on; old counts are dropped and refilled by the loop
                // below.
                if (methodsChanged) {
                    statistics.methods = methods;
                    statistics.received = new Long[methods.length];
                    statistics.sent = new Long[methods.length];
                    statistics.calls = new Integer[methods.length];
                }
                // Runs for every row whether or not the list changed, so counts always reflect the
                // latest values from the service.
                for (int i = 0; i < statistics.methods.length; i++) {
                    String method = statistics.methods[i];
                    statistics.received[i] = new Long(clientStatistics
                            .getReceived(method));
                    statistics.sent[i] = new Long(clientStatistics.getSent(
                            method));
                    statistics.calls[i] = new Integer(clientStatistics
                            .getCallCount(method));
                }
                // A structure change makes the JTable rebuild its rows and columns; otherwise only
                // the existing rows, 0 to length minus one, are repainted.
                if (methodsChanged) {
                    statistics.fireTableStructureChanged();
                } else {
                    statistics.fireTableRowsUpdated(0, methods.length - 1);
                }
            }
        });
    }

    private final class AboutPanel extends JPanel {

        JTextField serverURL;

        JTextField sentBytes;

        JTextField receivedBytes;

        JTable statisticsTable;

        public AboutPanel() {
            super();
            setLayout(new BorderLayout());
            JPanel infoPanel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            infoPanel.setLayout(gbl);
            infoPanel.setBorder(new TitledBorder(message("aboutZone")));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0;
            gbc.gridheight = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(10, 10, 0, 10);
            JLabel about1 = new JLabel(message("aboutString", VERSION),
                    SwingConstants.CENTER);
            about1.setFont(new Font("sansserif", Font.BOLD, 16));
            infoPanel.add(about1, gbc);
            gbc.insets = new Insets(5, 10, 15, 10);
            JLabel copyright = new JLabel(message("copyrightString"),
                    SwingConstants.CENTER);
            copyright.setFont(new Font("sansserif", Font.PLAIN, 12));
            infoPanel.add(copyright, gbc);
            add(infoPanel, BorderLayout.NORTH);

            // A fresh GridBagLayout is created, but the same constraints object is reused, so each
            // row below resets insets, width and weight before adding.
            JPanel statPanel = new JPanel();
            gbl = new GridBagLayout();
            statPanel.setLayout(gbl);
            statPanel.setBorder(new TitledBorder(message("statisticsZone")));

            gbc.insets = new Insets(10, 10, 0, 0);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            JLabel serverLabel = new JLabel(message("serverString"),
                    SwingConstants.LEFT);
            statPanel.add(serverLabel, gbc);
            gbc.insets = new Insets(10, 15, 0, 0);
            gbc.weightx = 0.5;
            // The server field spans two columns and shares spare width equally with the filler
            // label added next, so it widens with the panel.
            gbc.gridwidth = 2;
            serverURL = new JTextField();
            serverURL.setEditable(false);
            serverURL.setForeground(Color.BLACK);
            serverURL.setBackground(Color.WHITE);
            statPanel.add(serverURL, gbc);
            gbc.insets = new Insets(10, 5, 0, 10);
            gbc.weightx = 0.5;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // An empty label with REMAINDER closes the row and absorbs leftover width.
            statPanel.add(new JLabel(), gbc);

            gbc.insets = new Insets(5, 10, 0, 0);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            JLabel sentLabel = new JLabel(message("sentString"),
                    SwingConstants.LEFT);
            statPanel.add(sentLabel, gbc);
            gbc.insets = new Insets(5, 15, 0, 0);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            // Fixed at 15 columns with weightx 0; the filler after it has weightx 1, so the field
            // keeps its size and the filler takes the extra width.
            sentBytes = new JTextField(15);
            sentBytes.setEditable(false);
            sentBytes.setForeground(Color.BLACK);
            sentBytes.setBackground(Color.WHITE);
            statPanel.add(sentBytes, gbc);
            gbc.insets = new Insets(5, 5, 0, 10);
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            statPanel.add(new JLabel(), gbc);

            gbc.insets = new Insets(5, 10, 0, 0);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            JLabel receivedLabel = new JLabel(message("receivedString"),
                    SwingConstants.LEFT);
            statPanel.add(receivedLabel, gbc);
            gbc.insets = new Insets(5, 15, 0, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            receivedBytes = new JTextField(15);
            receivedBytes.setEditable(false);
            receivedBytes.setForeground(Color.BLACK);
            receivedBytes.setBackground(Color.WHITE);
            statPanel.add(receivedBytes, gbc);
            gbc.insets = new Insets(5, 5, 0, 10);
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            statPanel.add(new JLabel(), gbc);

            // weighty 1 and, below, fill BOTH give the scrolled table all remaining vertical and
            // horizontal space.
            gbc.insets = new Insets(10, 10, 10, 10);
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            statisticsTable = new JTable(statistics);
            JScrollPane scroller = new JScrollPane(statisticsTable);
            gbc.fill = GridBagConstraints.BOTH;
            statPanel.add(scroller, gbc);
            add(statPanel);
        }
    }

    /**
     * Four parallel arrays indexed by row, all the same length as methods; they start empty, so
     * the table shows no rows until the first refresh fills them.
     */
    private final class StatisticsModel extends AbstractTableModel {

        private String[] methods = new String[0];

        private Long[] sent = new Long[0];

        private Long[] received = new Long[0];

        private Integer[] calls = new Integer[0];

        public StatisticsModel() {
        }

        /**
         * Columns: method, calls, sent, received, average sent, average received.
         */
        public int getColumnCount() {
            return 6;
        }

        public int getRowCount() {
            return methods.length;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * The declared classes let the JTable choose number renderers for the numeric columns; any
         * index outside 0 to 5 yields null.
         */
        public Class getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return String.class;
                case 1:
                    return Integer.class;
                case 2:
                    return Long.class;
                case 3:
                    return Long.class;
                case 4:
                    return Long.class;
                case 5:
                    return Long.class;
                default:
                    return null;
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return methods[rowIndex];
                case 1:
                    return calls[rowIndex];
                case 2:
                    return sent[rowIndex];
                case 3:
                    return received[rowIndex];
                case 4:
                    // Integer division gives the whole-number average per call; for example, 1000
                    // bytes over 3 calls shows 333. Zero calls divides by 1 instead, so the cell
                    // shows the total rather than throwing ArithmeticException.
                    return new Long(sent[rowIndex].longValue()
                            / (calls[rowIndex].intValue() == 0 ? 1
                            : calls[rowIndex].intValue()));
                case 5:
                    return new Long(received[rowIndex].longValue()
                            / (calls[rowIndex].intValue() == 0 ? 1
                            : calls[rowIndex].intValue()));
                default:
                    return null;
            }
        }

        /**
         * Header texts come from message keys, so they follow the component's localized messages.
         */
        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return message("columnMethod");
                case 1:
                    return message("calls");
                case 2:
                    return message("sent");
                case 3:
                    return message("received");
                case 4:
                    return message("avsent");
                case 5:
                    return message("avrecv");
                default:
                    return null;
            }
        }
    }
}
