/*
 * Holds the KFS group list and renders it as a tree. Groups with no parent, or with a parent not
 * in the list, become roots, and the children of each group are found by scanning the whole list.
 */
package extensions.kyocera.kfs.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups visible to the KFS login.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupResponse {
	public LoginResponse.Status status = new LoginResponse.Status();
	public List<KFSGroup> groups = new ArrayList<KFSGroup>();

	/** The group tree as indented text, one group a line. */
	public String renderTree() {
		StringBuilder sb = new StringBuilder();
		for (KFSGroup g : groups) {
			if (g.parentGroupId == null || find(g.parentGroupId) == null) render(sb, g, 0);
		}
		return sb.toString();
	}

	private KFSGroup find(String groupId) {
		for (KFSGroup g : groups) {
			if (groupId.equals(g.groupId)) return g;
		}
		return null;
	}

	private void render(StringBuilder sb, KFSGroup g, int depth) {
		if (depth > groups.size()) return; // guards against cycles
		// Every line starts with a newline, so the text begins with one. For example, root G1 with
		// child G2 gives "\nG1 - name (2/5)\n  G2 - ...", where the counts are managed/total.
		sb.append('\n').append("  ".repeat(depth)).append(g.groupId).append(" - ").append(g.attributes.groupName)
				.append(" (").append(g.attributes.managedDeviceCount).append('/').append(g.attributes.totalDeviceCount).append(')');
		for (KFSGroup c : groups) {
			if (g.groupId.equals(c.parentGroupId)) render(sb, c, depth + 1);
		}
	}
}
