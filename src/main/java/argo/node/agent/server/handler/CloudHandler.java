/*
 * Answers the /cloud/retrieveCloudInfo request with the host OS name and, when the request sets
 * checkAwsInfo, whether the host is an AWS instance. The AWS check fetches the instance-metadata
 * URL through callUrl and fills cloudProvider and instanceId, leaving both empty when the host
 * does not answer as AWS. callUrl never throws: failures come back as an HttpResponse holding code
 * -1 and empty contents.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.common.util.FileUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(CloudHandler.class);

	@RequestHandler("/cloud/retrieveCloudInfo")
	public MessageMap getAgentProperties(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		boolean success = false;
		// When checkAwsInfo is false, success stays false and the reply carries no cloudProvider
		// or instanceId keys.
		if ( param.getBoolean("checkAwsInfo") ) {
			success = checkAwsInfo(returnPack);
		}

		returnPack.putString("osName", System.getProperty("os.name"));
		returnPack.putBoolean("success", success);

		return returnPack;
	}

	private boolean checkAwsInfo(MessageMap returnPack) {
		String cloudProvider = "";
		String instanceId = "";
		boolean success = false;

		// Queries the EC2 instance metadata service with 3-second timeouts, so hosts outside AWS
		// fail fast. Only a non-blank 200 body counts as AWS.
		// agent.conf's aws.metadata.url may point the query elsewhere (e.g. a stand-in on loopback).
		HttpResponse response = callUrl(Environment.getProperty("aws.metadata.url",
				"http://169.254.169.254/latest/meta-data/instance-id"), 3000, 3000);
		// A failed call returns -1, so an unreachable endpoint falls through to empty values.
		if (response.getResponseCode() == 200) {
			instanceId = response.getContents();
			if (instanceId != null && !instanceId.trim().isEmpty()) {
				cloudProvider = "AWS";
				instanceId = instanceId.trim();
				success = true;
			}
		}

		returnPack.putString("cloudProvider", cloudProvider);
		returnPack.putString("instanceId", instanceId);

		return success;
	}

	/**
	 * Sends a GET with the given connect and read timeouts in milliseconds and returns the status
	 * code and the body, whose lines are joined without separators and trimmed.
	 */
	public HttpResponse callUrl(String targetUrl, int connectionTimout, int readTimeout) {
		int responseCode = -1;
		String responseContents = "";
		long timeStamp = System.currentTimeMillis();
		BufferedReader br = null;
		try {
			URL url = new URL(targetUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(connectionTimout);
			con.setReadTimeout(readTimeout);

			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.setRequestProperty("Content-Type", "text/html");
			con.setDoOutput(true);

			responseCode = con.getResponseCode();

			// Non-200 replies are read from the error stream so their body is still captured; if
			// the server sent none, getErrorStream returns null, building the reader fails, and
			// the generic catch keeps the status code with empty contents.
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else {
				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			StringBuffer response = new StringBuffer();
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}
			br.close();
			responseContents = response.toString().trim();

			LOGGER.trace("  Respose Code : " + responseCode);
			LOGGER.trace("  Response     : " + responseContents);
		} catch (ConnectException e) {
			LOGGER.info("Error Occured while call URL " + targetUrl, e);
		} catch (SocketException e) {
			LOGGER.info("Error Occured while call URL " + targetUrl, e);
		} catch (Exception e) {
			LOGGER.info("Error Occured while call URL " + targetUrl, e);
		} finally {
			FileUtil.close(br);
		}

		// The guard skips building the formatted message when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Time for call Url [%s] : %.1f sec, ResponseCode : %d, Response : %s", targetUrl,
					(System.currentTimeMillis() - timeStamp) / 1000d, responseCode, responseContents));
		}

		return new HttpResponse(responseCode, responseContents);
	}

	/**
	 * Runs the AWS check standalone and logs the reply at debug level.
	 */
	public static void main(String[] args) {
		CloudHandler cloudHandler = new CloudHandler();
		MessageMap req = new MessageMap();
		req.putBoolean("checkAwsInfo", true);
		MessageMap result = cloudHandler.getAgentProperties(req);

		LOGGER.debug("Cloud Information Result ==========================");
		LOGGER.debug(result.toString());
	}

	/**
	 * Mutable pair of status code and body; -1 marks a call that received no status.
	 */
	public static class HttpResponse {
		public HttpResponse(int responseCode, String contents) {
			this.responseCode = responseCode;
			this.contents = contents;
		}

		private int responseCode = -1;

		private String contents = "";

		public int getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}

		public String getContents() {
			return contents;
		}

		public void setContents(String contents) {
			this.contents = contents;
		}
	}
}
