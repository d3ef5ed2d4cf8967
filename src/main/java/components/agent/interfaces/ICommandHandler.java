package components.agent.interfaces;

import components.core.sync.RemoteCommandList;

/**
 * Remote commands queued for one agent until its next downstream sync.
 */
public interface ICommandHandler {
	RemoteCommandList getRemoteCommands();
}
