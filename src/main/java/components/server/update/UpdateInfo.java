/*
 * Plain holder of four public string fields describing an update (path, version, build and type),
 * each starting as an empty string.
 */
package components.server.update;

public class UpdateInfo {
		public String updatePath = "";
		public String updateVersion = "";
		public String updateBuild = "";
		public String updateType = "";
}
