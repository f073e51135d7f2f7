/*
 * Netty inbound handler that serves one AMPRequest at a time. It runs the requested command
 * through RequestHandlerProxy and turns the outcome into an AMPResponseHeader: status 0 on
 * success, or status 1 with an error message on failure. It then writes the header, plus any
 * result body, back on the same channel. DiskFile arguments of the request that were not renamed
 * are deleted whatever the outcome. All writes are buffered and sent by one flush at the end, and
 * exceptions passed to exceptionCaught are logged and close the connection.
 */
package argo.agent.net.server.channel;

import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.protocol.AMPObject;
import argo.agent.common.protocol.AMPResponseHeader;
import argo.agent.common.protocol.aggregate.AMPRequest;
import argo.agent.common.reflection.RequestHandlerProxy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.stream.ChunkedFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeAgentServerHandler extends
		SimpleChannelInboundHandler<AMPRequest> {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(NodeAgentServerHandler.class);

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, AMPRequest msg)
			throws Exception {
		// 요청 명령을 수행하고 결과를 응답객체에 넣는다
		Object result = null;
		// Both the success and failure paths fill in this header, and it is written before any
		// body, so the client reads status and content count first.
		AMPResponseHeader ampResponseHeader = new AMPResponseHeader();
		try {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(ctx.channel().toString());
				LOGGER.info("RequestCommand : " + msg.getRequestCommand());

				// Only the first MessageMap argument is logged; the break stops after it.
				for (AMPObject ampObject : msg.getAmpObjects()) {
					if (ampObject instanceof MessageMap) {
						LOGGER.info("Parameter(MessageMap) : "
								+ ampObject.toString());
						break;
					}
				}

			}

			// The command name selects the handler, and the request's AMPObjects become its
			// arguments in order; a MessageMap or DiskFile result produces a body, while any other
			// result, including null, gets a header-only response.
			result = RequestHandlerProxy.execute(msg.getRequestCommand(), msg
					.getAmpObjects().toArray());
			ampResponseHeader.setStatus(0);
			ampResponseHeader.setMessage("");
		} catch (Exception e) {

			LOGGER.error(ctx.channel().toString());
			LOGGER.error("RequestCommand : " + msg.getRequestCommand());

			for (AMPObject ampObject : msg.getAmpObjects()) {
				if (ampObject instanceof MessageMap) {
					LOGGER.error("Parameter(MessageMap) : "
							+ ampObject.toString());
					break;
				}
			}

			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			LOGGER.error(errors.toString());

			String errorMessage = null;
			// A reflective call wraps the handler's own exception, so the message comes from its
			// cause; e.g. a wrapped IllegalStateException with no message reports
			// "java.lang.IllegalStateException".
			if (e instanceof InvocationTargetException) {
				errorMessage = e.getCause().getMessage();
				if (errorMessage == null) {
					errorMessage = e.getCause().toString();
				}
			} else {
				errorMessage = e.getMessage();
				if (errorMessage == null) {
					errorMessage = e.toString();
				}
			}

			ampResponseHeader.setStatus(1);
			ampResponseHeader.setMessage(errorMessage);
		} finally {
			// This runs on failure too, so DiskFile arguments that the handler did not rename are
			// removed from disk rather than left behind.
			for (AMPObject ampObject : msg.getAmpObjects()) {
				if (ampObject instanceof DiskFile) {
					DiskFile diskFile = (DiskFile) ampObject;
					if (!diskFile.isRenamed()) {
						diskFile.deleteFile();
					}
				}
			}
		}

		// 요청 명령 이행 결과를 Client로 전송
		if (ampResponseHeader.getStatus() == 0) {

			// 성공적으로 요청 명령의 처리가 종료된 경우, 결과 객체의 유형별로 전송한다. 예외적으로 요청 명령을 처리한 결과
			// 객체가
			// Null인 경우가 있을 수 있다. 이 경우는 단지 Response Header만 그대로 전송한다.
			if (result instanceof MessageMap) {
				ampResponseHeader.setContentCount(1);
				// MessageMap 객체의 경우
				ctx.write(ampResponseHeader);
				ctx.write(result);

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Response(MessageMap) : " + result.toString());
				}

			} else if (result instanceof DiskFile) {

				DiskFile diskFile = (DiskFile) result;

				File file = diskFile.getFile();
				String diskFileName = file.getAbsolutePath();

				ChunkedFile chunkedFile = null;
				RandomAccessFile raf = null;
				// -1 marks that length() has not yet succeeded; the finally below closes raf only
				// in that case, and otherwise raf stays open for the ChunkedFile to stream.
				long length = -1L;

				// 원하는 파일을 찾을 수 없는 경우 Content-Count를 0으로 설정하여 파일이 없음을 Client에게 전송
				if (diskFileName != null && !diskFileName.isEmpty() && file.isFile() && file.canRead()) {
					try {
						raf = new RandomAccessFile(diskFileName, "r");
						length = raf.length();
						chunkedFile = new ChunkedFile(raf);
					} catch (Exception e) {
						throw new RuntimeAgentException(e);
					} finally {
						if (length < 0 && raf != null) {
							try {
								raf.close();
							} catch (IOException e) {
								throw new RuntimeAgentException(e);
							}
						}
					}

					// The order matters: the header goes first, then the DiskFile object, then the
					// file content chunks.
					ampResponseHeader.setContentCount(1);
					ctx.write(ampResponseHeader);
					ctx.write(diskFile);
					ctx.write(chunkedFile);
				} else {
					// A missing or unreadable file is reported as success with zero content, not
					// as an error.
					ampResponseHeader.setContentCount(0);
					ctx.write(ampResponseHeader);
				}
			} else {
				// 요청 수행 결과를 별도의 객체로 전송하지 않는 경우, Response Header만 전송
				ampResponseHeader.setContentCount(0);
				ctx.write(ampResponseHeader);
			}
		} else {
			ampResponseHeader.setContentCount(0);
			ctx.write(ampResponseHeader);
		}
		// Nothing leaves the channel until this flush, which sends the header and any queued body
		// together.
		ctx.flush();
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) {
		// The channel is closed instead of answered, so the client gets no response header for
		// this request.
		LOGGER.error(cause.getMessage());
		ctx.close();
	}

}
