/** Constants of Multi PDF Converter */
public class MpcConstants {
	// folder of native libraries, beside the jar or the working directory
	public static final String LIB_DIR = "lib";
}
