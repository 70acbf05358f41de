/*
 * Declares a single callback that is handed an ObdCommandJob.
 */
package ru.zenmerel.dacarpro.io;

public interface ObdProgressListener {

    void stateUpdate(final ObdCommandJob job);

}
