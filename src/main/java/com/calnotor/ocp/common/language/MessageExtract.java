/*
 * Collects quoted Chinese text and `{0}` format strings from Java sources under the directories
 * given on the command line, and prints each distinct one. `main` calls `run` once per directory
 * to gather `.java` files recursively. It then passes every file to `parserSourceFile` with three
 * regular expressions and merges all matches into one set before printing.
 */
package com.calnotor.ocp.common.language;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageExtract {

	public static String getHelpString(String[] args) {
		return String.format("%s [path]", "a");
	}

	/*
	 * @param rootPath: 递归搜索的根路径
	 * @param fileExt 文件的后缀名, 以.开头
	 * @param fileList 结果输出列表
	 */
	private void getFiles(final String rootPath, final String fileExt, List<File> fileList) {
		File f = new File(rootPath);
		// Directories pass the filter so the recursion can descend into them; files pass only when
		// their name ends with `fileExt`.
		File[] list = f.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || (f.isFile() && f.getName().endsWith(fileExt));
			}
		});
		// Every recursive call appends to the same caller-owned list.
		for (File fn : list) {
			if (fn.isDirectory()) {
				getFiles(fn.getAbsolutePath(), fileExt, fileList);
			} else {
				fileList.add(fn);
			}
		}
	}

	/*
	 * 返回根路径下所有指定后缀的文件列表
	 */
	public List<File> run(String rootPath, String fileExt) {
		List<File> result = new LinkedList<>();
		getFiles(rootPath, fileExt, result);
		return result;
	}

	public List<String> parserSourceFile(List<String> patternList, File file, int miniCharCount) throws Exception {
		List<String> result = new LinkedList<>();
		// The buffer is sized from the file length, so the whole text is read in one call and the
		// patterns scan the full content.
		char[] buffer = new char[(int) file.length()];
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			r.read(buffer, 0, (int) file.length());
		}
		String text = new String(buffer, 0, buffer.length);
		// Each pattern scans the text independently, so a string matched by two patterns is added
		// twice; `main` removes such duplicates.
		for (String patternStr : patternList) {
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matchers = pattern.matcher(text);
			while (matchers.find()) {
				String t = matchers.group();
				// The length includes the quotes. For example, "中文字" is 3+2=5 characters and is
				// kept at minimum 5, while "中文" is 4 and is dropped.
				if (t.length() >= miniCharCount) {
					result.add(t);
				}
			}
		}
		return result;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			StringBuilder sb = new StringBuilder().append("未传入需要搜索的有效的源代码路径").append("\n")
					.append(getHelpString(args));
			System.out.println(sb.toString());
			System.exit(1);
		}

		List<String> searchFolders = new ArrayList<>(100);
		for (int i = 0; i <= args.length - 1; i++) {
			File f = new File(args[i]);
			// Arguments that are not existing directories are skipped without notice.
			if (f.isDirectory() && f.exists()) {
				searchFolders.add(f.getAbsolutePath());
			}
		}

		List<String> patternList = new LinkedList<>();
		// 'zh'格式
		patternList.add("'([\\u4E00-\\u9FA5]+)'");
		// "zh"格式
		patternList.add("\"([\\u4E00-\\u9FA5]+)\"");
		// 含有`{0}`的格式化输出文字
		patternList.add("\"[^\"\\n]*\\{0\\}[^\"\\n]*\"");

		MessageExtract es = new MessageExtract();
		List<File> fileList = new ArrayList<>(1000);

		for (String searchFolder : searchFolders) {
			List<File> t = es.run(searchFolder, ".java");
			fileList.addAll(t);
		}
		// The set removes duplicates across files, and its print order is unspecified.
		Set<String> outList = new HashSet<>();
		for (File f : fileList) {
			try {
				// A failure on one file is printed and the remaining files are still processed.
				List<String> items = es.parserSourceFile(patternList, f, 5);
				outList.addAll(items);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (String str : outList) {
			System.out.println(str);
		}
	}

}
