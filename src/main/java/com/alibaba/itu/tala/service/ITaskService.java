/*
 * Contract for submitting a task's review result and for logging in with a user id and password.
 */
package com.alibaba.itu.tala.service;

import com.alibaba.itu.tala.model.Task;

public interface ITaskService {
    public boolean submitReviewResult(String taskId, String projectId, Task.StatusType reviewResult);

    public boolean loginAone(String userId, String password);
}
