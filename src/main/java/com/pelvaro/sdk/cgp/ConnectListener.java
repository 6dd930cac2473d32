package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.services.WriteStream;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * Input listener for the local (<tt>Connect</tt>) button. Instances of this
 * class connect the specified TCP server.
 */
class ConnectListener implements ActionListener {

    /**
     * Back reference to the ProxyUi that this action event listener has been
     * registered for.
     */
    private final ProxyUi ui;

    /**
     * Text field holding the host name to connect to.
     */
    private final JTextField hostField;

    /**
     * Text field holding the port number to connect to.
     */
    private final JTextField portField;

    /**
     * Button to send data over the tunnel.
     */
    private final JButton sendButton;
    /**
     * Text field whose content the send button transmits.
     */
    private final JTextField sendField;
    /**
     * Disabled once a connection is opened.
     */
    private final JButton connectButton;

    /**
     * Creates a new ConnectListener for the specified ProxyUi instance.
     * 
     * @param ui
     *        Reference to the associated ProxyUi.
     * @param hostField
     *        Text field holding the host name to connect to.
     * @param portField
     *        Text field holding the port number to connect to.
     * @param sendButton
     *        Button to send data over the tunnel.
     * @param sendField
     *        The text field holding data to send over the tunnel.
     * @param connectButton
     *        Button to open a connection to the remote end.
     */
    ConnectListener(final ProxyUi ui, JTextField hostField,
            JTextField portField, JButton sendButton, JTextField sendField,
            JButton connectButton) {

        this.ui = ui;
        this.hostField = hostField;
        this.portField = portField;
        this.sendButton = sendButton;
        this.sendField = sendField;
        this.connectButton = connectButton;
    }

    /**
     * Connects to a TCP server using the specified name and port, and adapts
     * the user interface.
     * 
     * @param evt
     *        Action related information (not used).
     */
    public void actionPerformed(ActionEvent evt) {
        final String host = hostField.getText();
        int port;
        try {
            // A malformed port is ignored and the UI is left unchanged, so the user can correct it
            // and retry.
            port = Integer.parseInt(portField.getText());
        } catch (NumberFormatException ex) {
            // ignore malformed port
            return;
        }

        // connect to the other end
        final WriteStream writeStream = ui.tcpSvc.openConnection(host, port,
                ui);
        // Sends the text with the platform default charset. The listener is registered only once,
        // because the connect button is disabled below.
        sendButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                byte[] data = sendField.getText().getBytes();
                writeStream.writeData(data, 0, data.length);
            }
        });

        // update ui
        hostField.setEditable(false);
        // Host and port are locked once the connection is opened. Send is enabled only now because
        // writeStream exists only from this point.
        portField.setEditable(false);
        connectButton.setEnabled(false);
        sendField.setEnabled(true);
        sendButton.setEnabled(true);
    }

}
