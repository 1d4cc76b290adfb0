// Stand-in for the outside task engine's TaskContext: what a running task was given.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public class TaskContext {

    private String scheduleName;
    private DataObject taskInput;
    private HashMap userObject;

    public TaskContext(String scheduleName, DataObject taskInput, HashMap userObject) {
        this.scheduleName = scheduleName;
        this.taskInput = taskInput;
        this.userObject = userObject;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public DataObject getTaskInput() {
        return taskInput;
    }

    public HashMap getUserObject() {
        return userObject;
    }
}
