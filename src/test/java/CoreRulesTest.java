/*
 * Checks three rules: each run's result folder is numbered past any folder already there, version
 * strings compare as numbers part by part, and the file list sorts names in natural order and
 * accepts a dropped file only by its extension.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrevio.core.EssexApp;
import com.syrevio.core.EssexListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoreRulesTest extends FxTestSupport {

	@Test
	void convertedPathNeverReusesAnEarlierRunsFolder() throws Exception {
		// Making "Converted" by hand plays the part of an earlier run, so getConvertedPath starts
		// counting at 2. The second call then finds "Converted 2", which the first call created
		// with mkdirs, and moves on to 3.
		File chosen = newFolder();
		assertTrue(new File(chosen, "Converted").mkdir());

		File second = MpcUtils.getConvertedPath(chosen);
		File third = MpcUtils.getConvertedPath(chosen);

		assertEquals(new File(chosen, "Converted 2"), second);
		assertTrue(second.isDirectory() && second.canWrite());
		assertEquals(new File(chosen, "Converted 3"), third);
	}

	@Test
	void versionsCompareByNumberPartByPart() {
		// Each part is compared as a number: 10 > 9 and 9 < 10, though "9" sorts after "1" as
		// text. A missing trailing part counts as equal to 0 but below 1.
		assertTrue(EssexApp.compareVersions("1.0.10", "1.0.9") > 0);
		assertTrue(EssexApp.compareVersions("1.9", "1.10") < 0);
		assertEquals(0, EssexApp.compareVersions("1.0", "1.0.0"));
		assertTrue(EssexApp.compareVersions("1.0.0", "1.0.0.1") < 0);
	}

	@Test
	void filesSortInNaturalOrderAndByExtension() throws Exception {
		setUpApp();
		MpcController controller = openWindow();
		EssexListView list = controller.filesList;
		File folder = newFolder();
		List<String> sorted = onFx(() -> {
			list.setAllowedExtensions(new String[]{"pdf"});
			for (String name : new String[]{"file10.pdf", "File2.pdf", "file1.pdf", "file2b.pdf"}) {
				list.addFileToList(new File(folder, name));
			}
			list.sortFilesData(false);
			List<String> names = new ArrayList<>();
			for (Object item : list.filesListData) {
				names.add(item.toString());
			}
			return names;
		});
		// Natural order, traced: "file1" and "File2" tie on the text chunk when case is ignored,
		// then 1 < 2. "File2.pdf" and "file2b.pdf" tie on "file" and 2, then ".pdf" goes before
		// "b.pdf" because '.' is below 'b'. 10 comes last by value.
		assertEquals(List.of("file1.pdf", "File2.pdf", "file2b.pdf", "file10.pdf"), sorted);

		// the extension decides what may be dropped, whatever its case
		assertTrue(list.isFileDragable(new File(folder, "Scan.PDF")));
		assertFalse(list.isFileDragable(new File(folder, "notes.txt")));
		// A file named just "pdf" has no extension, so it is refused even though its whole name
		// equals the allowed extension.
		assertFalse(list.isFileDragable(new File(folder, "pdf")));
	}
}
