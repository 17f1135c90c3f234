package com.valtevik.notifications.connection.socket;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * {@link ISocket} over a Socket.IO client socket.
 */
class SocketIOSocket implements ISocket {

  /**
   * The Socket.IO socket.
   */
  private final Socket socket;

  /**
   * Constructor.
   * 
   * @param socket The Socket.IO socket.
   */
  SocketIOSocket(Socket socket) {
    this.socket = socket;
  }

  @Override
  public void connect() {
    socket.connect();
  }

  @Override
  public void disconnect() {
    socket.disconnect();
  }

  @Override
  public boolean isConnected() {
    return socket.connected();
  }

  @Override
  public ISocket on(String event, Emitter.Listener listener) {
    socket.on(event, listener);
    return this;
  }

  @Override
  public void off(String event) {
    socket.off(event);
  }

  @Override
  public void off(String event, Emitter.Listener listener) {
    socket.off(event, listener);
  }

  /**
   * {@inheritDoc} An {@link io.socket.client.Ack} as the last argument receives the server's answer.
   */
  @Override
  public void emit(String event, Object... data) {
    socket.emit(event, data);
  }

  @Override
  public String getId() {
    return socket.id();
  }
}
