package lv.welronor.ecremv.lib.base;

import android.annotation.SuppressLint;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import lv.welronor.ecremv.lib.base.EcrConnection.LogLevel;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosReceiveMessageException;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosSendMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadMessagePartException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.UnrecognizedMessageReceivedException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.Messages;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

/**
 * Socket connection between ECR and POS
 * 
 */
public class PosConnection {

    /* Short-cut variables */
    private EcrConnection ecrConnection;
    private int serverPort;

    /* Additional variables */
    private OutputStream os;
    private DataInputStream dis;
    private ServerSocket serverSocket;
    private Socket clientSocket;

    /**
     * The port is bound right away, so creating this object fails with PosConnectionException if
     * the port cannot be bound, before POS ever connects.
     */
    public PosConnection(EcrConnection ecrConnection, int serverPort) throws PosConnectionException {
        System.out.println(">> CREATING NEW POS CONNECTION");
        this.ecrConnection = ecrConnection;
        this.serverPort = serverPort;

        ecrConnection.log("New POS connection initiated, starting server socket ...");
        createServerSocket();
    }

    /**
     * Waits for POS to establish connection with ECR. Opens the server socket if needed and, if the
     * client socket is not open, waits for POS to connect; otherwise does nothing
     * 
     * @throws PosConnectionException in case initializing connection fails
     */
    public void establishConnectionWithPos() throws PosConnectionException {
        ecrConnection.log("Establishing connection with POS ...");

        if (!serverSocketIsOpen()) {
            ecrConnection.log("Server socket is not open.");
            createServerSocket();
        }

        if (!clientSocketIsOpen()) {
            ecrConnection.log("Client socket is not open.");
            try {
                ecrConnection.log(LogLevel.INFO, "Waiting for connection from POS ...");
                clientSocket = serverSocket.accept();
                // A freshly accepted socket reads without a timeout until setReceiveTimeout is
                // called, because accept returns a new socket that does not keep any earlier
                // timeout.
                clientSocket.setSoTimeout(0);
                ecrConnection.log(LogLevel.INFO, "POS connection accepted on " + clientSocket.getRemoteSocketAddress());
                os = clientSocket.getOutputStream();
                dis = new DataInputStream(clientSocket.getInputStream());
            } catch (IOException e) {
                ecrConnection.log("Failed to establish connection with POS, " + e.getMessage());
                throw new PosConnectionException(this, "Failed to establish connection with POS", e);
            }
        }
    }

    /**
     * Creates new instance of server socket based on the current server port
     * 
     * @throws PosConnectionException
     */
    private void createServerSocket() throws PosConnectionException {
        ecrConnection.log(LogLevel.INFO, "Creating server socket on port " + serverPort + " ...");
        try {
            // Binding fails with an IOException if the port is already in use, for example when a
            // previous server socket on this port was never closed.
            serverSocket = new ServerSocket(serverPort);
        } catch (IOException e) {
            ecrConnection.log("Failed to create server socket, " + e.getMessage());
            throw new PosConnectionException(this, "Failed to create server socket", e);
        }
        ecrConnection.log(LogLevel.INFO, "Listening for connection on " + serverSocket.getLocalSocketAddress() + " ...");
    }

    /**
     * Closes client socket
     * 
     * @throws PosConnectionException
     */
    public void close() throws PosConnectionException {
        // Only the client socket is closed; os and dis still point at its closed streams until
        // establishConnectionWithPos replaces them. Calling this when no client is connected does
        // nothing.
        try {
            if (clientSocket != null) {
                ecrConnection.log(LogLevel.DETAILED, "Closing client socket...");
                clientSocket.close();
                clientSocket = null;
                ecrConnection.log(LogLevel.DETAILED, "DONE");
            }
        } catch (IOException e) {
            ecrConnection.log("Failed to close connection, " + e.getMessage());
            throw new PosConnectionException(this, "Failed to close connection", e);
        }
    }
    
    /**
     * Closes server socket
     * @throws PosConnectionException
     */
    public void closeServerSocket() throws PosConnectionException {
        // Calling this again after the socket is closed does nothing, because the field is set to
        // null. A later establishConnectionWithPos binds a new server socket on the same port.
        try {
            if (serverSocket != null) {
                ecrConnection.log(LogLevel.DETAILED, "Closing server socket...");
                serverSocket.close();
                serverSocket = null;
                ecrConnection.log(LogLevel.DETAILED, "DONE");
            }
        } catch (IOException e) {
            ecrConnection.log("Failed to close connection, " + e.getMessage());
            throw new PosConnectionException(this, "Failed to close connection", e);
        }
    }

    /**
     * Closes socket and initiates re establishing of connection with POS
     * @throws PosConnectionException 
     */
    public void reestablishConnectionWithPos() throws PosConnectionException {
        // The server socket stays open, so POS can connect again on the same port without a new
        // bind.
        ecrConnection.log("Re-establishing connection with POS ...");
        close();
        establishConnectionWithPos();
    }

    /**
     * Checks whether socket is created, bound, opened and connected
     * 
     * @return true if socket is created, etc etc, false if not
     */
    private boolean clientSocketIsOpen() {
        // isConnected and isBound stay true after close, so the isClosed and shutdown checks are
        // what detect a socket that can no longer be used.
        if (clientSocket != null && clientSocket.isBound() && !clientSocket.isClosed() && clientSocket.isConnected()
                && !clientSocket.isInputShutdown() && !clientSocket.isOutputShutdown()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks whether server socket is created, bound and opened
     * 
     * @return true if socket is created, etc etc, false if not
     */
    private boolean serverSocketIsOpen() {
        if (serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sets the read timeout of the client socket, if there is one. Reads from POS block for only as
     * long as specified before a SocketTimeoutException is thrown; 0 means no timeout.
     * 
     * @throws PosConnectionException
     */
    public void setReceiveTimeout(int timeout) throws PosConnectionException {
        try {
            // When no client is connected the timeout is silently dropped, because a socket
            // accepted later starts with no timeout.
            if (clientSocket != null) {
                clientSocket.setSoTimeout(timeout);
            }
        } catch (SocketException e) {
            ecrConnection.log("Failed to set receive timeout, " + e.getMessage());
            throw new PosConnectionException(this, "Failed to set receive timeout", e);
        }
    }

    /**
     * Sends message to POS using socket connection
     * 
     * @param sentMessage message to be sent
     * @throws PosSendMessageException when I/O errors occur while writing to stream
     * @throws BadSentMessageException when message has incomplete or invalid parts
     */
    public void sendToPos(SentMessage sentMessage) throws PosSendMessageException, BadSentMessageException {
        try {
            /* Try to reconnect if socket is not open */
            if (!clientSocketIsOpen()) {
                ecrConnection.log(LogLevel.DETAILED, "> Client socket is not open");
                if (clientSocket != null) {
                    clientSocket.close();
                }
                establishConnectionWithPos();
            }

            // Marshalling happens before anything is written, so a message with bad parts fails
            // with BadSentMessageException and no partial bytes reach POS.
            byte[] bytesToSend = sentMessage.marshal();
            sentMessage.writeToLog(ecrConnection);
            ecrConnection.log(LogLevel.DETAILED, "> Sending bytes to POS: " + sentMessage.toString());
            os.write(bytesToSend);
            ecrConnection.log(LogLevel.DETAILED, "> OK");
        } catch (SocketException se){
            ecrConnection.log("> SocketException FAILED Sending message to POS, " + se.getMessage());
            try {
                reestablishConnectionWithPos();
                // The message is sent again on the new connection.
                os.write(sentMessage.marshal());
            } catch (PosConnectionException | IOException | BadMessagePartException e) {
                ecrConnection.log("Failed to connect to POS, " + e.getMessage());
                throw new  PosSendMessageException(this, "> Failed sending message to POS", se);
            }
        } catch (PosConnectionException | IOException e) {
            ecrConnection.log("> FAILED Sending message to POS, " + e.getMessage());
            throw new PosSendMessageException(this, "> Failed sending message to POS", e);
        } catch (BadMessagePartException e) {
            ecrConnection.log(LogLevel.DETAILED, "> FAILED Could not marshal message to bytes, " + e.getMessage());
            throw new BadSentMessageException(sentMessage);
        } finally {
            // Writes an empty INFO line after every send attempt, successful or not, as a
            // separator in the log.
            ecrConnection.log(LogLevel.INFO, "");
        }
    }

    /**
     * Sends message to POS using socket connection and waits for ack from POS
     * 
     * @param sentMessage message to be sent
     * @param ackType ECR message type of the ACK expected to be received from POS
     * @throws PosConnectionException when I/O errors occur while writing or reading from stream
     * @throws UnrecognizedMessageReceivedException when received message type/id is not
     *         recognized, or value of any string part can not be parsed
     * @throws BadSentMessageException when message has incomplete or invalid parts
     * @throws SocketTimeoutException when the request timeout expires on the third attempt
     */
    public <T extends ReceivedMessage> T sendToPosAndReceiveAck(SentMessage sentMessage,
                                                                Class<T> ackType)
            throws PosConnectionException, UnrecognizedMessageReceivedException, BadSentMessageException,
            SocketTimeoutException {
        int requestTimeout = ecrConnection.getRequestTimeout();
        int timeoutCnt = 0;

        // Each pass resends the whole message before waiting again, so POS can receive the same
        // message up to three times; only a read timeout triggers a retry, and the third timeout
        // is rethrown to the caller.
        while (true) {
            ++timeoutCnt;
            try {
                sendToPos(sentMessage);
                // The timeout is set after sending because reconnecting inside sendToPos accepts a
                // new client socket, which starts with no timeout; setting it earlier would be
                // lost on that socket.
                setReceiveTimeout(requestTimeout);
                return receiveSpecificMessageFromPos(ackType);
            } catch (SocketTimeoutException sto) {
                if (timeoutCnt == 3) {
                    throw sto;
                }
            }
        }
    }

    /**
     * Receives message from POS through socket connection
     * 
     * @return received message
     * @throws PosConnectionException when I/O errors occur while reading from stream
     * @throws UnrecognizedMessageReceivedException when received message type is not recognized, or
     *         value of any string part can not be parsed
     * @throws SocketTimeoutException when read times out, to re-set call
     *         {@link #setReceiveTimeout(int)}
     */
    @SuppressLint("NewApi")
    public ReceivedMessage receiveMessageFromPos() throws PosConnectionException, UnrecognizedMessageReceivedException,
            SocketTimeoutException {
        RawReceivedMessage rawMessage;

        try {
            while (true) {
                try {
                    // A new raw message is built on each pass because reestablishConnectionWithPos
                    // replaces dis, and the previous reader would still hold the closed stream.
                    rawMessage = new RawReceivedMessage(dis);
                    rawMessage.read();
                    ecrConnection.log(LogLevel.DETAILED, "< Received raw message from POS: " + rawMessage.toString());
                    break;
                } catch (EOFException eof) {
                    ecrConnection.log("Caught EOFException, will try to re-establish the connection");
                    int timeout = clientSocket.getSoTimeout();
                    reestablishConnectionWithPos();
                    setReceiveTimeout(timeout);
                }
            }
        } catch (SocketTimeoutException sto) {
            throw sto;
        } catch (IOException ioe) {
            ecrConnection.log(LogLevel.DETAILED, "< FAILED Receive raw message from POS, " + ioe.getMessage());
            throw new PosReceiveMessageException(this, "Failed to receive raw message from POS", ioe);
        }

        String messageIdString = rawMessage.getIdString();
        String messageTypeString = rawMessage.getTypeString();

        // The ID is checked first, so a message that has both an unknown ID and an unknown type is
        // reported as an unrecognized ID.
        if (!AbstractMessage.Id.contains(messageIdString)) {
            ecrConnection.log("< FAILED Message ID not recognized: " + messageIdString);
            throw new UnrecognizedMessageReceivedException(rawMessage, "Message ID not recognized");
        }

        else if (!Messages.RECEIVED.containsKey(messageTypeString)) {
            ecrConnection.log("< FAILED Message type is not receivable: " + messageTypeString);
            throw new UnrecognizedMessageReceivedException(rawMessage, "Message type is not receivable");
        }

        Class<? extends ReceivedMessage> classType = Messages.RECEIVED.get(messageTypeString);
        ReceivedMessage receivedMessage;
        try {
            // The contains check above makes sure valueOf finds a constant here.
            Id messageId = Id.valueOf(messageIdString);
            // Every class registered in Messages.RECEIVED must declare a constructor that takes
            // only an Id; otherwise the message is reported as unrecognized through
            // NoSuchMethodException.
            receivedMessage = classType.getDeclaredConstructor(Id.class).newInstance(messageId);
            receivedMessage.parseRawMessage(rawMessage);
            receivedMessage.writeToLog(ecrConnection);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            ecrConnection.log("< FAILED Could not receive message from POS, " + e.getMessage());
            throw new UnrecognizedMessageReceivedException(rawMessage, e);
        } finally {
            ecrConnection.log(LogLevel.INFO, "");
        }

        return receivedMessage;
    }

    /**
     * Receive message of the specified type from POS. Messages of other types are discarded and
     * reading continues.
     * 
     * @param messageClass specified message type to be received
     * @return received message
     * @throws PosConnectionException when I/O errors occur while reading from stream
     * @throws UnrecognizedMessageReceivedException when received message type is not recognized, or
     *         value of any string part can not be parsed
     * @throws SocketTimeoutException when read times out, to re-set call
     *         {@link #setReceiveTimeout(int)}
     */
    public <T extends ReceivedMessage> T receiveSpecificMessageFromPos(
                                                                       Class<T> messageClass)
            throws PosConnectionException, UnrecognizedMessageReceivedException, SocketTimeoutException {
        ReceivedMessage receivedMessage = receiveMessageFromPos();
        // The class must match exactly, so subclasses of messageClass are discarded too. Each
        // discarded message is still parsed and logged, and the read timeout applies to each read
        // separately, so the total wait can be longer than one timeout.
        while (!receivedMessage.getClass().equals(messageClass)) {
            receivedMessage = receiveMessageFromPos();
        }
        return messageClass.cast(receivedMessage);
    }
}
