/*
 * Builds throwaway copies of stubs/data in temp folders and rewrites one point page in the EUC-JP
 * encoding the samples use, for tests that need a different server response. Each method starts
 * from a fresh copy, so tests never change the shared samples.
 */
package jp.melvono.tomapps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Folders for the forecast stand-in, made from the samples in stubs/data with a page changed. */
public class Pages {
	static final Charset EUC_JP = Charset.forName("EUC-JP");
	static final String OSAKA = "p/27/81/27100.html";

	static File copyOfSamples() throws IOException {
		Path to = Files.createTempDirectory("pages");
		Path from = Paths.get("stubs/data");
		// Files.walk yields each directory before its contents, so every folder is created before
		// files are copied into it.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to.toFile();
	}

	static String read(File folder, String page) throws IOException {
		return new String(Files.readAllBytes(new File(folder, page).toPath()), EUC_JP);
	}

	static void write(File folder, String page, String text) throws IOException {
		File file = new File(folder, page);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(EUC_JP));
	}

	/** The Osaka point page with its weekly table replaced by the page's "no weekly" notice. */
	static File withoutWeekly() throws IOException {
		File folder = copyOfSamples();
		String page = read(folder, OSAKA);
		// The last section header on the page is taken as the start of the weekly table, and
		// everything from it onward is cut.
		int weekly = page.lastIndexOf("<div class=\"subtitle-outer\">");
		write(folder, OSAKA, page.substring(0, weekly) + "<p>週間の天気はありません。</p>\n</body></html>\n");
		return folder;
	}

	/** The samples plus a point page at the given path whose temperatures are raised by rise. */
	static File withPoint(String page, int rise) throws IOException {
		File folder = copyOfSamples();
		// Every integer before ℃, negative ones included, is raised: with rise 2, 5℃ becomes 7℃
		// and -1℃ becomes 1℃. The source is always the Osaka page, written out to the given path.
		Matcher temp = Pattern.compile("(-?\\d+)℃").matcher(read(folder, OSAKA));
		StringBuffer raised = new StringBuffer();
		while (temp.find()) {
			temp.appendReplacement(raised, (Integer.parseInt(temp.group(1)) + rise) + "℃");
		}
		temp.appendTail(raised);
		write(folder, page, raised.toString());
		return folder;
	}
}
