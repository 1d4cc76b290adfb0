// Stand-in for the outside task engine's Task: the work a schedule runs.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws Exception;
}
