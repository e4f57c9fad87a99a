// Stand-in for the host browser core's download task description: a plain value holder.
package com.tencent.tbs.common.jsapi;

public class DownloadParam implements IDownloadParam {
    private final int taskId;
    private final String taskUrl;
    private final String fullFilePath;

    public DownloadParam(int taskId, String taskUrl, String fullFilePath) {
        this.taskId = taskId;
        this.taskUrl = taskUrl;
        this.fullFilePath = fullFilePath;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public String getFullFilePath() {
        return fullFilePath;
    }

    @Override
    public String getTaskUrl() {
        return taskUrl;
    }
}
