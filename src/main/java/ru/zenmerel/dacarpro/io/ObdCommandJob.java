package ru.zenmerel.dacarpro.io;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * One queued command with its queue id and state. A new job is NEW, the only state the gateway
 * service runs.
 */
public class ObdCommandJob {
    private Long id;
    private final ObdCommand command;
    private ObdCommandJobState state = ObdCommandJobState.NEW;

    public ObdCommandJob(ObdCommand command) {
        this.command = command;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public ObdCommandJobState getState() {
        return state;
    }

    public void setState(ObdCommandJobState state) {
        this.state = state;
    }

    public enum ObdCommandJobState {
        NEW, RUNNING, EXECUTION_ERROR, BROKEN_PIPE, QUEUE_ERROR, NOT_SUPPORTED
    }
}
