/*
 * Looks up this host's IPv4 address in a plain text file, /etc/hostinfo by default, reading one
 * candidate per line.
 */
package com.taobao.kmonitor.net;

import com.google.common.base.Charsets;
import com.taobao.kmonitor.common.ToolUtils;
import com.taobao.kmonitor.tool.NetWorkUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIp {
    private static final Logger log = LoggerFactory.getLogger(AgentClient.class);
	private static final String DEFAULT_HOST_PATH = "/etc/hostinfo";

	public static String getIp(String filePath) {
		Path path = Paths.get(filePath);
		String ip = "";
		// Returns the last line that NetWorkUtil.isIpv4 accepts, so a later match overrides an
		// earlier one. A missing file, no matching line or a read error yields an empty string,
		// and read errors are only logged.
		if (Files.exists(path)) {
			try {
				List<String> lines = Files.readAllLines(path, Charsets.UTF_8);
				for (String s : lines) {
					if (NetWorkUtil.isIpv4(s)) {
						ip = s;
					}
				}
			} catch (IOException e) {
				log.error(ToolUtils.throwableToString(e));
			}
		}
		return ip;
	}

	public static String getIp() {
		return getIp(DEFAULT_HOST_PATH);
	}
}
