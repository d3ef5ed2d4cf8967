package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a jar in a new Java process that lives on after this one (updaters restart the service).
 */
public class JavaProcess {

	/**
	 * execJar(jar, args...) runs the jar with this process's Java. When the first argument is a
	 * folder, it is the Java runtime to use: execJar(javaHome, jar, args...).
	 */
	public static Process execJar(String first, String... rest) throws IOException {
		String java = javaBinary(System.getProperty("java.home"));
		String jar = first;
		List<String> args = new ArrayList<>(Arrays.asList(rest));
		if (new File(first).isDirectory() && !args.isEmpty()) {
			String own = javaBinary(first);
			if (new File(own).canExecute())
				java = own;
			jar = args.remove(0);
		}
		List<String> cmd = new ArrayList<>(List.of(java, "-jar", jar));
		cmd.addAll(args);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		File dir = new File(jar).getAbsoluteFile().getParentFile();
		if (dir != null)
			pb.directory(dir);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
		return pb.start();
	}

	private static String javaBinary(String javaHome) {
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		return javaHome + File.separator + "bin" + File.separator + (windows ? "java.exe" : "java");
	}
}
