package socket;

import io.socket.client.Socket;

/**
 * Opens the analytics socket; run on the socket's event thread.
 */
public final class ConnectTask implements Runnable {
    public final Socket socket;

    public ConnectTask(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        socket.connect();
    }
}
