/*
 * Sets up each agent connection so that framed request bytes become one AMPRequest for
 * NodeAgentServerHandler, and the reply header and objects it writes become framed bytes. Inbound
 * bytes go to AMPRequestDecoder, which keeps per-connection state across reads until a whole
 * request has arrived. Outbound messages pass the handlers in reverse order, so the handler's
 * writes reach ChunkedWriteHandler first and then the two encoders. Each encoder takes only its
 * own type and passes other messages, such as file chunks, on unchanged.
 */
package argo.agent.net.server.channel;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.protocol.AMPObject;
import argo.agent.common.protocol.AMPResponseHeader;
import argo.agent.common.protocol.aggregate.AMPRequest;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The pipeline of an agent connection: the request decoder, the encoders of the reply header and
 * objects, the chunked writer that streams files, then NodeAgentServerHandler. The wire format is
 * described at {@link AMPObject}.
 */
public class NodeAgentServerInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// A new decoder instance per channel is needed because the decoder holds the state of a
		// partly read request.
		ch.pipeline().addLast(new AMPRequestDecoder(), new AMPResponseHeaderEncoder(), new AMPObjectEncoder(),
				new ChunkedWriteHandler(), new NodeAgentServerHandler());
	}

	/**
	 * Assembles the parts of a request into one AMPRequest. The bytes of an uploaded file go to a
	 * temporary file as they arrive.
	 */
	static class AMPRequestDecoder extends ByteToMessageDecoder {
		/**
		 * State of the request being assembled: objectsLeft counts objects still to come, and the
		 * upload fields are set only while a file's raw bytes are being copied.
		 */
		private AMPRequest request;
		private int objectsLeft;
		private DiskFile upload;
		private OutputStream uploadOut;
		private long uploadLeft;

		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
			while (true) {
				if (uploadOut != null) {
					// The cast is in range because the minimum is at most readableBytes; for
					// example, 10000 bytes left with 4096 readable copies 4096 and returns with
					// 5904 left.
					int n = (int) Math.min(uploadLeft, in.readableBytes());
					in.readBytes(uploadOut, n);
					uploadLeft -= n;
					if (uploadLeft > 0) {
						return;
					}
					uploadOut.close();
					uploadOut = null;
					request.getAmpObjects().add(upload);
					objectsLeft--;
				} else {
					// Emitting here also covers a request with zero objects: its head part sets
					// objectsLeft to 0 and the next pass of the loop emits it.
					if (request != null && objectsLeft == 0) {
						out.add(request);
						request = null;
					}
					// getInt peeks at the length without moving the reader index, so a part is
					// taken only when all of it is there; a 10-byte part needs 14 readable bytes.
					if (in.readableBytes() < 4 || in.readableBytes() < 4 + in.getInt(in.readerIndex())) {
						return;
					}
					byte[] part = new byte[in.readInt()];
					in.readBytes(part);
					DataInputX din = new DataInputX(part);
					if (request == null) {
						request = new AMPRequest(din.readText());
						objectsLeft = din.readInt();
					} else if (din.readByte() == AMPObject.MESSAGE_MAP) {
						request.getAmpObjects().add(MessageMap.read(din));
						objectsLeft--;
					} else {
						String name = din.readText();
						File temp = File.createTempFile("upload", ".tmp");
						upload = new DiskFile(name, temp);
						uploadOut = new FileOutputStream(temp);
						// The file's bytes follow this part directly, so the next passes of the
						// loop copy them before any further part is parsed.
						uploadLeft = din.readLong();
					}
				}
			}
		}

		@Override
		protected void handlerRemoved0(ChannelHandlerContext ctx) throws Exception {
			// A connection closed in the middle of an upload leaves a partly written temporary
			// file, which is closed and deleted here.
			if (uploadOut != null) {
				uploadOut.close();
				upload.deleteFile();
			}
		}
	}

	static class AMPResponseHeaderEncoder extends MessageToByteEncoder<AMPResponseHeader> {
		@Override
		protected void encode(ChannelHandlerContext ctx, AMPResponseHeader header, ByteBuf out) throws Exception {
			DataOutputX dout = new DataOutputX();
			header.write(dout);
			byte[] part = dout.toByteArray();
			// Every reply part is an int length and then its bytes, the layout the client's
			// readPart expects.
			out.writeInt(part.length).writeBytes(part);
		}
	}

	static class AMPObjectEncoder extends MessageToByteEncoder<AMPObject> {
		@Override
		protected void encode(ChannelHandlerContext ctx, AMPObject object, ByteBuf out) throws Exception {
			byte[] part = AMPObject.toPart(object);
			out.writeInt(part.length).writeBytes(part);
		}
	}
}
