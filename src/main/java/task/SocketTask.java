package task;

import io.socket.client.Socket;

/**
 * Work on the analytics socket, run on the socket's event thread; kind picks the work.
 */
public final class SocketTask implements Runnable {
    public final Socket socket;
    public final int kind;

    public SocketTask(Socket socket, int kind) {
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                // Teardown: no more events, then the connection is closed
                socket.off();
                socket.disconnect();
                break;
        }
    }
}
