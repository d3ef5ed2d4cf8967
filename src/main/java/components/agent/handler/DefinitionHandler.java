package components.agent.handler;

import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDefinitionHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The device definition files (model files .scmf, counter extensions .scec, info .nfo, .xml)
 * of one agent, kept in the agent's device definition folder.
 */
public class DefinitionHandler implements IDefinitionHandler {
	private static final String[] definitionTypes = { ".scmf", ".scec", ".nfo", ".xml" };

	private final IConfigHandler config;
	private final List<String> definitions = new ArrayList<String>();

	public DefinitionHandler(IConfigHandler config) {
		this.config = config;
	}

	private static boolean isDefinitionFile(String name) {
		String n = name.toLowerCase();
		for (String t : definitionTypes)
			if (n.endsWith(t))
				return true;
		return false;
	}

	/**
	 * Checks a definition folder: files of other types and empty files are reported and, with
	 * removeInvalid, deleted. With recursive the sub folders are checked too. Returns the number
	 * of valid files.
	 */
	public static int validateDefinitionPath(String path, boolean removeInvalid, boolean recursive, Logger log) {
		int valid = 0;
		File[] files = new File(path).listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					valid += validateDefinitionPath(f.getAbsolutePath(), removeInvalid, recursive, log);
			} else if (isDefinitionFile(f.getName()) && f.length() > 0) {
				valid++;
			} else {
				if (log != null)
					log.warning("Invalid definition file: " + f.getAbsolutePath() + (removeInvalid ? " removed." : ""));
				if (removeInvalid)
					f.delete();
			}
		}
		return valid;
	}

	@Override
	public synchronized boolean isDefinitionsAvailable() {
		return !definitions.isEmpty();
	}

	@Override
	public synchronized List<String> getDefinitions() {
		return new ArrayList<String>(definitions);
	}

	/** Reads the list of model files from the definition folder. */
	@Override
	public synchronized void loadDefinitions() {
		definitions.clear();
		File[] files = new File(config.getSystemConfig().getDeviceDefinitionPath()).listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile() && f.getName().toLowerCase().endsWith(".scmf"))
				definitions.add(f.getName());
	}

	/**
	 * Takes an uploaded definition file: an archive (.zip) is unpacked, a single definition file
	 * copied. Existing files are only replaced with overwrite.
	 */
	@Override
	public void importModelFile(String fileName, String sourcePath, boolean overwrite) throws Exception {
		String target = config.getSystemConfig().getDeviceDefinitionPath();
		String source = sourcePath + "/" + fileName;
		if (fileName.toLowerCase().endsWith(".zip")) {
			ZipUtils.unzipArchive(source, target, overwrite);
		} else if (isDefinitionFile(fileName)) {
			if (overwrite || !new File(target + "/" + fileName).exists())
				FileUtils.copy(source, target + "/" + fileName, true);
		} else
			throw new Exception("Not a device definition file: " + fileName);
		validateDefinitionPath(target, true, true, LogManager.logger.getLogDefinition());
		loadDefinitions();
	}
}
