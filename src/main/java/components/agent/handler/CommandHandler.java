package components.agent.handler;

import components.agent.interfaces.ICommandHandler;
import components.core.sync.RemoteCommandList;

/**
 * Remote commands queued for one agent; the next downstream sync takes and clears them.
 */
public class CommandHandler implements ICommandHandler {
	private final RemoteCommandList remoteCommands = new RemoteCommandList();

	@Override
	public RemoteCommandList getRemoteCommands() {
		return remoteCommands;
	}
}
