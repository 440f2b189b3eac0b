package com.calnotor.ocp.common.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ini 文件读取: [节] 下的 键=值, ; 或 # 开头为注释
 */
public class IniReader {

	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	private boolean init = false;

	public boolean isinit() {
		return init;
	}

	public synchronized void init(String filename) throws IOException {
		sections.clear();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))) {
			Map<String, String> current = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new HashMap<String, String>());
				} else if (current != null && line.indexOf('=') > 0) {
					int i = line.indexOf('=');
					current.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
		}
		init = true;
	}

	//节的全部配置, 没有该节时为空表
	public Map<String, String> getsection(String section) {
		Map<String, String> map = sections.get(section);
		return map == null ? new HashMap<String, String>() : map;
	}
}
