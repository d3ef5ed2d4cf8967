package components.agent.interfaces;

/**
 * The device definitions (model files) of one agent.
 */
public interface IDefinitionHandler {
	boolean isDefinitionsAvailable();

	void loadDefinitions() throws Exception;

	/** The model files found by loadDefinitions. */
	java.util.List<String> getDefinitions();

	void importModelFile(String fileName, String sourcePath, boolean overwrite) throws Exception;
}
