// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import com.corundumstudio.socketio.SocketIOChannelInitializer;

import io.netty.channel.ChannelPipeline;

/**
 * Review server replacement: the Socket.IO server's channel pipeline with the REST API added, so
 * that both share one port. The REST handler sits after the HTTP codec (and its compression) and
 * before the Socket.IO handlers, which get every request of the notifications path.
 */
public class RestChannelInitializer extends SocketIOChannelInitializer {

  /**
   * Name of the REST handler in the pipeline.
   */
  private static final String REST_HANDLER = "restHandler";

  /**
   * The REST handler, shared by all channels.
   */
  private final RestHandler restHandler;

  /**
   * Constructor.
   *
   * @param restHandler The REST handler, shared by all channels.
   */
  public RestChannelInitializer(RestHandler restHandler) {
    this.restHandler = restHandler;
  }

  /**
   * Adds the Socket.IO handlers, then the REST handler in front of them.
   *
   * @param pipeline The channel's pipeline.
   */
  @Override
  protected void addSocketioHandlers(ChannelPipeline pipeline) {
    super.addSocketioHandlers(pipeline);
    String before = pipeline.get(HTTP_COMPRESSION) != null ? HTTP_COMPRESSION : HTTP_ENCODER;
    pipeline.addAfter(before, REST_HANDLER, restHandler);
  }
}
