/*
 * Runs a Perl script through CmdUtil and parses its JSON output into a TsarResult, returning null
 * when the output is empty or parsing fails.
 */
package com.taobao.kmonitor.system.alimonitor;

import com.taobao.kmonitor.tool.CmdUtil;
import com.taobao.kmonitor.tool.JsonUtil;

/**
 * 从tsar获取的数据
 */
public class Tsar {

	/**
	 * 执行perl脚本
	 */
	public static TsarResult exec(String file) {
        String res = CmdUtil.runPerl(file);
        TsarResult result = null;
        if(!res.isEmpty()) {
            result = (TsarResult) JsonUtil.toObject(res, TsarResult.class, true);
        }
        return result;
    }
}
