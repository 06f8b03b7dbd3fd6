/*
 * Runs a Perl script as a child process and returns its standard output read as UTF-8, falling
 * back to an empty string.
 */
package com.taobao.kmonitor.tool;

import com.google.common.io.CharStreams;
import com.taobao.kmonitor.common.ToolUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行外部命令的工具
 */
public class CmdUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(CmdUtil.class);
    
    /**
     * Runs "perl file" and returns its standard output; "" when it cannot run or exits non-zero.
     */
    public static String runPerl(String file) {
        try {
            // stderr goes to this JVM's stderr, so the child never blocks on a full error pipe
            // that nobody reads.
            Process process = new ProcessBuilder("perl", file).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Reads all of stdout before waitFor; waiting first could stall a child that fills its
            // output pipe.
            String output = CharStreams.toString(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            return process.waitFor() == 0 ? output : "";
        } catch (Exception e) {
            // Every failure, including an interrupted wait, is logged with its stack trace and
            // turned into "".
            logger.error(ToolUtils.throwableToString(e));
            return "";
        }
    }
}
