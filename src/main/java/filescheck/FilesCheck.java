/*
 * Swing window that starts a check for each URL typed in, shows every check as one row of a
 * nine-column table and appends each finished or failed check to a text report. The Add button
 * hands the URL to a new FilesCheckConnection and starts it, and the connection reports back
 * through updadeInfo and saveToReport. updadeInfo adds a connection to the connections list and a
 * row to the model in the same step, so a list index is also a row index, which the Pause/Resume
 * button relies on. Every cell holds a ColoredColumn, which the shared renderer unpacks into text
 * and colours.
 */
package filescheck;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Главное окно: поле для URL, таблица проверок и строка состояния
 */
public class FilesCheck extends JFrame {

    /**
     * Each finished or failed check is appended here as one line.
     */
    File reportFile             = new File("filescheck-report.txt");

    JLabel statusBar            = new JLabel(" ");
    JTextField urlField         = new JTextField(40);
    JButton addButton           = new JButton("Add");
    JButton pauseButton         = new JButton("Pause/Resume");
    DefaultTableModel model     = new DefaultTableModel(new String[] {"URL", "File name", "Size",
            "Completed", "Percent", "Status", "Start", "End", "Error"}, 0) {
        // Every cell is read-only, so the table only displays and updadeInfo is the only code
        // shown that changes cell values.
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    JTable table                = new JTable(model);

    /**
     * The connections in the order of the table's rows; used on the event thread only.
     */
    private List<FilesCheckConnection> connections = new ArrayList<FilesCheckConnection>();


    public FilesCheck() {
        super("FilesCheck");

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click makes a separate connection, even for a URL already in the table, and
                // its row appears only once the connection calls updadeInfo.
                new FilesCheckConnection(FilesCheck.this, urlField.getText()).start();
            }
        });
        pauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getSelectedRow gives -1 when nothing is selected, and then the click does
                // nothing.
                int row = table.getSelectedRow();
                if (row >= 0) {
                    FilesCheckConnection connection = connections.get(row);
                    // A stopped connection is left alone; otherwise the start flag is flipped, so
                    // successive clicks alternate between pause and resume.
                    if (!connection.isStopThread()) {
                        connection.setStartThread(!connection.isStartThread());
                    }
                }
            }
        });
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // The cast holds because updadeInfo stores only ColoredColumn cells; any other
                // value in the model would throw ClassCastException here.
                ColoredColumn cell = (ColoredColumn) value;
                super.getTableCellRendererComponent(table, cell.getText(), isSelected, hasFocus, row, column);
                // A selected row darkens its status colour instead of replacing it, so the row's
                // state stays visible while it is selected.
                setBackground(isSelected ? cell.getBGColor().darker() : cell.getBGColor());
                setForeground(cell.getFGColor());
                return this;
            }
        });

        // Column 5 is Status, which shows the long STATUS_ names.
        table.getColumnModel().getColumn(5).setPreferredWidth(250);

        JPanel top = new JPanel();
        top.add(urlField);
        top.add(addButton);
        top.add(pauseButton);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 400);
    }

    /**
     * Adds the connection's row when it is new and refreshes it otherwise. May be called from any
     * thread; the row is read and written on the event thread.
     */
    public void updadeInfo(final FilesCheckConnection connection) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int status = connection.getStatus();
                // For example, a finished check gets light green (200, 255, 200), an error light
                // red, a pause pale yellow and any other status stays white.
                Color bgcolor = Color.white;
                if (status == FilesCheckConnection.STATUS_DOWLOADING_FINISH) {
                    bgcolor = new Color(200, 255, 200);
                } else if (status == FilesCheckConnection.STATUS_ERROR) {
                    bgcolor = new Color(255, 200, 200);
                } else if (status == FilesCheckConnection.STATUS_DOWLOADING_PAUSE) {
                    bgcolor = new Color(255, 255, 180);
                }
                // A URL that did not parse fails in the constructor, before any start time, and
                // has no getFileURL.
                boolean parsed = status != FilesCheckConnection.STATUS_ERROR || connection.getStartTime() != null;

                String[] texts = {parsed ? connection.getFileURL() : "", connection.getFileName(),
                        "" + connection.getSize(), "" + connection.getCopmleted(),
                        connection.getPercent() + "%", connection.getStatusString(),
                        dateText(connection.getStartTime()), dateText(connection.getEndDate()),
                        connection.getError()};
                // All nine cells of a row share one background colour and use black text.
                ColoredColumn[] cells = new ColoredColumn[texts.length];
                for (int i = 0; i < texts.length; i++) {
                    cells[i] = new ColoredColumn(texts[i], bgcolor, Color.black);
                }

                // indexOf matches by equals. The first call for a connection appends it to the
                // list and the model together; later calls overwrite its nine cells in place.
                int row = connections.indexOf(connection);
                if (row < 0) {
                    connections.add(connection);
                    model.addRow(cells);
                } else {
                    for (int i = 0; i < cells.length; i++) {
                        model.setValueAt(cells[i], row, i);
                    }
                }
            }
        });
    }

    /**
     * Appends the finished or failed check to the report and refreshes its row.
     */
    public synchronized void saveToReport(FilesCheckConnection connection) {
        // Append mode keeps earlier lines, including those from earlier runs. The method is
        // synchronized on the window, so two checks ending at once write whole lines one after the
        // other.
        try (Writer out = new FileWriter(reportFile, StandardCharsets.UTF_8, true)) {
            // Tab-separated fields: URL, file name, size, completed, start, end, status and error.
            out.write(connection.getFileURL() + "\t" + connection.getFileName() + "\t"
                    + connection.getSize() + "\t" + connection.getCopmleted() + "\t"
                    + dateText(connection.getStartTime()) + "\t" + dateText(connection.getEndDate()) + "\t"
                    + connection.getStatusString() + "\t" + connection.getError() + "\n");
        } catch (IOException e) {
            synchronized (statusBar) {
                statusBar.setText("Error saving report:" + e);
            }
        }
        // The row is refreshed even when writing the report failed.
        updadeInfo(connection);
    }

    /**
     * A missing date, such as for a check not yet started or ended, gives an empty cell instead of
     * "null".
     */
    private static String dateText(Date date) {
        return date == null ? "" : date.toString();
    }


    public static void main(String[] args) {
        // The window is built and shown on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new FilesCheck().setVisible(true);
            }
        });
    }
}
