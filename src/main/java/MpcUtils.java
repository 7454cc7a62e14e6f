import java.io.File;

/** Helpers of Multi PDF Converter */
public class MpcUtils {
	public static final String CONVERTED_DIR = "Converted";

	/** Creates a new folder for a run's results inside the chosen folder:
	 * "Converted", then "Converted 2", and so on, never one that already exists
	 * @param chosenFolder folder chosen by the user
	 * @return the result folder */
	public static File getConvertedPath(File chosenFolder) {
		File result = new File(chosenFolder, CONVERTED_DIR);
		for (int i = 2; result.exists(); i++) {
			result = new File(chosenFolder, CONVERTED_DIR + " " + i);
		}
		result.mkdirs();
		return result;
	}
}
